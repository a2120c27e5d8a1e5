/*
 * Draws a scrollable grid of game tables, two seats each, into an off-screen buffer and handles
 * taps, drags and two keys on a 240 by 276 pixel screen. redrawBuffer paints the whole buffer
 * (tables, top and bottom button bars, scroll bar) and refreshCell repaints single tables into it.
 * paint copies the buffer and overlays the selected table's frame, the sit button, the popup, a
 * dragged thumb and the reconnect button. Seat updates arrive through setSeat, clearSeat and
 * clearCell, and seat taps send Book or SitDown requests through the client. A thread started by
 * the first paint is woken by scroll-bar presses and repeats the scroll until release; shared
 * scroll and seat state is guarded by locking this canvas.
 */
package RalteVel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessBoardCanvas extends BaseCanvas
  implements Runnable
{
  /**
   * Supplies the table count, user name, game and view state, sound setting, player details and
   * the channel that requests are sent on.
   */
  GoClient client;
  /**
   * -1 means no table is selected. setSeat sets it when the user's own name arrives for a seat.
   */
  int selectedIndex = -1;
  /**
   * Seat of the user's own table. Seat 1 is drawn on the left half of a table and seat 0 on the
   * right half.
   */
  int selectedSide = 1;
  int canvasWidth;
  int canvasHeight;
  static Image tableImage;
  static Font font;
  int fontHeight;
  int fontBaseline;
  /**
   * Index 0 is drawn for an occupied seat 1 and index 1 for an occupied seat 0; a missing image
   * skips only that piece.
   */
  static Image[] pieceImages = new Image[2];
  /**
   * Built in the constructor and drawn on the seat whose booking request is pending.
   */
  static Image pointerImage;
  static Image handImage;
  /**
   * Table and seat of the last Book request sent, -1 when none. setSeat clears it when that seat's
   * update arrives, and clearCell clears it when the user's own table is emptied.
   */
  int highlightIndex = -1;
  int highlightSide = 0;
  /**
   * Time of the last accepted board tap, used to ignore further taps for 3.5 s while a booking is
   * pending.
   */
  long lastTapTime = -1L;
  int cellPadding = 4;
  int rowPadding = 0;
  /**
   * First grid row shown at the top of the board area.
   */
  int scrollRow = 0;
  int visibleRows = 5;
  int layoutOffset = 0;
  int rowCount = 0;
  int columnCount = 0;
  int extraCells = 0;
  int rowPitch = 40;
  int cellPitch = 40;
  int scrollBarWidth = 15;
  int thumbLength = 30;
  int thumbY = 40;
  /**
   * scrollLimitY is the top of the down arrow and scrollBottomY the bottom of the track (230 and
   * 245 with a 15 pixel bar).
   */
  int scrollLimitY;
  int scrollBottomY;
  int idleCounter;
  /**
   * While dragging, the last pointer y, so each drag step moves the thumb by the difference. After
   * a page press it keeps the press point, where the repeat loop in run stops.
   */
  int dragStartY;
  boolean dragging = false;
  boolean scrollable = false;
  boolean scrollUpHeld = false;
  boolean scrollDownHeld = false;
  boolean pageUpHeld = false;
  boolean pageDownHeld = false;
  /**
   * Content height in pixels times 100, divided by the track length, so offsets convert between
   * rows and thumb position in percent steps.
   */
  int scrollScale = 1;
  int cellCount = 40;
  int lineGap = 2;
  int cellWidth = 80;
  int cellHeight = 50;
  /**
   * One entry per table; names hold "" for an empty seat and scores hold 0 (empty), 1 (seated) or
   * 2 (shown with the hand image).
   */
  GameInfo[] cells = new GameInfo[0];
  Thread thread;
  boolean stopRequested = false;
  /**
   * False while a scroll-bar press is held; run repeats scrolling until pointerReleased sets it
   * back, and seat updates skip refreshCell while it is false.
   */
  boolean idle = true;
  /**
   * Set when the buffer was drawn with pressed parts, so the next release redraws it unpressed.
   */
  boolean redrawPending = false;
  Button exitButton;
  Button reconnectButton;
  Button helpButton;
  Button changeButton;
  Button soundButton;
  GlyphButton sitButton;
  /**
   * Reset and set by every paint, so presses reach the sit button only when the last paint drew
   * it.
   */
  boolean sitVisible = false;
  PopupPanel popupPanel;
  boolean popupShown = false;
  /**
   * Lets the release that follows the opening tap leave the popup open; the next release outside
   * it closes it.
   */
  boolean popupJustOpened = false;
  /**
   * Table whose occupant the popup describes, -1 once the popup closes so the same seat can open
   * it again.
   */
  int pendingIndex = -1;
  int pendingSide;

  /**
   * Rebuilds every cell empty and lays out the grid again, so all seat data is lost. The table
   * count comes from client.tableCount.
   */
  public void initCells()
  {
    // initCells must run only after client.tableCount is set; a count of 0 leaves no cells.
    this.cellCount = this.client.tableCount;
    this.cells = new GameInfo[this.cellCount];
    for (int i = 0; i < this.cellCount; i++) this.cells[i] = new GameInfo(i);
    layoutBoard();
  }

  /**
   * Loads the images, builds the pointer image, creates the empty grid and the buttons, and paints
   * the buffer once so the first paint has content.
   */
  public ChessBoardCanvas(GoClient client)
  {
    this.client = client;

    font = Font.getDefaultFont();
    this.fontHeight = font.getHeight();
    this.fontBaseline = font.getBaselinePosition();

    this.canvasWidth = 240;
    this.canvasHeight = 276;
    // All drawing goes into this fixed-size buffer; paint only copies it and adds overlays.
    this.buffer = Image.createImage(this.canvasWidth, this.canvasHeight);
    try
    {
      tableImage = Image.createImage("/Table2.png");
      pieceImages[0] = Image.createImage("/P20.png");
      pieceImages[1] = Image.createImage("/P21.png");
      handImage = Image.createImage("/hand.png");
    }
    catch (Exception ignored) {
    }
    // A white 15 by 25 image with a circle above a triangle outline, made in code so it never
    // depends on a resource.
    pointerImage = Image.createImage(15, 25);
    Graphics graphics = pointerImage.getGraphics();
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, 15, 25);
    graphics.setColor(0);
    graphics.drawArc(2, 0, 11, 11, 0, 360);
    graphics.drawLine(7, 10, 0, 24);
    graphics.drawLine(7, 10, 14, 24);
    graphics.drawLine(0, 24, 14, 24);

    initCells();

    this.exitButton = new Button(this, "退出", false);
    this.reconnectButton = new Button(this, "重连", false);
    // Starts disabled; paint keeps its state equal to client.pendingQuit.
    this.reconnectButton.enabled = false;
    this.helpButton = new Button(this, "帮助", false);
    this.changeButton = new Button(this, "更换", false);
    // The label names the setting that a tap switches to, and pointerReleased swaps it on each
    // toggle.
    if (this.client.soundEnabled)
      this.soundButton = new Button(this, "无声", false);
    else {
      this.soundButton = new Button(this, "有声", false);
    }
    this.sitButton = new GlyphButton(this, "开始", false);

    // Change and help sit in the bottom bar (y 247 to 275), the other three in the top bar (y 0 to
    // 29).
    this.changeButton.setBounds(33, 248, 70, 26);
    this.helpButton.setBounds(136, 248, 70, 26);
    this.reconnectButton.setBounds(15, 2, 60, 26);
    this.soundButton.setBounds(90, 2, 60, 26);
    this.exitButton.setBounds(165, 2, 60, 26);
    // Placeholder bounds; paint moves the sit button onto the selected seat before drawing it.
    this.sitButton.setBounds(0, 0, 26, 14);

    redrawBuffer(false);
  }

  
  /**
   * Copies the buffer and draws the parts that change without a full redraw. Exceptions are
   * swallowed so a paint never fails, and the scroll thread is started lazily here.
   */
  public void paint(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 276);
    try
    {
      // redrawBuffer and refreshCell draw under the same lock, so a half-drawn buffer is never
      // copied.
      synchronized (this)
      {
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      this.sitVisible = false;
      if (this.selectedIndex >= 0)
      {
        // -1 means the selected table is scrolled out of view, and then neither the frame nor the
        // sit button is drawn.
        int cellTop = cellY(this.selectedIndex);
        if (cellTop != -1)
        {
          int cellLeft = cellX(this.selectedIndex);
          graphics.setColor(0);
          graphics.drawRect(cellLeft, cellTop, this.cellWidth - 1, this.cellHeight - 1);
          // The sit button appears only on the user's own seat while its score is 1, which follows
          // a state-0 setSeat. Side 1 puts it at the cell's lower left, side 0 at the lower
          // right.
          if ((this.selectedSide >= 0) && (this.selectedSide < 2) && (this.client.userName.equals(this.cells[this.selectedIndex].names[this.selectedSide])) && (this.cells[this.selectedIndex].scores[this.selectedSide] == 1))
          {
            if (this.selectedSide == 1)
              this.sitButton.setBounds(cellLeft + 2, cellTop + this.cellHeight - 22, 30, 20);
            else {
              this.sitButton.setBounds(cellLeft + this.cellWidth - 32, cellTop + this.cellHeight - 22, 30, 20);
            }
            this.sitButton.pressed = false;
            this.sitButton.drawIcon();
            this.sitButton.draw(graphics);
            this.sitVisible = true;
          }
        }
      }
      if ((this.popupShown) && (this.popupPanel != null)) {
        this.popupPanel.draw(graphics);
      }
      // During a drag only the thumb follows the pointer, over the old buffer; rows move when the
      // release calls snapScroll.
      if (this.dragging) {
        drawScrollButton(graphics, 225, this.thumbY, this.scrollBarWidth, this.thumbLength, 0, false, false);
      }
      // The buffer never holds the reconnect button, so it is drawn on every paint and relabeled
      // only when client.pendingQuit changes.
      if (this.client.pendingQuit != this.reconnectButton.enabled)
      {
        this.reconnectButton.enabled = this.client.pendingQuit;
        this.reconnectButton.drawIcon();
      }
      this.reconnectButton.draw(graphics);
    }
    catch (Exception ignored)
    {
    }
    // Also restarts the thread after stopThread has cleared the field.
    if (this.thread == null)
      startThread();
  }

  /**
   * Derives the grid and scroll-bar geometry from the cell size and the 216 pixel board height
   * between the bars. With the initial values and 41 tables: 2 columns, cellPadding 16, 21 rows, 4
   * visible rows, rowPadding 2, rowPitch 54, scrollScale 609, thumbLength 31.
   */
  private void layoutBoard()
  {
    try
    {
      this.cellPitch = (this.cellWidth + this.cellPadding * 2);
      this.rowPitch = (this.cellHeight + this.rowPadding * 2);
      // Fits as many columns as possible with the current padding (225 / 88 = 2), then spreads the
      // leftover width as padding: (225 - 160) / 4 = 16, giving a pitch of 112.
      this.columnCount = ((this.canvasWidth - this.scrollBarWidth) / this.cellPitch);
      this.cellPadding = ((this.canvasWidth - this.scrollBarWidth - this.columnCount * this.cellWidth) / (this.columnCount * 2));
      this.cellPitch = (this.cellWidth + this.cellPadding * 2);
      // An incomplete last row counts as a full row: 41 tables in 2 columns give 20 full rows plus
      // one more.
      this.rowCount = (this.cellCount / this.columnCount);
      int fullCells = this.rowCount * this.columnCount;
      if (this.cellCount == fullCells)
        this.extraCells = 0;
      else {
        this.rowCount += 1;
        this.extraCells = (this.cellCount - fullCells);
      }

      this.scrollable = true;
      this.scrollRow = 0;
      this.visibleRows = (216 / this.rowPitch);
      this.layoutOffset = 0;
      // Spreads the spare height over the visible rows: (216 - 4 * 50) / 8 = 2, so rowPitch
      // becomes 54.
      this.rowPadding = ((216 - this.visibleRows * this.cellHeight) / (2 * this.visibleRows));
      this.rowPitch = (this.cellHeight + this.rowPadding * 2);

      // Fewer rows than fit keeps the view from scrolling past the grid.
      if (this.visibleRows > this.rowCount) {
        this.visibleRows = this.rowCount;
      }
      if (this.scrollable)
      {
        this.scrollLimitY = (245 - this.scrollBarWidth);
        this.scrollBottomY = 245;

        int trackLength = 216 - 2 * this.scrollBarWidth;
        // Counts one row beyond rowCount: (21 + 1) * 54 = 1188, then 1188 * 100 / 186 = 638
        // percent of the 186 pixel track; with 21 rows, as in the example above, it is 1134 * 100
        // / 186 = 609.
        this.scrollScale = ((this.rowCount + 1) * this.rowPitch + this.layoutOffset);
        this.scrollScale = (this.scrollScale * 100 / trackLength);
        int scrollOffset = this.rowPitch * this.scrollRow;
        this.thumbY = (31 + this.scrollBarWidth + scrollOffset / this.scrollScale);

        // The thumb's share of the track mirrors the visible share of the content: 18600 / 609 + 1
        // = 31, with 12 as the smallest grab size.
        this.thumbLength = (trackLength * 100 / this.scrollScale + 1);
        if (this.thumbLength < 12) {
          this.thumbLength = 12;
        }
        // Keeps the thumb's bottom edge at or above the top of the down arrow.
        int maxThumbY = 245 - this.thumbLength - this.scrollBarWidth;
        if (this.thumbY > maxThumbY) this.thumbY = maxThumbY;
      }
    }
    catch (Exception ignored)
    {
    }
  }

  
  /**
   * Repaints the whole buffer in layers: white background, tables, grey bars over rows that run
   * under them, the scroll bar and the buttons, and last the frame lines. Passing true draws held
   * scroll parts inverted and asks the next release for a plain redraw.
   */
  public synchronized void redrawBuffer(boolean showPressed)
  {
    try
    {
      this.redrawPending = showPressed;

      Graphics graphics = this.buffer.getGraphics();

      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

      drawBoards(graphics);

      graphics.setColor(8421504);
      graphics.fillRect(0, 0, 240, 29);
      graphics.fillRect(0, 247, 240, 29);

      if (this.scrollable) drawSidebar(graphics, showPressed);

      this.exitButton.draw(graphics);
      this.helpButton.draw(graphics);
      this.changeButton.draw(graphics);
      this.soundButton.draw(graphics);

      graphics.setColor(0);
      graphics.drawRect(0, 0, 239, 275);
      graphics.drawLine(0, 29, 239, 29);
      graphics.drawLine(0, 246, 239, 246);
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Draws the track, a black fill over the held page area, both arrows and the thumb, then the
   * outline again over the pieces.
   */
  private void drawSidebar(Graphics graphics, boolean showPressed)
  {
    try
    {
      graphics.setColor(255, 255, 255);
      int trackHeight = 216;
      int barX = this.canvasWidth - this.scrollBarWidth;
      graphics.fillRect(barX, 30, this.scrollBarWidth, trackHeight);
      graphics.setColor(0);
      graphics.drawRect(barX, 30, this.scrollBarWidth, trackHeight);

      if (showPressed)
      {
        // The page-up fill covers the track from below the up arrow to the thumb; the page-down
        // fill covers it from the thumb to the down arrow.
        if (this.pageUpHeld)
        {
          graphics.setColor(0);
          graphics.fillRect(barX, 30 + this.scrollBarWidth, this.scrollBarWidth, this.thumbY - this.scrollBarWidth - 30);
        }
        else if (this.pageDownHeld)
        {
          graphics.setColor(0);
          graphics.fillRect(barX, this.thumbY + this.thumbLength, this.scrollBarWidth, trackHeight + 30 - this.scrollBarWidth - this.thumbY - this.thumbLength);
        }

      }

      drawScrollButton(graphics, barX, 30, this.scrollBarWidth, this.scrollBarWidth, 3, this.scrollUpHeld, showPressed);

      drawScrollButton(graphics, barX, 30 + trackHeight - this.scrollBarWidth, this.scrollBarWidth, this.scrollBarWidth, 4, this.scrollDownHeld, showPressed);

      drawScrollButton(graphics, barX, this.thumbY, this.scrollBarWidth, this.thumbLength, 0, false, showPressed);

      graphics.setColor(0);
      graphics.drawRect(barX, 30, this.scrollBarWidth, trackHeight);
    }
    catch (Exception ignored)
    {
    }
  }

  // arrow 3 draws an up arrow, 4 a down arrow, anything else a crossed thumb
  private void drawScrollButton(Graphics graphics, int x, int y, int width, int height, int arrow, boolean held, boolean showPressed)
  {
    try
    {
      // A held part in a pressed redraw is drawn black with a white symbol, otherwise white with
      // black lines.
      if ((!showPressed) || (!held)) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
      }
      else {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
      }
      if ((showPressed) && (held))
        graphics.setColor(255, 255, 255);
      else {
        graphics.setColor(0);
      }
      int i;
      switch (arrow)
      {
      case 3:
        // Nine lines from a horizontal base to one apex fill a small triangle: the up arrow's base
        // lies at y + 8 under an apex at y + 3, the down arrow's base at y + 6 over an apex at y +
        // 11.
        for (i = 3; i <= 11; i++) {
          graphics.drawLine(x + i, y + 8, x + 7, y + 3);
        }
        break;
      case 4:
        for (i = 3; i <= 11; i++) {
          graphics.drawLine(x + i, y + 6, x + 7, y + 11);
        }
        break;
      default:
        graphics.drawLine(x, y, x + width - 1, y + height - 1);

        graphics.drawLine(x + width - 1, y, x, y + height - 1);
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Draws the visible rows left to right, top to bottom, with their pieces, hand marks, booking
   * pointer and 1-based table numbers.
   */
  private void drawBoards(Graphics graphics)
  {
    try
    {
      // Without the table image no table is drawn at all.
      if (tableImage == null)
        return;
      int startX = 1 + this.cellPadding;
      int y = this.rowPadding + 31;

      graphics.setColor(0);
      // Starts one before the first visible table because the index is incremented before each
      // use; scrollRow 4 with 2 columns begins at table 8.
      int cellIndex = this.scrollRow * this.columnCount - 1;
      for (int row = this.scrollRow; 
        row < this.scrollRow + this.visibleRows; row++)
      {
        int x = 1 + this.cellPadding;
        for (int column = 0; column < this.columnCount; column++) {
          cellIndex++;
          // Stops after the last table, which may sit in a short last row.
          if (cellIndex > this.cellCount - 1)
            break;
          graphics.drawImage(tableImage, x, y, Graphics.TOP | Graphics.LEFT);
          if (cellIndex == this.highlightIndex) {
            if (this.highlightSide == 1)
              graphics.drawImage(pointerImage, x + 6, y + 3, Graphics.TOP | Graphics.LEFT);
            else if (this.highlightSide == 0)
              graphics.drawImage(pointerImage, x + this.cellWidth - 20, y + 3, Graphics.TOP | Graphics.LEFT);
          }
          if (!this.cells[cellIndex].names[1].equals("")) {
            if (pieceImages[0] != null)
              graphics.drawImage(pieceImages[0], x, y, Graphics.TOP | Graphics.LEFT);
            // A score of 2 adds the hand image at that seat's outer edge.
            if (this.cells[cellIndex].scores[1] == 2) {
              graphics.drawImage(handImage, x - 2, y, Graphics.TOP | Graphics.LEFT);
            }

          }

          if (!this.cells[cellIndex].names[0].equals("")) {
            if (pieceImages[1] != null)
              graphics.drawImage(pieceImages[1], x + this.cellWidth / 2, y, Graphics.TOP | Graphics.LEFT);
            if (this.cells[cellIndex].scores[0] == 2) {
              graphics.drawImage(handImage, x + this.cellWidth - 12, y, Graphics.TOP | Graphics.LEFT);
            }

          }

          graphics.setColor(255, 255, 255);
          // The printed number equals cellIndex + 1, the same label that refreshCell prints.
          String label = String.valueOf(row * this.columnCount + column + 1);
          graphics.drawString(label, x + (this.cellWidth - font.stringWidth(label)) / 2, y + (this.cellHeight - this.fontBaseline) / 2 - 5, Graphics.TOP | Graphics.LEFT);

          x += this.cellWidth + this.cellPadding * 2;
        }

        // Ends the outer loop too once the last table is drawn, so no empty rows are walked.
        if (cellIndex > this.cellCount - 1)
          return;
        y += this.cellHeight + this.rowPadding * 2;
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns the top pixel of a table, or -1 when it is outside the visible rows. With scrollRow 4,
   * 2 columns and rowPadding 2, table 9 gives 31 + 2 = 33 and table 11 gives 31 + 6 + 50 = 87.
   */
  private int cellY(int index) {
    int firstVisible = this.scrollRow * this.columnCount;
    int endVisible = firstVisible + this.visibleRows * this.columnCount;
    if ((index < firstVisible) || (index >= endVisible))
      return -1;
    int visibleRow = index / this.columnCount - this.scrollRow;
    return 31 + this.rowPadding * (2 * visibleRow + 1) + this.cellHeight * visibleRow;
  }

  /**
   * Column is index modulo the column count; with padding 16, column 0 starts at x 17 and column 1
   * at 1 + 48 + 80 = 129. Visibility is not checked here.
   */
  public int cellX(int index)
  {
    int column = index - index / this.columnCount * this.columnCount;
    return 1 + this.cellPadding * (2 * column + 1) + this.cellWidth * column;
  }

  /**
   * Redraws up to two tables straight into the buffer, either index being -1 to skip it, and
   * repaints only if at least one of them is visible.
   */
  private void refreshCell(int firstIndex, int secondIndex)
  {
    try
    {
      boolean drawn = false;

      synchronized (this)
      {
        Graphics graphics = this.buffer.getGraphics();
        // Limits drawing to the board area so a table half under a bar does not paint over the
        // bar.
        graphics.setClip(1, 30, 238, 216);
        for (int pass = 0; pass < 2; pass++) {
          int index = firstIndex;
          if (pass == 1) {
            index = secondIndex;
          }
          if (index != -1)
          {
            int y = cellY(index);
            if (y != -1)
            {
              drawn = true;
              int x = cellX(index);
              graphics.drawImage(tableImage, x, y, Graphics.TOP | Graphics.LEFT);
              if (index == this.highlightIndex) {
                if (this.highlightSide == 1)
                  graphics.drawImage(pointerImage, x + 6, y + 3, Graphics.TOP | Graphics.LEFT);
                else if (this.highlightSide == 0)
                  graphics.drawImage(pointerImage, x + this.cellWidth - 20, y + 3, Graphics.TOP | Graphics.LEFT);
              }
              if (!this.cells[index].names[1].equals("")) {
                if (pieceImages[0] != null)
                  graphics.drawImage(pieceImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                if (this.cells[index].scores[1] == 2) {
                  graphics.drawImage(handImage, x - 2, y, Graphics.TOP | Graphics.LEFT);
                }

              }

              if (!this.cells[index].names[0].equals("")) {
                if (pieceImages[1] != null)
                  graphics.drawImage(pieceImages[1], x + this.cellWidth / 2, y, Graphics.TOP | Graphics.LEFT);
                if (this.cells[index].scores[0] == 2) {
                  graphics.drawImage(handImage, x + this.cellWidth - 12, y, Graphics.TOP | Graphics.LEFT);
                }

              }

              graphics.setColor(255, 255, 255);
              String label = String.valueOf(index + 1);
              graphics.drawString(label, x + (this.cellWidth - font.stringWidth(label)) / 2, y + (this.cellHeight - this.fontBaseline) / 2 - 5, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        // Resets the clip because the buffer's graphics are reused by redrawBuffer.
        graphics.setClip(0, 0, 240, 276);
      }if (drawn)
        repaint();
    } catch (Exception ignored) {
    }
  }

  /**
   * Moves only the thumb while a thumb drag is active and the pointer stays between the bars;
   * steps that would leave the track are dropped whole.
   */
  protected void pointerDragged(int x, int y)
  {
    try
    {
      if ((y >= 248) || (y <= 27) || (!this.dragging))
        return;
      boolean moved = false;
      synchronized (this)
      {
        if (y < this.dragStartY) {
          // The thumb top may move up to y 43, just below the up arrow.
          if (this.thumbY + (y - this.dragStartY) >= this.scrollBarWidth + 28) {
            this.thumbY -= this.dragStartY - y;
            this.dragStartY = y;
            moved = true;
          }
        }
        else if ((y > this.dragStartY) && (this.thumbY + this.thumbLength + (y - this.dragStartY) < this.scrollLimitY + 5))
        {
          this.thumbY += y - this.dragStartY;
          this.dragStartY = y;
          moved = true;
        }
      }
      if (moved)
        repaint();
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Releases the run loop from its wait and keeps it repeating until pointerReleased sets idle
   * again.
   */
  private synchronized void wakeThread()
  {
    this.idle = false;
    notify();
  }

  protected void keyPressed(int keyCode)
  {
    int x = 239;
    // Key -13 becomes a tap just above the down arrow and -12 a tap just below the up arrow, which
    // land in the page-down and page-up parts of the track; if the thumb covers that point, a
    // thumb drag starts instead.
    if (keyCode == -13)
      pointerPressed(x, this.scrollLimitY - 1);
    else if (keyCode == -12)
      pointerPressed(x, this.scrollBarWidth + 33);
  }

  protected void keyReleased(int keyCode)
  {
    // Any key release ends the held scroll action the same way a pointer release does.
    pointerReleased(0, 0);
  }

  /**
   * Routes a press by priority: open popup, visible sit button, button bars, scroll bar, then the
   * table grid. Bar and scroll presses only mark the held part; the actions run on release or in
   * the repeat thread.
   */
  protected void pointerPressed(int x, int y)
  {
    try
    {
      if ((this.popupShown) && (this.popupPanel.contains(x, y))) {
        this.popupPanel.press(x, y);
        return;
      }
      else if ((this.sitVisible) && (this.sitButton.contains(x, y))) {
        this.sitButton.press(x, y);
        return;
      }
      else if ((y >= 246) || (y <= 29)) {
        if (this.exitButton.contains(x, y)) {
          this.exitButton.press(x, y);
          this.client.maybePlaySound(false);
          this.client.soundEnabled = false;
        }
        else if (this.reconnectButton.enabled) {
          if (this.reconnectButton.contains(x, y)) {
            this.reconnectButton.press(x, y);
            this.client.maybePlaySound(false);
          }
        }
        else if (this.helpButton.contains(x, y)) {
          this.helpButton.press(x, y);
          this.client.maybePlaySound(false);
        }
        else if (this.changeButton.contains(x, y)) {
          this.changeButton.press(x, y);
          this.client.maybePlaySound(false);
        }
        else if (this.soundButton.contains(x, y)) {
          this.soundButton.press(x, y);
          if (!this.client.soundEnabled) this.client.maybePlaySound(true);
        }
        return;
      }
      // The scroll bar takes presses from x 224 upward, two pixels wider than its drawn width.
      if ((this.scrollable) && (x > 240 - this.scrollBarWidth - 2) && (x < 240))
      {
        boolean scrolled = true;
        synchronized (this)
        {
          // Up arrow, y 30 to 43; the press scrolls one row at once and run repeats it while held.
          if ((y > 29) && (y < 29 + this.scrollBarWidth)) {
            this.scrollUpHeld = true;
            if (this.scrollRow > 0) {
              this.scrollRow -= 1;
              clampScroll();
            }
          } else if ((y > this.scrollLimitY) && (y < this.scrollBottomY)) {
            this.scrollDownHeld = true;
            // Scrolling stops at rowCount - visibleRows + 1; 21 rows with 4 visible give a highest
            // first row of 18.
            if (this.scrollRow < this.rowCount - this.visibleRows + 1) {
              this.scrollRow += 1;
              clampScroll();
            }
          } else if ((y > this.scrollBarWidth + 30) && (y < this.thumbY)) {
            this.pageUpHeld = true;
            if (this.scrollRow > 0) {
              this.scrollRow -= this.visibleRows;
              if (this.scrollRow < 0) this.scrollRow = 0;
              clampScroll();
            }
            this.dragStartY = y;
          } else if ((y > this.thumbY + this.thumbLength) && (y < this.scrollLimitY)) {
            this.pageDownHeld = true;
            if (this.scrollRow < this.rowCount - this.visibleRows + 1) {
              this.scrollRow += this.visibleRows;
              if (this.scrollRow > this.rowCount - this.visibleRows + 1) this.scrollRow = (this.rowCount - this.visibleRows + 1);
              clampScroll();
            }
            this.dragStartY = y;
          } else {
            scrolled = false;
            if ((y > this.thumbY) && (y < this.thumbY + this.thumbLength)) {
              this.dragStartY = y;
              this.dragging = true;
              this.client.maybePlaySound(false);
            }
          }
        }
        // Draws the held part inverted and wakes the repeat thread.
        if (scrolled) {
          repaintBoard(true);
          this.client.maybePlaySound(false);
          wakeThread();
        }
      }
      else {
        // Board taps count only in game state 0 or 2.
        if (this.client.gameState == 1) return;
        if (this.client.gameState > 2) return;
        String request = "";
        int cellLeft = 0;
        int cellTop = 0;
        int index = 0;
        int side = -1;
        boolean changed = false;
        int previousIndex = -1;
        long now = System.currentTimeMillis();
        // While a booking is pending, taps within 3.5 s of the last accepted tap are ignored.
        if ((this.highlightIndex != -1) && (now - this.lastTapTime < 3500L)) {
          if (this.highlightIndex != -1)
            return;
        }
        synchronized (this)
        {
          int row = rowAt(y);
          int column = columnAt(x);
          // Cell position in board coordinates, compared against y - 30 below; column 0 of the
          // first visible row gives cellLeft 17 and cellTop 3.
          cellLeft = this.cellPitch * column + this.cellPadding + 1;
          cellTop = this.rowPitch * (row - this.scrollRow) + this.rowPadding + 1;
          index = row * this.columnCount + column;
          // Seat 1 is the leftmost 20 pixels of a table and seat 0 the rightmost 20, each from 10
          // to 50 pixels below the cell top.
          if ((x >= cellLeft) && (x <= cellLeft + 20) && (y - 30 < cellTop + 50) && (y - 30 >= cellTop + 10))
          {
            side = 1;
            this.client.seatSide = 1;
          } else if ((x <= cellLeft + this.cellWidth) && (x >= cellLeft + this.cellWidth - 20) && (y - 30 <= cellTop + 50) && (y - 30 >= cellTop + 10))
          {
            side = 0;
            this.client.seatSide = 0;
          }
          if (side != -1) {
            // an empty seat was tapped: reserve it
            if (this.cells[index].names[side].equals("")) request = "Book";
            // Only a tap on an empty seat different from the pending one sends Book; it also moves
            // the pointer image there.
            if ((!request.equals("")) && ((this.highlightIndex != index) || (this.highlightSide != side))) {
              changed = true;
              previousIndex = this.highlightIndex;
              this.highlightIndex = index;
              this.highlightSide = side;
            }
          }
        }
        if (changed) {
          // Redraws the new pointer seat and the old one so the previous pointer disappears.
          refreshCell(this.highlightIndex, previousIndex);
          this.lastTapTime = now;
          // The request body is table index and side separated by a space, e.g. "7 1".
          this.client.sendMessage(request, new StringBuffer().append(index).append(" ").append(side).toString());
          this.client.maybePlaySound(false);
        } else if (request.equals("")) {
          if ((x >= cellLeft) && (x <= cellLeft + 30) && (y - 30 <= cellTop + 50) && (y - 30 >= cellTop))
            side = 1;
          else if ((x <= cellLeft + this.cellWidth) && (x >= cellLeft + this.cellWidth - 20) && (y - 30 <= cellTop + 50) && (y - 30 >= cellTop))
          {
            side = 0;
          } if ((side != -1) && (
            (this.pendingIndex != index) || (this.pendingSide != side)) && 
            (!this.cells[index].names[side].equals("")))
          {
            this.pendingIndex = index;
            this.pendingSide = side;
            this.lastTapTime = now;
            showPopup();
          }
        }
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Fills the popup with the occupant's name and any PlayerInfo stored under that name in
   * client.players. Entries 1 to 4 keep their previous text if none is found. Entry 5 offers an
   * action: leave seat on the user's own seat unless both scores are 2, or watch when both seats
   * are taken with score 2.
   */
  public void showPopup() {
    try {
      if (this.popupPanel == null) this.popupPanel = new PopupPanel(this);
      String name = this.cells[this.pendingIndex].names[this.pendingSide];
      if ((name == null) || (name.equals("")))
        return;
      this.popupPanel.lines[0] = name;
      PlayerInfo info = (PlayerInfo)this.client.players.get(name);
      if (info != null) {
        this.popupPanel.lines[1] = info.rank;
        this.popupPanel.lines[2] = info.region;
        this.popupPanel.lines[3] = info.status;
        this.popupPanel.lines[4] = new StringBuffer().append(info.level).append("/").append(info.note).toString();
      }
      this.popupPanel.lines[5] = "";
      if (this.cells[this.pendingIndex].names[this.pendingSide].equals(this.client.userName)) {
        if ((this.cells[this.pendingIndex].scores[0] != 2) || (this.cells[this.pendingIndex].scores[1] != 2))
        {
          this.popupPanel.lines[5] = "   离  座";
        }
      }
      else if ((!this.cells[this.pendingIndex].names[(1 - this.pendingSide)].equals("")) && (this.cells[this.pendingIndex].scores[0] == 2) && (this.cells[this.pendingIndex].scores[1] == 2))
      {
        this.popupPanel.lines[5] = "   观  棋";
      }
      this.popupPanel.selectedLine = -1;
      int popupX = cellX(this.pendingIndex);
      // Shifts the popup right of the tapped seat: a table at x 17 puts it at 43 for seat 1 and at
      // 78 for seat 0.
      if (this.pendingSide == 0) { if (popupX < 130) popupX += 61; else popupX += 75; } else if (popupX < 130) popupX += 26;
      int popupY = cellY(this.pendingIndex);
      this.popupPanel.left = popupX;
      this.popupPanel.top = (popupY + 5);
      this.popupPanel.layout();
      this.popupShown = true;
      this.popupJustOpened = true;
      repaint();
      this.client.maybePlaySound(false);
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Turns the thumb position after a drag back into a first row. With scrollScale 609 and rowPitch
   * 54, thumb y 81 gives (81 - 43) * 609 / 100 / 54 = 4; thumb positions above 47 snap to the top
   * position 46.
   */
  private void snapScroll() {
    int maxThumbY = 245 - this.thumbLength - this.scrollBarWidth;
    if (this.thumbY > maxThumbY) this.thumbY = maxThumbY;
    if (this.thumbY < this.scrollBarWidth + 32) this.thumbY = (31 + this.scrollBarWidth);
    int rowHeight = this.cellHeight + this.rowPadding * 2;
    this.scrollRow = ((this.thumbY - this.scrollBarWidth - 28) * this.scrollScale / 100 / rowHeight);
    if (this.scrollRow < 0) this.scrollRow = 0;
    if (this.scrollRow > this.rowCount - this.visibleRows + 1) this.scrollRow = (this.rowCount - this.visibleRows + 1);
  }

  /**
   * Inverse of snapScroll: row 4 gives 31 + 15 + 216 * 100 / 609 = 81. Row 0 and the highest row
   * pin the thumb to the track ends so rounding never leaves a gap.
   */
  private void clampScroll() {
    int offset = (this.cellHeight + this.rowPadding * 2) * this.scrollRow;
    this.thumbY = (31 + this.scrollBarWidth + offset * 100 / this.scrollScale);
    int maxThumbY = 245 - this.thumbLength - this.scrollBarWidth;
    if (this.thumbY > maxThumbY) this.thumbY = maxThumbY;
    if (this.scrollRow == 0) this.thumbY = (31 + this.scrollBarWidth);
    else if (this.scrollRow >= this.rowCount - this.visibleRows + 1) this.thumbY = maxThumbY;
  }

  
  /**
   * Completes a press: popup and sit button releases, closing the popup, ending held scroll parts
   * or drags, and the actions of the bar buttons.
   */
  protected void pointerReleased(int x, int y)
  {
    try
    {
      if ((this.popupShown) && (this.popupPanel.contains(x, y))) {
        this.popupPanel.release(x, y);
      }
      else if ((this.sitVisible) && (this.sitButton.contains(x, y))) {
        if (this.selectedIndex != -1)
        {
          // Sends SitDown with the selected table and side, then disables the sit button until a
          // new state-0 setSeat for the user enables it.
          this.client.sendMessage("SitDown", new StringBuffer().append(this.selectedIndex).append(" ").append(this.selectedSide).toString());
        }
        this.sitButton.enabled = false;
        this.sitButton.release(x, y);
      } else {
        boolean needsRepaint = false;
        // The release that ends the opening tap keeps the popup; the next release outside it
        // closes it and clears pendingIndex.
        if (this.popupShown) {
          if (this.popupJustOpened)
          {
            this.popupJustOpened = false;
          } else {
            this.popupShown = false;
            this.pendingIndex = -1;
            needsRepaint = true;
          }
        }
        synchronized (this)
        {
          // Only one scroll part can be held from a single press, so clearing the first set flag
          // is enough; a finished drag also recomputes the row.
          if (this.scrollUpHeld)
            this.scrollUpHeld = false;
          else if (this.scrollDownHeld)
            this.scrollDownHeld = false;
          else if (this.pageUpHeld)
            this.pageUpHeld = false;
          else if (this.pageDownHeld)
            this.pageDownHeld = false;
          else if (this.dragging) {
            this.dragging = false;
            snapScroll();
            needsRepaint = true;
          }
          // Stops the repeat loop in run and allows deferred seat redraws again.
          this.idle = true;
          if (this.redrawPending)
          {
            this.redrawPending = false;
            needsRepaint = true;
          }
        }if (needsRepaint) {
          repaintBoard(false);
        }
        if (this.focus != null) {
          // Sound button focus is left to its own branch below, which relabels the button before
          // releasing it, and to the release at the end.
          if (this.focus != this.soundButton) {
            this.focus.release(x, y);
            this.focus = null;
          }
        }
        if (this.exitButton.contains(x, y))
          this.client.stopAndExit();
        else if (this.reconnectButton.enabled) {
          if (this.reconnectButton.contains(x, y))
            this.client.startLogin(true);
        }
        else if (this.helpButton.contains(x, y))
          this.client.showRules();
        else if (this.changeButton.contains(x, y)) {
          // Changing rooms is allowed only in game state 0 with no pending booking; otherwise an
          // alert is shown.
          if ((this.client.gameState == 0) && (this.highlightIndex == -1))
            this.client.loadSiteList();
          else
            this.client.showAlert("\r\n只有当您空闲时(没有坐在登子上或观棋)，才可以更换棋室！");
        } else if (this.soundButton.contains(x, y)) {
          if (this.client.soundEnabled) {
            this.client.soundEnabled = false;
            this.soundButton.label = "有声";
          } else {
            this.client.soundEnabled = true;
            this.soundButton.label = "无声";
          }
          this.soundButton.release(x, y);
        }
      }
    } catch (Exception ignored) {
    }
    // Also clears focus when the release went through the popup or sit button, when it was the
    // sound button, or when an exception stopped the code above.
    if (this.focus != null) {
      this.focus.release(x, y);
      this.focus = null;
    }
  }

  /**
   * Counts whole cell pitches before x; with pitch 112, x 130 gives column 1 and x 100 column 0.
   */
  private int columnAt(int x) {
    int column = 0;
    x--;
    for (int remaining = x - this.cellPitch; remaining > 0; remaining -= this.cellPitch)
      column++;
    return column;
  }

  /**
   * Counts row pitches below the top bar and adds the first visible row; with pitch 54, y 100
   * gives scrollRow + 1.
   */
  private int rowAt(int y) {
    int row = this.scrollRow;
    for (y -= 31; y > this.rowPitch; y -= this.rowPitch)
      row++;
    return row;
  }

  /**
   * Applies a seat update of the form [table, side, name], where a single space stands for no
   * name. The seat's score becomes state + 1, and an update naming the user selects that seat and
   * sets game state 2. Malformed numbers end the method in the catch without changes.
   */
  public void setSeat(String[] parts, int state)
  {
    try {
      int index = Integer.parseInt(parts[0]);
      int side = Integer.parseInt(parts[1]);
      if ((index < 0) || (index > this.cellCount - 1))
        return;
      String name = parts[2];
      if (name.equals(" ")) name = "";
      synchronized (this)
      {
        // State 0 is ignored for a seat already taken; other states keep an existing name and only
        // change the score.
        if ((state == 0) && (!this.cells[index].names[side].equals("")))
          return;
        if ((this.highlightIndex == index) && (this.highlightSide == side))
          this.highlightIndex = -1;
        if (state == 0) {
          this.cells[index].names[side] = name;
        } else if (this.cells[index].names[side].equals("")) {
          this.cells[index].names[side] = name;
        }
        this.cells[index].scores[side] = (state + 1);
        if (name.equals(this.client.userName)) {
          this.selectedIndex = index;
          this.selectedSide = side;
          this.client.seatSide = side;
          this.client.maybePlaySound(false);
          this.client.gameState = 2;
          // Only a state-0 update enables the sit button, which paint shows while the score is 1.
          if (state == 0) this.sitButton.enabled = true; 
        }
      }
      // Redraws the table only in view state 1 and while no scroll press is held.
      if ((this.client.viewState == 1) && (this.idle)) refreshCell(index, -1); 
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Empties one seat from a [table, side, name] message. The name only has to be non-empty; the
   * seat is cleared whatever name it holds, and if it held the user, game state returns to 0.
   */
  public void clearSeat(String[] parts)
  {
    try {
      if ((parts == null) || (parts.length != 3))
        return;
      int index = Integer.parseInt(parts[0]);
      int side = Integer.parseInt(parts[1]);
      String name = parts[2];
      if (name.equals(" ")) name = "";
      if ((index < 0) || (index > this.cellCount - 1)) return;
      if ((side != 0) && (side != 1)) return;
      if (name.equals("")) return;
      synchronized (this)
      {
        if (this.cells[index].names[side].equals("")) return;
        if (this.cells[index].names[side].equals(this.client.userName))
        {
          this.client.gameState = 0;
        }
        this.cells[index].names[side] = "";
        this.cells[index].scores[side] = 0;
      }
      if ((this.client.viewState == 1) && (this.idle)) refreshCell(index, -1); 
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Empties both seats of a table; if it was the user's table, the selection, pending booking and
   * game state are reset as well.
   */
  public void clearCell(int index) {
    try {
      if ((index < 0) || (index > this.cellCount - 1)) return;
      synchronized (this)
      {
        for (int side = 0; side < 2; side++) {
          this.cells[index].names[side] = "";
          this.cells[index].scores[side] = 0;
        }
        if (this.selectedIndex == index) {
          this.selectedIndex = -1;
          this.highlightIndex = -1;
          this.client.gameState = 0;
        }
      }
      if ((this.client.viewState == 1) && (this.idle)) refreshCell(index, -1); 
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Creates a new thread only when none is recorded, so repeated paints start one.
   */
  public void startThread() {
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.stopRequested = false;
      this.thread.start(); }
  }

  /**
   * Asks the repeat thread to end and wakes it.
   */
  public synchronized void stopThread() {
    // The thread is not interrupted; it is woken from its wait and exits.
    if (this.thread != null) {
      this.stopRequested = true;
      this.thread = null;
      notify();
    }
  }

  // Repeats scrolling while a scroll button or the track is held down
  public void run() {
    // A thread that a later startThread has replaced ends too.
    while (!this.stopRequested && this.thread == Thread.currentThread()) {
      try {
        synchronized (this)
        {
          // Sleeps until wakeThread or stopThread notifies; a notify that comes before this wait
          // is not remembered.
          wait();
        }
      } catch (Exception ignored) {
      }
      try
      {
        // The first repeat comes 400 ms after a press, so a short tap scrolls only once.
        Thread.sleep(400L);
      }
      catch (InterruptedException ignored) {
      }
      try {
        while (!this.idle) {
          boolean needsRepaint = false;
          synchronized (this)
          {
            if (this.scrollUpHeld) {
              if (this.scrollRow <= 0) break;
              this.scrollRow -= 1;
              clampScroll();
              needsRepaint = true; } else if (this.pageUpHeld) {
              // Page-up repeats stop once the thumb top has moved above the press point, so the
              // thumb does not jump past the pointer.
              if (this.thumbY < this.dragStartY) break;
              if (this.scrollRow <= 0) break;
              this.scrollRow -= this.visibleRows;
              if (this.scrollRow < 0) this.scrollRow = 0;
              clampScroll();
              needsRepaint = true; } else if (this.scrollDownHeld) {
              if (this.scrollRow >= this.rowCount - this.visibleRows + 1) break;
              this.scrollRow += 1;
              clampScroll();
              needsRepaint = true; } else if (this.pageDownHeld) {
              // Page-down repeats stop once the thumb bottom has passed below the press point.
              if (this.thumbY + this.thumbLength > this.dragStartY) break;
              if (this.scrollRow >= this.rowCount - this.visibleRows + 1) break;
              this.scrollRow += this.visibleRows;
              if (this.scrollRow > this.rowCount - this.visibleRows + 1) this.scrollRow = (this.rowCount - this.visibleRows + 1);
              clampScroll();
              needsRepaint = true;
            }
          }
          if (needsRepaint) {
            repaintBoard(true);
            this.client.maybePlaySound(false);
          }
          // stopThread during a held press ends the repeats without waiting for release.
          if (this.stopRequested) break;
          try {
            Thread.sleep(20L);
          } catch (InterruptedException ignored) {
          }
        }
      }
      catch (Exception ignored) {
      }
      if (this.stopRequested)
        break;
    }
    // Cleared so a later startThread creates a fresh thread, unless one has already started.
    if (this.thread == null) {
      this.stopRequested = false;
    }
  }

  /**
   * Full redraw of the buffer followed by a screen repaint; true shows held scroll parts pressed.
   */
  public void repaintBoard(boolean showPressed) {
    redrawBuffer(showPressed);
    repaint();
  }

  /**
   * Only forwards the flag to client.maybePlaySound; no canvas state changes.
   */
  public void setActive(boolean enabled) {
    this.client.maybePlaySound(enabled);
  }
}
