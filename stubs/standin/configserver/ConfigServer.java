/*
 * Stand-in for the config server that keeps the pub/sub readers' positions, which no registry
 * serves. A line protocol: each line is parsed with CommandBuilder; "lookup <key>" answers the
 * stored value, or an empty line when there is none; "update <key> <value>" stores the value and
 * answers "ok"; anything else answers "error". Values are kept in memory.
 *
 * Start: java -cp target/classes standin.configserver.ConfigServer <port>
 */
package standin.configserver;

import com.weibo.weibus.queue.configserver.CommandBuilder;
import com.weibo.weibus.queue.configserver.DiscoCommand;
import com.weibo.weibus.queue.configserver.LookupCommand;
import com.weibo.weibus.queue.configserver.UpdateCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer;

public class ConfigServer extends StandInServer {
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    public ConfigServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        for (String line = readLine(in); line != null; line = readLine(in)) {
            DiscoCommand command = line.isEmpty() ? null : CommandBuilder.build(line);
            if (command instanceof LookupCommand) {
                writeLine(out, values.getOrDefault(((LookupCommand) command).getKey(), ""));
            } else if (command instanceof UpdateCommand) {
                values.put(((UpdateCommand) command).getKey(), ((UpdateCommand) command).getValue());
                writeLine(out, "ok");
            } else {
                writeLine(out, "error");
            }
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        ConfigServer server = new ConfigServer(Integer.parseInt(args[0]));
        System.out.println("config server stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
