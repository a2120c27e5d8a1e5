package RalteVel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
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

    public ServerRequestThread(GoClient gw, int paramInt) {
        client = gw;
        this.mode = paramInt;
    }

    // Writes a length header followed by the raw bytes of the string
    private void sendRaw(String paramString) throws IOException {
        try {
            byte[] arrayOfByte1 = paramString.getBytes();
            if (arrayOfByte1 == null) {
                return;
            }
            int i = arrayOfByte1.length;
            if (i == 0) {
                return;
            }
            byte[] arrayOfByte2 = LengthPrefix.encode(i);
            outputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
            outputStream.write(arrayOfByte1, 0, arrayOfByte1.length);
            outputStream.flush();
        } catch (IOException localIOException1) {
            throw localIOException1;
        }
    }

    private void sendUTF(String paramString) throws IOException {
        try {
            dataOut.writeUTF(paramString);
            dataOut.flush();
        } catch (IOException localIOException1) {
            throw localIOException1;
        }
    }

    private String readReply() throws IOException {
        Object localObject = null;
        try {
            localObject = dataIn.readUTF();
        } catch (IOException localIOException1) {
            throw localIOException1;
        }
        return (String) (localObject);
    }

    public synchronized void run() {
        String str2;
        String str1 = "";
        try {
            if (mode == 0) {
                connection = (StreamConnection) Connector
                        .open("socket://" + client.serverAddress() + ":8889");
                outputStream = ((OutputConnection) connection).openOutputStream();
                dataOut = new DataOutputStream(outputStream);
                str2 = "REG " + client.userName + client.separator
                        + client.password + client.separator + "Motorola-A6x88"
                        + client.separator + "\r\n";
                sendUTF(str2);
            } else if (mode == 1 || mode == 2) {

                connection = (StreamConnection) Connector
                        .open("socket://" + client.serverAddress() + ":2222");
                outputStream = ((OutputConnection) connection).openOutputStream();

                if (mode == 1) {
                    sendRaw("GetZhanDList " + this.categoryId + " " + this.pageNo);
                } else {
                    sendRaw("GetRoomList " + this.categoryId + " " + this.pageNo
                            + " " + this.roomType);
                }
            }

            inputStream = ((InputConnection) connection).openInputStream();
            dataIn = new DataInputStream(inputStream);
            str2 = readReply();
            if (mode == 0) {
                if (str2 != null) {
                    if (str2.equals("OK")) {
                        client.showMenu();
                        str1 = "\r\n\r\n\r\n     \u6ce8\u518c\u6210\u529f\uff0c\u795d\u8d3a\uff01";
                    } else if (str2.equals("Repeat")) {
                        str1 = "\r\n\r\n\u7528\u6237\u540d\uff1a"
                                + client.userName
                                + "\u5df2\u88ab\u522b\u4eba\u4f7f\u7528\uff0c\u8bf7\u7528\u522b\u7684\u7528\u6237\u540d\u91cd\u65b0\u6ce8\u518c\uff01";
                    } else if (str2.equals("Fail")) {
                        str1 = "\r\n\r\n\r\n \u6ce8\u518c\u5931\u8d25\uff0c\u670d\u52a1\u5668\u51fa\u95ee\u9898\uff01";
                    } else {
                        str1 = "\r\n\r\n\r\n \u6ce8\u518c\u5931\u8d25\uff01\u8bf7\u518d\u8bd5\u4e00\u6b21\u3002";
                    }
                }
            } else if ((mode == 1) || (mode == 2)) {

                int j = str2.indexOf(' ');
                if (j != -1) {
                    str2 = str2.substring(j + 1);
                    if (mode == 1) {
                        client.parseTableList(str2);
                    } else if (mode == 2) {
                        client.parseBoardInfo(str2);
                    }

                }

            }

        } catch (Exception localException2) {
            str1 = "\r\n\r\n\r\n \u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff01";
        }
        if ((mode < 3) && ((mode == 0) || (!str1.equals("")))) {
            client.showAlert(str1);
        }
        closeConnection();
    }

    public void closeConnection() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception localException1) {
        }
        try {
            if (dataOut != null) {
                dataOut.close();
            }
        } catch (Exception localException2) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception localException3) {
        }
        try {
            if (dataIn != null) {
                dataIn.close();
            }
        } catch (Exception localException4) {
        }
        try {
            if (connection != null) {
                ((Connection) connection).close();
            }
        } catch (Exception localException5) {
        }
        client.taskThread = null;
    }
}
