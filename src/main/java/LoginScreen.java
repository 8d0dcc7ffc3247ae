import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Login and registration form, plus the static network and match state the game reads. The
 * constructor stores the single instance, and the static helpers draw on it, so construct it
 * before calling showLogin or logout.
 */
public final class LoginScreen extends Form implements CommandListener {
    public static LoginScreen instance;

    public static final byte[] protocolHeader = {0x00, 0x00, 0x00, -44};

    public static NetworkConnection connection;
    public static ClientSession session;

    public static boolean registering = false;
    public static int tickCounter;

    public static boolean loggedIn = false;

    /** The Nick name input field. */
    public static final TextField nicknameField = new TextField("Nickname", "", 10, TextField.ANY);

    /** The Password input field. */
    public static final TextField passwordField = new TextField("Password", "", 10, TextField.PASSWORD);

    /** Please wait status string. */
    public static final StringItem waitItem = new StringItem("please wait", "");

    /** Login command. */
    public static final Command loginCommand = new Command("Login", Command.OK, 1);

    /** Command when registering. */
    public static final Command createCommand = new Command("Create account", Command.OK, 2);

    /** Exit command. */
    public static final Command backCommand = new Command("Back", Command.EXIT, 1);

    /** Array of ascii wait style chars. */
    public static final byte[] spinnerChars = {'|', '/', '-', '\\'};
    public static int spinnerIndex;

    /** True while a request to the server is in progress. */
    public static boolean waiting;

    /** index of the please wait StringItem on the form. */
    public static int itemIndex = -1;

    /** Buffer for storing screen data to be sent to the server. */
    public static byte[] sendBuffer;

    public static final Stack pendingMessages = new Stack();
    public static int userId;

    /** The nickname of the other player. */
    public static String opponentNickname;
    /** Bit flag for shut down. */
    public static int shutdownFlag;
    public static String lastMessage = null;
    public static boolean sending = false;
    public static Vector sendArray;
    public static int[][] opponentShips;

    public LoginScreen() {
        super("Online log in");
        instance = this;
        setCommandListener(this);
    }

    /** Marks the connection as shut down. */
    public final void setFlagOne() {
        // Bit 1 of shutdownFlag. logout waits until the bits set here match the shutdowns it
        // requested.
        shutdownFlag |= 1;
    }

    /** Marks the session as shut down. */
    public final void setFlagTwo() {
        // Bit 2 of shutdownFlag, set once the session close completes.
        shutdownFlag |= 2;
    }

    /**
     * Handle a login or registration result; show an alert on error.
     *
     */
    public final void showError(int eventType, byte errorId) {
        // Cleared first so the form accepts commands again, since commandAction ignores input
        // while waiting is true.
        hideWait();
        String error = "Unknown error";
        switch (eventType) {
            case 0:
                // Only event 0 with error 0 is a success. Event 0 with any other error returns
                // without an alert.
                if (errorId == 0) {
                    onLoginSuccess();
                }
                return;

            case 203:
                error = "Error connecting, please check your settings to allow network connections";
                break;
            case 202:
                error = "Error connecting, please check your settings to allow network connections";
                break;
            case 101:
                error = "Nickname is not registered";
                break;
            case 102:
                error = "Already registered, use login";
                break;
            case 103:
                error = "Password is not valid";
                break;
            case 119:
                error = "Nickname must be at least 3 characters";
                break;
            case 120:
                error = "Password must be at least 4 characters";
                break;
            default:
                break;
        }

        showAlert(error);
    }

    public final void handleStrings(int query, String[] response) {
        switch (query) {
            case 0:
                LoginScreen.lastMessage = response[0];
                break;
        }
    }

    public final void onResult(int resultType) {
        switch (resultType) {
            case 0:
                session = connection.session;
                break;
            default:
                // Any non-zero result type is treated as a completed login.
                onLoginSuccess(); // login
        }
    }

    public final void onReset(int eventType) {
        // Event 0 ends the pending send. Any other event resends the last rows if rows are being
        // sent, otherwise the last packet.
        if (eventType == 0) {
            sending = false;
            sendArray = null;
            sendBuffer = null;
        } else if (sending) {
            sendData(null);
        } else {
            queueData(null);
        }
    }

    public final void handleResponse(int message, Hashtable parameters) {
        switch (message) {
            case 50:
                if (registering) {
                    registering = false;
                    // Registration succeeds only if both UserID and Username come back equal to
                    // the untrimmed nickname field. Both keys must be present.
                    if (((String) parameters.get("UserID")).compareTo(nicknameField.getString()) == 0
                            && ((String) parameters.get("Username")).compareTo(nicknameField.getString()) == 0)
                    {
                        onLoginSuccess();
                    } else {
                        showAlert("Nickname already registered");
                    }
                }

                break;
            case 8:
                // The first Data message is the opponent's board. Element 0 is int[]{sender id}
                // and the rest are rows. A board carrying this player's own id is ignored.
                if (opponentShips == null) {
                    BattleshipGame.waitingForOpponent = false;
                    final Vector vector = (Vector) parameters.get("Data");
                    final int[] first = (int[]) vector.elementAt(0);

                    if (first[0] != userId) {
                        int rowCount = vector.size();
                        // Rows move down one slot to drop the header. For example, a vector of
                        // size 11 fills opponentShips[0..9] from elements 1..10.
                        opponentShips = new int[rowCount - 1][];
                        while (--rowCount > 0) {
                            opponentShips[rowCount - 1] = (int[]) vector.elementAt(rowCount);
                        }
                        BattleshipGame.enemyShips = opponentShips;
                    }
                } else {
                    // Once the board is known, Data is a 4-byte move packet from sendPacket, with
                    // the sender id in byte 3.
                    final byte[] bytes = (byte[]) parameters.get("Data");
                    // ignore packets sent by this player
                    if (bytes[3] != userId) {
                        pendingMessages.push(bytes);
                    }
                }

                break;
            case 4:
                loggedIn = false;
                // Scanning downward means the lowest-index user whose name differs from the
                // trimmed nickname wins. If there is none, opponentNickname keeps its earlier
                // value, which may be null.
                String[] userList = session.users;
                int i = userList.length;
                while (--i >= 0) {
                    if (userList[i] != null) {
                        if (userList[i].compareTo(nicknameField.getString().trim()) != 0) {
                            opponentNickname = userList[i];
                        }
                    }
                }
                requestUser(opponentNickname);
                break;
            case 5:
                // Reset only when getPhase() and getCount() still agree with the session's phase
                // and count fields.
                if (session.getPhase() == session.phase && session.count == session.getCount()) {
                    loggedIn = false;
                    session.reset();
                    userId = 0;
                }
        }
    }

    /**
     * Initiate sending a command to the server.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == backCommand) {
            logout();
            GameCanvas.tickEnabled = false;
            GameCanvas.canRepaint = true;
            Display.getDisplay(MainMidlet.instance).setCurrent(MainMidlet.canvas);
        } else if (nicknameField.getString().trim().length() > 0 && passwordField.getString().trim().length() > 0) {
            // Repeated commands are dropped until hideWait clears the flag.
            if (waiting) {
                return;
            }
            showWait();
            if (command == createCommand) {
                if (ensureConnection()) {
                    // Set so the case 50 reply in handleResponse is treated as a registration
                    // answer.
                    registering = true;
                    connection.register(nicknameField.getString(), passwordField.getString(), null);
                } else {
                    hideWait();
                }
            } else if (command == loginCommand) {
                if (ensureConnection()) {
                    connection.login(nicknameField.getString(), passwordField.getString(), null);
                } else {
                    hideWait();
                }
            }
        } else {
            Display.getDisplay(MainMidlet.instance)
                    .setCurrent(new Alert(null, "The nickname or password can't be blank", null,
                            AlertType.WARNING), this);
            return;
        }
    }

    /**
     * Ensure the connection is ready.
     */
    private static boolean ensureConnection() {
        NetworkConnection.stopped = false;

        // Created once and reused. logout disconnects the connection but keeps the reference.
        if (connection == null)
        {
            connection =
                    new NetworkConnection(MainMidlet.instance,
                            "cns://APP_ID",
                            protocolHeader,
                            "APP_USER",
                            "APP_SECRET", instance);
        }

        if (connection == null) {
            return false;
        }

        NetworkConnection.start();
        GameCanvas.tickEnabled = true;

        return true;
    }

    /**
     * Called every frame: animate the wait spinner, pump network events and poll the other player's status.
     */
    public static void tick() {
        if (waiting) {
            // "& 3" keeps the index in 0..3, even after the int overflows, so the spinner cycles |
            // / - \. "& 255" turns the signed byte into a char.
            waitItem.setText(String.valueOf((char) (spinnerChars[++spinnerIndex & 3] & 255)));
        }

        if (connection != null) {
            EventPump.poll();
            tickCounter++;

            // Status is polled every 8th tick, for example at ticks 8, 16 and 24. The mask keeps
            // working after overflow.
            if (opponentNickname != null && session != null && ((tickCounter & 7) == 0)) {
                if (session.getUserStatus(opponentNickname) == 3) {
                    BattleshipGame.resultBanner = 3;
                }
            }
        }
    }

    /**
     * Show the "please wait" message.
     *
     */
    private static void showWait() {
        waiting = true;
        // -1 means the wait item is not on the form. This prevents appending it twice.
        if (itemIndex < 0) {
            itemIndex = instance.append(waitItem);
        }
    }

    /**
     * Remove the "please wait" message.
     *
     */
    private static void hideWait() {
        waiting = false;
        if (itemIndex >= 0) {
            // The stored index is valid only while no item has been inserted before the wait item.
            instance.delete(itemIndex);

            itemIndex = -1;
        }
    }

    /**
     * Remove all Items and commands.
     *
     */
    private static void clearForm() {
        int formSize = instance.size();
        // Deleting from the end keeps the lower indices valid. The wait item goes too, so
        // itemIndex is reset.
        while (--formSize >= 0) {
            instance.delete(formSize);
        }

        itemIndex = -1;
        instance.removeCommand(loginCommand);
        instance.removeCommand(createCommand);
        instance.removeCommand(backCommand);
    }

    /**
     * Log out: close the connection and session, then stop the event pump.
     */
    public static void logout() {
        try {
            loggedIn = false;
            GameCanvas.tickEnabled = false;
            GameCanvas.canRepaint = true;
            // cancel game related stuff
            // then login session
            opponentNickname = null;
            BattleshipGame.waitingForOpponent = false;
            LoginScreen.lastMessage = null;
            LoginScreen.pendingMessages.removeAllElements();
            opponentShips = null;

            clearForm();
            hideWait();

            // Each shutdown requested adds its bit to expectedFlags. For example, with only a
            // connection, the loop waits for shutdownFlag == 1.
            shutdownFlag = 0;
            int expectedFlags = 0;
            if (connection != null) {
                connection.disconnect();
                expectedFlags = 1;
            }

            if (session != null) {
                session.close();
                expectedFlags |= 2;
            }

            long startTime = System.currentTimeMillis();
            // The wait is bounded at 5000 ms, so logout returns even if a shutdown callback never
            // arrives.
            while (shutdownFlag != expectedFlags && (System.currentTimeMillis() < (startTime + 5000))) {
                EventPump.poll();
            }

            // shutdown the event pump
            EventPump.setStopped(true);
            EventPump.shutdown();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Show the nickname and password input fields and the buttons.
     *
     */
    public static void showLogin() {
        opponentNickname = null;
        loadCredentials();
        clearForm();
        instance.append(nicknameField);
        instance.append(passwordField);
        instance.addCommand(loginCommand);
        instance.addCommand(createCommand);
        instance.addCommand(backCommand);
        // The canvas stops repainting while the form is shown. Leaving through Back or a login
        // turns it back on.
        GameCanvas.canRepaint = false;
        Display.getDisplay(MainMidlet.instance).setCurrent(instance);
    }

    /**
     * If this is the first time running the code, create the empty record. Get the saved record
     * values.
     */
    private static void loadCredentials() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("asmp", true);
            // On first run, records 1 (nickname) and 2 (password) are created so that getRecord
            // and setRecord find them. Each holds a single space, which trims to an empty field.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(" ".getBytes(), 0, 1);
                recordStore.addRecord(" ".getBytes(), 0, 1);
            }

            nicknameField.setString(new String(recordStore.getRecord(1)).trim());
            passwordField.setString(new String(recordStore.getRecord(2)).trim());
            recordStore.closeRecordStore();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Save the value of the username and password fields.
     *
     */
    private static void saveCredentials() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("asmp", true);
            // Values are trimmed before storing. Record ids 1 and 2 exist because showLogin loads
            // the credentials first.
            recordStore.setRecord(1, nicknameField.getString().trim().getBytes(), 0, nicknameField.getString().trim()
                    .getBytes().length);
            recordStore.setRecord(2, passwordField.getString().trim().getBytes(), 0, passwordField.getString().trim()
                    .getBytes().length);
            recordStore.closeRecordStore();
        } catch (Exception error) {
        }
    }

    /**
     * Once logged in, save the credentials, query the user, send the client info and return to the game screen.
     */
    private static void onLoginSuccess() {
        saveCredentials();
        clearForm();
        requestUser(nicknameField.getString().trim());
        userId = 1;

        sendClientInfo();

        // From here, onReset resends rows through sendData rather than packets.
        sending = true;
        BattleshipGame.waitingForOpponent = true;
        GameCanvas.canRepaint = true;
        Display.getDisplay(MainMidlet.instance).setCurrent(MainMidlet.canvas);
        loggedIn = true;
    }

    /**
     * Register this version of the game with the server.
     */
    private static void sendClientInfo() {
        BattleshipGame.resultBanner = 0;
        connection.sendGameInfo(2, 2, "AquaStrike");
    }

    /**
     * Send request type 0 and the user query for the given nickname.
     */
    private static void requestUser(String nickname) {
        LoginScreen.lastMessage = null;
        // lastMessage was cleared above, so only a reply stored by handleStrings after this
        // request is seen.
        connection.sendRequest(0L, (byte) 0, new String[0], "");
        connection.queryUser(nickname, 0, 1, "{cw} : {cl}", "o", 0);
    }

    /**
     * Send request type 3 to the server.
     */
    public static void requestSync() {
        try {
            connection.sendRequest(0L, (byte) 3, new String[0], "");
        } catch (Exception error) {
        }
    }

    /**
     * Send request type 4 to the server.
     */
    public static void requestRefresh() {
        try {
            connection.sendRequest(0L, (byte) 4, new String[0], "");
        } catch (Exception error) {
        }
    }

    /**
     * Sends the two dimensional int array to the session,
     * first the int[userId] then the rows.
     *
     * @param rows the two dimensional int array containing all of the rows, or null to resend the last one
     */
    public static void sendData(final int[][] rows) {
        // Only wait for the opponent while their board is still unknown.
        if (opponentShips == null) {
            BattleshipGame.waitingForOpponent = true;
        }
        sending = true;
        if (rows != null) {
            int rowCount = 0;
            final int rowTotal = rows.length;
            // Element 0 is int[]{userId}, followed by each row. The do-while reads rows[0] first,
            // so rows must hold at least one row.
            sendArray = null;
            sendArray = new Vector(1);

            // set user#
            sendArray.addElement(new int[]{userId});

            // for each row
            do {
                // add row to end
                sendArray.addElement(rows[rowCount]);
            } while (++rowCount < rowTotal);
        }

        // With null rows, the previous sendArray is sent again until onReset(0) clears it.
        session.sendRows(sendArray);
    }

    /**
     * Sends a packet to the server.
     */
    public static void sendPacket(final int col, final int row, final int weapon) {
        // Each value is cast to a byte. Values outside -128..127 wrap, so 200 becomes -56.
        final byte[] out = new byte[4];
        out[0] = (byte) col;
        out[1] = (byte) row;
        out[2] = (byte) weapon;
        out[3] = (byte) userId;

        queueData(out);
    }

    /**
     * Wait until the previous packet has been sent, store the new one and pass it to the session.
     * A null packet resends the stored one.
     */
    private static void queueData(byte[] data) {
        BattleshipGame.waitingForOpponent = true;
        if (data != null) {
            // Only one packet is in flight at a time. This pumps events until onReset(0) clears
            // the previous buffer.
            while (LoginScreen.sendBuffer != null) {
                EventPump.poll();
            }
            LoginScreen.sendBuffer = data;
        }

        // With null data, the stored buffer is sent again.
        session.sendBytes(LoginScreen.sendBuffer);
    }

    /**
     * Present a warning alert and redisplay the login screen.
     */
    private static void showAlert(String message) {
        // After the alert is dismissed, the login form is shown again.
        Display.getDisplay(MainMidlet.instance).setCurrent(new Alert(null, message, null, AlertType.WARNING), instance);
    }
}
