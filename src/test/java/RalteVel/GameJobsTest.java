/*
 * Plays whole games through the client's connection. startGame logs alice in over a Wire, matches
 * her with bob, starts the game and agrees times, so each test begins with alice to move as black.
 * Tests then tap the board or run commands, read each outgoing message with wire.expect and answer
 * with wire.send. The MIDlet is shared by all tests, so each test builds on the state the setup
 * leaves. Board points are 12-pixel cells below a 24-pixel top bar, with buttons along the top and
 * the bottom.
 */
package RalteVel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board's jobs: alice (side 1, black) plays bob, whose side the test plays through the wire. */
public class GameJobsTest {
    static GoClient client;
    Wire wire;
    GoBoardCanvas board;

    @BeforeClass
    public static void startPhone() throws Exception {
        client = Phone.start();
    }

    @Before
    public void startGame() throws Exception {
        wire = Phone.login("alice", "10");
        // The Matched names are bob then alice; alice's Begin carries side 1.
        wire.send("Matched 1|bob|alice|");
        assertEquals("1", wire.expect("Begin"));
        board = client.boardScreen;
        // Both sides' Beginned messages bring up the time form.
        wire.send("Beginned 1", "Beginned 0");
        Phone.waitForScreen(() -> client.timeForm);
        // Fields 0 and 2 become the first and third parts of SetTime; 10 minutes later reads as
        // 600000 ms and 2 minutes as 120000 ms.
        client.timeFields[0].setString("10");
        client.timeFields[2].setString("2");
        client.commandAction(client.timeOkCommand, client.timeForm);
        // The fields left at 30 and 1 pass through unchanged; the last part is alice's side.
        assertEquals("10|30|2|1| 1", wire.expect("SetTime"));
        wire.send("Agreeed SetTime 1");
        // Waits for gameState 4 and an enabled regret button, the signs that play has begun.
        Phone.waitFor(() -> board.gameActive && client.gameState == 4 && board.regretButton.enabled);
    }

    @After
    public void closeWire() throws Exception {
        wire.close();
    }

    /**
     * Turns a column and row into the cell centre: column 3, row 3 taps x 42, y 66.
     */
    void play(int col, int row) throws Exception {
        Phone.tap(board, col * 12 + 6, 24 + row * 12 + 6);
    }

    void opponentPlays(int col, int row) throws Exception {
        int moves = board.moveIndex;
        // Moved fields run side, row, column, then two times in ms; side 0 is bob's white.
        wire.send("Moved -|0|" + row + "|" + col + "|1200000|1000|");
        // Waits on the move index so the next step sees the board already updated.
        Phone.waitFor(() -> board.moveIndex == moves + 1);
    }

    @Test
    public void job13_bothSeatedStartsAGameWithAgreedTimes() throws Exception {
        assertEquals(1, board.mySide);
        assertEquals(1, board.currentTurn);
        assertEquals(600000L, board.remainingTime[1]); // the agreed times, not the defaults
        assertEquals(600000L, board.remainingTime[0]);
        assertEquals(120000L, board.timeLimits[1]);
        assertTrue(board.giveUpButton.enabled);
    }

    @Test
    public void job13_sideZeroRefusesTimesAndProposesItsOwn() throws Exception {
        // A second match puts alice on side 0, which receives the times rather than proposing
        // them.
        wire.send("Matched 0|alice|bob|");
        assertEquals("0", wire.expect("Begin"));
        wire.send("Beginned 0", "Beginned 1", "SetTimeed 5|10|1|3| 1");
        Phone.waitFor(() -> client.timeMode == 1 && Phone.current() == client.timeForm);
        assertEquals("5", client.timeFields[0].getString());
        // giveUpCommand on the time form refuses the offered times.
        client.commandAction(client.giveUpCommand, client.timeForm);
        assertEquals("SetTime 1", wire.expect("DisAgree"));
        // After the refusal, timeMode returns to 0 so alice can propose her own times.
        Phone.waitFor(() -> client.timeMode == 0);
        client.timeFields[0].setString("30");
        client.commandAction(client.timeOkCommand, client.timeForm);
        // Her times go out ending with her side, 0.
        assertEquals("30|10|1|3| 0", wire.expect("SetTime"));
    }

    @Test
    public void job14_playSendsMovesAndShowsTheOpponents() throws Exception {
        // A press alone only moves the hover cursor; the move is sent on release.
        Phone.press(board, 42, 66);
        assertEquals(3, board.hoverCol);
        Phone.release(board, 42, 66);
        // The sent move carries side 1, the point, and the full 600000 ms left.
        assertTrue(wire.expect("Move").startsWith("-|1|3|3|600000|"));
        // History index 1 holds the board after the first move, with black stored as 2.
        assertEquals(2, board.boardHistory[1][3][3]);
        assertEquals(0, board.currentTurn);
        // The tap is ignored, so moveIndex stays 1.
        play(4, 4); // not this side's turn
        assertEquals(1, board.moveIndex);
        opponentPlays(15, 16);
        // Bob's white stone is 1, at column 15, row 16 of the third board.
        assertEquals(1, board.boardHistory[2][15][16]);
        assertEquals(1, board.currentTurn);
    }

    @Test
    public void job15_clockRunsOutAndLosesOnTime() throws Exception {
        // Overtime with only 300 ms left lets the clock run out within the test.
        board.inOvertime = true;
        board.remainingTime[1] = 300;
        // The client reports its own loss on time.
        assertEquals("1", wire.expect("OverTime"));
        wire.send("OverTimeed 1");
        Phone.alert("超时被判负");
        assertEquals(2, board.wins[1]); // bob won; colours swapped for the next round
        assertEquals(0, board.mySide);
    }

    @Test
    public void job16_takeBackBothWays() throws Exception {
        play(3, 3);
        opponentPlays(4, 4);
        Phone.tap(board, 206, 10); // 悔棋
        // The message holds alice's side and the index to go back to. She made index 1, so from
        // index 2 the target is 0.
        assertEquals("1!0", wire.expect("Regret"));
        wire.send("Agreeed Regret 1!0");
        // Agreement rolls back to index 0, and black is to move again.
        Phone.waitFor(() -> board.moveIndex == 0);
        assertEquals(1, board.currentTurn);
        // Bob, side 0, asks to go back to index 1.
        wire.send("Regreted 0!1");
        Phone.waitForScreen(() -> client.confirmForm);
        assertTrue(client.confirmText.getString().contains("要悔棋"));
        client.commandAction(client.agreeCommand, client.confirmForm);
        assertEquals("Regret 0!1", wire.expect("Agree"));
        // Agreeing rolls back to index 1, before bob's move.
        assertEquals(1, board.moveIndex);
        Phone.tap(board, 148, 10); // 提和: the next message, the agreement went once
        assertEquals("Draw 1", wire.read());
    }

    @Test
    public void job17_drawAgreedCountsOneEach() throws Exception {
        // x 148 in the top bar offers a draw.
        Phone.tap(board, 148, 10);
        assertEquals("1", wire.expect("Draw"));
        wire.send("Agreeed Draw 1");
        Phone.alert("和棋");
        assertArrayEquals(new int[] {1, 1}, board.wins);
        // The round ends, and the board is no longer active.
        assertFalse(board.gameActive);
    }

    @Test
    public void job18_resignGivesTheOtherSideTwoAndSwapsColours() throws Exception {
        // x 90 in the top bar resigns.
        Phone.tap(board, 90, 10);
        assertEquals("1", wire.expect("GiveUp"));
        Phone.alert("胜");
        // Bob's 2 points are at index 1, his side after the swap, matching his place in
        // playerNames.
        assertArrayEquals(new int[] {0, 2}, board.wins);
        assertEquals(0, board.mySide);
        assertArrayEquals(new String[] {"alice", "bob"}, board.playerNames);
        assertEquals("重来", board.startButton.label);
        // The relabelled start button asks to begin the next round as side 0.
        Phone.tap(board, 206, 262);
        assertEquals("0", wire.expect("Begin"));
    }

    @Test
    public void job19_countMarksDeadStonesAndEndsTheRound() throws Exception {
        play(3, 3);
        opponentPlays(4, 4);
        play(4, 3);
        opponentPlays(10, 10);
        // Four moves are played before the count button becomes enabled.
        Phone.waitFor(() -> board.countButton.enabled);
        // x 30 in the bottom bar is the count button; the first tap asks to start counting.
        Phone.tap(board, 30, 262);
        assertEquals("1", wire.expect("QQDM"));
        wire.send("Agreeed QQDM 1");
        // Phase 2 is marking, and black marks first.
        Phone.waitFor(() -> board.phase == 2 && board.turnOwner == 1);
        Phone.alert("现在点目"); // shown after the phase changes, so before the count's confirm
        play(10, 10); // mark the white stone dead
        // A tap during marking sets 5 on the white stone's point in markBoard.
        assertEquals(5, board.markBoard[10][10]);
        // A second tap on the count button submits the marks after a confirm.
        Phone.tap(board, 30, 262);
        Phone.waitForScreen(() -> client.confirmForm);
        client.commandAction(client.agreeCommand, client.confirmForm);
        // The count sends both scores in tenths, which sum to 3610 for 361 points, then one
        // character per point.
        String[] count = wire.expect("DM").split("\\|");
        assertEquals(3610, Integer.parseInt(count[0]) + Integer.parseInt(count[1]));
        assertEquals(361, count[2].length());
        // The agreement echoes DM followed by the board's resultCode.
        wire.send("Agreeed DM" + board.resultCode + " 1");
        Phone.alert("点目结果");
        assertEquals(2, board.wins[0] + board.wins[1]);
        Phone.tap(board, 206, 262); // 重来: the next round is played, not counted
        assertEquals("0", wire.expect("Begin"));
        wire.send("Beginned 0", "Beginned 1");
        Phone.waitFor(() -> board.gameActive && board.phase == 0);
        Image screen = Phone.paint(board); // an empty board: no stones or marks of the count
        for (int point : new int[] {3, 4, 10, 14, 15, 8}) // the count's points, seen from either side
            assertEquals(0xffffff, Phone.pixel(screen, point * 12 + 9, 24 + point * 12 + 9));
    }

    @Test
    public void job19_countAskedByTheOtherSide() throws Exception {
        // White, side 0, asks to count.
        wire.send("QQDMed 0");
        Phone.waitForScreen(() -> client.confirmForm);
        assertTrue(client.confirmText.getString().contains("白方请求点目"));
        client.commandAction(client.agreeCommand, client.confirmForm);
        assertEquals("QQDM 0", wire.expect("Agree"));
        // Agreeing enters phase 2 with white marking first.
        assertEquals(2, board.phase);
        assertEquals(0, board.turnOwner);
        // A count of 1710 and 1900 with 361 zero marks, the same split as the counting case in
        // GoBoardRulesTest.
        String count = "DMed 1710|1900|" + new String(new char[361]).replace('\0', '0') + "|";
        wire.send(count);
        Phone.waitFor(() -> "DMed".equals(client.pendingAction));
        // Disagreeing refuses bob's count.
        client.commandAction(client.disagreeCommand, client.confirmForm);
        assertEquals("DM 0", wire.expect("DisAgree"));
        assertEquals(1, board.turnOwner); // this side marks now
        wire.send(count);
        // The test waits for the count and for turnOwner 0 together before agreeing.
        Phone.waitFor(() -> "DMed".equals(client.pendingAction) && board.turnOwner == 0);
        client.commandAction(client.agreeCommand, client.confirmForm);
        // Agreeing sends DM with result code 2, black's win at 1900 over 1835.
        assertEquals("DM2 0", wire.expect("Agree"));
        // Black's 2 points are at index 0, black's side after the swap.
        assertArrayEquals(new int[] {2, 0}, board.wins); // black won; colours swapped
    }

    @Test
    public void job20_chatSendsAndShowsTableLines() throws Exception {
        // x 148 in the bottom bar opens the chat form.
        Phone.tap(board, 148, 262);
        Phone.waitForScreen(() -> client.chatForm);
        client.chatInput.setString("hello");
        client.commandAction(client.chatSendCommand, client.chatForm);
        // The line goes out prefixed with the user's name.
        assertEquals("alice: hello", wire.expect("TableChat"));
        wire.send("TableChatted bob: hi there");
        // Table chat lands in the same log, with the + prefix.
        Phone.waitFor(() -> client.chatLog.getString().contains("+bob: hi there"));
        client.commandAction(client.chatCloseCommand, client.chatForm);
        Phone.waitForScreen(() -> board);
    }

    @Test
    public void job21_scoreViewShowsNamesAndBack() throws Exception {
        Phone.tap(board, 90, 10); // 认负: bob leads, and the sides swap
        Phone.waitFor(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().contains("本局结果"));
        // x 90 in the bottom bar opens the score view.
        Phone.tap(board, 90, 262);
        Phone.waitForScreen(() -> client.resultScreen);
        StringBuilder shown = new StringBuilder();
        client.resultScreen.paint(new Graphics() { // keeps the text; shapes and colours are left out
            public void setColor(int rgb) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void drawArc(int x, int y, int width, int height, int start, int arc) {}
            public void fillArc(int x, int y, int width, int height, int start, int arc) {}
            public void drawString(String text, int x, int y, int anchor) {
                shown.append(text).append('|');
            }
        });
        // Names and scores appear in drawing order: alice with 0, then bob with 2.
        assertTrue(shown.toString(), shown.toString().matches("alice\\|比分：\\|0\\|.*\\|bob\\|比分：\\|2\\|.*"));
        client.commandAction(client.resultOkCommand, client.resultScreen);
        Phone.waitForScreen(() -> board);
    }

    @Test
    public void job11_reconnectFromTheBoardByTheButtonsLabel() throws Exception {
        // The clock thread is kept so the test can check it ends once the game is restored.
        Thread clock = board.timerThread;
        // Dropping the wire sets pendingQuit on the client.
        wire.drop();
        Phone.waitFor(() -> client.pendingQuit);
        Phone.paint(board);
        Phone.tap(board, 215, 136); // 重连 lies over the board's right edge
        // The reconnect logs in again with the stored login fields.
        assertEquals("alice|secret1|x|", wire.accept().expect("Login"));
        // Continue gives the game header, and the record line after it replays two moves.
        wire.send("Logined 1.25|10|back|", "EUR x", "Continue 0|2|1|bob|alice|",
                "1|1|20|30|1|1|-|1|3|3|1200000|0|-|0|4|4|1200000|0|");
        Phone.waitFor(() -> board.moveIndex == 2 && !client.pendingQuit);
        assertEquals(0xffffff, Phone.pixel(Phone.paint(board), 239, 136)); // and leaves no trace
        Phone.waitFor(() -> !clock.isAlive()); // the restored game's clock runs alone
    }

    @Test
    public void job22_leaveTheBoard() throws Exception {
        // x 30 in the top bar leaves the table after a confirm.
        Phone.tap(board, 30, 10);
        Phone.waitForScreen(() -> client.confirmForm);
        assertTrue(client.confirmText.getString().contains("逃跑罚分"));
        client.commandAction(client.agreeCommand, client.confirmForm);
        // The second part is gameState: 4 here, and 1 when watching in LobbyJobsTest.
        assertEquals("1 4", wire.expect("Quit"));
        assertEquals(1, client.viewState);
        assertEquals(0, client.gameState);
    }

    @Test
    public void job22_otherSideLeavesReturnsToLobby() throws Exception {
        // TableOver from side 0 returns alice to the lobby with a notice naming bob.
        wire.send("TableOver 0");
        Phone.alert("bob退出");
        assertEquals(1, client.viewState);
        assertEquals(0, client.gameState);
    }
}
