/*
 * Performs one request and reply on a fresh socket per thread, with mode choosing the exchange.
 * Mode 0 sends a registration line with writeUTF on port 8889. Modes 1 and 2 send a
 * length-prefixed list query on port 2222, using categoryId, pageNo and roomType, which must be
 * set before start. Every mode reads a single UTF reply. The reply is turned into an alert or
 * handed to the client's parsers, and then all streams are closed and the client's taskThread is
 * cleared. The stream fields are static and so shared by every instance.
 */
package RalteVel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ServerRequestThread extends Thread {

    static StreamConnection connection = null;
    static InputStream inputStream = null;
    static OutputStream outputStream = null;
    static DataInputStream dataIn = null;
    static DataOutputStream dataOut = null;
    GoClient client;
    int mode = 0;
    int categoryId = 0;
    int pageNo = 0;
    int roomType = 0;

    public ServerRequestThread(GoClient client, int mode) {
        this.client = client;
        this.mode = mode;
    }

    // Writes a length header followed by the raw bytes of the string
    private void sendRaw(String text) throws IOException {
        // An empty string writes nothing, not even a header. The header and body are flushed
        // together after both writes.
        try {
            byte[] bytes = text.getBytes();
            if (bytes == null) {
                return;
            }
            int length = bytes.length;
            if (length == 0) {
                return;
            }
            byte[] header = LengthPrefix.encode(length);
            outputStream.write(header, 0, header.length);
            outputStream.write(bytes, 0, bytes.length);
            outputStream.flush();
        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Writes a two-byte length and modified UTF-8 text, then flushes so the request is sent before
     * run blocks on the reply.
     */
    private void sendUTF(String text) throws IOException {
        try {
            dataOut.writeUTF(text);
            dataOut.flush();
        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Reads a single writeUTF-framed reply and rethrows any IOException unchanged to run.
     */
    private String readReply() throws IOException {
        String reply = null;
        try {
            reply = dataIn.readUTF();
        } catch (IOException ex) {
            throw ex;
        }
        return reply;
    }

    /**
     * Runs synchronized on this thread object, so concurrent calls on one instance run one after
     * another.
     */
    public synchronized void run() {
        String line;
        String alert = "";
        try {
            if (mode == 0) {
                connection = (StreamConnection) Connector
                        .open("socket://" + client.serverAddress() + ":8889");
                outputStream = connection.openOutputStream();
                dataOut = new DataOutputStream(outputStream);
                // Joins the user name, password and a fixed device string with client.separator,
                // then adds a trailing separator and CRLF.
                line = "REG " + client.userName + client.separator
                        + client.password + client.separator + "Motorola-A6x88"
                        + client.separator + "\r\n";
                sendUTF(line);
            } else if (mode == 1 || mode == 2) {

                connection = (StreamConnection) Connector
                        .open("socket://" + client.serverAddress() + ":2222");
                outputStream = connection.openOutputStream();

                if (mode == 1) {
                    // For example, categoryId 3 and pageNo 0 send "GetZhanDList 3 0"; mode 2 also
                    // appends roomType.
                    sendRaw("GetZhanDList " + this.categoryId + " " + this.pageNo);
                } else {
                    sendRaw("GetRoomList " + this.categoryId + " " + this.pageNo
                            + " " + this.roomType);
                }
            }

            inputStream = connection.openInputStream();
            dataIn = new DataInputStream(inputStream);
            line = readReply();
            if (mode == 0) {
                if (line != null) {
                    // Only "OK" also shows the menu; any reply other than "OK", "Repeat" or "Fail"
                    // gets a generic failure alert.
                    if (line.equals("OK")) {
                        client.showMenu();
                        alert = "\r\n\r\n\r\n     \u6ce8\u518c\u6210\u529f\uff0c\u795d\u8d3a\uff01";
                    } else if (line.equals("Repeat")) {
                        alert = "\r\n\r\n\u7528\u6237\u540d\uff1a"
                                + client.userName
                                + "\u5df2\u88ab\u522b\u4eba\u4f7f\u7528\uff0c\u8bf7\u7528\u522b\u7684\u7528\u6237\u540d\u91cd\u65b0\u6ce8\u518c\uff01";
                    } else if (line.equals("Fail")) {
                        alert = "\r\n\r\n\r\n \u6ce8\u518c\u5931\u8d25\uff0c\u670d\u52a1\u5668\u51fa\u95ee\u9898\uff01";
                    } else {
                        alert = "\r\n\r\n\r\n \u6ce8\u518c\u5931\u8d25\uff01\u8bf7\u518d\u8bd5\u4e00\u6b21\u3002";
                    }
                }
            } else if ((mode == 1) || (mode == 2)) {

                // Drops the reply's first word, so "X a b" passes "a b" to the parser. A reply
                // with no space is ignored and no alert is shown.
                int space = line.indexOf(' ');
                if (space != -1) {
                    line = line.substring(space + 1);
                    if (mode == 1) {
                        client.parseTableList(line);
                    } else if (mode == 2) {
                        client.parseBoardInfo(line);
                    }

                }

            }

        } catch (Exception e) {
            // Any failure while opening, sending or reading replaces the alert with a
            // connection-failure message.
            alert = "\r\n\r\n\r\n \u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff01";
        }
        // Mode 0 always shows its alert; modes 1 and 2 show one only when an error set it.
        if ((mode < 3) && ((mode == 0) || (!alert.equals("")))) {
            client.showAlert(alert);
        }
        closeConnection();
    }

    /**
     * Closes each stream and the connection in its own try, so one failure does not skip the rest,
     * and then clears the client's taskThread reference.
     */
    public void closeConnection() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (dataOut != null) {
                dataOut.close();
            }
        } catch (Exception e) {
        }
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
        client.taskThread = null;
    }
}
