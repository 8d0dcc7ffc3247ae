/*
 * Plays the online mode of one MIDlet against a server run in-process from StandInServer.main and
 * against RemotePlayer clients that the test drives itself. The tests run in name order and depend
 * on one another. Test a registers alice and logs her in; test b brings in bob, plays shots both
 * ways and lets bob leave so alice wins; test c stores that win and starts a second game. Form
 * fields are filled and commands are given directly on LoginScreen, and progress is read from
 * static fields of LoginScreen and BattleshipGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9 and 10, in this order on one MIDlet, against the stand-in server on loopback. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binding to port 0 gets a free port; the socket is closed at once so that the server can
        // bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The Server-Address property points the MIDlet at that loopback port.
        Phone.start("Server-Address: socket://localhost:" + port);
        Phone.toMenu(0);
    }

    static Displayable current() {
        return Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    static void openLogin() throws Exception {
        // From the main menu, FIRE, DOWN and FIRE lead to the login form.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> current() == LoginScreen.instance, 3000);
    }

    /** Dismisses the last alert, as its Done command does, then fills the form and gives the command. */
    static void submit(String nick, String password, Command command) throws Exception {
        // Showing the form again replaces any alert that is still on screen.
        Display.getDisplay(MainMidlet.instance).setCurrent(LoginScreen.instance);
        Phone.waitFor(() -> current() == LoginScreen.instance, 3000);
        LoginScreen.nicknameField.setString(nick);
        LoginScreen.passwordField.setString(password);
        // Calls the command handler directly instead of going through keys.
        LoginScreen.instance.commandAction(command, LoginScreen.instance);
    }

    /** Submits the form and waits for the alert that answers it. */
    static void alert(String nick, String password, Command command, String message) throws Exception {
        submit(nick, password, command);
        // Only the start of the alert text is compared.
        Phone.waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().startsWith(message), 10000);
    }

    static void loggedIn(String nick, String password, Command command) throws Exception {
        // A new account's record reads "0 : 0".
        loggedIn(nick, password, command, "0 : 0");
    }

    /** Logs in and waits for the player's own record, shown while waiting for an opponent. */
    static void loggedIn(String nick, String password, Command command, String record) throws Exception {
        submit(nick, password, command);
        // Login is complete when the canvas is back, the last server message equals the expected
        // record and a session exists.
        Phone.waitFor(() -> current() == MainMidlet.canvas && record.equals(LoginScreen.lastMessage)
                && LoginScreen.session != null, 10000);
        assertEquals(true, BattleshipGame.waitingForOpponent);
    }

    @Test
    public void a_accountAlertsAndLogin() throws Exception {
        openLogin();
        // A blank nickname is refused before any connection is tried.
        alert("", "secret", LoginScreen.loginCommand, "The nickname or password can't be blank");
        // The server is not running yet, so the connection fails.
        alert("alice", "secret", LoginScreen.loginCommand, "Error connecting");
        Thread server = new Thread(() -> {
            try {
                StandInServer.main(new String[] {String.valueOf(port)});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        // Gives the server thread time to bind the port before the next request.
        Thread.sleep(500);
        // On create, the server refuses a nickname or password that is too short.
        alert("al", "secret", LoginScreen.createCommand, "Nickname must be at least 3");
        alert("alice", "abc", LoginScreen.createCommand, "Password must be at least 4");
        // Logging in before registering fails.
        alert("alice", "secret", LoginScreen.loginCommand, "Nickname is not registered");
        loggedIn("alice", "secret", LoginScreen.createCommand);

        // BACK leaves the wait for an opponent and returns to the main menu; the form keeps its
        // last values.
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> BattleshipGame.gameState == 3, 10000);
        openLogin();
        assertEquals("alice", LoginScreen.nicknameField.getString());
        assertEquals("secret", LoginScreen.passwordField.getString());
        // alice now exists, so creating her again is refused, and so is a wrong password.
        alert("alice", "other", LoginScreen.createCommand, "Already registered");
        alert("alice", "wrong", LoginScreen.loginCommand, "Password is not valid");
        loggedIn("alice", "secret", LoginScreen.loginCommand);
    }

    @Test
    public void b_twoPlayersMeetExchangeFleetsAndShotsAndOneLeaves() throws Exception {
        RemotePlayer bob = new RemotePlayer(port);
        // bob registers, and join then sends GAME_INFO; the USERS event lists both players, and
        // alice gets user ID 0.
        bob.send(NetworkConnection.REGISTER, "bob", "secret");
        assertEquals("bob", bob.expect(NetworkConnection.REGISTERED));
        bob.join();
        assertArrayEquals(new String[] {"alice", "bob"}, (String[]) bob.expect(NetworkConnection.USERS));
        Phone.waitFor(() -> "bob".equals(LoginScreen.opponentNickname), 5000);
        assertEquals(0, LoginScreen.userId);

        // State 7 is the fleet screen; DOWN then FIRE accepts the fleet, as Phone.newGameVsPhone
        // does.
        Phone.waitFor(() -> BattleshipGame.gameState == 7, 20000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Vector fleet = (Vector) bob.expect(NetworkConnection.DATA_ROWS);
        // The rows sent start with {0}, alice's user ID, followed by her ships.
        assertArrayEquals(new int[] {0}, (int[]) fleet.elementAt(0));
        assertArrayEquals(BattleshipGame.playerShips, fleet.subList(1, fleet.size()).toArray());
        // no shot until bob's fleet is in
        Phone.waitForTurn();
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertTrue(Phone.idle() && BattleshipGame.waitingForOpponent && BattleshipGame.playerSide == 1);
        // bob sends alice's fleet back as his own, with his ID 1 in the first row.
        fleet.setElementAt(new int[] {1}, 0);
        bob.sendRows(fleet);
        Phone.waitFor(() -> LoginScreen.opponentShips != null && !LoginScreen.sending, 5000);
        assertArrayEquals(LoginScreen.opponentShips, BattleshipGame.enemyShips);

        Phone.waitForTurn();
        int[] ship = Phone.enemyShip(3);
        Phone.aim(ship[1], ship[2]);
        Phone.fire(0);
        // A shot goes out as column, row and two zero bytes. A hit keeps the turn (side 1), and a
        // miss passes it (side 2).
        assertArrayEquals(new byte[] {(byte) ship[1], (byte) ship[2], 0, 0}, (byte[]) bob.expect(NetworkConnection.DATA_BYTES));
        assertEquals(1, BattleshipGame.playerSide);
        int[] sea = Phone.openSea();
        Phone.aim(sea[0], sea[1]);
        Phone.fire(0);
        assertArrayEquals(new byte[] {(byte) sea[0], (byte) sea[1], 0, 0}, (byte[]) bob.expect(NetworkConnection.DATA_BYTES));
        assertEquals(2, BattleshipGame.playerSide);

        int cell = sea[1] * BattleshipGame.mapWidth + sea[0];
        assertEquals(0, BattleshipGame.cellFlags[cell] & 3);
        // bob's shot has 1 as its fourth byte. The cell's low bits become 2 where one of alice's
        // ships lies and 1 otherwise.
        bob.sendBytes((byte) sea[0], (byte) sea[1], (byte) 0, (byte) 1);
        Phone.waitFor(() -> (BattleshipGame.cellFlags[cell] & 3) == (Phone.distance(BattleshipGame.playerShips, sea[0], sea[1]) == 0 ? 2 : 1), 10000);

        // all of bob's fleet but one ship is sunk when he leaves: alice wins
        Phone.sinkAllBut(ship);
        // Closing bob's socket ends the game: banner 3 shows alice's win, and the opponent is
        // cleared.
        bob.socket.close();
        Phone.waitFor(() -> BattleshipGame.resultBanner == 3, 10000);
        Phone.waitFor(() -> BattleshipGame.gameState == 13, 10000);
        assertNull(LoginScreen.opponentNickname);
        RemotePlayer carol = new RemotePlayer(port);
        // QUERY fills the template with alice's wins and losses.
        carol.send(NetworkConnection.QUERY, "alice", "{cw} : {cl}");
        assertEquals("1 : 0", carol.expect(NetworkConnection.ANSWER));
    }

    @Test
    public void c_theWinShowsInTheRecordAndASecondGameGetsItsFleet() throws Exception {
        // The win from test b leads to name entry. Three FIREs accept the name and show the table
        // in state 10, and the next FIRE leaves it.
        Phone.waitFor(() -> BattleshipGame.isHighScore && BattleshipGame.menuIndex == BattleshipGame.menuMaxIndex, 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> BattleshipGame.gameState == 10, 3000);
        Phone.press(Phone.FIRE);
        openLogin();
        // The record now reads "1 : 0".
        loggedIn("alice", "secret", LoginScreen.loginCommand, "1 : 0");

        RemotePlayer bob = new RemotePlayer(port);
        bob.send(NetworkConnection.LOGIN, "bob", "secret");
        // bob's login is answered with an ERROR event whose value is 0.
        assertEquals(0, bob.expect(NetworkConnection.ERROR));
        bob.join();
        bob.expect(NetworkConnection.USERS);
        Phone.waitFor(() -> BattleshipGame.gameState == 7, 20000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Vector fleet = (Vector) bob.expect(NetworkConnection.DATA_ROWS);
        // Returning alice's own fleet makes the enemy ships equal to hers.
        fleet.setElementAt(new int[] {1}, 0);
        bob.sendRows(fleet);
        Phone.waitFor(() -> LoginScreen.opponentShips != null, 5000);
        assertArrayEquals(BattleshipGame.playerShips, BattleshipGame.enemyShips);
        Phone.waitForTurn();
    }
}
