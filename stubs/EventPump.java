/*
 * Queues {type, value} pairs that come from the receiving thread or from the close paths. poll
 * drains them first-in first-out on the caller's thread and turns each known type into a call on
 * the current connection's listener. poll does nothing while no connection is current.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the service's event queue, part of the client library stand-in (see
 * NetworkConnection): events received on the connection's thread wait here until poll()
 * hands them to the listener on the caller's thread.
 */
public final class EventPump {
    static final int FLAG_ONE = 40, FLAG_TWO = 41;
    static final Vector queue = new Vector();
    static boolean stopped;

    static void post(int type, Object value) {
        queue.addElement(new Object[] {new Integer(type), value});
    }

    /** Hands every event received so far to the listener. */
    public static void poll() {
        NetworkConnection c = NetworkConnection.current;
        while (c != null && !queue.isEmpty()) {
            Object[] event = (Object[]) queue.elementAt(0);
            queue.removeElementAt(0);
            Object value = event[1];
            LoginScreen listener = c.listener;
            switch (((Integer) event[0]).intValue()) {
                case NetworkConnection.ERROR:
                    listener.showError(((Integer) value).intValue(), (byte) 0);
                    break;
                case NetworkConnection.REGISTERED: {
                    Hashtable parameters = new Hashtable();
                    parameters.put("UserID", value);
                    parameters.put("Username", value);
                    listener.handleResponse(50, parameters);
                    break;
                }
                case NetworkConnection.JOINED:
                    c.session = new ClientSession(c);
                    listener.onResult(0);
                    break;
                case NetworkConnection.USERS:
                    c.session.users = (String[]) value;
                    c.session.count = c.session.users.length;
                    listener.handleResponse(4, new Hashtable());
                    break;
                case NetworkConnection.FULL:
                    c.session.phase = 2;
                    listener.handleResponse(5, new Hashtable());
                    break;
                case NetworkConnection.DATA_ROWS:
                case NetworkConnection.DATA_BYTES: {
                    Hashtable parameters = new Hashtable();
                    parameters.put("Data", value);
                    listener.handleResponse(8, parameters);
                    break;
                }
                case NetworkConnection.ACK:
                    listener.onReset(0);
                    break;
                case NetworkConnection.ANSWER:
                    listener.handleStrings(0, new String[] {(String) value});
                    break;
                case FLAG_ONE:
                    listener.setFlagOne();
                    break;
                case FLAG_TWO:
                    listener.setFlagTwo();
                    break;
                default:
                    break;
            }
        }
    }

    public static void setStopped(boolean stop) {
        stopped = stop;
    }

    /** Ends the receiving and drops what is queued. */
    public static void shutdown() {
        NetworkConnection c = NetworkConnection.current;
        if (c != null) {
            NetworkConnection.stopped = true;
            c.close();
        }
        queue.removeAllElements();
    }
}
