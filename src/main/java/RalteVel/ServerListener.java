/*
 * Runs as a background thread that reads framed UTF strings from an already opened
 * StreamConnection and turns each into a call on the shared GoClient, its lobby and board screens,
 * or its player map. Each string is split at its first space into a command and a payload, and a
 * long if-else chain picks the handler. Some commands block to read a second string as their body.
 * The connection, streams and client are static, so every listener shares them and a newer one
 * replaces the older one's. The loop ends on "Bye", "ERRLOGIN", a read failure or any uncaught
 * exception, and then the connection is closed unless stopped was set.
 */
package RalteVel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.StreamConnection;

public class ServerListener extends Thread {

    static StreamConnection connection = null;
    static InputStream inputStream = null;
    static DataInputStream dataIn = null;
    String message;
    String delimiter;
    static GoClient client;
    boolean stopped = false;
    boolean reportErrors = true;

    /**
     * Stores the client and connection in the static fields, so creating a second listener
     * redirects any earlier one to the new connection.
     */
    public ServerListener(GoClient client, StreamConnection streamConnection) {
        ServerListener.client = client;
        connection = streamConnection;
        // Builds a one-character string from a single byte of value 1, decoded with the platform
        // default charset.
        byte[] bytes = new byte[1];
        bytes[0] = 1;
        delimiter = new String(bytes);
    }

    /**
     * Reads one string written with writeUTF, meaning a two-byte length followed by modified
     * UTF-8. On failure it shows an alert only while reportErrors is true, then rethrows so that
     * run's outer catch ends the loop.
     */
    private String readMessage() throws IOException {
        String line = null;
        try {
            line = dataIn.readUTF();
        } catch (IOException ex) {
            if (reportErrors) {
                client.showAlert("\r\n\r\n \u8fde\u63a5\u5df2\u65ad\uff0c\u8bf7\u9000\u51fa\u91cd\u8fdb\uff01");
            }
            throw ex;
        }
        return line;
    }

    /**
     * Opens the input stream, then handles one server string per pass until stopped is set or a
     * break is reached; the caller is expected to have set client and connection through the
     * constructor.
     */
    public void run() {

        String line = "", command = "";

        int yn = 0;

        try {
            inputStream = connection.openInputStream();
            dataIn = new DataInputStream(inputStream);

        } catch (Exception e) {
            // If the stream cannot be opened, the client state is reset and the connection is
            // closed before any read is tried.
            client.resetState();
            client.showAlert("\r\n\r\n\r\n   \u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff01");
            closeConnection();
            return;
        }
        try {
            while (!stopped) {
                line = readMessage();
                if (line == null) {
                    continue;
                }
                // For example, "ClearTable 5" gives command "ClearTable" and message "5". A string
                // with no space, or one that starts with a space, is skipped, so even "Bye" needs
                // a trailing space and payload to be recognised.
                int index = line.indexOf(' ');
                if (index <= 0) {
                    continue;
                }
                command = line.substring(0, index);
                message = line.substring(index + 1);
                if (command.equals("Moved")) {
                    // Needs at least six fields; fewer raise an exception that is not caught here,
                    // so the outer catch ends the listener.
                    String fields[] = TextUtil.split(message, 1);
                    client.boardScreen.applyMoveRecord(fields[0], fields[1], fields[2],
                            fields[3], fields[4], fields[5], true);
                } else if (command.startsWith("Logined")) {
                    String fields[] = TextUtil.split(message, 1);
                    client.setRoomInfo(fields);
                    client.showLobby(false);

                    try {
                        // With yn at 0 the alert text starts empty, so it holds at most an upgrade
                        // notice, a line break and the last login field.
                        if (yn == 0) {
                            line = "";
                        }
                        // This is a lexicographic string comparison, so "1.3" counts as greater
                        // than "1.25" and "1.100" counts as smaller.
                        if (client.latestVersion.compareTo("1.25") > 0) {
                            line += "\r\n\u672c\u8f6f\u4ef6\u5df2\u6709\u5347\u7ea7\u7248\u672c\u4e86\uff0c\u8bf7\u4e0b\u8f7d\uff01";
                        }
                        line += "\r\n";
                        if (fields != null && fields.length > 1) {
                            line += fields[fields.length - 1];
                        }
                        // When neither an upgrade notice nor a last field was added, the text is
                        // only "\r\n" and no alert is shown.
                        if (yn != 0 || !line.equals("\r\n")) {
                            client.showAlert(line);
                        }
                        if (client.firstLoginTime == -1) {
                            client.saveLogin();
                        }
                    } catch (Exception e) {
                    }
                } else if (command.equals("UR")) {
                    addPlayer(message);
                } else if (command.equals("EUR")) {
                    try {
                        client.lobbyScreen.repaintBoard(false);
                    } catch (Exception e) {
                    }
                } else if (command.equals("MST")) {
                    try {
                        // The payload is a flat list of (table, side) pairs. For example, fields
                        // "3","1","-1","0" set cells[3].scores[1] to 2 and skip the second pair
                        // because its table is negative. An odd trailing field is ignored because
                        // count is rounded down. A bad number or index stops the remaining pairs,
                        // but earlier pairs stay marked.
                        String fields[] = TextUtil.split(message, 1);
                        int next = 0;
                        if (fields != null && fields.length > 1) {
                            int count = fields.length / 2;
                            for (int n = 0; n < count; ++n) {
                                int table = Integer.parseInt(fields[next++]);
                                int side = Integer.parseInt(fields[next++]);
                                if (table < 0 || side < 0) {
                                    continue;
                                }
                                client.lobbyScreen.cells[table].scores[side] = 2;
                            }
                            // Repaints once after all pairs rather than once per pair.
                            if (count > 0) {
                                client.lobbyScreen.repaintBoard(false);
                            }
                        }
                    } catch (Exception e) {
                    }
                } else if (command.equals("Booked")) {
                    try {
                        String fields[] = TextUtil.split(message, 1);
                        // The same setSeat call serves "Booked" with flag 0 and "SitTable" with
                        // flag 1.
                        client.lobbyScreen.setSeat(fields, 0);
                    } catch (Exception e) {
                    }
                } else if (command.equals("SitTable")) {
                    try {
                        String fields[] = TextUtil.split(message, 1);
                        client.lobbyScreen.setSeat(fields, 1);
                    } catch (Exception e) {
                    }
                } else if (command.equals("LeftTable")) {
                    try {
                        String fields[] = TextUtil.split(message, 1);
                        client.lobbyScreen.clearSeat(fields);
                    } catch (Exception e) {
                    }
                } else if (command.equals("ClearTable")) {
                    try {
                        int table = Integer.parseInt(message);
                        client.lobbyScreen.clearCell(table);
                    } catch (Exception e) {
                    }
                } else if (command.equals("Matched")) {
                    // gameState must be set before startGame, which receives the payload and
                    // false.
                    client.gameState = 3;
                    client.startGame(message, false);
                } else if (command.equals("OnLook") || command.equals("Continue")) {
                    // gameState is set before startGame and before the check passed to
                    // restoreState, which is true only for "Continue" (state 4).
                    if (command.equals("OnLook")) {
                        client.gameState = 1;
                        client.lobbyScreen.selectedIndex = -1;
                    } else {
                        client.gameState = 4;
                    }
                    client.startGame(message, true);
                    // Blocks for a second string that carries the board state; a read failure here
                    // is not caught locally and ends the listener.
                    String state = readMessage();
                    client.boardScreen.restoreState(state, client.gameState == 4);
                } else if (command.equals("Beginned")) {
                    int side = Integer.parseInt(message);
                    client.boardScreen.markPlayerReady(side, true);
                } else if (command.startsWith("Join")) {
                    try {
                        // The Join line's own payload is ignored and the player record comes as
                        // the next string. A read failure here is caught locally, so the loop goes
                        // on to the next read instead of ending.
                        addPlayer(readMessage());
                    } catch (Exception e) {
                    }
                } else if (command.equals("Left")) {
                    try {
                        client.players.remove(message);
                    } catch (Exception e) {
                    }
                } else if (command.equals("SetTimeed")) {
                    // The payload is "<times> <moveBase>", so "600 30" gives times "600" and
                    // moveBase 30. Without a space, substring(0, -1) throws and the outer catch
                    // ends the listener.
                    int space = message.indexOf(" ");
                    String times = message.substring(0, space);
                    client.boardScreen.moveBase = Integer.parseInt(message.substring(space + 1));
                    String fields[] = TextUtil.split(times, 1);
                    client.boardScreen.applyTimeSettings(fields);
                    client.showTimeSettings(1);

                } else if (command.equals("DMed")) {

                    client.boardScreen.receiveDeadStones(message);

                } else if (command.equals("Drawed") || command.equals("Regreted") || command.equals("QQDMed")) {

                    // Only "Regreted" carries a second argument after '!', e.g. "a!b" gives arg
                    // "a" and arg2 "b"; the other two pass the whole payload and an empty arg2.
                    String arg = message, arg2 = "";
                    if (command.equals("Regreted")) {

                        int bang = message.indexOf('!');
                        arg = message.substring(0, bang);
                        arg2 = message.substring(bang + 1);
                    }
                    client.showConfirm(command, arg, arg2);

                } else if (command.equals("OverTimeed")) {
                    int side = Integer.parseInt(message);
                    // The new game gets 2 - side, so side 0 gives 2 and side 1 gives 1.
                    client.boardScreen.startNewGame(2 - side);
                    String color = colorName(side);
                    client.showAlert("\r\n\r\n\r\n  [" + color + "]\u8d85\u65f6\u88ab\u5224\u8d1f\uff01");
                } else if (command.equals("GiveUped")) {

                    // Shows the alert before starting the new game, unlike the "OverTimeed"
                    // branch, which starts the game first.
                    int side = Integer.parseInt(message);
                    String color = colorName(side);
                    client.showAlert("\r\n\r\n\r\n  [" + color + "]\u8ba4\u8f93\u4e86\uff01");
                    client.boardScreen.startNewGame(2 - side);

                } else if (command.equals("Agreeed") || command.startsWith("DisAgreeed")) {
                    // The payload is "<request> <side>". For an agreed Regret the side part also
                    // carries a move after '!', so "Regret 1!abc" gives side "1" and move "abc". A
                    // missing space or '!' throws, and the outer catch ends the listener.
                    int space = message.indexOf(' ');
                    String request = message.substring(0, space),
                            side = message.substring(space + 1);
                    String move = "";
                    boolean showText = true;
                    if (request.equals("Regret") && command.equals("Agreeed")) {
                        int bang = side.indexOf('!');
                        move = side.substring(bang + 1);
                        side = side.substring(0, bang);
                    }
                    // Names the colour opposite to side, so "0" gives the label colorName returns
                    // for 1.
                    String text = "[" + oppositeColorName(side) + "]";
                    if (command.startsWith("Agreeed")) {
                        text += "\u540c\u610f";
                    } else {
                        text += "\u4e0d\u540c\u610f";
                    }
                    if (request.equals("SetTime")) {
                        text += "\u6240\u8bbe\u7684\u65f6\u95f4\u3002";
                    } else if (request.equals("Draw")) {
                        text += "\u548c\u68cb\uff01";
                    } else if (request.equals("Regret")) {
                        text += "\u6094\u68cb\uff01";
                        // The regret button is re-enabled only in states above 1, so a viewer in
                        // state 1 is unaffected.
                        if (client.gameState > 1 && command.equals("Agreeed")) {
                            client.boardScreen.regretButton.enabled = true;
                            client.boardScreen.regretButton.refresh();
                        }
                    } else if (request.equals("QQDM")) {
                        text += "\u73b0\u5728\u70b9\u76ee\uff01";
                    } else if (request.startsWith("DM")) {
                        text += "\u70b9\u76ee\u7ed3\u679c\u3002";
                    }
                    // Only agreements change the board. An agreed Draw suppresses the alert and
                    // starts a new game with 0, and an agreed SetTime loads the settings and then
                    // begins the game.
                    if (command.startsWith("Agreeed")) {
                        if (request.equals("Regret")) {
                            client.boardScreen.setCurrentMove(side, move);
                        } else if (request.equals("Draw")) {
                            showText = false;
                            client.boardScreen.startNewGame(0);
                        } else if (request.equals("SetTime")) {
                            client.boardScreen.loadTimeSettings();
                            client.boardScreen.beginGame();
                        } else if (request.equals("QQDM")) {
                            text += "\u8bf7\u7528\u9f20\u6807\u6807\u51fa\u6b7b\u5b50\uff0c\u7136\u540e\u518d\u6309\u4e00\u6b21[\u70b9\u76ee]\u6309\u94ae\uff01";
                            client.boardScreen.advancePhase();
                        } else if (request.startsWith("DM")) {
                            client.boardScreen.handleRoundResult(request);
                        }
                    } else if (request.equals("QQDM")) {
                        text += "\u6bd4\u8d5b\u7ee7\u7eed\uff01";
                        client.boardScreen.phase = 0;
                    } else if (request.startsWith("DM")) {
                        client.boardScreen.cancelMarking();
                    }
                    if (showText) {
                        // QQDM text is longer, so its alert starts with one line break instead of
                        // three.
                        if (request.equals("QQDM")) {
                            client.showAlert("\r\n  " + text);
                        } else {
                            client.showAlert("\r\n\r\n\r\n  " + text);
                        }
                    }
                } else if (command.equals("TableOver")) {
                    client.handleGameOver(message);
                } else if (command.equals("Resumed")) {
                    // Undoes what "RemoveObserver" sets: for the player's own side it clears
                    // cutFlag only in state 1, and for the other side it hides the cut mark.
                    int side = Integer.parseInt(message);
                    if (side == client.boardScreen.mySide) {
                        if (client.gameState == 1) {
                            client.boardScreen.cutFlag = false;
                        }
                    } else {
                        client.boardScreen.showCutMark = false;
                    }
                    client.boardScreen.repaint();
                } else if (command.equals("RemoveObserver")) {
                    boolean changed = false;
                    if (message != null) {
                        // Compares the removed name with the opponent's name first, then, only in
                        // state 1, with the name on the player's own side. The board repaints only
                        // when a flag changed.
                        if (message.equals(client.boardScreen.playerNames[1 - client.boardScreen.mySide])) {
                            client.boardScreen.showCutMark = true;
                            changed = true;
                        } else if (client.gameState == 1 && message.equals(client.boardScreen.playerNames[client.boardScreen.mySide])) {
                            client.boardScreen.cutFlag = true;
                            changed = true;
                        }
                        if (changed) {
                            client.boardScreen.repaint();
                        }
                    }
                } else if (command.equals("ERRLOGIN")) {
                    // Both "ERRLOGIN" and "Bye" leave the loop, and the cleanup after the loop
                    // then closes the connection.
                    client.showAlert(message);
                    break;
                } else if (command.equals("Bye")) {
                    break;
                } else if (command.equals("TableChatted")) {
                    // Chat is appended only while viewState is 2, the board exists and its chat
                    // button is enabled; otherwise it is dropped.
                    if (client.viewState == 2 && client.boardScreen != null
                            && client.boardScreen.chatButton.enabled) {
                        client.appendChat(message);
                    }
                } else if (command.equals("Pool")) {
                    // Answers the "Pool" command at once with "Pooled" and a single-space body.
                    client.sendMessage("Pooled", " ");
                } else if (command.equals("Status")) {
                    client.showAlert("\r\n\r\n" + message);
                }
            }
        } catch (Exception e) {
            // Catches failures from any branch without a local catch, such as number parsing or
            // index errors, as well as read errors, so any of them ends the listener.
            if (reportErrors) {
                client.showAlert("\r\n\r\n  \u4e0e\u670d\u52a1\u5668\u5931\u53bb\u8fde\u63a5\uff01\u8bf7\u6309\"\u91cd\u8fde\"\u6309\u94ae\u91cd\u65b0\u8fde\u63a5\u6216\u9000\u51fa\u91cd\u8fdb\uff01");
            }
        }
        // A listener stopped for a new login was closed by it, and the connection now open is the new one's.
        if (!stopped) {
            closeConnection();
            // Marks the client to quit after this listener closes its own connection.
            client.pendingQuit = true;
        }

    }

    /**
     * Closes the input stream, the data stream and the connection, each in its own try, so a
     * failure in one does not skip the others. It then drops the static connection reference and
     * the client's gameSession.
     */
    public void closeConnection() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (dataIn != null) {
                dataIn.close();
            }
        } catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        connection = null;
        client.gameSession = null;
    }

    /**
     * Expects exactly eight fields; any other count, or null, adds nothing. The player is stored
     * under fields[0], replacing an entry with the same name. Field 1 becomes one fixed label for
     * "Robot", stays as "PC", and becomes another label otherwise. Fields 6 and 7 give table and
     * side unless field 6 is "-1". Because the player is stored before the seat is parsed, a bad
     * seat still leaves the player in the map.
     */
    public void addPlayer(String record) {
        try {
            if (record != null) {
                String fields[] = TextUtil.split(record, 1);
                if (fields != null && fields.length == 8) {
                    if (fields[1].equals("Robot")) {
                        fields[1] = "\u673a\u5668\u4eba";
                    } else if (!fields[1].equals("PC")) {
                        fields[1] = "\u624b\u673a";
                    }
                    PlayerInfo info = new PlayerInfo(
                            fields[0], fields[1],
                            fields[2], fields[3],
                            fields[4], fields[5]);
                    client.players.put(fields[0], info);
                    if (!fields[6].equals("-1")) {
                        int table = Integer.parseInt(fields[6]);
                        int side = Integer.parseInt(fields[7]);
                        client.lobbyScreen.cells[table].names[side] = fields[0];
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses the text as an int before mapping it to a label; non-numeric text throws
     * NumberFormatException to the caller.
     */
    public String colorNameFromText(String side) {
        return colorName(Integer.parseInt(side));
    }

    /**
     * Side 0 gets one label and every other value gets the second label.
     */
    public String colorName(int side) {
        String name = "\u9ed1\u65b9";
        if (side == 0) {
            name = "\u767d\u65b9";
        }
        return name;
    }

    /**
     * Returns the reverse of colorName, so oppositeColorName("0") equals colorName(1), and any
     * non-zero side gives colorName(0).
     */
    public String oppositeColorName(String side) {
        String name = "\u767d\u65b9";
        if (Integer.parseInt(side) == 0) {
            name = "\u9ed1\u65b9";
        }
        return name;
    }
}
