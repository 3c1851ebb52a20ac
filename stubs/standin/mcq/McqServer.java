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

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class McqServer extends StandInServer {
    /** topic -> messages, each {flags, bytes} */
    private final Map<String, List<Object[]>> topics = new HashMap<String, List<Object[]>>();
    /** reader key -> position of the next message it gets */
    private final Map<String, Integer> readers = new HashMap<String, Integer>();

    public McqServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        for (String line = readLine(in); line != null; line = readLine(in)) {
            String[] parts = line.split(" ");
            if (parts[0].equals("set") && parts.length == 5) {
                byte[] data = new byte[Integer.parseInt(parts[4])];
                new DataInputStream(in).readFully(data);
                readLine(in);
                append(parts[1], Integer.parseInt(parts[2]), data);
                writeLine(out, "STORED");
            } else if ((parts[0].equals("get") || parts[0].equals("iget")) && parts.length == 2) {
                next(parts[1], parts[0].equals("iget"), out);
                writeLine(out, "END");
            } else {
                writeLine(out, "ERROR");
            }
            out.flush();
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
            writeLine(out, "VALUE " + name + " " + messages.get(position)[0] + " " + data.length);
            out.write(data);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        McqServer server = new McqServer(Integer.parseInt(args[0]));
        System.out.println("mcq stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
