/*
 * Stand-in for the memcacheq queue server that MemcacheqClient talks to, which no registry
 * serves. It speaks the memcached text commands that VikaCacheClient sends, with queue
 * semantics: "set <topic> <flags> 0 <bytes>" appends to the topic; "get <key>" and
 * "iget <key>", where the key is "topic" or "topic#appId", hand that reader the next message of
 * the topic it has not had, iget naming it "<key>:<position>". Messages are kept in memory.
 *
 * Start: java -cp target/classes standin.mcq.McqServer <port>
 */
package standin.mcq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class McqServer implements Closeable {
    private final ServerSocket serverSocket;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    /** topic -> messages, each {flags, bytes} */
    private final Map<String, List<Object[]>> topics = new HashMap<String, List<Object[]>>();
    /** reader key -> position of the next message it gets */
    private final Map<String, Integer> readers = new HashMap<String, Integer>();

    /**
     * Listens on the loopback address; port 0 takes a free one.
     */
    public McqServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "mcq-server");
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
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (String line = readLine(in); line != null; line = readLine(in)) {
                String[] parts = line.split(" ");
                if (parts[0].equals("set") && parts.length == 5) {
                    byte[] data = new byte[Integer.parseInt(parts[4])];
                    new DataInputStream(in).readFully(data);
                    readLine(in);
                    append(parts[1], Integer.parseInt(parts[2]), data);
                    out.write("STORED\r\n".getBytes(StandardCharsets.UTF_8));
                } else if ((parts[0].equals("get") || parts[0].equals("iget")) && parts.length == 2) {
                    next(parts[1], parts[0].equals("iget"), out);
                    out.write("END\r\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    out.write("ERROR\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
            closeQuietly(socket);
        }
    }

    private synchronized void append(String topic, int flags, byte[] data) {
        topics.computeIfAbsent(topic, k -> new ArrayList<Object[]>()).add(new Object[] { flags, data });
    }

    private synchronized void next(String key, boolean withPosition, OutputStream out) throws IOException {
        List<Object[]> messages = topics.get(key.split("#")[0]);
        int position = readers.getOrDefault(key, 0);
        if (messages != null && position < messages.size()) {
            readers.put(key, position + 1);
            byte[] data = (byte[]) messages.get(position)[1];
            String name = withPosition ? key + ":" + position : key;
            out.write(("VALUE " + name + " " + messages.get(position)[0] + " " + data.length + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readLine(InputStream in) throws IOException {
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

    public static void main(String[] args) throws Exception {
        McqServer server = new McqServer(Integer.parseInt(args[0]));
        System.out.println("mcq stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
