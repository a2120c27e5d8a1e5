/*
 * Runs a MIDP Go client. The MIDlet owns the screens, builds most of them on first use, and
 * handles all their commands in one commandAction. Login and registration forms pass user text to
 * a NetworkThread or ServerRequestThread, and game messages reach the connection thread through
 * the queue that sendMessage fills. The confirmation, time-setting and chat forms keep their
 * pending state in fields, and commandAction reads those fields back when the user answers.
 * gameState and viewState are shared with the canvases. A four-record store keeps the login
 * details and the first-login time: showLogin reads it and saveLogin writes it.
 */
package RalteVel;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GoClient extends MIDlet implements CommandListener {

   /**
    * 0 means no game. startGame waits for an opponent when the value is 3. When it is 4,
    * abandonGame asks for confirmation before quitting. abandonGame also sends the current value
    * in its Quit message.
    */
   public int gameState = 0;

   /**
    * Passed as the argument of the Quit confirmation that abandonGame raises.
    */
   public int seatSide = 0;

   /**
    * Set to 1 by showLobby, 2 by startGame and 0 by resetState. Closing the chat form uses it to
    * choose between the lobby and the board.
    */
   public int viewState = 0;

   MenuCanvas mainMenu;// 主菜单

   Form loginForm;// 登陆

   Command backCommand;// 返回

   Command loginCommand;// 登陆

   TextField userField;

   TextField passwordField;

   String userName = ""; // 用户名

   String password = ""; // 密码

   /**
    * A one-character string built from byte value 1. It separates the four time values of an
    * outgoing SetTime message.
    */
   String separator = new String(new byte[] { 1 });

   Form registerForm;// 注册

   TextField regUserField;

   TextField regPasswordField;

   TextField regConfirmField; // 验证密码

   Command registerCommand;// 注册

   Command backFromRegister;

   ChessBoardCanvas lobbyScreen; // 大厅

   GoBoardCanvas boardScreen;

   Form timeForm; // 设置时间

   Command timeOkCommand;// ok

   Command giveUpCommand;

   int timeMode;

   TextField[] timeFields = new TextField[4]; // 设置时间

   Form confirmForm; // 确认

   Command agreeCommand; // 同意

   Command disagreeCommand; // 不同意

   TextField confirmText;

   /**
    * showConfirm sets these three fields, and the agree and disagree branches of commandAction
    * read them. Action names such as Regreted, Drawed or QQDMed lose their last two characters to
    * form the reply event.
    */
   String pendingAction = ""; // 确认的事件

   String pendingArg = ""; // 确认的事件

   String pendingArg2 = ""; // 确认的事件

   String pendingText = "";

   ScoreCanvas resultScreen;

   Command resultOkCommand;

   Form chatForm; // 消息

   Command chatCloseCommand;// 关闭

   Command chatSendCommand;// 发送

   TextField chatInput;

   TextField chatLog;

   /**
    * Holds the text shown in chatLog. appendChat empties it once it passes 90 characters, and
    * handleGameOver empties it when a game ends.
    */
   StringBuffer chatBuffer;

   /**
    * True while the chat form is on screen, so that new messages do not set the display again. The
    * close command clears it.
    */
   boolean chatShown = false;

   ServerListener gameSession = null;

   NetworkThread connection = null;

   Alert infoAlert; // 提示

   Alert waitAlert; // 等待

    ServerRequestThread taskThread;

   Hashtable players = new Hashtable();

   boolean soundEnabled = true;

   ChoiceGroup rememberChoice;   // 记住口令

   RecordStore recordStore;

   String unusedText = "x";

   /**
    * Stays -1 until a time is read from record 4 or stamped by the first saveLogin.
    */
   long firstLoginTime = -1;

   /**
    * showLogin sets this once the stored first-login time is more than three months old. It then
    * blocks the login form.
    */
   boolean expired = false;

   String latestVersion = "1.25";

   int tableCount = 100;

   GameTable tableList; // 桌子列表

   TableListCanvas tableListScreen;// 桌子列表画面

   int selectedIndex = 0;

   String deviceId = "TM3-Moto-388";

   String clientVersion = "TM3-v1.25";

   String roomAddress = "";

   /**
    * When true, abandonGame leaves at once instead of asking for confirmation.
    */
   boolean pendingQuit = false;

   public GoClient() {

      // infoAlert carries messages from showAlert, and waitAlert carries the progress text from
      // showWaiting.
      infoAlert = new Alert("提示：");
      waitAlert = new Alert("提示：");
   }

   /**
    * The table count must be decimal text, or parseInt throws after the version has already been
    * replaced.
    */
   public void setRoomInfo(String[] params) {

      if (params == null || params.length < 2)
         return;

      latestVersion = params[0];
      tableCount = Integer.parseInt(params[1]);
   }

   // 服务器地址: the Server-Address attribute, else the built-in host
   String serverAddress() {

      String host = getAppProperty("Server-Address");
      return host == null ? "203.0.113.10" : host;
   }

   // 无游戏、无画面
   public void resetState() {

      // Returns both state fields to 0, which means no game and no screen.
      gameState = 0;
      viewState = 0;
   }

   public void startApp() {

      // The platform may call startApp again after a pause. showMainMenu then reuses the menu
      // canvas it already built.
      showMainMenu();
   }

   public void showMainMenu() {

      if (mainMenu == null)
         mainMenu = new MenuCanvas(this);
      Display.getDisplay(this).setCurrent(mainMenu);
   }

   public void showLogin() {

      // remember starts out true, so a missing or incomplete store leaves the checkbox ticked and
      // both fields empty.
      boolean remember = true;
      String name = "";
      String pwd = "";

      // Only the first call builds the form and reads the store; later calls just show it again.
      // When the time has expired, the form is never built, so each call reads the store again and
      // shows the alert again.
      if (loginForm == null) {
         try { // 打开保存文件的基本块

            // Creates the store if it does not exist. The handle stays open for saveLogin to write
            // to and close.
            recordStore = RecordStore.openRecordStore("logIn", true);

            int n = -1;

            // Record layout: 1 is the remember flag, 2 the user name, 3 the password and 4 the
            // first-login time in milliseconds. Any other record count leaves the defaults in
            // place.
            if (recordStore.getNumRecords() == 4) {

               byte[] data = recordStore.getRecord(1);
               String willRemember = new String(data, "ISO10646");
               if (!willRemember.equals("1"))
                  remember = false;
               if (remember) {

                  data = recordStore.getRecord(2);
                  name = new String(data, "ISO10646");
                  data = recordStore.getRecord(3);
                  pwd = new String(data, "ISO10646");
               }
               data = recordStore.getRecord(4);
               String tempStr = new String(data, "ISO10646");
               firstLoginTime = Long.parseLong(tempStr);
               long currTime = System.currentTimeMillis();
               // 三个月
               if (firstLoginTime != -1 &&
                     (currTime - firstLoginTime) > 3L * 30 * 24 * 60 * 60 * 1000)
                  expired = true;
            }
         } catch (Exception e) {
         }
         // Any exception in the block above is swallowed, such as a missing record or a time that
         // cannot be parsed. The values read so far are kept.
         if (expired) {

            showAlert("\r\n" +
                      "本软件使用寿命已到，请删除，并重新下载安装一次。谢谢您对无线游戏的鼎力支持！！！");
            return;
         }

         loginForm = new Form("登录");
         backCommand = new Command("返回", Command.EXIT, 2);
         loginCommand = new Command("登录", Command.OK, 1);
         userField = new TextField("用户名:", null, 16, TextField.ANY);
         passwordField = new TextField("口令(6-20位):", null, 16, TextField.PASSWORD);
         if (remember) {

            userField.setString(name);
            passwordField.setString(pwd);
         }

         String[] labels = new String[] { " 记住用户名和口令" };
         Image[] images = new Image[] { null };
         // A one-item MULTIPLE choice acts as a checkbox, and saveLogin reads its item 0.
         rememberChoice = new ChoiceGroup("", Choice.MULTIPLE, labels, images);
         boolean[] flags = new boolean[] { remember };
         rememberChoice.setSelectedFlags(flags);

         loginForm.append(userField);
         loginForm.append(passwordField);
         loginForm.append(rememberChoice);

         loginForm.addCommand(loginCommand);
         loginForm.addCommand(backCommand);

         loginForm.setCommandListener(this);
      }
      Display.getDisplay(this).setCurrent(loginForm);
   }

   public void quitApp() {

      closeSessions();
      notifyDestroyed();
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {

      closeSessions();
   }

   private void closeSessions() {

      // Sets the stop flags on the threads and drops the references. The lobby canvas is asked to
      // stop its own thread.
      if (gameSession != null) {

         gameSession.stopped = true;
         gameSession = null;
      }

      if (connection != null) {

         connection.stopped = true;
         connection = null;
      }
      if (lobbyScreen != null) {

         lobbyScreen.stopThread();
         lobbyScreen = null;
      }
   }

   // 保存口令
   public void saveLogin() {

      // Does nothing unless showLogin opened the store. Because both fields are set to null at the
      // end, a second call is a no-op.
      if (recordStore != null) {
         try {

            int n = recordStore.getNumRecords();
            // A store with a record count other than 0 or 4 does not match the layout, so its
            // records are deleted before writing.
            if (n != 0 && n != 4) {

               for (int i = 1; i <= n; i++)
                  recordStore.deleteRecord(i);
            }

            String flag = "0";

            if (rememberChoice.isSelected(0))
               flag = "1";

            // An empty store gets four records appended in layout order. A store with four records
            // has records 1 to 4 overwritten in place.
            if (recordStore.getNumRecords() == 0) {

               byte[] sdata = flag.getBytes("ISO10646");
               recordStore.addRecord(sdata, 0, sdata.length);
               // The name and password are written even when the flag is "0". showLogin fills them
               // into the form only when the flag is "1".
               sdata = userName.getBytes("ISO10646");
               recordStore.addRecord(sdata, 0, sdata.length);
               sdata = password.getBytes("ISO10646");
               recordStore.addRecord(sdata, 0, sdata.length);

               // Only the first save stamps the current time. Later saves keep that value, so the
               // three-month check counts from the first login.
               if (firstLoginTime == -1)
                  firstLoginTime = System.currentTimeMillis();
               sdata = String.valueOf(firstLoginTime).getBytes("ISO10646");
               recordStore.addRecord(sdata, 0, sdata.length);
            }
            else {

               byte[] sdata = flag.getBytes("ISO10646");
               recordStore.setRecord(1, sdata, 0, sdata.length);
               sdata = userName.getBytes("ISO10646");
               recordStore.setRecord(2, sdata, 0, sdata.length);
               sdata = password.getBytes("ISO10646");
               recordStore.setRecord(3, sdata, 0, sdata.length);

               sdata = String.valueOf(firstLoginTime).getBytes("ISO10646");
               recordStore.setRecord(4, sdata, 0, sdata.length);
            }
            recordStore.closeRecordStore();
         } catch (Exception e) {
         }

         recordStore = null;
         rememberChoice = null;
      }
   }

   public void stopAndExit() {

      // The Stop message is queued before the login is saved and the sessions are closed.
      sendMessage("Stop", " ");

      saveLogin();

      maybePlaySound(false);

      closeSessions();
      notifyDestroyed();
   }

   public void showRules() {

      showAlert("请用触笔点击空凳子坐下，当对手也坐下时游戏就开始了.\r\n" +
            " 有关活动通知和其它信息请参见www.goclub.example。");
   }

   /**
    * Builds a chat line by bytes in the default encoding. For example, a 10-byte message with
    * maxLength 116 becomes "+" + msg + three spaces, and a 200-byte message keeps its first 115
    * bytes and ends with "...". Any exception yields "???".
    */
   private String truncateMessage(String msg, int maxLength) {

      try {

         byte[] msgB = msg.getBytes();
         if (msgB.length < maxLength)
            return "+" + msg + "   ";

         byte[] temp = new byte[maxLength - 1];
         for (int i = 0; i < maxLength - 1; i++)
            temp[i] = msgB[i];

         String str = new String(temp);
         return "+" + str + "...";

      }
      catch (Exception e) {

         return "???";
      }
   }

   public void appendChat(String aMsg) {

      try {

         // Synchronized on the MIDlet, so that building the form and updating the buffer do not
         // interleave between threads.
         synchronized (this) {

            if (chatForm == null) {

               chatForm = new Form("对话");
               chatCloseCommand = new Command("关闭", Command.EXIT, 2);
               chatSendCommand = new Command("发送", Command.OK, 1);
               chatInput = new TextField("发言:", "", 20, TextField.ANY);
               chatLog = new TextField("对话记录:", "", 120, TextField.ANY);
               chatBuffer = new StringBuffer();

               // The first call may carry no message. It then only builds the form, with an empty
               // log.
               if (aMsg != null) {

                  String msg = truncateMessage(aMsg, 116);
                  chatBuffer.append(msg);
               }

               chatForm.append(chatInput);
               chatForm.append(chatLog);

               chatForm.addCommand(chatCloseCommand);
               chatForm.addCommand(chatSendCommand);

               chatForm.setCommandListener(this);
            }
            else {

               // A null message on an existing form just clears the input field.
               if (aMsg == null)
                  chatInput.setString("");
               else {

                  // Because the buffer is at most 90 characters when the budget is computed, a
                  // message always keeps at least 26 bytes. For single-byte text, the log stays
                  // below the 120-character limit of chatLog.
                  if (chatBuffer.length() > 90)
                     chatBuffer.setLength(0);

                  String msg = truncateMessage(aMsg,
                        116 - chatBuffer.length());
                  chatBuffer.append(msg);
               }
            }
            chatLog.setString(chatBuffer.toString());
         }
      } catch (Exception e) {
      }

      try {

         // The form is set as current only when it is not already showing, and a sound plays for
         // each message.
         if (chatShown == false) {

            chatShown = true;
            Display.getDisplay(this).setCurrent(chatForm);
         }
         maybePlaySound(false);

      } catch (Exception e) {
      }
   }

   public void commandAction(Command c, Displayable s) { // 返回命令动作
   // login页面---------
      if (c == loginCommand) {

         maybePlaySound(false);
         userName = userField.getString();
         if (userName == null || userName.equals("")) {

            showAlert("\r\n\r\n\r\n     请输入用户名!");
            return;
         }
         password = passwordField.getString();
         if (password == null || password.equals("")) {

            showAlert("\r\n\r\n\r\n      请输入口令!");
            return;
         }
         // The login form checks only that both fields are non-empty. The six-character minimum is
         // enforced only at registration.
         startLogin(false);
      }
      else if (c == backCommand) {

         showMenu();
      }
      else if (c == resultOkCommand) {

         Display.getDisplay(this).setCurrent(boardScreen);
         maybePlaySound(false);
      } // 设置时间确定
      else if (c == timeOkCommand) {

         String[] times = new String[4];
         for (int i = 0; i < 4; i++)
            times[i] = timeFields[i].getString();

         // The entered values are applied to the board before branching, so every mode continues
         // with them.
         boardScreen.applyTimeSettings(times);
      // 接受时间
         if (timeMode == 1) {

            boardScreen.loadTimeSettings();
            sendMessage("Agree", "SetTime " +
                             boardScreen.moveBase);
            boardScreen.beginGame();
         } // 设置时间
         else if (timeMode == 0) {

            // Mode 0 proposes new times: the four values joined by separator, followed by a space
            // and this player's side.
            sendMessage("SetTime", times[0] + separator +
                          times[1] + separator +
                          times[2] + separator +
                          times[3] + separator + " " +
                          boardScreen.mySide);
         }
         Display.getDisplay(this).setCurrent(boardScreen);
         maybePlaySound(false);
         // The wait alert is shown after the board becomes current, so it is displayed on top of
         // the board.
         if (timeMode == 0)
            showWaiting("正在征求对手同意...");
      }
      // 设置时间界面 放弃按钮
      else if (c == giveUpCommand) {

         // Only a refused request (mode 1) sends DisAgree and asks the board to set up the game
         // again.
         if (timeMode == 1) {

            sendMessage("DisAgree", "SetTime " +
                         boardScreen.moveBase);
            boardScreen.requestGameSetup();
         }
         maybePlaySound(false);
      }
      // 认输,提和,点目事件 的确定
      else if (c == agreeCommand) {

         if (pendingAction.equals("Quit")) {

            // The 4 here matches the gameState that made abandonGame ask for confirmation. It is
            // the value that the direct path would have sent.
            sendMessage("Quit", boardScreen.mySide + " 4");

            gameState = 0;
            viewState = 1;

            boardScreen.stopTimer();
            Display.getDisplay(this).setCurrent(lobbyScreen);
         }
         else {

            Display.getDisplay(this).setCurrent(boardScreen);
            int len = pendingAction.length();
            // Drops the last two characters: "Regreted" becomes "Regret" and "Drawed" becomes
            // "Draw". For "DM" the result is empty, but the DM actions send nothing below.
            String event = pendingAction.substring(0, len - 2);// 消息去掉ed
            if (pendingAction.equals("Regreted")) {
               boardScreen.setCurrentMove(pendingArg, pendingArg2);
            }
            // 设置悔棋 ----
            else if (pendingAction.equals("Drawed")) {
               boardScreen.startNewGame(0);
            }
            // 设置和棋----
            else if (pendingAction.equals("QQDMed")) {
               // 只要设置轮到谁来标记死子就好了
               boardScreen.phase = 2;
               // The argument names whose turn it is to mark dead stones.
               boardScreen.turnOwner = Integer.parseInt(pendingArg);
            }
            else if (pendingAction.equals("DM"))
               boardScreen.sendDeadStones();
            else if (pendingAction.equals("DMed"))
               boardScreen.agreeRound();
            // Actions starting with DM are settled on the board itself. Every other accepted
            // action sends an Agree message.
            if (!pendingAction.startsWith("DM")) { // 不是标记死尸阶段

               if (pendingAction.equals("Regreted")) // 悔棋事件
                  sendMessage("Agree", event + " " +
                                pendingArg + "!" + pendingArg2);
               else
                  sendMessage("Agree", event + " " + pendingArg);
            }
         }
         maybePlaySound(false);
      }
      // 发送同意事件回传消息
      else if (c == disagreeCommand) {

         Display.getDisplay(this).setCurrent(boardScreen);
         // Refusing the DM result returns the board to phase 1 and then advances it.
         if (pendingAction.equals("DM")) {
            boardScreen.phase = 1;
            boardScreen.advancePhase();
         }
         else if (pendingAction.equals("DMed"))
            boardScreen.disagreeRound();
         else if (!pendingAction.equals("Quit")) {

            int len = pendingAction.length();
            // Forms the event the same way as the agree path, but refused messages carry only the
            // first argument.
            String event = pendingAction.substring(0, len - 2);
            sendMessage("DisAgree", event + " " + pendingArg);
         }
         maybePlaySound(false);
      }

      // 注册页面---------
      else if (c == backFromRegister) {

         Display.getDisplay(this).setCurrent(mainMenu);
         maybePlaySound(false);
      }
      else if (c == registerCommand) {

         maybePlaySound(false);
         userName = regUserField.getString();
         if (userName == null || userName.equals("")) {

            showAlert("\r\n\r\n\r\n     请输入用户名!");
            return;
         }
         password = regPasswordField.getString();
         if (password == null || password.equals("")) {

            showAlert("\r\n\r\n\r\n      请输入口令!");
            return;
         }
         // Registration requires the password to be at least six characters and to match the
         // repeated entry before anything is sent.
         if (password.length() < 6) {

            showAlert("\r\n\r\n\r\n 口令至少为六个字符!");
            return;
         }
         String confirm = regConfirmField.getString();
         if (confirm == null || confirm.equals(password) == false) {

            showAlert("\r\n\r\n\r\n    口令重输错误!");
            return;
         }
         startRegister();
      }
      // 在大厅的对话页面 关闭按钮
      else if (c == chatCloseCommand) {

         // Returns to the board only when the lobby is not the active view and a board exists.
         // Otherwise it returns to the lobby.
         if (viewState != 1 && boardScreen != null)
            Display.getDisplay(this).setCurrent(boardScreen);
         else
            Display.getDisplay(this).setCurrent(lobbyScreen);
         maybePlaySound(false);
         chatShown = false;
      }

      // 发送消息到服务器
      else if (c == chatSendCommand) {

         String msg = chatInput.getString();
         // Empty input sends nothing. A sent line is prefixed with the user name.
         if (msg != null && msg.equals("") == false) {

            chatInput.setString("");
            sendMessage("TableChat", userName + ": " + msg);
         }
         maybePlaySound(false);
      }
   }

   // 登陆连接
   public void startLogin(boolean loginDirect) {

      // The flag only chooses the wait text; either way a new connection is started.
      if (loginDirect)
         showWaiting("正在连接，请稍等...");
      else
         showWaiting("正在登录，请稍等...");

      // Before the replacement starts, the old connection is prevented from reconnecting and
      // stopped, and its connections are closed. The game session is told not to report errors
      // from its own shutdown.
      if (connection != null) {

         connection.autoReconnect = false;
         connection.stopped = true;
         NetworkThread.closeConnections();
      }
      if (gameSession != null) {

         gameSession.reportErrors = false;
         gameSession.stopped = true;
         gameSession.closeConnection();
      }
      connection = new NetworkThread(this);
      connection.start();
   }

   // 登陆页面点击返回 回到菜单
   public void showMenu() {

      Display.getDisplay(this).setCurrent(mainMenu);
      maybePlaySound(false);
   }

   // 注册
   public void startRegister() {

      showWaiting("正在注册，请稍等...");
      if (taskThread != null)
         taskThread.closeConnection();
      // Mode 0 registers. loadSiteList uses mode 1 and loadBoardInfo uses mode 2. Any earlier
      // request thread is closed first.
      taskThread = new ServerRequestThread(this, 0);
      taskThread.start();
   }

   public void showWaiting(String message) {

      // The wait alert closes itself after 60 seconds. The leading line breaks push the text down
      // the alert.
      waitAlert.setTimeout(60000);
      message = "\r\n\r\n\r\n\r\n  ".concat(message);
      waitAlert.setString(message);
      Display.getDisplay(this).setCurrent(waitAlert);
   }

  
   /**
    * notify needs the connection's monitor, so the command is queued and the thread is woken
    * inside one synchronized block.
    */
   public void sendMessage(String cmd, String args) {

      boolean failed = true;
      try {
         if (connection != null) {

            Command2 command = new Command2(cmd, args);
            synchronized (connection) {
               connection.queue.addElement(command);// 添加到排队上面

               connection.notify();
               failed = false;
            }
         }
      } catch (Exception e) {
      }
      // Failure here means there was no connection or the queueing threw. Either way the user is
      // told to reconnect.
      if (failed)
         showAlert("\r\n\r\n不能发送数据！请按\"重连\"按钮重新连接或退出重进！");
   }

   // 创建游戏面板
   public void showLobby(boolean init) {

      // When the lobby canvas already exists, it is reinitialised only when init is false. With
      // init true its cells stay as they were.
      if (lobbyScreen == null) {

         lobbyScreen = new ChessBoardCanvas(this);
      }
      else if (init == false)
         lobbyScreen.initCells();

     Display.getDisplay(this).setCurrent(lobbyScreen);
     viewState = 1;
   }

   // 点击关闭按钮以后，恢复初始数据，
   public void abandonGame() {

      // Quitting a game in state 4 needs confirmation unless a quit is already pending or the
      // board shows its cut mark.
      if (gameState == 4 && pendingQuit == false &&
            boardScreen.showCutMark == false) {

         showConfirm("Quit", "" + seatSide, "0");
      }
      else {

         viewState = 1;

         lobbyScreen.redrawBuffer(false);

         boardScreen.stopTimer();
         Display.getDisplay(this).setCurrent(lobbyScreen);
         // The Quit message carries gameState before the next line resets it to 0.
         sendMessage("Quit", boardScreen.mySide + " " + gameState);
         //发送消息
         gameState = 0;
      }
   }

   //对局结果----
   public void showResult() {

      // Built once on first use. The OK command returns to the board.
      if (resultScreen == null) {

         resultScreen = new ScoreCanvas(boardScreen);
         resultOkCommand = new Command("O K", Command.OK, 1);
         resultScreen.addCommand(resultOkCommand);
         resultScreen.setCommandListener(this);
      }
      Display.getDisplay(this).setCurrent(resultScreen);
   }

   // 设置时间 接受和放弃
   public void showTimeSettings(int mode) { // 显示时间设置

      // Mode 0 sets this player's own times, mode 1 answers the opponent's request, and any other
      // mode only shows the agreed times.
      timeMode = mode;
      String headCap;
      if (timeMode == 0) // 自己设置
         headCap = "请设置时间!";
      else if (timeMode == 1) // 对方设置
         headCap = "对方请求设置时间!";
      else
         headCap = "本局时间约定:";

      if (timeOkCommand == null)
         timeOkCommand = new Command("确定", Command.OK, 1); // 确定命令

      // Only mode 1 gets the give-up command. The form is rebuilt on every call, so other modes
      // never show it.
      if (timeMode == 1)
         giveUpCommand = new Command("放弃", Command.OK, 1); // ok命令
   // 设置时间的界面-----------------
      timeForm = new Form(headCap);
      // The fields start from the board's current first and second time limits and their move
      // counts.
      timeFields[0] = new TextField("第一时限(分钟):", "" + boardScreen.parsedMinutes[0], 10, TextField.NUMERIC);
      timeFields[1] = new TextField("走满(步):", "" +
                    boardScreen.parsedByoyomi[0], 10, TextField.NUMERIC);
      timeFields[2] = new TextField("第二时限(分钟):", "" + boardScreen.parsedMinutes[1], 10, TextField.NUMERIC);
      timeFields[3] = new TextField("走满(步):", "" + boardScreen.parsedByoyomi[1], 10, TextField.NUMERIC);
      for (int i = 0; i < 4; i++)
         timeForm.append(timeFields[i]);

      timeForm.addCommand(timeOkCommand);
      if (timeMode == 1)
         timeForm.addCommand(giveUpCommand);
      timeForm.setCommandListener(this);

      Display.getDisplay(this).setCurrent(timeForm);

      if (timeMode == 1)
         maybePlaySound(false);
   }

   //显示注册面板------
   public void showRegister() {

      if (registerForm == null) {

         registerForm = new Form("注册");
         regUserField = new TextField("用户名:", null, 20, TextField.ANY);
         regPasswordField = new TextField("口令(6-20位):", null, 15, TextField.PASSWORD);
         regConfirmField = new TextField("重输", null, 15, TextField.PASSWORD);
         registerCommand = new Command("注册", Command.OK, 1);
         backFromRegister = new Command("返回", Command.EXIT, 2);
         registerForm.append(regUserField);
         registerForm.append(regPasswordField);
         registerForm.append(regConfirmField);
         registerForm.addCommand(registerCommand);
         registerForm.addCommand(backFromRegister);
         registerForm.setCommandListener(this);
      }
      Display.getDisplay(this).setCurrent(registerForm);
   }

   
  // 显示同意 面板形式
   public void showConfirm(String message, String arg, String arg2) {

      // The form and its commands are built once. Later calls only replace the pending fields and
      // the text.
      if (confirmForm == null) {

         confirmForm = new Form("提示:");
         confirmText = new TextField("", null, 80, TextField.ANY);
         agreeCommand = new Command("同意", Command.OK, 1);
         disagreeCommand
               = new Command("不同意", Command.OK, 1);
         confirmForm.append(confirmText);
         confirmForm.addCommand(agreeCommand);
         confirmForm.addCommand(disagreeCommand);

         confirmForm.setCommandListener(this);
      }

      pendingAction = message;
      pendingArg = arg;
      pendingArg2 = arg2;
      String content = "";

      if (message.equals("Quit"))
         content = "逃跑罚分,退出吗？";

      else {
         if (message.equals("Drawed")) {

            // These branches need gameSession to be set, because it turns the argument into a
            // colour name.
            content = gameSession.colorNameFromText(arg) + "提和,";
         }

         else if (message.equals("Regreted")) {

            content = gameSession.colorNameFromText(arg) + "要悔棋,";
         }
         else if (message.equals("QQDMed")) {

            content = gameSession.colorNameFromText(arg) + "请求点目，";
         }

         else if (message.startsWith("DM")) {

            // Scores index 1 for black and 0 for white, the same indexing resultText uses.
            content = "黑方:" + formatScore(1) +
                  ",白方:" + formatScore(0) +
                  "," + resultText() + ",对这一结果,";

         }

         // Any other action that does not start with DM gets only this question.
         content = content + "您同意吗?";
      }

      confirmText.setString(content);

      Display.getDisplay(this).setCurrent(confirmForm);

      // Quit is the only confirmation that opens without a sound.
      if (!message.equals("Quit"))
         maybePlaySound(false);
   }

   public String formatScore(int side) {

      // The whole part is s / 10, and a remainder of 5 adds a half. For example, 1845 gives "184
      // 1/2子" and 1840 gives "184子".
      int s = boardScreen.scores[side];

      String score = "" + (s / 10);

      if (s % 10 == 5)

         score = score + " 1/2";

      return score + "子";

   }

   public String resultText() {

      // Only black's score is compared with 1835: above it black wins, below it white wins, and
      // equal is a draw.
      int score = boardScreen.scores[1];

      if (score > 1835)

         return "黑胜";

      if (score < 1835)

         return "白胜";

      return "和棋";

   }

   //菜单提示信息
   public void showAlert(final String msg) {

      final Display display = Display.getDisplay(this);
      // Decided in turn with the screen changes before it: over an alert the message takes its
      // place, so that it returns to the screen under it rather than to an alert.
      display.callSerially(new Runnable() {
         public void run() {
            Displayable current = display.getCurrent();
            Alert alert = current instanceof Alert ? (Alert) current : infoAlert;
            alert.setTimeout(Alert.FOREVER);
            alert.setString(msg);
            if (current != alert)
               display.setCurrent(alert, current);
         }
      });
      // The sound plays right away, even though the alert itself appears later on the display
      // thread.
      maybePlaySound(false);
   }

   public void startGame(String msg, boolean active) {

      boolean reused = false;
      // A new board is created only once. Later games reuse it after clearing and resetting it.
      if (boardScreen == null)
         boardScreen = new GoBoardCanvas(this);
      else {

         // The marks are cleared first: clearing leaves the counting view, which the reset ends.
         boardScreen.clearMarks();
         boardScreen.resetGame();
         reused = true;
      }

      // The message is split into fields that applyPlayers turns into the players for this game.
      String[] args = TextUtil.split(msg, 1);
      boardScreen.applyPlayers(args, active);

      // paused takes the value of active.
      boardScreen.paused = active;

      boardScreen.startButton.label = "开始";
      // On a reused board, the five buttons are reset before the new game.
      if (reused) {

         boardScreen.startButton.reset();
         boardScreen.regretButton.reset();
         boardScreen.drawButton.reset();
         boardScreen.giveUpButton.reset();
         boardScreen.countButton.reset();
      }
      viewState = 2;

      Display.getDisplay(this).setCurrent(boardScreen);
      boardScreen.startTimer();
      maybePlaySound(false);

      // In state 3 the board waits for the opponent after the timer has started.
      if (gameState == 3)
         boardScreen.waitForOpponent();
   }


   // 认输信息
   public void handleGameOver(String msg) {

     // 退出情况
      int index = Integer.parseInt(msg);

      // The index parsed above selects the leaving player's name from playerNames. A non-numeric
      // message throws before any state changes.
      gameState = 0;
      viewState = 1;

      maybePlaySound(false);
      boardScreen.stopTimer();
      Display.getDisplay(this).setCurrent(lobbyScreen);
      showAlert("\r\n\r\n  " + boardScreen.playerNames[index] +
                              "退出，游戏结束！");

      if (chatBuffer != null)
         chatBuffer.setLength(0);
   }

   // 游戏声音
   public void maybePlaySound(boolean playNow) {

      // Passing true plays the sound even when sound is off. Every call in this class passes
      // false.
      if (soundEnabled || playNow)
         AlertType.INFO.playSound(Display.getDisplay(this));
   }

   public void loadSiteList() {

      showWaiting("正在读取站点信息...");
      if (taskThread != null)
         taskThread.closeConnection();
      taskThread = new ServerRequestThread(this, 1);
      taskThread.start();
   }

   // 读取棋室信息
   public void loadBoardInfo() {

      showWaiting("正在读取棋室信息...");
      if (taskThread != null)
         taskThread.closeConnection();
      taskThread = new ServerRequestThread(this, 2);
      // The request fields are set before start, so the thread reads them once it runs.
      taskThread.categoryId = 0;
      // The page number is the site tapped on the list screen.
      taskThread.pageNo = tableListScreen.tableIndex;
      taskThread.roomType = 0;
      taskThread.start();
   }

  // 创建并显示 桌子列表,
   public void showTableList() {

      if (tableListScreen == null)
         tableListScreen = new TableListCanvas(this);
      Display.getDisplay(this).setCurrent(tableListScreen);
      maybePlaySound(false);
   }

   // 接收的桌子列表
   public void parseTableList(String tableListData) {

   // 桌子列表信息
      if (tableListData == null || tableListData.equals("")) {

         showAlert("读取数据失败！");
         return;
      }
      // Needs at least five fields: the total online count, then groups of four fields for each
      // site.
      String[] strings = TextUtil.split(tableListData, 1);
      if (strings == null || strings.length < 5) {

         showAlert("读取数据失败！");
         return;
      }
    // 桌子列表 初始化
      tableList = new GameTable();
      // The root entry's second field is the total online count taken from field 0.
      tableList.setFields("总在线", strings[0], "2000", "y");

      // Leftover fields that do not fill a group are ignored. For example, 10 fields give (10 - 1)
      // / 4 = 2 sites, and the last field is dropped.
      int count = (strings.length - 1) / 4;
      if (count > 0) {

         GameTable[] children = new GameTable[count];
         for (int i = 1, j = 0; j < count; j++) {
         // 初始化
            children[j] = new GameTable();
            children[j].setFields(strings[i++], strings[i++], strings[i++], strings[i++]);
         }
         tableList.setChildren(children);
      }
      // A list screen already shown goes back to the sites and redraws them.
      if (tableListScreen != null) {
         // Stage 0 is the site level, and the screen is redrawn before it is shown.
         tableListScreen.stage = 0;
         tableListScreen.drawScreen();
      }
      showTableList();
   }

   public void parseBoardInfo(String boardInfo) {

      if (boardInfo == null || boardInfo.equals("")) {

         showAlert("读取数据失败！");
         return;
      }
      String[] strings = TextUtil.split(boardInfo, 1);
      if (strings == null || strings.length < 4) {

         showAlert("读取数据失败！");
         return;
      }
      // Groups start at field 0 here. For example, 9 fields give 2 tables, and the last field is
      // ignored.
      int count = strings.length / 4;
      if (count > 0) {

         GameTable[] children = new GameTable[count];
         for (int i = 0, j = 0; j < count; j++) {

            children[j] = new GameTable();
            children[j].setFields(strings[i++], strings[i++], strings[i++], strings[i++]);
         }
         // The tables are attached under the site the list screen has selected. This needs
         // parseTableList to have built tableList and the list screen to exist.
         tableList.children[tableListScreen.tableIndex].setChildren(children);

         // Stage 1 switches the list screen to the table level of that site.
         tableListScreen.stage = 1;
         tableListScreen.drawScreen();

         showTableList();
      }
   }
}
