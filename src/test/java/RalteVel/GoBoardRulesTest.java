/*
 * Checks GoBoardCanvas rules directly: capture, ko, the turned board for side 0, the take-back
 * target, counting in tenths, time settings and overtime. Each test gets a fresh board marked
 * active, on a client in gameState 4 whose NetworkThread is never started, so sent() reads the
 * last queued message. Before each test the board is painted once at 240 by 276, before any tap
 * lands on it.
 */
package RalteVel;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules, on a board of the running MIDlet whose messages are queued, not sent. */
public class GoBoardRulesTest {
    static GoClient client;
    GoBoardCanvas board;

    @BeforeClass
    public static void startPhone() throws Exception {
        client = Phone.start();
    }

    @Before
    public void newBoard() {
        client.connection = new NetworkThread(client); // not started: sendMessage only queues
        client.gameState = 4;
        board = new GoBoardCanvas(client);
        board.gameActive = true;
        board.paint(javax.microedition.lcdui.Image.createImage(240, 276).getGraphics());
    }

    String sent() {
        Command2 last = (Command2) client.connection.queue.lastElement();
        return last.type + " " + last.argument;
    }

    /**
     * Writes the stone value into the current board for each column-row pair.
     */
    void stones(int value, int... colRows) {
        for (int i = 0; i < colRows.length; i += 2)
            board.boardHistory[board.moveIndex][colRows[i]][colRows[i + 1]] = value;
    }

    void received(int side, int col, int row) {
        // Passes row before column, the order of the Moved message.
        board.applyMoveRecord("-", "" + side, "" + row, "" + col, "1200000", "0", false);
    }

    void tap(int col, int row) throws Exception {
        Phone.tap(board, col * 12 + 6, 24 + row * 12 + 6);
    }

    @Test
    public void captureRemovesGroupsWithoutLibertiesAndKeepsLivingOnes() {
        stones(1, 5, 5, 6, 5); // a white pair with liberties left
        // Black stones (2) surround the pair except at (5,6) and (6,6).
        stones(2, 4, 5, 5, 4, 6, 4, 7, 5);
        received(1, 5, 6);
        assertEquals(1, board.boardHistory[board.moveIndex][5][5]);
        received(1, 6, 6); // the last liberty
        assertEquals(0, board.boardHistory[board.moveIndex][5][5]);
        assertEquals(0, board.boardHistory[board.moveIndex][6][5]);
        assertEquals(-1, board.koX); // two stones taken: no ko
    }

    @Test
    public void koForbidsRetakingASingleStoneAtOnce() throws Exception {
        stones(2, 1, 0); // this side's black stone
        stones(1, 0, 0, 2, 0);
        // White stones at (0,0) and (2,0), with the move at (1,1), take the black stone at (1,0).
        received(0, 1, 1); // white takes it
        assertEquals(0, board.boardHistory[board.moveIndex][1][0]);
        // The ko point is the spot of the taken stone.
        assertEquals(1, board.koX);
        assertEquals(0, board.koY);
        // Retaking at once is refused, so moveIndex stays 1.
        tap(1, 0);
        assertEquals(1, board.moveIndex);
        // A move elsewhere is allowed.
        tap(9, 9);
        assertEquals(2, board.moveIndex);
        // Only the first 13 characters are compared: the side 1 and the point 9,9.
        assertEquals("Move -|1|9|9|", sent().replace('\1', '|').substring(0, 13));
    }

    @Test
    public void sideZeroSeesTheBoardTurned() throws Exception {
        board.mySide = 0;
        board.currentTurn = 0;
        // For side 0 the tap at (0,0) lands on (18,18), because the board is turned half round.
        tap(0, 0);
        // 1 is white, side 0's colour.
        assertEquals(1, board.boardHistory[1][18][18]);
    }

    @Test
    public void regretGoesBackBeforeThisSidesLastMove() throws Exception {
        // Each case is side, moveIndex and the expected target, which is the index before this
        // side's last move. Black's moves make odd indices, so side 1 at 5 or 6 goes back to 4.
        // White's moves make even ones, so side 0 at 6 or 7 goes back to 5.
        int[][] cases = {{1, 5, 4}, {1, 6, 4}, {0, 6, 5}, {0, 7, 5}};
        for (int[] c : cases) {
            board.mySide = c[0];
            board.moveIndex = c[1];
            board.boardHistory[c[1]] = new int[19][19];
            board.regretButton.enabled = true;
            Phone.tap(board, 206, 10);
            assertEquals("Regret " + c[0] + "!" + c[2], sent());
        }
        board.mySide = 0;
        board.moveIndex = 1; // side 0 has no stone yet
        board.boardHistory[1] = new int[19][19];
        board.regretButton.enabled = true;
        int queued = client.connection.queue.size();
        Phone.tap(board, 206, 10);
        // Nothing is queued when there is no own move to take back.
        assertEquals(queued, client.connection.queue.size());
    }

    @Test
    public void countingScoresInTenthsAndBlackNeeds1835() {
        board.markBoard = new int[19][19];
        for (int y = 0; y < 19; y++) {
            board.markBoard[9][y] = 2;
            board.markBoard[10][y] = 1;
        }
        // Black marks column 9 and white marks column 10. Rebuilding floods the rest, so (0,0)
        // takes black's territory value 4 and (18,0) takes white's 3.
        board.rebuildDisplayBoard();
        assertEquals(4, board.displayBoard[0][0]);
        assertEquals(3, board.displayBoard[18][0]);
        // Scores are in tenths: black has 10 columns of 19, that is 190 points or 1900; white has
        // 9 columns, 1710; resultCode 2 is black's win.
        board.computeScore();
        assertEquals(1900, board.scores[1]);
        assertEquals(1710, board.scores[0]);
        assertEquals(2, board.resultCode);
        board.displayBoard = new int[19][19];
        for (int i = 0; i < 360; i++)
            board.displayBoard[i / 19][i % 19] = i < 183 ? 2 : 1;
        board.computeScore();
        assertEquals(1835, board.scores[1]);
        assertEquals(0, board.resultCode);
        // Turning (0,0) white drops black to 1825, below the line, so white wins with code 1.
        board.displayBoard[0][0] = 1;
        board.computeScore();
        assertEquals(1825, board.scores[1]);
        assertEquals(1, board.resultCode);
    }

    @Test
    public void timeSettingsFallBackToDefaults() {
        board.applyTimeSettings(new String[] {"5", "", "2", "3"});
        // An empty field falls back to 20.
        assertArrayEquals(new int[] {20, 1}, board.parsedMinutes);
        board.applyTimeSettings(new String[] {"5", "x", "2", "3"});
        // A non-number falls back to 30.
        assertArrayEquals(new int[] {30, 1}, board.parsedByoyomi);
        board.applyTimeSettings(new String[] {"0", "10", "2", "3"});
        // loadTimeSettings turns these into ms limits and counts: 1200000 and 30 at index 0,
        // 120000 (2 minutes) and 3 at index 1.
        board.loadTimeSettings();
        assertEquals(1200000L, board.timeLimits[0]);
        assertEquals(30, board.byoyomiCounts[0]);
        assertEquals(120000L, board.timeLimits[1]);
        assertEquals(3, board.byoyomiCounts[1]);
    }

    @Test
    public void mainTimeRunsOutIntoOvertimeAfterEnoughMoves() throws Exception {
        board.beginGame();
        board.byoyomiCounts[0] = 2;
        board.movesInPeriod = 2;
        board.remainingTime[1] = 100;
        // With 100 ms of main time left and the move count already met, the clock moves into
        // overtime and resets the time left to the overtime limit.
        board.startTimer();
        Phone.waitFor(() -> board.inOvertime);
        assertEquals(board.timeLimits[1], board.remainingTime[1]);
        // The clock thread is stopped so it does not run on into the next test.
        board.stopTimer();
    }
}
