package RalteVel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The server's side of the client's connections, played by a test on a loopback socket ("|" stands for \1). */
public class Wire implements AutoCloseable {
    final ServerSocket server;
    Socket socket;
    DataInputStream in;
    DataOutputStream out;

    Wire(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setSoTimeout(10000);
    }

    String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    Wire accept() throws IOException {
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        return this;
    }

    String read() throws IOException {
        return in.readUTF().replace('\1', '|');
    }

    /** Reads up to the next message of this word and returns what follows the word. */
    String expect(String word) throws IOException {
        for (String message; ; )
            if ((message = read()).startsWith(word + " "))
                return message.substring(word.length() + 1);
    }

    /** A request to the list server: its length header, then its bytes. */
    String readRequest() throws IOException {
        byte[] request = new byte[in.readInt()];
        in.readFully(request);
        return new String(request);
    }

    void send(String... messages) throws IOException {
        for (String message : messages)
            out.writeUTF(message.replace('|', '\1'));
        out.flush();
    }

    /** Drops the client's connection, as a lost network does; the wire listens on. */
    void drop() throws IOException {
        socket.close();
    }

    public void close() throws IOException {
        if (socket != null)
            socket.close();
        server.close();
    }
}
