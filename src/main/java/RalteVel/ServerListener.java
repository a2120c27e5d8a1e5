package RalteVel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;

public class ServerListener extends Thread {

    static StreamConnection connection = null;
    static InputStream inputStream = null;
    static DataInputStream dataIn = null;
    String message;
    String delimiter;
    static GoClient client;
    boolean stopped = false;
    boolean reportErrors = true;

    public ServerListener(GoClient alias, StreamConnection paramStreamConnection) {
        client = alias;
        connection = paramStreamConnection;
        byte[] arrayOfByte = new byte[1];
        arrayOfByte[0] = 1;
        delimiter = new String(arrayOfByte);
    }

    private String readMessage() throws IOException {
        Object localObject = null;
        try {
            localObject = dataIn.readUTF();
        } catch (IOException localIOException) {
            if (reportErrors) {
                client.showAlert("\r\n\r\n \u8fde\u63a5\u5df2\u65ad\uff0c\u8bf7\u9000\u51fa\u91cd\u8fdb\uff01");
            }
            throw localIOException;
        }
        return (String) (localObject);
    }

    public void run() {

        String str2 = "", str1 = "";

        int yn = 0;

        try {
            inputStream = ((InputConnection) connection).openInputStream();
            dataIn = new DataInputStream(inputStream);

        } catch (Exception e11) {
            client.resetState();
            client.showAlert("\r\n\r\n\r\n   \u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff01");
            closeConnection();
            return;
        }
        try {
            while (!stopped) {
                str2 = readMessage();
                if (str2 == null) {
                    continue;
                }
                int index = str2.indexOf(' ');
                if (index <= 0) {
                    continue;
                }
                str1 = str2.substring(0, index);
                message = str2.substring(index + 1);
                if (str1.equals("Moved")) {
                    String sa1[] = TextUtil.split(message, 1);
                    client.boardScreen.applyMoveRecord(sa1[0], sa1[1], sa1[2],
                            sa1[3], sa1[4], sa1[5], true);
                } else if (str1.startsWith("Logined")) {
                    String arrayOfString1[] = TextUtil.split(message, 1);
                    client.setServer(arrayOfString1);
                    client.showLobby(false);

                    try {
                        if (yn == 0) {
                            str2 = "";
                        }
                        if (client.serverHost.compareTo("1.25") > 0) {
                            str2 += "\r\n\u672c\u8f6f\u4ef6\u5df2\u6709\u5347\u7ea7\u7248\u672c\u4e86\uff0c\u8bf7\u4e0b\u8f7d\uff01";
                        }
                        str2 += "\r\n";
                        if (arrayOfString1 != null && arrayOfString1.length > 1) {
                            str2 += arrayOfString1[arrayOfString1.length - 1];
                        }
                        if (yn != 0 || !str2.equals("\r\n")) {
                            client.showAlert(str2);
                        }
                        if (client.firstLoginTime == -1) {
                            client.saveLogin();
                        }
                    } catch (Exception e3) {
                    }
                } else if (str1.equals("UR")) {
                    addPlayer(message);
                } else if (str1.equals("EUR")) {
                    try {
                        client.lobbyScreen.repaintBoard(false);
                    } catch (Exception e3) {
                    }
                } else if (str1.equals("MST")) {
                    try {
                        String arrayOfString3[] = TextUtil.split(message, 1);
                        int j = 0;
                        if (arrayOfString3 != null && arrayOfString3.length > 1) {
                            j = 0;
                            int k = arrayOfString3.length / 2;
                            for (int l = 0; l < k; ++l) {
                                int i = Integer.parseInt(arrayOfString3[j++]);
                                int i2 = Integer.parseInt(arrayOfString3[j++]);
                                if (i < 0 || i2 < 0) {
                                    continue;
                                }
                                client.lobbyScreen.cells[i].scores[i2] = 2;
                            }
                            if (k > 0) {
                                client.lobbyScreen.repaintBoard(false);
                            }
                        }
                    } catch (Exception e3) {
                    }
                } else if (str1.equals("Booked")) {
                    try {
                        String arrayOfString1[] = TextUtil.split(message, 1);
                        client.lobbyScreen.applyMove(arrayOfString1, 0);
                    } catch (Exception e3) {
                    }
                } else if (str1.equals("SitTable")) {
                    try {
                        String arrayOfString1[] = TextUtil.split(message, 1);
                        client.lobbyScreen.applyMove(arrayOfString1, 1);
                    } catch (Exception e3) {
                    }
                } else if (str1.equals("LeftTable")) {
                    try {
                        String arrayOfString1[] = TextUtil.split(message, 1);
                        client.lobbyScreen.removeMove(arrayOfString1);
                    } catch (Exception e3) {
                    }
                } else if (str1.equals("ClearTable")) {
                    try {
                        int j = Integer.parseInt(message);
                        client.lobbyScreen.clearCell(j);
                    } catch (Exception e3) {
                    }
                } else if (str1.equals("Matched")) {
                    client.gameState = 3;
                    client.startGame(message, false);
                } else if (str1.equals("OnLook") || str1.equals("Continue")) {
                    if (str1.equals("OnLook")) {
                        client.gameState = 1;
                        client.lobbyScreen.selectedIndex = -1;
                    } else {
                        client.gameState = 4;
                    }
                    client.startGame(message, true);
                    String str3 = readMessage();
                    client.boardScreen.restoreState(str3, client.gameState == 4);
                } else if (str1.equals("Beginned")) {
                    int j = Integer.parseInt(message);
                    client.boardScreen.markPlayerReady(j, true);
                } else if (str1.startsWith("Join")) {
                    try {
                        addPlayer(readMessage());
                    } catch (Exception e1) {
                    }
                } else if (str1.equals("Left")) {
                    try {
                        client.settings.remove(message);
                    } catch (Exception e3) {
                    }
                } else if (str1.equals("SetTimeed")) {
                    int j = message.indexOf(" ");
                    String str4 = message.substring(0, j);
                    client.boardScreen.moveBase = Integer.parseInt(message.substring(j + 1));
                    String arrayOfString3[] = TextUtil.split(str4, 1);
                    client.boardScreen.applyTimeSettings(arrayOfString3);
                    client.showTimeSettings(1);

                } else if (str1.equals("DMed")) {

                    client.boardScreen.receiveDeadStones(message);

                } else if (str1.equals("Drawed") || str1.equals("Regreted") || str1.equals("QQDMed")) {

                    String str4 = message, str5 = "";
                    if (str1.equals("Regreted")) {

                        int j = message.indexOf((char) 33);
                        str4 = message.substring(0, j);
                        str5 = message.substring(j + 1);
                    }
                    client.showConfirm(str1, str4, str5);

                } else if (str1.equals("OverTimeed")) {
                    int j = Integer.parseInt(message);
                    client.boardScreen.startNewGame(2 - j);
                    String str4 = colorName(j);
                    client.showAlert("\r\n\r\n\r\n  [" + str4 + "]\u8d85\u65f6\u88ab\u5224\u8d1f\uff01");
                } else if (str1.equals("GiveUped")) {

                    int j = Integer.parseInt(message);
                    String str4 = colorName(j);
                    client.showAlert("\r\n\r\n\r\n  [" + str4 + "]\u8ba4\u8f93\u4e86\uff01");
                    client.boardScreen.startNewGame(2 - j);

                } else if (str1.equals("Agreeed") || str1.startsWith("DisAgreeed")) {
                    int j = message.indexOf(' ');
                    String str4 = message.substring(0, j),
                            caption = message.substring(j + 1);
                    str2 = "";
                    boolean bgo = true;
                    if (str4.equals("Regret") && str1.equals("Agreeed")) {
                        int k = caption.indexOf('!');
                        str2 = caption.substring(k + 1);
                        caption = caption.substring(0, k);
                    }
                    String text = "[" + oppositeColorName(caption) + "]";
                    if (str1.startsWith("Agreeed")) {
                        text += "\u540c\u610f";
                    } else {
                        text += "\u4e0d\u540c\u610f";
                    }
                    if (str4.equals("SetTime")) {
                        text += "\u6240\u8bbe\u7684\u65f6\u95f4\u3002";
                    } else if (str4.equals("Draw")) {
                        text += "\u548c\u68cb\uff01";
                    } else if (str4.equals("Regret")) {
                        text += "\u6094\u68cb\uff01";
                        if (client.gameState > 1 && str1.equals("Agreeed")) {
                            client.boardScreen.regretButton.enabled = true;
                            client.boardScreen.regretButton.refresh();
                        }
                    } else if (str4.equals("QQDM")) {
                        text += "\u73b0\u5728\u70b9\u76ee\uff01";
                    } else if (str4.startsWith("DM")) {
                        text += "\u70b9\u76ee\u7ed3\u679c\u3002";
                    }
                    if (str1.startsWith("Agreeed")) {
                        if (str4.equals("Regret")) {
                            client.boardScreen.setCurrentMove(caption, str2);
                        } else if (str4.equals("Draw")) {
                            bgo = false;
                            client.boardScreen.startNewGame(0);
                        } else if (str4.equals("SetTime")) {
                            client.boardScreen.loadTimeSettings();
                            client.boardScreen.beginGame();
                        } else if (str4.equals("QQDM")) {
                            text += "\u8bf7\u7528\u9f20\u6807\u6807\u51fa\u6b7b\u5b50\uff0c\u7136\u540e\u518d\u6309\u4e00\u6b21[\u70b9\u76ee]\u6309\u94ae\uff01";
                            client.boardScreen.advancePhase();
                        } else if (str4.startsWith("DM")) {
                            client.boardScreen.handleRoundResult(str4);
                        }
                    } else if (str4.equals("QQDM")) {
                        text += "\u6bd4\u8d5b\u7ee7\u7eed\uff01";
                        client.boardScreen.phase = 0;
                    } else if (str4.startsWith("DM")) {
                        client.boardScreen.cancelMarking();
                    }
                    if (bgo) {
                        if (str4.equals("QQDM")) {
                            client.showAlert("\r\n  " + text);
                        } else {
                            client.showAlert("\r\n\r\n\r\n  " + text);
                        }
                    }
                } else if (str1.equals("TableOver")) {
                    client.handleGameOver(message);
                } else if (str1.equals("Resumed")) {
                    int j = Integer.parseInt(message);
                    if (j == client.boardScreen.mySide) {
                        if (client.gameState == 1) {
                            client.boardScreen.cutFlag = false;
                        }
                    } else {
                        client.boardScreen.showCutMark = false;
                    }
                    ((Canvas) client.boardScreen).repaint();
                } else if (str1.equals("RemoveObserver")) {
                    boolean bgo = false;
                    if (message != null) {
                        if (message.equals(client.boardScreen.playerNames[1 - client.boardScreen.mySide])) {
                            client.boardScreen.showCutMark = true;
                            bgo = true;
                        } else if (client.gameState == 1 && message.equals(client.boardScreen.playerNames[client.boardScreen.mySide])) {
                            client.boardScreen.cutFlag = true;
                            bgo = true;
                        }
                        if (bgo) {
                            ((Canvas) client.boardScreen).repaint();
                        }
                    }
                } else if (str1.equals("ERRLOGIN")) {
                    client.showAlert(message);
                    break;
                } else if (str1.equals("Bye")) {
                    break;
                } else if (str1.equals("TableChatted")) {
                    if (client.viewState == 2 && client.boardScreen != null
                            && client.boardScreen.chatButton.enabled) {
                        client.appendChat(message);
                    }
                } else if (str1.equals("Pool")) {
                    client.sendMessage("Pooled", " ");
                } else if (str1.equals("Status")) {
                    client.showAlert("\r\n\r\n" + message);
                }
            }
        } catch (Exception localException2) {
            if (reportErrors) {
                client.showAlert("\r\n\r\n  \u4e0e\u670d\u52a1\u5668\u5931\u53bb\u8fde\u63a5\uff01\u8bf7\u6309\"\u91cd\u8fde\"\u6309\u94ae\u91cd\u65b0\u8fde\u63a5\u6216\u9000\u51fa\u91cd\u8fdb\uff01");
            }
        }
        // A listener stopped for a new login was closed by it, and the connection now open is the new one's.
        if (!stopped) {
            closeConnection();
            client.pendingQuit = true;
        }

    }

    public void closeConnection() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception localException1) {
        }
        try {
            if (dataIn != null) {
                dataIn.close();
            }
        } catch (Exception localException2) {
        }
        try {
            if (connection != null) {
                ((Connection) connection).close();
            }
        } catch (Exception localException3) {
        }
        connection = null;
        client.gameSession = null;
    }

    public void addPlayer(String paramString) {
        try {
            if (paramString != null) {
                String arrayOfString1[] = TextUtil.split(paramString, 1);
                if (arrayOfString1 != null && arrayOfString1.length == 8) {
                    if (arrayOfString1[1].equals("Robot")) {
                        arrayOfString1[1] = "\u673a\u5668\u4eba";
                    } else if (!arrayOfString1[1].equals("PC")) {
                        arrayOfString1[1] = "\u624b\u673a";
                    }
                    PlayerInfo localPlayerInfo = new PlayerInfo(
                            arrayOfString1[0], arrayOfString1[1],
                            arrayOfString1[2], arrayOfString1[3],
                            arrayOfString1[4], arrayOfString1[5]);
                    client.settings.put(arrayOfString1[0], localPlayerInfo);
                    if (!arrayOfString1[6].equals("-1")) {
                        int j = Integer.parseInt(arrayOfString1[6]);
                        int i = Integer.parseInt(arrayOfString1[7]);
                        client.lobbyScreen.cells[j].names[i] = arrayOfString1[0];
                    }
                }
            }
        } catch (Exception localException1) {
        }
    }

    public String colorNameFromText(String paramString) {
        return colorName(Integer.parseInt(paramString));
    }

    public String colorName(int e) {
        String str = "\u9ed1\u65b9";
        if (e == 0) {
            str = "\u767d\u65b9";
        }
        return str;
    }

    public String oppositeColorName(String paramString) {
        String str = "\u767d\u65b9";
        if (Integer.parseInt(paramString) == 0) {
            str = "\u9ed1\u65b9";
        }
        return str;
    }
}
