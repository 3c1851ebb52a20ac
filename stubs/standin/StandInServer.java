/*
 * Base of the stand-in servers that speak a text protocol over plain sockets: it listens on the
 * loopback address and serves each connection on a thread of its own.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StandInServer implements Closeable {
    private final ServerSocket serverSocket;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    /**
     * Port 0 takes a free one.
     */
    protected StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Serves one connection until the client goes away.
     */
    protected abstract void serve(InputStream in, OutputStream out) throws IOException;

    private void start(Runnable task) {
        Thread thread = new Thread(task, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                if (serverSocket.isClosed()) {
                    // accepted while close() ran
                    closeQuietly(socket);
                }
                start(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try {
            serve(new BufferedInputStream(socket.getInputStream()), new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * A line without its CRLF, or null at the end of the stream.
     */
    protected static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    protected static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Stops listening and drops every connection.
     */
    @Override
    public void close() {
        closeQuietly(serverSocket);
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
    }
}
