/*
 * The constructor makes the instance current, and the static start uses it. Unless an output
 * stream already exists, start writes the handshake (url, header length and bytes, user, secret)
 * and runs the receiver on a new thread. Each outgoing message is a type byte plus its fields,
 * written under the instance's lock and flushed. A failed write goes to broken, which closes and
 * queues error 203 only while the stream is open and stopped is unset. run decodes incoming
 * messages and queues them for EventPump, except STATUS, which goes straight into the session's
 * statuses. writeRows and readRows share one row format: a count, then each row's length and its
 * ints.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online-games service's client library (with ClientSession and EventPump):
 * a small replacement that talks to StandInServer over a socket. The server's address is the
 * MIDlet property Server-Address; the service URL, header, user and secret are handed on as
 * they are.
 */
public final class NetworkConnection implements Runnable {
    // client to server, the same numbers in StandInServer
    static final int REGISTER = 1, LOGIN = 2, GAME_INFO = 3, REQUEST = 4, QUERY = 5, ROWS = 6, BYTES = 7, CLOSE = 8,
            DISCONNECT = 9;
    // server to client
    static final int ERROR = 20, REGISTERED = 21, JOINED = 22, USERS = 23, FULL = 24, DATA_ROWS = 25,
            DATA_BYTES = 26, ACK = 27, ANSWER = 28, STATUS = 29;

    /** Set while the connection is closed on purpose, so that its end is no error. */
    public static boolean stopped;
    static NetworkConnection current;

    /** The session joined by sendGameInfo. */
    public ClientSession session;
    final MIDlet midlet;
    final String url;
    final byte[] header;
    final String user;
    final String secret;
    final LoginScreen listener;
    StreamConnection socket;
    DataInputStream in;
    DataOutputStream out;

    public NetworkConnection(MIDlet midlet, String url, byte[] header, String user, String secret, LoginScreen listener) {
        this.midlet = midlet;
        this.url = url;
        this.header = header;
        this.user = user;
        this.secret = secret;
        this.listener = listener;
        current = this;
    }

    /** Connects and starts receiving; an unreachable server gives error 202. */
    public static void start() {
        NetworkConnection c = current;
        stopped = false;
        EventPump.setStopped(false);
        if (c.out != null) {
            return;
        }
        try {
            c.socket = (StreamConnection) Connector.open(c.midlet.getAppProperty("Server-Address"));
            c.in = c.socket.openDataInputStream();
            c.out = c.socket.openDataOutputStream();
            c.out.writeUTF(c.url);
            c.out.writeInt(c.header.length);
            c.out.write(c.header);
            c.out.writeUTF(c.user);
            c.out.writeUTF(c.secret);
            c.out.flush();
            new Thread(c).start();
        } catch (Exception e) {
            c.close();
            EventPump.post(ERROR, new Integer(202));
        }
    }

    public void register(String nick, String password, Object extra) {
        send(REGISTER, nick, password);
    }

    public void login(String nick, String password, Object extra) {
        send(LOGIN, nick, password);
    }

    public void disconnect() {
        stopped = true;
        send(DISCONNECT, null, null);
        close();
        EventPump.post(EventPump.FLAG_ONE, null);
    }

    public void sendGameInfo(int min, int max, String game) {
        synchronized (this) {
            try {
                out.writeByte(GAME_INFO);
                out.writeInt(min);
                out.writeInt(max);
                out.writeUTF(game);
                out.flush();
            } catch (Exception e) {
                broken();
            }
        }
    }

    /** Type 3: the sender won a game, 4: lost it; 0 changes nothing. */
    public void sendRequest(long id, byte type, String[] args, String text) {
        synchronized (this) {
            try {
                out.writeByte(REQUEST);
                out.writeByte(type);
                out.flush();
            } catch (Exception e) {
                broken();
            }
        }
    }

    public void queryUser(String nick, int from, int count, String format, String kind, int flags) {
        send(QUERY, nick, format);
    }

    void send(int type, String a, String b) {
        synchronized (this) {
            try {
                out.writeByte(type);
                if (a != null) {
                    out.writeUTF(a);
                    out.writeUTF(b);
                }
                out.flush();
            } catch (Exception e) {
                broken();
            }
        }
    }

    void sendData(Vector rows, byte[] bytes) {
        synchronized (this) {
            try {
                if (rows != null) {
                    out.writeByte(ROWS);
                    writeRows(out, rows);
                } else {
                    out.writeByte(BYTES);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                }
                out.flush();
            } catch (Exception e) {
                broken();
            }
        }
    }

    static void writeRows(DataOutputStream out, Vector rows) throws IOException {
        out.writeInt(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            int[] row = (int[]) rows.elementAt(i);
            out.writeInt(row.length);
            for (int j = 0; j < row.length; j++) {
                out.writeInt(row[j]);
            }
        }
    }

    static Vector readRows(DataInputStream in) throws IOException {
        Vector rows = new Vector();
        for (int i = in.readInt(); --i >= 0; ) {
            int[] row = new int[in.readInt()];
            for (int j = 0; j < row.length; j++) {
                row[j] = in.readInt();
            }
            rows.addElement(row);
        }
        return rows;
    }

    /** A send on a connection that is gone: error 203, once. */
    void broken() {
        if (out != null && !stopped) {
            close();
            EventPump.post(ERROR, new Integer(203));
        }
    }

    void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        socket = null;
        in = null;
        out = null;
    }

    /** Receives events until the connection ends and queues them for EventPump.poll. */
    public void run() {
        DataInputStream input = in;
        try {
            while (true) {
                int type = input.readByte();
                Object value = null;
                switch (type) {
                    case ERROR:
                        value = new Integer(input.readInt());
                        break;
                    case REGISTERED:
                    case ANSWER:
                        value = input.readUTF();
                        break;
                    case USERS: {
                        String[] names = new String[input.readInt()];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = input.readUTF();
                        }
                        value = names;
                        break;
                    }
                    case DATA_ROWS:
                        value = readRows(input);
                        break;
                    case DATA_BYTES: {
                        byte[] bytes = new byte[input.readInt()];
                        input.readFully(bytes);
                        value = bytes;
                        break;
                    }
                    case STATUS: {
                        String nick = input.readUTF();
                        Integer status = new Integer(input.readInt());
                        if (session != null) {
                            session.statuses.put(nick, status);
                        }
                        continue;
                    }
                    default:
                        break;
                }
                if (!EventPump.stopped) {
                    EventPump.post(type, value);
                }
            }
        } catch (Exception e) {
            if (input == in) {
                broken();
            }
        }
    }
}
