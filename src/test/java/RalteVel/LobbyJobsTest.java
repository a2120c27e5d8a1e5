/*
 * Drives the lobby's jobs over a Wire after alice logs in. They cover the table view, booking and
 * sitting, the player card, watching, changing room through the site and room lists, help,
 * reconnecting, server notices and exit. Methods run in name order, so the exit test, named with
 * zz_, comes last and ends the MIDlet the others share. enterLobby paints the lobby once before
 * any tap.
 */
package RalteVel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyJobsTest {
    static GoClient client;
    static ChessBoardCanvas lobby;

    @BeforeClass
    public static void startPhone() throws Exception {
        client = Phone.start();
    }

    static Wire enterLobby() throws Exception {
        Wire wire = Phone.login("alice", "10");
        lobby = client.lobbyScreen;
        Phone.paint(lobby);
        return wire;
    }

    /**
     * y is top+4 plus whole lines, so lineAt's y-top-2 is 2 plus line times lineHeight, which
     * yields exactly line.
     */
    static void tapLine(PopupPanel card, int line) throws Exception {
        Phone.tap(lobby, card.left + 5, card.top + 4 + line * card.lineHeight);
    }

    @Test
    public void job05_lobbyShowsTablesPlayersAndSeats() throws Exception {
        try (Wire wire = enterLobby()) {
            // The last two UR fields are table and seat, so bob is at table 1, seat 0.
            wire.send("UR bob|PC|north|idle|5|note|1|0|", "UR carol|Robot|east|busy|2||2|1|", "MST 2|1|", "EUR x");
            Phone.waitFor(() -> "carol".equals(lobby.cells[2].names[1]) && lobby.cells[2].scores[1] == 2);
            assertEquals(10, lobby.cells.length);
            assertEquals("bob", lobby.cells[1].names[0]);
            // Device Robot gets its own rank label.
            assertEquals("机器人", ((PlayerInfo) client.players.get("carol")).rank);
            // After Join, the next line is a bare player record; with -1 in the seat fields dave
            // sits nowhere until Booked books him.
            wire.send("Join x", "dave|Moto|west|idle|1||-1|-1|", "Booked 3|1|dave|");
            Phone.waitFor(() -> lobby.cells[3].scores[1] == 1);
            // A player arriving by Join gets a different rank label.
            assertEquals("手机", ((PlayerInfo) client.players.get("dave")).rank);
            wire.send("SitTable 3|1|dave|");
            // SitTable raises the seat from booked 1 to seated 2.
            Phone.waitFor(() -> lobby.cells[3].scores[1] == 2);
            // LeftTable empties one seat, ClearTable empties a whole table, and Left removes the
            // player.
            wire.send("LeftTable 3|1|dave|", "ClearTable 2", "Left dave");
            Phone.waitFor(() -> client.players.get("dave") == null);
            assertEquals("", lobby.cells[3].names[1]);
            assertEquals("", lobby.cells[2].names[1]);
            lobby.keyPressed(-13); // page down
            lobby.keyReleased(-13);
            assertEquals(2, lobby.scrollRow);
            lobby.keyPressed(-12); // page up
            lobby.keyReleased(-12);
            assertEquals(0, lobby.scrollRow);
        }
    }

    @Test
    public void job06_takeASeatBooksThenSits() throws Exception {
        try (Wire wire = enterLobby()) {
            // The tap books table 0 with seat argument 1.
            Phone.tap(lobby, 25, 60);
            assertEquals("0 1", wire.expect("Book"));
            wire.send("Booked 0|1|alice|");
            Phone.waitFor(() -> client.gameState == 2); // set after the seat's score, and a sound
            assertEquals(1, lobby.cells[0].scores[1]);
            Phone.paint(lobby);
            // After booking, the sit button shows; the tap at (30,70) hits it.
            assertTrue(lobby.sitVisible);
            Phone.tap(lobby, 30, 70);
            assertEquals("0 1", wire.expect("SitDown"));
            wire.send("SitTable 0|1|alice|");
            Phone.waitFor(() -> lobby.cells[0].scores[1] == 2);
        }
    }

    @Test
    public void job07_playerCardAndLeavingOnesSeat() throws Exception {
        try (Wire wire = enterLobby()) {
            // Bob sits at table 0, and alice books the other seat.
            wire.send("UR bob|PC|north|idle|5|note|0|0|", "Booked 0|1|alice|");
            Phone.waitFor(() -> lobby.cells[0].scores[1] == 1);
            // Tapping a seated player opens the card; its fifth line joins score and note.
            Phone.tap(lobby, 90, 60);
            assertTrue(lobby.popupShown);
            assertArrayEquals(new String[] {"bob", "PC", "north", "idle", "5/note", ""}, lobby.popupPanel.lines);
            // Tapping alice's own seat offers the leave action on the action line.
            Phone.tap(lobby, 25, 60);
            assertEquals("alice", lobby.popupPanel.lines[0]);
            assertEquals("   离  座", lobby.popupPanel.lines[5]);
            // Carrying out the action closes the card and sends Leave with table and seat.
            tapLine(lobby.popupPanel, 5);
            assertFalse(lobby.popupShown);
            assertEquals("0 1", wire.expect("Leave"));
            wire.send("LeftTable 0|1|alice|");
            Phone.waitFor(() -> lobby.cells[0].names[1].equals(""));
            assertEquals(0, client.gameState);
        }
    }

    @Test
    public void job08_watchAGameInPlay() throws Exception {
        try (Wire wire = enterLobby()) {
            wire.send("UR bob|PC|north|idle|5|note|2|0|", "UR carol|PC|east|idle|2||2|1|", "MST 2|0|2|1|", "EUR x");
            Phone.waitFor(() -> lobby.cells[2].scores[1] == 2);
            // (25,115) is a seat of table 2, in the second row.
            Phone.tap(lobby, 25, 115);
            assertEquals("   观  棋", lobby.popupPanel.lines[5]);
            tapLine(lobby.popupPanel, 5);
            assertEquals("2", wire.expect("Look"));
            // OnLook gives the table header, and the record line after it replays two moves.
            wire.send("OnLook 1|3|1|bob|carol|", "1|1|20|30|1|1|-|1|3|3|1200000|0|-|0|4|4|1200000|0|");
            Phone.waitFor(() -> client.boardScreen != null && client.boardScreen.gameActive);
            GoBoardCanvas board = client.boardScreen;
            assertEquals(1, client.gameState);
            assertEquals(3, board.wins[1]);
            wire.send("Moved -|1|5|5|1190000|10000|");
            Phone.waitFor(() -> board.moveIndex == 3); // read after the replay of the two moves
            // After the replay, black's stone at (3,3) is 2 and white's at (4,4) is 1 in history
            // index 2.
            assertEquals(2, board.boardHistory[2][3][3]);
            assertEquals(1, board.boardHistory[2][4][4]);
            Phone.tap(board, 30, 10); // 离去
            // A watcher quits with gameState 1.
            assertEquals("1 1", wire.expect("Quit"));
            assertEquals(0, client.gameState);
        }
    }

    @Test
    public void job09_changeRoomThroughSiteAndRoomLists() throws Exception {
        // The second Wire answers the site and room lists; the third one's address is written into
        // the room list so the client logs in there.
        try (Wire wire = enterLobby(); Wire lists = new Wire(2222); Wire room = new Wire(0)) {
            // (68,260) is the change-room button in the bottom bar.
            Phone.tap(lobby, 68, 260);
            assertEquals("GetZhanDList 0 0", lists.accept().readRequest());
            // Each site entry has four fields after the leading count; the second site's -1 makes
            // the client refuse it with an alert.
            lists.send("ZhanDList 7|site one|5|100|127.0.0.1|site two|-1|100|127.0.0.1|");
            Phone.waitFor(() -> Phone.current() instanceof TableListCanvas);
            TableListCanvas sites = client.tableListScreen;
            Phone.paint(sites);
            Phone.tap(sites, 10, sites.buttons[1].y + 2);
            Phone.alert("暂未开通");
            Phone.tap(sites, 10, sites.buttons[0].y + 2);
            assertEquals("GetRoomList 0 0 0", lists.accept().readRequest());
            lists.send("RoomList room one|3|50|" + room.address() + "|room two|50|50|127.0.0.1:1|");
            Phone.waitFor(() -> sites.stage == 1 && Phone.current() == sites);
            Phone.tap(sites, 10, sites.buttons[1].y + 2);
            // The room at 50 of 50 is refused as full.
            Phone.alert("人数已满");
            Phone.tap(sites, 10, sites.buttons[0].y + 2);
            // Choosing the first room logs in again at the address from its entry.
            assertEquals("alice|secret1|x|", room.accept().expect("Login"));
            room.send("Logined 1.25|10|room two|");
            Phone.alert("room two");
            // The room change leaves no pending quit.
            assertFalse(client.pendingQuit);
            Phone.paint(client.lobbyScreen);
            Phone.tap(client.lobbyScreen, 68, 260); // 更换 again: the fresh site list, not the old rooms
            assertEquals("GetZhanDList 0 0", lists.accept().readRequest());
            lists.send("ZhanDList 9|site one|6|100|127.0.0.1|");
            // Labels read [online]name, so the count 6 shows that the fresh list is in use.
            Phone.waitFor(() -> sites.stage == 0 && sites.buttons[0].label.equals("[6]site one"));
        }
    }

    @Test
    public void job10_helpShowsTheRules() throws Exception {
        try (Wire wire = enterLobby()) {
            // (170,260) is the help button.
            Phone.tap(lobby, 170, 260);
            Phone.alert("请用触笔点击空凳子坐下");
        }
    }

    @Test
    public void job11_reconnectLogsInAgainAndContinuesTheGame() throws Exception {
        try (Wire wire = enterLobby()) {
            wire.drop();
            Phone.waitFor(() -> client.pendingQuit);
            Phone.paint(lobby);
            // After the drop, the lobby shows a reconnect button at (45,15).
            Phone.tap(lobby, 45, 15);
            assertEquals("alice|secret1|x|", wire.accept().expect("Login"));
            // Continue restores alice as side 1 in gameState 4, with one move replayed.
            wire.send("Logined 1.25|10|back|", "EUR x", "Continue 0|2|1|bob|alice|",
                    "1|1|20|30|1|1|-|1|3|3|1200000|0|");
            Phone.waitFor(() -> client.boardScreen != null && client.boardScreen.moveIndex == 1);
            GoBoardCanvas board = client.boardScreen;
            assertEquals(4, client.gameState);
            assertEquals(1, board.mySide);
            wire.send("RemoveObserver bob");
            // RemoveObserver shows the cut mark, and Resumed clears it.
            Phone.waitFor(() -> board.showCutMark);
            Image marked = Phone.paint(board);
            wire.send("Resumed 0");
            Phone.waitFor(() -> !board.showCutMark);
            Image plain = Phone.paint(board);
            int darker = 0; // 断 beside the opponent's marker is drawn dark, though white is to move
            // Counts pixels in the marker area that are dark with the mark and white without it.
            for (int x = 203; x < 228; x++)
                for (int y = 39; y < 64; y++)
                    darker += Phone.pixel(marked, x, y) < 0x808080 && Phone.pixel(plain, x, y) == 0xffffff ? 1 : 0;
            assertTrue(darker > 0);
        }
    }

    @Test
    public void job23_serverNoticesStatusPoolAndBye() throws Exception {
        try (Wire wire = enterLobby()) {
            // Status text is shown in an alert.
            wire.send("Status maintenance at noon");
            Phone.alert("maintenance at noon");
            wire.send("Pool x");
            // Pool is answered by Pooled with a single space.
            assertEquals(" ", wire.expect("Pooled"));
            // Bye ends the session and sets pendingQuit.
            wire.send("Bye x");
            Phone.waitFor(() -> client.pendingQuit && client.gameSession == null);
        }
    }

    @Test
    public void zz_job12_exitFromLobbySendsStopAndSavesTheLogin() throws Exception {
        client.loginForm = null; // as on a later start: the form opens the record store, the exit saves
        try (Wire wire = Phone.login("carol", "10")) {
            Phone.paint(client.lobbyScreen);
            // (195,15) is the exit button, and exiting sends Stop.
            Phone.tap(client.lobbyScreen, 195, 15);
            assertEquals(" ", wire.expect("Stop"));
            // Waits until the MIDlet is no longer the current one.
            Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != client);
            RecordStore store = RecordStore.openRecordStore("logIn", false);
            // Record 2 holds the user name of the login.
            assertEquals("carol", LoginJobsTest.record(store, 2));
            store.closeRecordStore();
        }
    }
}
