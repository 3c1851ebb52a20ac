/*
 * Stand-in for the pub/sub queue server that WeiqueueClient talks to, which no registry serves:
 * the hand-written ThriftDataInterface over libthrift's threaded server, framed transport and
 * binary protocol, with the topics kept in memory. addMessage appends and answers the message's
 * position, counting from 0; getMessage answers up to maxnum messages after arg.pos, in order;
 * stat answers "Storage_Queue_<topic>_LastPos" with the position of each topic's next message.
 *
 * Start: java -cp "$CP" standin.weiqueue.WeiqueueServer <port>
 */
package standin.weiqueue;

import com.weibo.weibus.queue.weiqueue.MyStructDictReturn;
import com.weibo.weibus.queue.weiqueue.MyStructMessage;
import com.weibo.weibus.queue.weiqueue.MyStructMessageAddArg;
import com.weibo.weibus.queue.weiqueue.MyStructMessageGetArg;
import com.weibo.weibus.queue.weiqueue.MyStructMessageGetReturn;
import com.weibo.weibus.queue.weiqueue.ThriftDataInterface;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

public class WeiqueueServer implements ThriftDataInterface.Iface, Closeable {
    private final Map<String, List<String>> topics = new HashMap<String, List<String>>();
    private final TServerSocket serverSocket;
    private final TServer server;

    /**
     * Listens on the loopback address; port 0 takes a free one.
     */
    public WeiqueueServer(int port) throws Exception {
        serverSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = new TThreadPoolServer(new TThreadPoolServer.Args(serverSocket)
                .processor(new ThriftDataInterface.Processor(this))
                .transportFactory(new TFramedTransport.Factory())
                .protocolFactory(new TBinaryProtocol.Factory()));
        Thread thread = new Thread(server::serve, "weiqueue-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getServerSocket().getLocalPort();
    }

    @Override
    public synchronized MyStructMessageGetReturn getMessage(String topic, MyStructMessageGetArg arg) {
        MyStructMessageGetReturn result = new MyStructMessageGetReturn();
        result.messages = new ArrayList<MyStructMessage>();
        List<String> messages = topics.getOrDefault(topic, new ArrayList<String>());
        for (long pos = Math.max(arg.pos + 1, 0); pos < messages.size() && result.messages.size() < arg.maxnum; pos++) {
            MyStructMessage message = new MyStructMessage();
            message.message = messages.get((int) pos);
            message.pos = pos;
            result.messages.add(message);
        }
        return result;
    }

    @Override
    public synchronized int addMessage(String topic, MyStructMessage msg, MyStructMessageAddArg arg) {
        List<String> messages = topics.computeIfAbsent(topic, k -> new ArrayList<String>());
        messages.add(msg.message);
        return messages.size() - 1;
    }

    @Override
    public synchronized MyStructDictReturn stat(int type) {
        MyStructDictReturn result = new MyStructDictReturn();
        result.result = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> topic : topics.entrySet()) {
            result.result.put("Storage_Queue_" + topic.getKey() + "_LastPos", String.valueOf(topic.getValue().size()));
        }
        return result;
    }

    @Override
    public void close() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        WeiqueueServer server = new WeiqueueServer(Integer.parseInt(args[0]));
        System.out.println("weiqueue stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
