import java.util.Hashtable;
import java.util.Vector;

/** Stand-in for the service's game session, part of the client library stand-in (see NetworkConnection). */
public final class ClientSession {
    /** The nicknames in the session, one's own included. */
    public String[] users;
    /** 1 while the session waits for players, 2 once it is full. */
    public int phase = 1;
    /** The number of players in the session. */
    public int count = 1;
    /** What the server last told of each user: 3 once the user left. */
    final Hashtable statuses = new Hashtable();
    final NetworkConnection connection;

    ClientSession(NetworkConnection connection) {
        this.connection = connection;
    }

    public int getPhase() {
        return phase;
    }

    public int getCount() {
        return count;
    }

    /** Forgets what was told of the users before this point. */
    public void reset() {
        statuses.clear();
    }

    public void close() {
        connection.send(NetworkConnection.CLOSE, null, null);
        EventPump.post(EventPump.FLAG_TWO, null);
    }

    public int getUserStatus(String nick) {
        Integer status = (Integer) statuses.get(nick);
        return status == null ? 0 : status.intValue();
    }

    /** Sends a Vector of int[] to the other players. */
    public void sendRows(Vector rows) {
        connection.sendData(rows, null);
    }

    public void sendBytes(byte[] bytes) {
        connection.sendData(null, bytes);
    }
}
