/*
 * main accepts loopback connections on the port given as the first argument and runs a Client on
 * its own thread for each socket. Each Client reads and discards the handshake, then handles one
 * typed message at a time while holding the lock on accounts, so the shared account and session
 * state changes under that one lock. join puts the player into a matching session that is not yet
 * full. When the last seat is taken, every player gets the list of users, and the first to join
 * also gets FULL. readData re-encodes relayed data into its wire form, which is forwarded to the
 * other players and acknowledged to the sender. leave runs on CLOSE, on DISCONNECT or any unknown
 * type, and when the connection ends. It tells the remaining players this one's status, 3, and
 * drops a session once it is empty.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the online-games service's server, for the client library stand-in
 * (NetworkConnection): in-memory accounts with wins and losses, sessions of the size that
 * sendGameInfo asks for, relay and acknowledgement of data, and the leaving of a player told
 * to the others. Java SE, on loopback: java -cp target/classes StandInServer PORT
 */
public final class StandInServer {
    static final int REGISTER = 1, LOGIN = 2, GAME_INFO = 3, REQUEST = 4, QUERY = 5, ROWS = 6, BYTES = 7, CLOSE = 8,
            DISCONNECT = 9;
    static final int ERROR = 20, REGISTERED = 21, JOINED = 22, USERS = 23, FULL = 24, DATA_ROWS = 25,
            DATA_BYTES = 26, ACK = 27, ANSWER = 28, STATUS = 29;

    /** nickname to {password, wins, losses} */
    static final Map<String, Object[]> accounts = new HashMap<>();
    static final List<Session> sessions = new ArrayList<>();

    static final class Session {
        final String game;
        final int size;
        final List<Client> players = new ArrayList<>();
        boolean full;

        Session(String game, int size) {
            this.game = game;
            this.size = size;
        }
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in server on port " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(new Client(socket)).start();
        }
    }

    static final class Client implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String nick;
        Session session;
        /** Set once the player told the result of the session's game: a game counts once. */
        boolean reported;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                in.readUTF();
                in.readFully(new byte[in.readInt()]);
                in.readUTF();
                in.readUTF();
                while (true) {
                    int type = in.readByte();
                    synchronized (accounts) {
                        if (!handle(type, in)) {
                            return;
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                synchronized (accounts) {
                    leave();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        /** Carries out one message; false once the client disconnects. */
        boolean handle(int type, DataInputStream in) throws IOException {
            switch (type) {
                case REGISTER: {
                    String name = in.readUTF().trim();
                    String password = in.readUTF().trim();
                    if (name.length() < 3) {
                        error(119);
                    } else if (password.length() < 4) {
                        error(120);
                    } else if (accounts.containsKey(name)) {
                        error(102);
                    } else {
                        accounts.put(name, new Object[] {password, 0, 0});
                        nick = name;
                        out.writeByte(REGISTERED);
                        out.writeUTF(name);
                    }
                    break;
                }
                case LOGIN: {
                    String name = in.readUTF().trim();
                    String password = in.readUTF().trim();
                    Object[] account = accounts.get(name);
                    if (account == null) {
                        error(101);
                    } else if (!account[0].equals(password)) {
                        error(103);
                    } else {
                        nick = name;
                        error(0);
                    }
                    break;
                }
                case GAME_INFO:
                    in.readInt();
                    join(in.readInt(), in.readUTF());
                    break;
                case REQUEST: {
                    int request = in.readByte();
                    Object[] account = accounts.get(nick);
                    if (account != null && (request == 3 || request == 4) && session != null && !reported) {
                        reported = true;
                        account[request - 2] = (Integer) account[request - 2] + 1;
                    }
                    break;
                }
                case QUERY: {
                    Object[] account = accounts.get(in.readUTF());
                    String format = in.readUTF();
                    out.writeByte(ANSWER);
                    out.writeUTF(format.replace("{cw}", String.valueOf(account == null ? 0 : account[1]))
                            .replace("{cl}", String.valueOf(account == null ? 0 : account[2])));
                    break;
                }
                case ROWS:
                case BYTES: {
                    byte[] data = readData(type, in);
                    if (session != null) {
                        for (Client other : session.players) {
                            if (other != this) {
                                other.send(type == ROWS ? DATA_ROWS : DATA_BYTES, data);
                            }
                        }
                    }
                    out.writeByte(ACK);
                    break;
                }
                case CLOSE:
                    leave();
                    break;
                default:
                    leave();
                    return false;
            }
            out.flush();
            return true;
        }

        void error(int code) throws IOException {
            out.writeByte(ERROR);
            out.writeInt(code);
        }

        /** Reads a message's data and gives it back in the same form. */
        static byte[] readData(int type, DataInputStream in) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            DataOutputStream copy = new DataOutputStream(bytes);
            int count = in.readInt();
            copy.writeInt(count);
            if (type == BYTES) {
                byte[] data = new byte[count];
                in.readFully(data);
                copy.write(data);
            } else {
                while (--count >= 0) {
                    int length = in.readInt();
                    copy.writeInt(length);
                    while (--length >= 0) {
                        copy.writeInt(in.readInt());
                    }
                }
            }
            return bytes.toByteArray();
        }

        void send(int type, byte[] data) {
            try {
                out.writeByte(type);
                out.write(data);
                out.flush();
            } catch (IOException e) {
            }
        }

        /** Puts the player into an open session of the game, or a new one. */
        void join(int size, String game) throws IOException {
            leave();
            for (Session open : sessions) {
                if (open.game.equals(game) && open.size == size && !open.full) {
                    session = open;
                }
            }
            if (session == null) {
                session = new Session(game, size);
                sessions.add(session);
            }
            session.players.add(this);
            reported = false;
            out.writeByte(JOINED);
            if (session.players.size() == size) {
                session.full = true;
                for (Client player : session.players) {
                    player.out.writeByte(USERS);
                    player.out.writeInt(size);
                    for (Client each : session.players) {
                        player.out.writeUTF(each.nick);
                    }
                    if (player == session.players.get(0)) {
                        player.out.writeByte(FULL);
                    }
                    player.out.flush();
                }
            }
        }

        /** Leaves the session; the others are told that this player left. */
        void leave() {
            if (session == null) {
                return;
            }
            session.players.remove(this);
            if (session.players.isEmpty()) {
                sessions.remove(session);
            }
            for (Client other : session.players) {
                try {
                    other.out.writeByte(STATUS);
                    other.out.writeUTF(nick);
                    other.out.writeInt(3);
                    other.out.flush();
                } catch (IOException e) {
                }
            }
            session = null;
        }
    }
}
