/*
 * Tests GoClient's alert chaining, chat log trimming, score text, list parsing, and the lobby's
 * seat and tap handling on one MIDlet started once by Phone.start. Before the tests run, the
 * shared client gets nine tables and a lobby screen in viewState 1. The seat and tap tests both
 * change state on that shared client and lobby, such as gameState and the seats of a table, and
 * their assertions read it back.
 */
package RalteVel;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of GoClient and of the lobby that the jobs rest on. */
public class ClientRulesTest {
    static GoClient client;

    @BeforeClass
    public static void startPhone() throws Exception {
        client = Phone.start();
        // This is set ahead of the lobby built below, which the seat and scroll tests use with
        // nine tables.
        client.tableCount = 9; // tables
        client.lobbyScreen = new ChessBoardCanvas(client);
        // This is the same value the board tests expect once the player is back in the lobby.
        client.viewState = 1;
    }

    @Test
    public void alertsOverAlertsReturnToTheScreenUnderThem() throws Exception {
        Field next = Alert.class.getDeclaredField("nextDisplayable"); // where the host returns after an alert
        next.setAccessible(true);
        Display.getDisplay(client).setCurrent(client.lobbyScreen);
        Phone.waitForScreen(() -> client.lobbyScreen);
        client.showAlert("first");
        client.showAlert("second");
        showsAlert("second");
        // With two alerts in a row, the host still returns to the lobby and not to the first
        // alert.
        assertSame(client.lobbyScreen, next.get(null));
        Display.getDisplay(client).setCurrent(client.lobbyScreen); // dismissed
        Phone.waitForScreen(() -> client.lobbyScreen);
        client.showWaiting("wait");
        showsAlert("wait");
        // An answer shown over a waiting alert also returns to the lobby.
        client.showAlert("answer");
        showsAlert("answer");
        assertSame(client.lobbyScreen, next.get(null));
    }

    static void showsAlert(String text) throws Exception {
        // Matches on the end of the text, so the alert may carry words before it.
        Phone.waitFor(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().endsWith(text));
    }

    @Test
    public void chatLinesAreCutAndTheLogEmptiedPast90() {
        client.appendChat("bob: hi");
        // Each line is stored with a leading + and three trailing spaces.
        assertEquals("+bob: hi   ", client.chatLog.getString());
        StringBuilder longLine = new StringBuilder();
        for (int i = 0; i < 200; i++)
            longLine.append('x');
        client.appendChat(longLine.toString());
        // The total is 119: the 11 characters of the first entry, then the +, the 104 x characters
        // kept and the three spaces.
        assertEquals(11 + 1 + 104 + 3, client.chatLog.getString().length()); // cut to the room left
        client.appendChat("carol: yes");
        // The log was past 90 characters, so it is emptied before the new line and only carol's
        // entry remains.
        assertEquals("+carol: yes   ", client.chatLog.getString());
    }

    @Test
    public void scoresShowHalvesAndBlackNeedsMoreThan1835() {
        client.boardScreen = new GoBoardCanvas(client);
        client.boardScreen.scores[1] = 1845;
        // Scores are in tenths, so 1845 shows as 184 and a half.
        assertEquals("184 1/2子", client.formatScore(1));
        assertEquals("黑胜", client.resultText());
        // 1835 is the draw point; black wins only above it.
        client.boardScreen.scores[1] = 1835;
        assertEquals("和棋", client.resultText());
        client.boardScreen.scores[0] = 1847;
        // For side 0, 1847 is shown as a plain 184 with no half.
        assertEquals("184子", client.formatScore(0));
    }

    @Test
    public void siteAndRoomListsNeedWholeEntries() throws Exception {
        // Fields are split on the \1 character. An entry cut short after three of its four fields
        // makes the whole list fail with a read-error alert.
        client.parseTableList("9|a|2|100|".replace('|', '\1'));
        Phone.alert("读取数据失败");
        client.parseTableList("9|a|2|100|h|b|-1|5|h|".replace('|', '\1'));
        Phone.waitFor(() -> Phone.current() == client.tableListScreen && client.tableListScreen != null);
        assertEquals(2, client.tableList.children.length);
        // A negative online count is kept as parsed.
        assertEquals(-1, client.tableList.children[1].online);
        client.tableListScreen.tableIndex = 0;
        Phone.paint(client.tableListScreen);
        // The alert text is emptied so that the check below needs a fresh read error.
        client.infoAlert.setString("");
        client.parseBoardInfo("r|1|5|".replace('|', '\1'));
        Phone.alert("读取数据失败");
        // With the fourth field present, the room is kept and becomes the children of the chosen
        // site, index 0.
        client.parseBoardInfo("r|1|5|h:1|s|".replace('|', '\1'));
        assertEquals(1, client.tableList.children[0].children.length);
    }

    @Test
    public void seatsAreBookedSatLeftAndCleared() {
        ChessBoardCanvas lobby = client.lobbyScreen;
        client.userName = "alice";
        lobby.setSeat(new String[] {"4", "0", "bob"}, 0);
        lobby.setSeat(new String[] {"4", "0", "carol"}, 0); // taken: dropped
        assertEquals("bob", lobby.cells[4].names[0]);
        // Seating the user's own name selects that table and moves gameState to 2.
        lobby.setSeat(new String[] {"4", "1", "alice"}, 1);
        assertEquals(2, lobby.cells[4].scores[1]);
        assertEquals(4, lobby.selectedIndex);
        assertEquals(2, client.gameState);
        lobby.clearSeat(new String[] {"4", "0", " "}); // a blank name empties nothing
        assertEquals("bob", lobby.cells[4].names[0]);
        // Any non-blank name empties the seat, whoever sat there.
        lobby.clearSeat(new String[] {"4", "0", "x"});
        assertEquals("", lobby.cells[4].names[0]);
        // clearCell empties both seats, drops the selection and resets gameState to 0.
        lobby.clearCell(4);
        assertEquals("", lobby.cells[4].names[1]);
        assertEquals(-1, lobby.selectedIndex);
        assertEquals(0, client.gameState);
    }

    @Test
    public void seatZonesAndScrollLimits() throws Exception {
        ChessBoardCanvas lobby = client.lobbyScreen;
        client.connection = new NetworkThread(client); // not started: sendMessage only queues
        client.gameState = 0;
        Phone.tap(lobby, 130, 60); // table 1's left seat: x 113 ends column 0
        Command2 sent = (Command2) client.connection.queue.lastElement();
        // The tap on a free seat books it.
        assertEquals("Book 1 1", sent.type + " " + sent.argument);
        Phone.tap(lobby, 60, 60); // the table, no seat
        // Still one message: the tap on the table body sent nothing.
        assertEquals(1, client.connection.queue.size());
        for (int i = 0; i < 5; i++) { // 9 tables: 5 rows, 4 shown
            // -13 is the page-down key code and -12 is page-up, as LobbyJobsTest uses them.
            lobby.keyPressed(-13);
            lobby.keyReleased(-13);
        }
        // Scrolling stops at row 2, however many more presses follow.
        assertEquals(2, lobby.scrollRow);
    }
}
