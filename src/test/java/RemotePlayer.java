/*
 * Opens a TCP connection to the server on localhost and writes a fixed opening: a string, an int 0
 * and two strings. After that it uses the same framing as NetworkConnection, a type byte followed
 * by that type's body. send writes UTF strings, join writes a GAME_INFO event, sendRows reuses
 * NetworkConnection.writeRows, and sendBytes writes a length-prefixed byte array. expect reads
 * events in arrival order, decoding each known type and dropping those not asked for.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/** The other online player, as a client connection of the test's own to the stand-in server. */
final class RemotePlayer {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    RemotePlayer(int port) throws IOException {
        socket = new Socket("localhost", port);
        // Each read waits at most 20 seconds, so expect fails with a timeout instead of hanging.
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF("cns://APP_ID");
        out.writeInt(0);
        out.writeUTF("APP_USER");
        out.writeUTF("APP_SECRET");
    }

    void send(int type, String... texts) throws IOException {
        out.writeByte(type);
        for (String text : texts) {
            out.writeUTF(text);
        }
        out.flush();
    }

    void join() throws IOException {
        out.writeByte(NetworkConnection.GAME_INFO);
        // Two ints and a name, as join writes them.
        out.writeInt(2);
        out.writeInt(2);
        out.writeUTF("AquaStrike");
        out.flush();
    }

    void sendRows(Vector rows) throws IOException {
        out.writeByte(NetworkConnection.ROWS);
        NetworkConnection.writeRows(out, rows);
        out.flush();
    }

    void sendBytes(byte... bytes) throws IOException {
        out.writeByte(NetworkConnection.BYTES);
        // The length goes first, so the reader knows how many bytes follow.
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** Reads events until one of the given type comes, and gives its value. */
    Object expect(int wanted) throws IOException {
        while (true) {
            // A closed connection makes readByte throw EOFException.
            int type = in.readByte();
            Object value = null;
            if (type == NetworkConnection.ERROR) {
                value = in.readInt();
            } else if (type == NetworkConnection.REGISTERED || type == NetworkConnection.ANSWER) {
                value = in.readUTF();
            } else if (type == NetworkConnection.USERS) {
                String[] names = new String[in.readInt()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = in.readUTF();
                }
                value = names;
            } else if (type == NetworkConnection.STATUS) {
                // A STATUS event's value is its string and int joined by a space.
                value = in.readUTF() + " " + in.readInt();
            } else if (type == NetworkConnection.DATA_ROWS) {
                value = NetworkConnection.readRows(in);
            } else if (type == NetworkConnection.DATA_BYTES) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                value = bytes;
            }
            // Events of other types are read and discarded, so an awaited event must not arrive
            // before this call starts reading.
            if (type == wanted) {
                return value;
            }
        }
    }
}
