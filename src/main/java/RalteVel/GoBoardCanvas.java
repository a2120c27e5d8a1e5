/*
 * Draws a 19x19 Go board into an offscreen buffer and turns touches into moves, button actions and
 * dead-stone marks for a two-player network game run through GoClient. Moves come in through
 * applyMoveRecord and restoreState and go out through client.sendMessage; each one copies the
 * shown board into the next boardHistory entry, places the stone and runs captureOpponent on
 * scratchBoard. A round passes through phase 0 (play), 1 (count requested), 2 (marking dead
 * stones) and 3 (own count sent), and computeScore turns displayBoard into scores and a resultCode
 * that startNewGame adds to wins before swapping sides. A clock thread in run charges the side to
 * move once a second and switches to overtime or reports a timeout, sharing currentTurn, moveIndex
 * and the time arrays with the UI and network paths. Readiness goes through markPlayerReady,
 * tryStartGame and then beginGame, which starts play with side 1 to move.
 */
package RalteVel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as the game screen and as the Runnable of the clock thread created in startTimer;
 * the buffer and focus fields come from BaseCanvas.
 */
public class GoBoardCanvas extends BaseCanvas implements Runnable
{
    /**
     * Supplies userName, gameState and pendingQuit, and receives every outgoing message, sound
     * request, alert and dialog.
     */
    GoClient client;

    /**
     * Pixel pitch of the grid; with 12, the point at index n lies 6 + 12 * n pixels from the board
     * origin.
     */
    int cellSize;
    /**
     * Board origin, set to (0, 24) on the first paint so the grid starts below the top button row.
     */
    int boardX;
    int boardY;
    /**
     * Both come to 19 * 12 + 1 = 229 pixels; they bound the board rectangle used in the touch
     * tests.
     */
    int boardWidth;
    int boardHeight;
    /**
     * Read by tryStartGame; resetGame clears it, and so does restoreState when asked to reset.
     */
    boolean paused;
    /**
     * Per-side flag set when that side is ready; tryStartGame starts a round only when both are
     * true, and startNewGame clears both.
     */
    boolean[] playerReady;
    /**
     * Local player's side, 0 or 1; side s places stones of value s + 1, and with side 0 the board
     * is drawn rotated by 180 degrees, index i appearing at 18 - i.
     */
    int mySide;
    /**
     * Size of the offscreen buffer created on the first paint.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Top-left corners of the turn indicator: the own position is used when the side to move is
     * mySide, the opponent position otherwise; the disconnect marks are placed relative to them.
     */
    int ownStoneX;
    int ownStoneY;
    int oppStoneX;
    int oppStoneY;
    /**
     * Loop condition of run; stopTimer sets it and startTimer clears it.
     */
    boolean timerStopped;
    /**
     * While true the clock thread charges no time; beginGame and startTimer clear it, startNewGame
     * and stopTimer set it.
     */
    boolean timerIdle;
    /**
     * The only clock thread allowed to charge time; run compares itself with this field on every
     * tick.
     */
    Thread timerThread;

    /**
     * Board after each move, indexed [move][col][row], with 0 empty and 1 or 2 for stones; entry 0
     * is the starting board and each move fills entry moveIndex + 1 with a fresh copy, so 400
     * entries hold at most 399 moves.
     */
    int[][][] boardHistory;

    /**
     * Point of the newest stone, or -1; paint draws a cross over it during play.
     */
    int lastY;
    int lastX;
    /**
     * Point of the stone before it, updated only by handleTap; drawLastMoves redraws both points
     * onto the buffer.
     */
    int prevLastY;
    int prevLastX;
    /**
     * Working copy for captureOpponent: 3 marks a stone visited by the current liberty search, 4 a
     * stone already settled in this scan.
     */
    int[][] scratchBoard;
    /**
     * Ko point from the last received single-stone capture, as [koX][koY] in history order;
     * koX is -1 when there is none.
     */
    int koX;
    int koY;
    int capturedCount;

    /**
     * Set when the opponent's count arrives in receiveDeadStones; only then does cancelMarking
     * return to play.
     */
    boolean markPending;
    /**
     * Round stage: 0 play, 1 count requested, 2 marking dead stones, 3 own count sent; handleTap
     * places stones only in 0 and toggles marks only in 2.
     */
    int phase;
    /**
     * Side allowed to toggle marks in phase 2, or -1 outside counting; set to mySide on entering
     * marking and flipped each time a count is sent or received.
     */
    int turnOwner;
    // Stones during counting; a value above 4 marks a stone as dead
    int[][] markBoard;
    // Counting view: 4 and 3 mark territory of the two colours
    int[][] displayBoard;
    /**
     * Scores in tenths of a point: index 0 for value-1 stones and territory, index 1 for value-2.
     */
    int[] scores;
    /**
     * Side to move, or -1 when no side is on the clock; written by the UI, network and clock
     * threads.
     */
    int currentTurn;

    /**
     * Field separator for outgoing messages, built in the constructor from the single byte 0x01.
     */
    String separator;
    /**
     * 0 for a draw, 1 when side 0 wins, 2 when side 1 wins; the value passed to startNewGame.
     */
    int resultCode;
    /**
     * Index of the shown boardHistory entry; it equals the number of moves played unless
     * setCurrentMove has jumped.
     */
    int moveIndex;
    /**
     * Reused by sendDeadStones, which empties it before building each message.
     */
    StringBuffer messageBuffer;

    /**
     * Indexed by side; startNewGame swaps these along with wins and flips mySide, so index s
     * always names the player on side s.
     */
    String[] playerNames;
    /**
     * Per side: 2 for each win, 1 to each side for a draw.
     */
    int[] wins;

    /**
     * Milliseconds: [0] is main time, [1] the length of one overtime period.
     */
    long[] timeLimits;
    /**
     * [0] is the number of moves that must be made in main time before overtime is allowed, [1]
     * the number of moves per overtime period.
     */
    int[] byoyomiCounts;
    /**
     * Per side, the time allowed on the current clock, whether main time or one overtime period.
     */
    long[] remainingTime;
    /**
     * Values from applyTimeSettings in minutes and moves; loadTimeSettings converts them into
     * timeLimits and byoyomiCounts.
     */
    int[] parsedMinutes;
    int[] parsedByoyomi;
    /**
     * Set by loadTimeSettings; while false, tryStartGame asks side 1 for time settings instead of
     * starting.
     */
    boolean settingsLoaded;
    int moveBase;
    /**
     * This side's moves since main time began or since the current overtime period began.
     */
    int movesInPeriod;
    boolean inOvertime;
    /**
     * Per side, time charged on the current clock; the clock thread adds to it each second and
     * handleTap overwrites the mover's value with periodTime.
     */
    long[] usedTime;
    /**
     * Per side, the used time sent in Move messages; handleTap adds each move's clamped duration
     * to it.
     */
    long[] periodTime;
    /**
     * Clamped duration of this side's last move, in milliseconds.
     */
    long lastMoveDuration;
    /**
     * When the opponent's move arrived or the clock last restarted; handleTap measures this side's
     * move from it.
     */
    long lastTick;

    int pendingRow;
    int pendingCol;
    /**
     * Point under a press or drag in board indices, or -1; pointerReleased clears it.
     */
    int hoverRow;
    int hoverCol;

    Button startButton;
    Button chatButton;
    Button regretButton;
    Button drawButton;
    Button giveUpButton;
    Button countButton;
    Button viewButton;
    Button leaveButton;
    Button reconnectButton;
    /**
     * True from beginGame until startNewGame; most network and button handlers return early while
     * it is false.
     */
    boolean gameActive;

    Image blackStoneImage;
    Image whiteStoneImage;

    /**
     * Seconds added to the 5 s and 10 s bounds that handleTap puts on a move's measured duration.
     */
    long timeAdjust;
    /**
     * When set, paint writes a mark beside the opponent's indicator.
     */
    boolean showCutMark;
    /**
     * Replaces client.pendingQuit as the test for the own mark while gameState is 1.
     */
    boolean cutFlag;

    /**
     * Sets the starting values, builds the nine buttons and places them: four along the bottom at
     * y 252, four along the top at y 1, and the reconnect button over the right part of the board.
     */
    public GoBoardCanvas(GoClient client)
    {
        this.cellSize = 12;
        this.paused = false;
        this.playerReady = new boolean[2];
        this.mySide = 1;
        this.canvasWidth = 240;
        this.canvasHeight = 276;
        this.ownStoneX = 228;
        this.ownStoneY = 191;
        this.oppStoneX = 228;
        this.oppStoneY = 79;
        this.timerStopped = false;
        this.timerIdle = true;
        this.lastY = -1;
        this.lastX = -1;
        this.prevLastY = -1;
        this.prevLastX = -1;
        this.koX = -1;
        this.koY = -1;
        this.capturedCount = 0;
        this.markPending = false;
        this.phase = 0;
        this.turnOwner = -1;
        this.scores = new int[2];
        this.currentTurn = 1;
        this.resultCode = 0;
        this.moveIndex = 0;
        this.messageBuffer = new StringBuffer();
        this.playerNames = new String[2];
        this.wins = new int[2];
        this.timeLimits = new long[2];
        this.byoyomiCounts = new int[2];
        this.remainingTime = new long[2];
        this.parsedMinutes = new int[2];
        this.parsedByoyomi = new int[2];
        this.settingsLoaded = false;
        this.moveBase = 0;
        this.movesInPeriod = 0;
        this.inOvertime = false;
        this.usedTime = new long[2];
        this.periodTime = new long[2];
        this.lastMoveDuration = 0L;
        this.lastTick = 0L;
        this.pendingRow = -1;
        this.pendingCol = -1;
        this.hoverRow = -1;
        this.hoverCol = -1;
        this.gameActive = false;
        this.timeAdjust = 0L;
        this.showCutMark = false;
        this.cutFlag = false;
        this.client = client;

        // Every button starts disabled, and pointerPressed gives a disabled button no pressed look
        // or sound.
        this.startButton = new Button(this, "\u5f00\u59cb", false);
        this.chatButton = new Button(this, "\u5bf9\u8bdd", false);
        this.regretButton = new Button(this, "\u6094\u68cb", false);
        this.drawButton = new Button(this, "\u63d0\u548c", false);
        this.giveUpButton = new Button(this, "\u8ba4\u8d1f", false);
        this.countButton = new Button(this, "\u70b9\u76ee", false);
        this.viewButton = new Button(this, "\u67e5\u770b", false);
        this.leaveButton = new Button(this, "\u79bb\u53bb", false);
        this.reconnectButton = new Button(this, "\u91cd\u8fde", false);

        this.countButton.setBounds(8, 252, 50, 24);
        this.viewButton.setBounds(66, 252, 50, 24);
        this.chatButton.setBounds(124, 252, 50, 24);
        this.startButton.setBounds(182, 252, 50, 24);
        this.leaveButton.setBounds(8, 1, 50, 24);
        this.giveUpButton.setBounds(66, 1, 50, 24);
        this.drawButton.setBounds(124, 1, 50, 24);
        this.regretButton.setBounds(182, 1, 50, 24);
        this.reconnectButton.setBounds(190, 123, 50, 26);

        this.boardWidth = this.boardHeight = 19 * this.cellSize + 1;
        byte[] bytes = new byte[1];
        bytes[0] = (byte) 0x01;
        this.separator = new String(bytes);
        // resetGame touches the buttons, so it must run after they are built.
        this.resetGame();
    }

    /**
     * Returns the canvas to a fresh table: game buttons off, clocks at the defaults, an empty
     * history, zero wins and placeholder names. mySide, gameActive and any running clock thread
     * are left as they are.
     */
    public void resetGame()
    {
        this.startButton.enabled = false;
        this.regretButton.enabled = false;
        this.drawButton.enabled = false;
        this.giveUpButton.enabled = false;
        this.countButton.enabled = false;
        // 1200000 ms is 20 minutes of main time with a 30-move quota, and 60000 ms is one-minute
        // overtime periods of one move, matching useDefaultTimes.
        this.timeLimits[0] = 1200000L;
        this.byoyomiCounts[0] = 30;
        this.timeLimits[1] = 60000L;
        this.byoyomiCounts[1] = 1;
        this.useDefaultTimes();
        this.remainingTime[0] = this.remainingTime[1] = this.timeLimits[0];
        // Only entry 0 is allocated here; each later entry is created when its move is played.
        this.boardHistory = new int[400][][];
        this.boardHistory[0] = new int[19][19];
        this.scratchBoard = new int[19][19];
        this.displayBoard = new int[19][19];
        this.markBoard = new int[19][19];
        this.wins[0] = 0;
        this.wins[1] = 0;
        this.playerNames[0] = "xxx";
        this.playerNames[1] = "yyy";
        this.paused = false;
        this.playerReady = new boolean[2];
        this.lastY = -1;
        this.lastX = -1;
        this.prevLastY = -1;
        this.prevLastX = -1;
        this.koX = -1;
        this.koY = -1;
        this.capturedCount = 0;
        this.markPending = false;
        this.phase = 0;
        this.turnOwner = -1;
        this.scores = new int[2];
        this.moveIndex = 0;
        // Cleared so the next pair of ready players goes through the time settings again.
        this.settingsLoaded = false;
        this.moveBase = 0;
        this.movesInPeriod = 0;
        this.inOvertime = false;
        this.usedTime = new long[2];
        this.periodTime = new long[2];
        this.lastMoveDuration = 0L;
        this.lastTick = 0L;
        this.timeAdjust = 0L;
        this.pendingRow = -1;
        this.pendingCol = -1;
        this.currentTurn = 1;
    }

    /**
     * When withWins is true, the array starts with the two win counts, shifting the rest by 2. Then come
     * the side value and the two names. If this user matches neither name, the side is taken from
     * the array.
     */
    public void applyPlayers(String[] array, boolean withWins)
    {
        if (withWins)
        {
            this.wins[0] = Integer.parseInt(array[0]);
            this.wins[1] = Integer.parseInt(array[1]);
        }
        // offset maps both layouts onto the same reads: with withWins, array {"3", "1", "0", "A",
        // "B"} gives wins 3 and 1, names A and B, and side 0 when the user is neither name.
        int offset = 0;
        if (withWins)
        {
            offset = 2;
        }
        this.playerNames[0] = array[1 + offset];
        this.playerNames[1] = array[2 + offset];
        // A name match takes precedence over the side value in the array.
        if (this.client.userName.equals(array[1 + offset]))
        {
            this.mySide = 0;
        }
        else if (this.client.userName.equals(array[2 + offset]))
        {
            this.mySide = 1;
        }
        else
        {
            this.mySide = Integer.parseInt(array[0 + offset]);
        }
    }

    /**
     * Creates the buffer and stone images on the first call, then copies the buffer to the screen
     * and draws the overlays on top: last-move cross, turn indicator, disconnect marks, hover
     * cross and reconnect button. None of these overlays is written into the buffer, so a repaint
     * alone updates them.
     */
    public void paint(Graphics g)
    {
        // Resets the clip to the whole 240 x 276 canvas before drawing.
        g.setClip(0, 0, 240, 276);
        if (super.buffer == null)
        {
            this.boardX = 0;
            this.boardY = 24;
            // Exceptions from either image load are caught, so the buffer is still created and the
            // board drawn.
            try
            {
                this.whiteStoneImage = Image.createImage("/ballW.png");
                this.blackStoneImage = Image.createImage("/ballB.png");
            }
            catch (Exception ex)
            {}
            super.buffer = Image.createImage(this.canvasWidth, this.canvasHeight);
            this.drawBoard();
        }

        g.drawImage(super.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The cross over the newest stone is shown only during play, not in the counting views.
        if (this.phase == 0 && this.lastX != -1 && this.lastY != -1)
        {
            int half = this.cellSize / 2;
            int px;
            int py;
            if (this.mySide == 1)
            {
                px = this.boardX + this.cellSize * this.lastX + half;
                py = this.boardY + this.cellSize * this.lastY + half;
            }
            else
            {
                px = this.boardX + (18 - this.lastX) * this.cellSize + half;
                py = this.boardY + (18 - this.lastY) * this.cellSize + half;
            }
            // currentTurn 1 means side 0 made the last move, a value-1 stone drawn with
            // whiteStoneImage, so the cross is black; otherwise it is white over a blackStoneImage
            // stone.
            if (this.currentTurn == 1)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(255, 255, 255);
            }
            g.drawLine(px + 3, py - 3, px - 3, py + 3);
            g.drawLine(px - 3, py - 3, px + 3, py + 3);
        }
        // The indicator shows blackStoneImage when side 1 is to move and whiteStoneImage for side
        // 0, at the own or opponent position.
        if (this.currentTurn != -1)
        {
            int px;
            int py;
            if (this.mySide == this.currentTurn)
            {
                px = this.ownStoneX;
                py = this.ownStoneY;
            }
            else
            {
                px = this.oppStoneX;
                py = this.oppStoneY;
            }
            if (this.currentTurn == 1)
            {
                g.drawImage(this.blackStoneImage, px, py, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(this.whiteStoneImage, px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0);
        // Own disconnect mark: outside gameState 1 it follows client.pendingQuit, in gameState 1
        // it follows cutFlag.
        if ((this.client.gameState != 1 && this.client.pendingQuit) || (this.client.gameState == 1 && this.cutFlag))
        {
            g.drawString("\u65ad", this.ownStoneX - 25, this.ownStoneY + 18, Graphics.TOP | Graphics.LEFT);
        }
        if (this.showCutMark)
        {
            g.drawString("\u65ad", this.oppStoneX - 25, this.oppStoneY - 40, Graphics.TOP | Graphics.LEFT);
        }
        // The hover cross uses the same rotation as the stones and reaches 8 pixels each way from
        // the point, past the 12-pixel cell.
        if (this.hoverCol != -1 && this.hoverRow != -1)
        {
            int half = this.cellSize / 2;
            int hx;
            int hy;
            if (this.mySide != 0)
            {
                hx = half + this.hoverCol * this.cellSize + this.boardX;
                hy = half + this.hoverRow * this.cellSize + this.boardY;
            }
            else
            {
                hx = half + (18 - this.hoverCol) * this.cellSize + this.boardX;
                hy = half + (18 - this.hoverRow) * this.cellSize + this.boardY;
            }
            g.setColor(0);
            g.drawLine(hx + 8, hy - 8, hx - 8, hy + 8);
            g.drawLine(hx - 8, hy - 8, hx + 8, hy + 8);
        }
        // Keeps reconnectButton.enabled in step with client.pendingQuit and calls drawIcon only
        // when the flag changes.
        if (this.client.pendingQuit != this.reconnectButton.enabled)
        {
            this.reconnectButton.enabled = this.client.pendingQuit;
            this.reconnectButton.drawIcon();
        }
        if (this.client.pendingQuit)
        {
            this.reconnectButton.draw(g);
        }
    }

    /**
     * Redraws the whole buffer: background, grid, star points and frame, then either the stones of
     * the shown entry (phases 0 and 1) or the counting view (phases 2 and 3), and last the eight
     * buttons. It runs after changes that can remove stones or switch the view; a new stone
     * without captures is drawn by drawLastMoves instead.
     */
    public void drawBoard()
    {
        // Before the first paint there is no buffer yet; that paint draws the board.
        if (super.buffer == null)
        {
            return;
        }
        Graphics graphics = super.buffer.getGraphics();
        graphics.setColor(255, 255, 255);
        // The strip right of the board is cleared too: a press leaves the reconnect button there.
        graphics.fillRect(this.boardX, this.boardY, 240 - this.boardX, this.boardHeight);
        // Bars behind the top and bottom button rows.
        graphics.setColor(8421504);
        graphics.fillRect(0, 0, 240, 26);
        graphics.fillRect(0, 252, 240, 26);
        graphics.setColor(0);
        int half = this.cellSize / 2;
        // Each pass draws one vertical and one horizontal line; for n = 3 the vertical line is at
        // x = 6 + 36 = 42 and, with boardY 24, runs from y 30 to y 229 - 6 + 24 = 247.
        for (int n = 0; n < 19; ++n)
        {
            graphics.drawLine(half + this.cellSize * n + this.boardX, half + 0 + this.boardY, half + this.cellSize * n + this.boardX, this.boardHeight - half + this.boardY);
            graphics.drawLine(half + 0 + this.boardX, half + this.cellSize * n + this.boardY, this.boardWidth - half + this.boardX, half + this.cellSize * n + this.boardY);
        }
        // Star points
        for (int r = 3; r < 19; r += 6)
        {
            int cx = half + r * this.cellSize + this.boardX;
            for (int c = 3; c < 19; c += 6)
            {
                int cy = half + c * this.cellSize + this.boardY;
                // The star points lie at indices 3, 9 and 15 on both axes, each drawn as two
                // nested diamonds of radius 2 and 3 pixels.
                for (int s = 2; s < 4; ++s)
                {
                    graphics.drawLine(cx - s, cy, cx, cy - s);
                    graphics.drawLine(cx - s, cy, cx, cy + s);
                    graphics.drawLine(cx + s, cy, cx, cy - s);
                    graphics.drawLine(cx + s, cy, cx, cy + s);
                }
            }
        }
        graphics.setColor(8421504);
        // Frame one pixel outside the outer grid lines.
        graphics.drawRect(half - 1 + this.boardX, half - 1 + this.boardY, 18 * this.cellSize + 2, 18 * this.cellSize + 2);
        // Phases 0 and 1 show the stones of the shown history entry; phases 2 and 3 show
        // displayBoard with territory and dead-stone crosses.
        if (this.phase < 2)
        {
            for (int row = 0; row < 19; ++row)
            {
                for (int col = 0; col < 19; ++col)
                {
                    // px and py stay 0 for empty points, for which no image is drawn.
                    int px = 0;
                    int py = 0;
                    if (this.boardHistory[this.moveIndex][col][row] != 0)
                    {
                        if (this.mySide != 0)
                        {
                            px = half + this.cellSize * col + this.boardX;
                            py = half + this.cellSize * row + this.boardY;
                        }
                        else
                        {
                            px = half + (18 - col) * this.cellSize + this.boardX;
                            py = half + (18 - row) * this.cellSize + this.boardY;
                        }
                    }
                    if (this.boardHistory[this.moveIndex][col][row] == 2)
                    {
                        // Stone images are placed with their corner 5 pixels up and left of the
                        // point.
                        graphics.drawImage(this.blackStoneImage, px - 5, py - 5, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (this.boardHistory[this.moveIndex][col][row] == 1)
                    {
                        graphics.drawImage(this.whiteStoneImage, px - 5, py - 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        else
        {
            for (int row = 0; row < 19; ++row)
            {
                for (int col = 0; col < 19; ++col)
                {
                    if (this.displayBoard[col][row] != 0)
                    {
                        int px;
                        int py;
                        if (this.mySide != 0)
                        {
                            px = col * this.cellSize + half + this.boardX;
                            py = row * this.cellSize + half + this.boardY;
                        }
                        else
                        {
                            px = (18 - col) * this.cellSize + half + this.boardX;
                            py = (18 - row) * this.cellSize + half + this.boardY;
                        }
                        if (this.displayBoard[col][row] == 2)
                        {
                            graphics.drawImage(this.blackStoneImage, px - 5, py - 5, Graphics.TOP | Graphics.LEFT);
                            // markBoard holds stone value + 4 for a dead stone, so 6 marks a dead
                            // value-2 stone and 5 a dead value-1 stone; the cross is drawn only in
                            // phase 2, in the colour opposite the stone.
                            if (this.phase == 2 && this.markBoard[col][row] == 6)
                            {
                                graphics.setColor(255, 255, 255);
                                graphics.drawLine(px - half, py - half, px + half, py + half);
                                graphics.drawLine(px + half, py - half, px - half, py + half);
                            }
                        }
                        else if (this.displayBoard[col][row] == 1)
                        {
                            graphics.drawImage(this.whiteStoneImage, px - 5, py - 5, Graphics.TOP | Graphics.LEFT);
                            if (this.phase == 2 && this.markBoard[col][row] == 5)
                            {
                                graphics.setColor(0);
                                graphics.drawLine(px - half, py - half, px + half, py + half);
                                graphics.drawLine(px + half, py - half, px - half, py + half);
                            }
                        }
                        else if (this.displayBoard[col][row] == 4)
                        {
                            graphics.setColor(0);
                            graphics.fillRect(px - half + 2, py - half + 2, this.cellSize - 4, this.cellSize - 4);
                        }
                        else if (this.displayBoard[col][row] == 3)
                        {
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(px - half + 2, py - half + 2, this.cellSize - 4, this.cellSize - 4);
                            graphics.setColor(0);
                            graphics.drawRect(px - half + 2, py - half + 2, this.cellSize - 4, this.cellSize - 4);
                        }
                    }
                }
            }
        }
        // The buttons are painted after the bars so they sit on top; the reconnect button is drawn
        // by paint instead.
        this.startButton.draw(graphics);
        this.chatButton.draw(graphics);
        this.regretButton.draw(graphics);
        this.drawButton.draw(graphics);
        this.giveUpButton.draw(graphics);
        this.countButton.draw(graphics);
        this.viewButton.draw(graphics);
        this.leaveButton.draw(graphics);
    }

    /**
     * Draws only the stones at the newest and previous move points into the buffer, so a move
     * without captures needs no full redraw. It holds the same lock as the blocks that change
     * moveIndex, so it reads an entry that has been filled.
     */
    public synchronized void drawLastMoves()
    {
        if (super.buffer == null)
        {
            return;
        }
        int[] ys =
        {
            this.prevLastY, this.lastY
        };
        int[] xs =
        {
            this.prevLastX, this.lastX
        };
        Graphics g = super.buffer.getGraphics();
        for (int k = 0; k < 2; ++k)
        {
            // A point is skipped when it is -1 or empty in the shown entry; this method only adds
            // images and never erases one.
            if (ys[k] != -1 && xs[k] != -1 && this.boardHistory[this.moveIndex][xs[k]][ys[k]] != 0)
            {
                int px;
                int py;
                if (this.mySide != 0)
                {
                    px = xs[k] * this.cellSize + this.cellSize / 2 + this.boardX;
                    py = ys[k] * this.cellSize + this.cellSize / 2 + this.boardY;
                }
                else
                {
                    px = (18 - xs[k]) * this.cellSize + this.cellSize / 2 + this.boardX;
                    py = (18 - ys[k]) * this.cellSize + this.cellSize / 2 + this.boardY;
                }
                if (this.boardHistory[this.moveIndex][xs[k]][ys[k]] == 2)
                {
                    g.drawImage(this.blackStoneImage, px - 5, py - 5, Graphics.TOP | Graphics.LEFT);
                }
                else if (this.boardHistory[this.moveIndex][xs[k]][ys[k]] == 1)
                {
                    g.drawImage(this.whiteStoneImage, px - 5, py - 5, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Turns a pixel position into board indices and repaints only when the hovered point changes.
     * With mySide 1, x 100 and y 90 give col 100 / 12 = 8 and row (90 - 24) / 12 = 5. An index
     * above 18 leaves the old hover in place; Java division truncates toward zero, so offsets from
     * -11 to -1 already give 0, and lower values are clamped to 0.
     */
    protected void updateHover(int x, int y)
    {
        int dx = x - this.boardX;
        int dy = y - this.boardY;
        int col = dx / this.cellSize;
        if (col < 0)
        {
            col = 0;
        }
        if (col > 18)
        {
            return;
        }
        int row = dy / this.cellSize;
        if (row < 0)
        {
            row = 0;
        }
        if (row > 18)
        {
            return;
        }
        // With side 0 the screen is rotated, so screen index i is board index 18 - i.
        if (this.mySide == 0)
        {
            row = 18 - row;
            col = 18 - col;
        }
        if (this.hoverRow != row || this.hoverCol != col)
        {
            this.hoverRow = row;
            this.hoverCol = col;
            this.repaint();
        }
    }

    /**
     * Moves the hover cross only when gameState is above 1 and it is this side's turn; other drags
     * are ignored.
     */
    protected void pointerDragged(int x, int y)
    {
        if (this.client.gameState <= 1 || this.currentTurn != this.mySide)
        {
            return;
        }
        this.updateHover(x, y);
    }

    protected void pointerPressed(int x, int y)
    {
        // Presses only give feedback; the actions run in pointerReleased. The reconnect button lies
        // over the board and comes first.
        if (this.client.pendingQuit && this.reconnectButton.contains(x, y))
        {
            this.reconnectButton.press(x, y);
            this.client.maybePlaySound(false);
        }
        else if (x >= this.boardX && x < this.boardX + this.boardWidth && y >= this.boardY && y < this.boardY + this.boardHeight)
        {
            // Where a button's bounds meet the board rectangle, the board takes the press because
            // it is tested first; a board press with gameState 1 or below, or on the opponent's
            // turn, shows no hover.
            if (this.client.gameState <= 1 || this.currentTurn != this.mySide)
            {
                return;
            }
            this.updateHover(x, y);
        }
        else if (this.startButton.contains(x, y))
        {
            // A disabled button gets no pressed look and no sound; each branch below follows the
            // same pattern.
            if (!this.startButton.enabled)
            {
                return;
            }
            this.startButton.press(x, y);
            this.client.maybePlaySound(false);
        }
        else if (this.chatButton.contains(x, y))
        {
            if (!this.chatButton.enabled)
            {
                return;
            }
            this.chatButton.press(x, y);
            this.client.maybePlaySound(false);
        }
        else if (this.drawButton.contains(x, y))
        {
            if (!this.drawButton.enabled)
            {
                return;
            }
            this.drawButton.press(x, y);
            this.client.maybePlaySound(false);
        }
        else if (this.giveUpButton.contains(x, y))
        {
            if (!this.giveUpButton.enabled)
            {
                return;
            }
            this.giveUpButton.press(x, y);
            this.client.maybePlaySound(false);
        }
        else if (this.regretButton.contains(x, y))
        {
            if (!this.regretButton.enabled)
            {
                return;
            }
            this.regretButton.press(x, y);
            this.client.maybePlaySound(false);
        }
        else if (this.viewButton.contains(x, y))
        {
            if (!this.viewButton.enabled)
            {
                return;
            }
            this.viewButton.press(x, y);
            this.client.maybePlaySound(false);
        }
        else if (this.countButton.contains(x, y))
        {
            if (!this.countButton.enabled)
            {
                return;
            }
            this.countButton.press(x, y);
            this.client.maybePlaySound(false);
        }
        else if (this.leaveButton.contains(x, y))
        {
            if (!this.leaveButton.enabled)
            {
                return;
            }
            this.leaveButton.press(x, y);
            this.client.maybePlaySound(false);
        }
    }

    /**
     * Performs the action for the point where the finger lifts, with the same order of hit tests
     * as pointerPressed. Each action checks its button's enabled flag and the game state again,
     * since the press only gave feedback; hover is cleared first so the cross goes away on the
     * next repaint.
     */
    protected void pointerReleased(int x, int y)
    {
        this.hoverRow = -1;
        this.hoverCol = -1;
        // Releases and forgets the component held in the inherited focus field before handling the
        // lift.
        if (super.focus != null)
        {
            super.focus.release(x, y);
            super.focus = null;
        }
        if (this.client.pendingQuit && this.reconnectButton.contains(x, y))
        {
            this.client.startLogin(true);
        }
        else if (x >= this.boardX && x < this.boardX + this.boardWidth && y >= this.boardY && y < this.boardY + this.boardHeight)
        {
            this.handleTap(x, y);
        }
        else if (this.startButton.contains(x, y))
        {
            // Start needs gameState above 2; disabling the button first means a second tap sends
            // no duplicate Begin.
            if (this.client.gameState <= 2 || !this.startButton.enabled)
            {
                return;
            }
            this.startButton.enabled = false;
            this.startButton.reset();
            this.client.sendMessage("Begin", String.valueOf(this.mySide));
        }
        else if (this.chatButton.contains(x, y))
        {
            // Chat opens whatever the button's enabled flag.
            this.client.appendChat(null);
        }
        else if (this.drawButton.contains(x, y))
        {
            // A draw offer needs gameState 4 or more and a running round; the button then stays
            // disabled until the next move enables it again.
            if (this.client.gameState < 4 || !this.drawButton.enabled || !this.gameActive)
            {
                return;
            }
            this.drawButton.enabled = false;
            this.drawButton.refresh();
            this.giveUpButton.setHighlighted(false);
            this.client.sendMessage("Draw", String.valueOf(this.mySide));
        }
        else if (this.giveUpButton.contains(x, y))
        {
            if (this.client.gameState < 4 || !this.giveUpButton.enabled || !this.gameActive)
            {
                return;
            }
            this.giveUpButton.enabled = false;
            this.giveUpButton.refresh();
            this.drawButton.setHighlighted(false);
            this.client.sendMessage("GiveUp", String.valueOf(this.mySide));
            // Resigning ends the round here at once with the opponent as winner: mySide 0 gives
            // result 2 (side 1 wins) and mySide 1 gives result 1.
            this.startNewGame(2 - this.mySide);
        }
        else if (this.regretButton.contains(x, y))
        {
            if (this.client.gameState < 4 || !this.regretButton.enabled || !this.gameActive)
            {
                return;
            }
            // A takeback needs a move of this side to undo: side 1 plays moves 1, 3, 5 and needs
            // moveIndex above 0, side 0 plays 2, 4, 6 and needs it above 1; otherwise the button
            // is only reset.
            if ((this.mySide != 1 || this.moveIndex <= 0) && (this.mySide != 0 || this.moveIndex <= 1))
            {
                this.regretButton.reset();
                return;
            }
            this.regretButton.enabled = false;
            int target;
            // Move index to go back to: just before this side's last move
            if (this.mySide == 1)
            {
                // Side 1: moveIndex 5 (own last move) gives 5 - 1 = 4 and moveIndex 6 gives 6 - 2
                // = 4, both the entry before move 5.
                target = this.moveIndex - (2 - this.moveIndex % 2);
            }
            else
            {
                // Side 0: moveIndex 4 gives 4 - 1 = 3 and moveIndex 5 gives 5 - 2 = 3.
                target = this.moveIndex - (1 + this.moveIndex % 2);
            }
            // Only the request goes out, as side!target; the board shown here is left unchanged.
            this.client.sendMessage("Regret", this.mySide + "!" + target);
            this.regretButton.reset();
        }
        else if (this.viewButton.contains(x, y))
        {
            if (!this.viewButton.enabled)
            {
                return;
            }
            this.client.showResult();
        }
        else if (this.countButton.contains(x, y))
        {
            if (!this.countButton.enabled || this.client.gameState < 4 || !this.gameActive)
            {
                return;
            }
            // Count steps the phase machine in advancePhase; pressing it again in phase 2 scores
            // the marks.
            this.advancePhase();
        }
        else if (this.leaveButton.contains(x, y))
        {
            // Leave acts without an enabled check.
            this.client.abandonGame();
        }
    }

    /**
     * Applies one move from the network or from a restored record: time fields first, then a copy
     * of the board with the stone added, then the capture scan against the mover's opponent.
     * parityFlag is not read. With redraw false the stone is not drawn and buttons and sound are
     * left alone, although a capture still redraws through captureOpponent.
     */
    public void applyMoveRecord(String parityFlag, String sideStr, String rowStr, String colStr, String remainingStr, String usedStr, boolean redraw)
    {
        if (!this.gameActive)
        {
            return;
        }
        int sideIdx = Integer.parseInt(sideStr);
        int boardY = Integer.parseInt(rowStr);
        int boardX = Integer.parseInt(colStr);
        // A side outside 0..1 drops the whole record, times included.
        if (sideIdx < 0 || sideIdx > 1)
        {
            return;
        }
        // Times are stored before the coordinate check, so a record with an off-board point still
        // updates the clock; the reported used time becomes both usedTime and periodTime.
        this.remainingTime[sideIdx] = Long.parseLong(remainingStr);
        long usedVal = Long.parseLong(usedStr);
        this.usedTime[sideIdx] = usedVal;
        this.periodTime[sideIdx] = usedVal;
        // The last entry is 399, so once moveIndex reaches 399 further moves are ignored.
        if (boardY < 0 || boardX < 0 || boardY >= 19 || boardX >= 19 || this.moveIndex + 1 >= this.boardHistory.length)
        {
            return;
        }
        // The copy, the index step and the turn change run under the lock, so drawLastMoves never
        // sees moveIndex on an entry that is not yet filled.
        synchronized (this)
        {
            this.boardHistory[this.moveIndex + 1] = new int[19][19];
            for (int x = 0; x < 19; ++x)
            {
                for (int y = 0; y < 19; ++y)
                {
                    this.boardHistory[this.moveIndex + 1][x][y] = this.boardHistory[this.moveIndex][x][y];
                }
            }
            ++this.moveIndex;
            // The stone value is side + 1, and the turn passes to the other side.
            this.boardHistory[this.moveIndex][boardX][boardY] = 1 + sideIdx;
            this.lastY = boardY;
            this.lastX = boardX;
            this.currentTurn = 1 - sideIdx;
        }
        if (redraw)
        {
            if (super.buffer != null)
            {
                this.drawLastMoves();
                this.repaint();
            }
            if (this.client.gameState > 1)
            {
                if (!this.regretButton.enabled)
                {
                    this.regretButton.enabled = true;
                    this.regretButton.refresh();
                }
                this.drawButton.enabled = true;
                this.drawButton.pressed = false;
                this.drawButton.refresh();
                this.giveUpButton.pressed = false;
                this.giveUpButton.setHighlighted(true);
                // The count button is highlighted only once at least four moves are on the board
                // and the turn now belongs to this side.
                if (this.moveIndex > 3)
                {
                    if (this.currentTurn == this.mySide)
                    {
                        this.countButton.setHighlighted(true);
                    }
                }
            }
            this.client.maybePlaySound(false);
        }
        // 2 - sideIdx is the opponent's stone value: a side-1 move (value 2) scans for value-1
        // stones. ko true lets a single-stone capture set the ko point.
        this.captureOpponent(2 - sideIdx, true);
        // handleTap measures this side's next move from this moment.
        this.lastTick = System.currentTimeMillis();
        this.lastMoveDuration = 0L;
    }

    /**
     * Rebuilds a round from a status string: two ready flags ("1" means ready), four time-setting
     * fields, then six-field move records replayed through applyMoveRecord without drawing. The
     * ready flags go through markPlayerReady, which can clear the board and try to start the
     * round, before the times are loaded. Moves are replayed only when both sides are ready.
     */
    public void restoreState(String data, boolean resetGame)
    {
        String[] fields = TextUtil.split(data, 1);
        this.playerReady[0] = fields[0].equals("1");
        this.playerReady[1] = fields[1].equals("1");
        if (this.playerReady[0])
        {
            this.markPlayerReady(0, false);
        }
        if (this.playerReady[1])
        {
            this.markPlayerReady(1, false);
        }
        if (resetGame)
        {
            this.paused = false;
        }
        String[] timeSettings = new String[4];
        for (int t = 0; t < 4; ++t)
        {
            timeSettings[t] = fields[2 + t];
        }
        this.applyTimeSettings(timeSettings);
        this.loadTimeSettings();
        if (!this.playerReady[0] || !this.playerReady[1])
        {
            return;
        }
        // applyMoveRecord ignores records while gameActive is false, so it must be set before the
        // replay.
        this.gameActive = true;
        // Remaining fields are move records of six fields each
        int moveCount = (fields.length - 6) / 6;
        int index = 6;
        for (int mi = 0; mi < moveCount; ++mi)
        {
            this.applyMoveRecord(fields[index], fields[index + 1], fields[index + 2],
                                 fields[index + 3], fields[index + 4], fields[index + 5], false);
            index += 6;
        }
        // A single full redraw after the replay replaces the per-move drawing skipped with redraw
        // false.
        this.drawBoard();
        this.repaint();
    }

    /**
     * Steps the counting machine: from play it asks the opponent to count (QQDM) and waits in
     * phase 1; from phase 1 it opens marking with this side as turnOwner; from phase 2 it removes
     * the marked stones, scores the board and hands the result to client.showConfirm with kind DM.
     */
    public void advancePhase()
    {
        if (!this.gameActive)
        {
            return;
        }
        if (this.phase == 0)
        {
            this.phase = 1;
            this.markPending = false;
            this.client.sendMessage("QQDM", String.valueOf(this.mySide));
        }
        else if (this.phase == 1)
        {
            this.phase = 2;
            // copyBoardToMarks ends in rebuildDisplayBoard, which sets phase 2 and redraws.
            this.copyBoardToMarks();
            this.turnOwner = this.mySide;
            this.countButton.setHighlighted(true);
        }
        else if (this.phase == 2)
        {
            this.clearMarks();
            this.computeScore();
            this.client.showConfirm("DM", new StringBuffer().append("").append(this.mySide).toString(), "0");
        }
    }

    /**
     * Sends this side's count as scores[0], scores[1] and the 361 displayBoard digits, column by
     * column, each part followed by separator, then waits in phase 3 with marking passed to the
     * other side. receiveDeadStones reads this layout; point (col 0, row 1) is the second digit.
     */
    public void sendDeadStones()
    {
        if (!this.gameActive)
        {
            return;
        }
        this.phase = 3;
        this.turnOwner = 1 - this.turnOwner;
        this.messageBuffer.setLength(0);
        this.messageBuffer.append(String.valueOf(this.scores[0]));
        this.messageBuffer.append(this.separator);
        this.messageBuffer.append(String.valueOf(this.scores[1]));
        this.messageBuffer.append(this.separator);
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                this.messageBuffer.append(String.valueOf(this.displayBoard[x][y]));
            }
        }
        this.messageBuffer.append(this.separator);
        this.client.sendMessage("DM", this.messageBuffer.toString());
    }

    /**
     * Accepts the opponent's count in the layout sendDeadStones writes, replaces displayBoard with
     * its digits, redraws and passes the count to client.showConfirm with kind DMed. The result
     * code depends only on the received scores[1].
     */
    public void receiveDeadStones(String data)
    {
        if (!this.gameActive)
        {
            return;
        }
        this.markPending = true;
        this.turnOwner = 1 - this.turnOwner;
        String[] fields = TextUtil.split(data, 1);
        this.scores[0] = Integer.parseInt(fields[0]);
        this.scores[1] = Integer.parseInt(fields[1]);
        // 1835 tenths is the cut-off: 184.0 points (1840) makes side 1 the winner, 183.0 (1830)
        // makes side 0 the winner, and exactly 183.5 is a draw.
        if (this.scores[1] > 1835)
        {
            this.resultCode = 2;
        }
        else if (this.scores[1] < 1835)
        {
            this.resultCode = 1;
        }
        else
        {
            this.resultCode = 0;
        }
        String boardStr = fields[2];
        int idx = 0;
        this.displayBoard = new int[19][19];
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                // Character.digit gives -1 for a non-digit character; the counting view then draws
                // nothing at that point.
                this.displayBoard[x][y] = Character.digit(boardStr.charAt(idx), 10);
                ++idx;
            }
        }
        this.drawBoard();
        this.repaint();
        this.client.showConfirm("DMed", new StringBuffer().append(1 - this.mySide).append("").toString(), "0");
    }

    /**
     * Ends the round on the result the opponent reported. In gameState 1 the code is parsed from
     * the text after its first two characters; otherwise the locally held resultCode is used.
     */
    public void handleRoundResult(String data)
    {
        if (!this.gameActive)
        {
            return;
        }
        if (this.client.gameState == 1)
        {
            this.resultCode = Integer.parseInt(data.substring(2));
        }
        this.startNewGame(this.resultCode);
    }

    /**
     * Accepts the count held in resultCode and ends the round with it.
     */
    public void agreeRound()
    {
        if (!this.gameActive)
        {
            return;
        }
        // The message is "DM", resultCode, a space, and the opponent's side, sent before the new
        // round swaps the sides.
        this.client.sendMessage("Agree", new StringBuffer().append("DM").append(this.resultCode).append(" ").append(1 - this.mySide).toString());
        this.startNewGame(this.resultCode);
    }

    /**
     * Drops back to play without sending anything, but only after an opponent's count has arrived.
     */
    public void cancelMarking()
    {
        if (!this.gameActive)
        {
            return;
        }
        if (this.markPending)
        {
            this.phase = 0;
            this.markPending = false;
            this.turnOwner = -1;
            this.drawBoard();
            this.repaint();
        }
    }

    /**
     * Rejects the count. If this side had sent its own count (phase 3), play resumes; otherwise
     * phase is forced to 1 so advancePhase opens marking for this side, and an alert is shown.
     */
    public void disagreeRound()
    {
        if (!this.gameActive)
        {
            return;
        }
        this.client.sendMessage("DisAgree", new StringBuffer().append("DM ").append(1 - this.mySide).toString());
        if (this.phase == 3)
        {
            this.phase = 0;
            this.markPending = false;
            this.turnOwner = -1;
            this.drawBoard();
            this.repaint();
        }
        else
        {
            this.phase = 1;
            this.advancePhase();
            this.client.showAlert("\r\n\r\n\r\n\u90a3\u4e48\uff0c\u8bf7\u60a8\u70b9\u76ee\uff1a\u6807\u51fa\u6b7b\u5b50\uff0c\u7136\u540e\u6309[\u70b9\u76ee]\u6309\u94ae\u3002");
        }
    }

    /**
     * Counts displayBoard once dead stones are cleared: odd values (value-1 stones and territory
     * 3) go to scores[0], even non-zero values (value-2 stones and territory 4) to scores[1], ten
     * per point. Example: 180 odd, 175 even and 6 empty points give 1800 + 30 = 1830 and 1750 + 30
     * = 1780, so resultCode becomes 1.
     */
    public void computeScore()
    {
        int evenCount = 0;
        int oddCount = 0;
        int emptyCount = 0;
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                if (this.displayBoard[x][y] == 0)
                {
                    ++emptyCount;
                }
                else if (this.displayBoard[x][y] % 2 == 1)
                {
                    ++oddCount;
                }
                else
                {
                    ++evenCount;
                }
            }
        }
        // Unclaimed points count half to each side
        if (emptyCount != 0)
        {
            emptyCount *= 5;
        }
        this.scores[0] = oddCount * 10 + emptyCount;
        this.scores[1] = evenCount * 10 + emptyCount;
        // Same threshold and codes as receiveDeadStones; only scores[1] is compared.
        if (this.scores[1] > 1835)
        {
            this.resultCode = 2;
        }
        else if (this.scores[1] < 1835)
        {
            this.resultCode = 1;
        }
        else
        {
            this.resultCode = 0;
        }
    }

    /**
     * Removes every stone marked dead (above 4) from markBoard so its point is empty and can count
     * as territory, then rebuilds displayBoard.
     */
    public void clearMarks()
    {
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                if (this.markBoard[x][y] > 4)
                {
                    this.markBoard[x][y] = 0;
                }
            }
        }
        this.rebuildDisplayBoard();
    }

    /**
     * Starts marking from the shown position with no stone marked dead.
     */
    public void copyBoardToMarks()
    {
        this.markBoard = new int[19][19];
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                this.markBoard[x][y] = this.boardHistory[this.moveIndex][x][y];
            }
        }
        this.rebuildDisplayBoard();
    }

    /**
     * Copies markBoard and labels empty points by the nearest stone in each of the four straight
     * directions; each empty point is judged alone, without grouping connected empty points. It
     * also sets phase 2 and redraws, so every call enters the marking view.
     */
    public void rebuildDisplayBoard()
    {
        this.displayBoard = new int[19][19];
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                this.displayBoard[x][y] = this.markBoard[x][y];
            }
        }
        // An empty point whose nearest stones in all four directions share one colour is that colour's territory
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                if (this.markBoard[x][y] != 0)
                {
                    continue;
                }
                int up = 0;
                int down = 0;
                int left = 0;
                int right = 0;
                for (int k = x - 1; k >= 0; --k)
                {
                    if (this.markBoard[k][y] != 0)
                    {
                        up = this.markBoard[k][y];
                        break;
                    }
                }
                for (int k = x + 1; k < 19; ++k)
                {
                    if (this.markBoard[k][y] != 0)
                    {
                        down = this.markBoard[k][y];
                        break;
                    }
                }
                for (int k = y - 1; k >= 0; --k)
                {
                    if (this.markBoard[x][k] != 0)
                    {
                        left = this.markBoard[x][k];
                        break;
                    }
                }
                for (int k = y + 1; k < 19; ++k)
                {
                    if (this.markBoard[x][k] != 0)
                    {
                        right = this.markBoard[x][k];
                        break;
                    }
                }
                // Example: an empty point that sees value-2 stones up and left and only the edge
                // right and down gets 4; one that sees both a 1 and a 2 stays 0 and counts as
                // neutral, as does a point that sees no stone at all.
                if (up != 0 || down != 0 || left != 0 || right != 0)
                {
                    int hasColor1 = 0;
                    int hasColor2 = 0;
                    int[] neighbours =
                    {
                        up, down, left, right
                    };
                    for (int n = 0; n < 4; ++n)
                    {
                        if (neighbours[n] != 0)
                        {
                            // Any non-zero value other than 1 counts as the second colour.
                            if (neighbours[n] == 1)
                            {
                                hasColor1 = 1;
                            }
                            else
                            {
                                hasColor2 = 1;
                            }
                        }
                    }
                    if (hasColor1 == 0)
                    {
                        this.displayBoard[x][y] = 4;
                    }
                    else if (hasColor2 == 0)
                    {
                        this.displayBoard[x][y] = 3;
                    }
                }
            }
        }
        this.phase = 2;
        this.drawBoard();
        this.repaint();
    }

    /**
     * Acts on a board tap: in phase 0 it plays this side's stone, charges the move's time and
     * sends Move; in phase 2, on this side's marking turn, it toggles a stone's dead mark. The
     * time is read before any check.
     */
    private void handleTap(int x, int y)
    {
        long now = System.currentTimeMillis();
        if (this.client.gameState < 4 || !this.gameActive)
        {
            return;
        }
        // During play only the side to move may tap; during marking the turnOwner test below
        // applies instead.
        if (this.mySide != this.currentTurn && this.phase == 0)
        {
            return;
        }
        if (this.phase == 1 || this.phase == 3 || (this.phase == 2 && this.turnOwner != this.mySide))
        {
            return;
        }
        // The test is inclusive at the far edges: with boardX 0, x 229 passes and gives col 229 /
        // 12 = 19, which is clamped to 18.
        if (x < this.boardX || x > this.boardX + this.boardWidth || y < this.boardY || y > this.boardY + this.boardWidth)
        {
            return;
        }
        int col = (x - this.boardX) / this.cellSize;
        if (col < 0)
        {
            col = 0;
        }
        if (col > 18)
        {
            col = 18;
        }
        int row = (y - this.boardY) / this.cellSize;
        if (row < 0)
        {
            row = 0;
        }
        if (row > 18)
        {
            row = 18;
        }
        int boardRow = row;
        int boardCol = col;
        // Screen indices are rotated for side 0, as in drawing.
        if (this.mySide == 0)
        {
            boardRow = 18 - row;
            boardCol = 18 - col;
        }
        if (this.phase == 0)
        {
            // A full 400-entry history takes no further move, as in applyMoveRecord.
            if (this.boardHistory[this.moveIndex][boardCol][boardRow] != 0 || this.moveIndex + 1 >= this.boardHistory.length)
            {
                return;
            }
            // A tap on the point emptied by the opponent's last single-stone capture is refused.
            if (boardCol == this.koX && boardRow == this.koY)
            {
                return;
            }
        }
        if (this.phase == 0)
        {
            // The turn passes first, under the lock, so the clock thread stops charging this side
            // from its next tick.
            synchronized (this)
            {
                this.currentTurn = 1 - this.currentTurn;
            }
            this.boardHistory[this.moveIndex + 1] = new int[19][19];
            for (int ci = 0; ci < 19; ++ci)
            {
                for (int cj = 0; cj < 19; ++cj)
                {
                    this.boardHistory[this.moveIndex + 1][ci][cj] = this.boardHistory[this.moveIndex][ci][cj];
                }
            }
            ++this.moveIndex;
            // Unlike applyMoveRecord, this path keeps the previous last point, so drawLastMoves
            // repaints both stones.
            this.boardHistory[this.moveIndex][boardCol][boardRow] = this.mySide + 1;
            this.prevLastY = this.lastY;
            this.prevLastX = this.lastX;
            this.lastY = boardRow;
            this.lastX = boardCol;
            // movesInPeriod counts toward the main-time move quota and, in overtime, toward the
            // moves of the current period.
            ++this.movesInPeriod;
            // Meeting an overtime period's quota starts a fresh period: with the defaults, every
            // overtime move resets the clock to 60000 ms and reports 0 used.
            if (this.inOvertime && this.movesInPeriod >= this.byoyomiCounts[1])
            {
                this.remainingTime[this.mySide] = this.timeLimits[1];
                this.lastMoveDuration = 0L;
                int side = this.mySide;
                this.usedTime[side] = (this.periodTime[side] = 0L);
                this.movesInPeriod = 0;
            }
            else
            {
                // Elapsed time since lastTick, clamped: a negative difference counts as
                // (timeAdjust + 5) seconds and anything above (timeAdjust + 10) seconds is cut to
                // that; with timeAdjust 0, 4500 ms stays 4500 and 25000 ms becomes 10000.
                this.lastMoveDuration = now - this.lastTick;
                if (this.lastMoveDuration < 0L)
                {
                    this.lastMoveDuration = (this.timeAdjust + 5L) * 1000L;
                }
                else
                {
                    long cap = (this.timeAdjust + 10L) * 1000L;
                    if (this.lastMoveDuration > cap)
                    {
                        this.lastMoveDuration = cap;
                    }
                }
            }
            // periodTime adds the clamped duration and overwrites usedTime, replacing what the
            // clock thread added; periodTime 30000 plus 4500 gives 34500 for both.
            this.periodTime[this.mySide] += this.lastMoveDuration;
            this.usedTime[this.mySide] = this.periodTime[this.mySide];
            this.drawLastMoves();
            this.repaint();
            // Move fields are "-", side, row, col, remaining time and used time, each followed by
            // separator, in the order applyMoveRecord takes its parameters.
            this.client.sendMessage("Move", new StringBuffer().append("-").append(this.separator)
                                    .append(String.valueOf(this.mySide)).append(this.separator)
                                    .append(String.valueOf(boardRow)).append(this.separator)
                                    .append(String.valueOf(boardCol)).append(this.separator)
                                    .append(this.remainingTime[this.mySide]).append(this.separator)
                                    .append(this.periodTime[this.mySide]).append(this.separator).toString());
            this.client.maybePlaySound(false);
            // Own moves pass ko false, so the scan clears any ko point and sets none.
            this.captureOpponent(2 - this.mySide, false);
            if (this.client.gameState > 1)
            {
                this.drawButton.enabled = true;
                this.drawButton.pressed = false;
                this.drawButton.refresh();
                this.giveUpButton.pressed = false;
                this.giveUpButton.setHighlighted(true);
                // After this side moves, once more than three moves are on the board, the count
                // highlight is removed; applyMoveRecord restores it when the turn comes back.
                if (this.moveIndex > 3)
                {
                    this.countButton.setHighlighted(false);
                }
            }
        }
        else
        {
            if (this.markBoard[boardCol][boardRow] == 0)
            {
                return;
            }
            // Toggle the dead-stone mark
            if (this.markBoard[boardCol][boardRow] > 4)
            {
                // A value-1 stone becomes 5 and back, a value-2 stone 6 and back; the marks change
                // displayBoard only when clearMarks runs at the end of counting.
                this.markBoard[boardCol][boardRow] -= 4;
            }
            else
            {
                this.markBoard[boardCol][boardRow] += 4;
            }
            this.drawBoard();
            this.repaint();
            this.client.maybePlaySound(false);
        }
    }

    // Removes opponent groups without liberties; a single captured stone marks a ko point
    private void captureOpponent(int opponent, boolean ko)
    {
        boolean captured = false;
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                // Each scan starts from a fresh copy of the shown entry, so marks from an earlier
                // scan never carry over.
                this.scratchBoard[x][y] = this.boardHistory[this.moveIndex][x][y];
            }
        }
        // Every scan clears the ko point, so a ban from a received capture lasts only until this
        // side's own move scans again. koX alone at -1 disables the check in handleTap, since no
        // column index is -1.
        this.koX = -1;
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                // Each unsettled opponent stone starts a search and is marked 3 first so the
                // search does not return to it. A group without a liberty is removed through its 3
                // marks; a living group is turned to 4 by fillGroup so its other stones start no
                // second search.
                if (this.scratchBoard[x][y] == opponent)
                {
                    this.scratchBoard[x][y] = 3;
                    if (this.checkLiberties(x, y, opponent) == 0)
                    {
                        // capturedCount counts the stones removeGroup takes off. When a
                        // received move removes exactly one stone, that point becomes the ko
                        // point.
                        this.capturedCount = 0;
                        this.removeGroup(x, y);
                        if (ko && this.capturedCount == 1)
                        {
                            this.koX = x;
                            this.koY = y;
                        }
                        captured = true;
                    }
                    else
                    {
                        this.fillGroup(x, y, opponent);
                    }
                }
            }
        }
        // Only a capture forces a full redraw, since the removed stones must be erased from the
        // buffer.
        if (captured)
        {
            this.drawBoard();
            this.repaint();
            this.client.maybePlaySound(false);
        }
    }

    // Returns 2 if the group has a liberty, else 0; visited stones are marked 3
    private int checkLiberties(int x, int y, int color)
    {
        // Any empty neighbour ends the search at once; the rest of the group then still holds
        // color or 3, and fillGroup in the caller settles both.
        if (x > 0 && this.scratchBoard[x - 1][y] == 0)
        {
            return 2;
        }
        if (x < 18 && this.scratchBoard[x + 1][y] == 0)
        {
            return 2;
        }
        if (y > 0 && this.scratchBoard[x][y - 1] == 0)
        {
            return 2;
        }
        if (y < 18 && this.scratchBoard[x][y + 1] == 0)
        {
            return 2;
        }
        // With no empty neighbour, the search recurses into each unvisited stone of the same
        // colour. A neighbour of the other colour (3 - color), one already marked 3, or the board
        // edge adds no liberty, so a lone stone boxed in on four sides, or in a corner by two,
        // returns 0.
        int rightState = 0;
        int leftState = 0;
        int downState = 0;
        int upState = 0;
        if (x == 0)
        {
            leftState = 0;
        }
        else if (this.scratchBoard[x - 1][y] == 3 - color)
        {
            leftState = 0;
        }
        else if (this.scratchBoard[x - 1][y] == 3)
        {
            leftState = 1;
        }
        else if (this.scratchBoard[x - 1][y] == color)
        {
            // Marking before recursing stops two stones from calling each other back and forth.
            this.scratchBoard[x - 1][y] = 3;
            leftState = this.checkLiberties(x - 1, y, color);
        }
        if (x == 18)
        {
            rightState = 0;
        }
        else if (this.scratchBoard[x + 1][y] == 3 - color)
        {
            rightState = 0;
        }
        else if (this.scratchBoard[x + 1][y] == 3)
        {
            rightState = 1;
        }
        else if (this.scratchBoard[x + 1][y] == color)
        {
            this.scratchBoard[x + 1][y] = 3;
            rightState = this.checkLiberties(x + 1, y, color);
        }
        if (y == 0)
        {
            downState = 0;
        }
        else if (this.scratchBoard[x][y - 1] == 3 - color)
        {
            downState = 0;
        }
        else if (this.scratchBoard[x][y - 1] == 3)
        {
            downState = 1;
        }
        else if (this.scratchBoard[x][y - 1] == color)
        {
            this.scratchBoard[x][y - 1] = 3;
            downState = this.checkLiberties(x, y - 1, color);
        }
        if (y == 18)
        {
            upState = 0;
        }
        else if (this.scratchBoard[x][y + 1] == 3 - color)
        {
            upState = 0;
        }
        else if (this.scratchBoard[x][y + 1] == 3)
        {
            upState = 1;
        }
        else if (this.scratchBoard[x][y + 1] == color)
        {
            this.scratchBoard[x][y + 1] = 3;
            upState = this.checkLiberties(x, y + 1, color);
        }
        if (leftState == 2 || rightState == 2 || downState == 2 || upState == 2)
        {
            return 2;
        }
        return 0;
    }

    /**
     * Marks a living group settled (4) by walking every connected point holding 3 or color, which
     * covers both its visited and its unvisited stones.
     */
    private void fillGroup(int x, int y, int color)
    {
        this.scratchBoard[x][y] = 4;
        if (x > 0 && (this.scratchBoard[x - 1][y] == 3 || this.scratchBoard[x - 1][y] == color))
        {
            this.fillGroup(x - 1, y, color);
        }
        if (x < 18 && (this.scratchBoard[x + 1][y] == 3 || this.scratchBoard[x + 1][y] == color))
        {
            this.fillGroup(x + 1, y, color);
        }
        if (y > 0 && (this.scratchBoard[x][y - 1] == 3 || this.scratchBoard[x][y - 1] == color))
        {
            this.fillGroup(x, y - 1, color);
        }
        if (y < 18 && (this.scratchBoard[x][y + 1] == 3 || this.scratchBoard[x][y + 1] == color))
        {
            this.fillGroup(x, y + 1, color);
        }
    }

    /**
     * Removes a dead group: every stone reached through 3 marks is cleared in the shown history
     * entry and counted in capturedCount. A search that found no liberty recursed into every
     * same-colour neighbour, so the 3 marks cover the whole group. Earlier entries keep the
     * stones, since each entry is its own copy.
     */
    private void removeGroup(int x, int y)
    {
        ++this.capturedCount;
        this.scratchBoard[x][y] = 4;
        this.boardHistory[this.moveIndex][x][y] = 0;
        if (x > 0 && this.scratchBoard[x - 1][y] == 3)
        {
            this.removeGroup(x - 1, y);
        }
        if (x < 18 && this.scratchBoard[x + 1][y] == 3)
        {
            this.removeGroup(x + 1, y);
        }
        if (y > 0 && this.scratchBoard[x][y - 1] == 3)
        {
            this.removeGroup(x, y - 1);
        }
        if (y < 18 && this.scratchBoard[x][y + 1] == 3)
        {
            this.removeGroup(x, y + 1);
        }
    }

    /**
     * Reads main minutes, main move count, period minutes and period move count from the four
     * strings. A null, empty or unparsable entry puts the whole set back to the defaults, even the
     * entries that parsed. Nothing takes effect until loadTimeSettings runs.
     */
    public void applyTimeSettings(String[] values)
    {
        boolean invalid = false;
        for (int i = 0; i < 4; ++i)
        {
            if (values[i] == null || values[i].equals(""))
            {
                invalid = true;
                break;
            }
        }
        if (!invalid)
        {
            try
            {
                this.parsedMinutes[0] = Integer.parseInt(values[0]);
                this.parsedByoyomi[0] = Integer.parseInt(values[1]);
                this.parsedMinutes[1] = Integer.parseInt(values[2]);
                this.parsedByoyomi[1] = Integer.parseInt(values[3]);
            }
            catch (Exception ex)
            {
                invalid = true;
            }
        }
        if (invalid)
        {
            this.useDefaultTimes();
        }
    }

    /**
     * 20 minutes with a 30-move quota, then one-minute periods of one move.
     */
    private void useDefaultTimes()
    {
        this.parsedMinutes[0] = 20;
        this.parsedByoyomi[0] = 30;
        this.parsedMinutes[1] = 1;
        this.parsedByoyomi[1] = 1;
    }

    /**
     * Converts minutes to milliseconds and replaces a pair with its default when its time or its
     * count is not positive: 10 and 25 give 600000 ms and 25 moves, while 0 period minutes give
     * 60000 ms and 1 move.
     */
    public void loadTimeSettings()
    {
        this.settingsLoaded = true;
        this.timeLimits[0] = 60000 * this.parsedMinutes[0];
        this.byoyomiCounts[0] = this.parsedByoyomi[0];
        this.timeLimits[1] = 60000 * this.parsedMinutes[1];
        this.byoyomiCounts[1] = this.parsedByoyomi[1];
        if (this.timeLimits[0] <= 0L || this.byoyomiCounts[0] <= 0)
        {
            this.timeLimits[0] = 1200000L;
            this.byoyomiCounts[0] = 30;
        }
        if (this.timeLimits[1] <= 0L || this.byoyomiCounts[1] <= 0)
        {
            this.timeLimits[1] = 60000L;
            this.byoyomiCounts[1] = 1;
        }
    }

    /**
     * Ends the round: stops charging time, returns gameState 4 to 3, clears readiness, adds the
     * result to wins, shows the outcome and swaps sides for the next round. The gameActive guard
     * makes a second call for the same round do nothing.
     */
    public void startNewGame(int result)
    {
        if (!this.gameActive)
        {
            return;
        }
        this.gameActive = false;
        this.timerIdle = true;
        this.currentTurn = -1;
        if (this.client.gameState == 4)
        {
            this.client.gameState = 3;
        }
        this.playerReady[0] = false;
        this.playerReady[1] = false;
        String message = "\u672c\u5c40\u7ed3\u679c\uff1a";
        // Example: wins {3, 1} and result 1 give {5, 1}, which the swap below turns into {1, 5}.
        if (result == 0)
        {
            message = new StringBuffer().append(message).append("\u548c\u68cb\uff01").toString();
            ++this.wins[0];
            ++this.wins[1];
        }
        else
        {
            message = new StringBuffer().append(message).append("[").append(this.client.gameSession.colorName(result - 1))
                      .append("]\u80dc\uff01").toString();
            this.wins[result - 1] += 2;
        }
        // Flipping mySide together with names and wins keeps each index describing the same side
        // while the local player moves to the other one.
        this.mySide = 1 - this.mySide;
        String tmpName = this.playerNames[0];
        this.playerNames[0] = this.playerNames[1];
        this.playerNames[1] = tmpName;
        int tmpWins = this.wins[0];
        this.wins[0] = this.wins[1];
        this.wins[1] = tmpWins;
        this.lastX = -1;
        this.prevLastY = -1;
        this.lastY = -1;
        this.prevLastX = -1;
        this.client.showAlert(new StringBuffer().append("\r\n\r\n\r\n ").append(message).toString());
        // The start button is relabelled and enabled, and the other game buttons are disabled
        // until beginGame.
        if (this.client.gameState > 1)
        {
            this.startButton.label = "\u91cd\u6765";
            this.startButton.enabled = true;
            this.startButton.pressed = false;
            this.startButton.refresh();
            this.drawButton.enabled = false;
            this.drawButton.refresh();
            this.regretButton.enabled = false;
            this.regretButton.refresh();
            this.giveUpButton.enabled = false;
            this.giveUpButton.refresh();
            this.countButton.setHighlighted(false);
        }
    }

    /**
     * Clock loop: once a second it charges the elapsed time to the side to move while play is on
     * (phase 0, not idle). For this side it also checks the clock: when time runs out in main time
     * with the move quota met, overtime begins; otherwise the turn ends and OverTime is reported.
     * Either side's clock sounds while between 1000 and 6999 ms are left.
     */
    public void run()
    {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        long previousTime = System.currentTimeMillis();
        while (!this.timerStopped)
        {
            try
            {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ex) {}
            // A thread that startTimer has replaced ends at its next tick, before it charges a clock.
            if (this.timerThread != Thread.currentThread())
            {
                return;
            }
            long now = System.currentTimeMillis();
            // A round ending on another thread sets currentTurn to -1, so the side is read once.
            int turn = this.currentTurn;
            if (!this.timerIdle && turn != -1 && this.phase == 0)
            {
                // Both sides are charged here, but only this side's overrun is acted on.
                this.usedTime[turn] = this.usedTime[turn] + now - previousTime;
                if (turn == this.mySide)
                {
                    boolean timedOut = false;
                    synchronized (this)
                    {
                        // The check is repeated under the lock so a move that passed the turn
                        // after turn was read is not charged as a timeout.
                        if (this.currentTurn == turn && this.usedTime[turn] > this.remainingTime[turn])
                        {
                            if (!this.inOvertime)
                            {
                                // Enough moves made in main time: switch to overtime periods
                                if (this.movesInPeriod >= this.byoyomiCounts[0])
                                {
                                    // Example with defaults: 1200500 ms used against 1200000 with
                                    // 32 moves made starts overtime with 60000 ms and nothing
                                    // used; with only 20 moves the turn ends.
                                    this.remainingTime[this.mySide] = this.timeLimits[1];
                                    int side = this.mySide;
                                    this.usedTime[side] = (this.periodTime[side] = 0L);
                                    this.lastTick = now;
                                    this.movesInPeriod = 0;
                                    this.inOvertime = true;
                                    this.timeAdjust = 0L;
                                }
                                else
                                {
                                    timedOut = true;
                                    this.currentTurn = -1;
                                }
                            }
                            else
                            {
                                timedOut = true;
                                this.currentTurn = -1;
                            }
                        }
                    }
                    // The thread ends after a timeout, and no clock runs until startTimer creates
                    // a new thread.
                    if (timedOut)
                    {
                        if (this.gameActive && this.client.gameState == 4)
                        {
                            this.client.sendMessage("OverTime", String.valueOf(this.mySide));
                        }
                        return;
                    }
                }
                long secondsLeft = (this.remainingTime[turn] - this.usedTime[turn]) / 1000L;
                if (secondsLeft > 0L && secondsLeft < 7L)
                {
                    this.client.maybePlaySound(false);
                }
            }
            // previousTime advances on every tick, idle ones included, so idle time is never
            // charged later.
            previousTime = now;
        }
    }

    /**
     * stopTimer always leaves timerThread null, so each call creates a fresh thread and restarts
     * the move clock from now.
     */
    public void startTimer()
    {
        this.stopTimer();
        if (this.timerThread == null)
        {
            this.timerThread = new Thread(this);
            this.timerStopped = false;
            this.timerIdle = false;
            this.lastTick = System.currentTimeMillis();
            this.timeAdjust = 0L;
            this.timerThread.start();
        }
    }

    /**
     * Takes effect at the clock thread's next wake-up, up to a second later.
     */
    public void stopTimer()
    {
        if (this.timerThread != null)
        {
            this.timerStopped = true;
            this.timerIdle = true;
            this.timerThread = null;
        }
    }

    /**
     * Shows a waiting message and sends Begin with this side, the same message the start button
     * sends.
     */
    public void waitForOpponent()
    {
        this.client.showWaiting("  \u7b49\u5f85\u5bf9\u624b\u5f00\u59cb...");
        this.client.sendMessage("Begin", new StringBuffer().append("").append(this.mySide).toString());
    }

    /**
     * Records that a side is ready. The first side to get ready clears the board for the coming
     * round; the second leaves it. tryStartGame then decides whether to start.
     */
    public void markPlayerReady(int side, boolean redraw)
    {
        this.playerReady[side] = true;
        if (!this.playerReady[1 - side])
        {
            this.resetBoard();
        }
        if (redraw)
        {
            this.drawBoard();
            this.repaint();
        }
        this.tryStartGame();
    }

    /**
     * Starts a round once both sides are ready. A running game (gameState 4, not paused) is left
     * alone. Before the first round after resetGame, side 1 opens the time settings dialog and
     * side 0 does nothing; afterwards, and in gameState 1 or while paused, beginGame runs
     * directly.
     */
    public void tryStartGame()
    {
        if (this.client.gameState == 4 && !this.paused)
        {
            return;
        }
        if (this.playerReady[0] && this.playerReady[1])
        {
            if (!this.settingsLoaded && this.client.gameState != 1 && !this.paused)
            {
                if (this.mySide == 1)
                {
                    this.requestGameSetup();
                }
            }
            else
            {
                this.beginGame();
            }
        }
    }

    public void requestGameSetup()
    {
        this.client.showTimeSettings(0);
    }

    /**
     * Starts play: gameState 3 becomes 4, side 1 moves first, both clocks get full main time with
     * nothing used, and the move clock restarts from now. The draw, give-up and takeback buttons
     * are enabled except in gameState 1.
     */
    public void beginGame()
    {
        if (this.client.gameState == 3)
        {
            this.client.gameState = 4;
        }
        this.gameActive = true;
        this.currentTurn = 1;
        this.lastY = -1;
        this.lastX = -1;
        this.prevLastY = -1;
        this.prevLastX = -1;
        for (int side = 0; side < 2; ++side)
        {
            this.usedTime[side] = (this.periodTime[side] = 0L);
            this.remainingTime[side] = this.timeLimits[0];
        }
        this.inOvertime = false;
        this.movesInPeriod = 0;
        if (this.client.gameState != 1)
        {
            this.drawButton.enabled = true;
            this.drawButton.pressed = false;
            this.drawButton.refresh();
            this.giveUpButton.enabled = true;
            this.giveUpButton.pressed = false;
            this.giveUpButton.refresh();
            this.regretButton.enabled = true;
            this.regretButton.pressed = false;
            this.regretButton.refresh();
        }
        this.repaint();
        this.timerIdle = false;
        this.lastTick = System.currentTimeMillis();
        this.timeAdjust = 0L;
    }

    /**
     * Empties entry 0 and shows it; later entries keep their old arrays until new moves replace
     * them.
     */
    public void resetBoard()
    {
        this.moveIndex = 0;
        // A round after a count starts back in play.
        this.phase = 0;
        this.lastY = -1;
        this.lastX = -1;
        this.prevLastY = -1;
        this.prevLastX = -1;
        for (int x = 0; x < 19; ++x)
        {
            for (int y = 0; y < 19; ++y)
            {
                this.boardHistory[this.moveIndex][x][y] = 0;
            }
        }
    }

    /**
     * Jumps to history entry newMove and sets the side to move. Any allocated entry is accepted,
     * later ones included, and the next move replaces the entry above it. The last-move points are
     * cleared because they no longer match the shown stones, and currentTurn is written only after
     * the redraw.
     */
    public void setCurrentMove(String turnStr, String moveStr)
    {
        if (!this.gameActive)
        {
            return;
        }
        int newTurn = Integer.parseInt(turnStr);
        int newMove = Integer.parseInt(moveStr);
        // newTurn may be -1, leaving no side on the clock; newMove must name an allocated entry.
        if (newTurn < -1 || newTurn > 1 || newMove < 0 || newMove >= this.boardHistory.length || this.boardHistory[newMove] == null)
        {
            return;
        }
        synchronized (this)
        {
            this.moveIndex = newMove;
        }
        this.prevLastX = -1;
        this.prevLastY = -1;
        this.lastX = -1;
        this.lastY = -1;
        this.drawBoard();
        this.drawLastMoves();
        this.repaint();
        this.currentTurn = newTurn;
    }
}
