package com.weibo.weibus.queue.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

import standin.weiqueue.WeiqueueServer;

public class WeiqueueClientTest {
    /**
     * Renders messages as "position=data" joined by spaces, e.g. "0=a 1=b".
     */
    private static String read(List<QueueMessage> messages) {
        StringBuilder sb = new StringBuilder();
        for (QueueMessage msg : messages) {
            sb.append(msg.getPosition()).append('=').append(msg.getData()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void writesAndReadsByPosition() throws Exception {
        WeiqueueServer server = new WeiqueueServer(0);
        try {
            WeiqueueClient client = new WeiqueueClient(new Endpoint("127.0.0.1", server.getPort()), new QueueConfig());
            for (String data : new String[] { "a", "b", "c" }) {
                assertTrue(client.set("feed", data));
            }
            // Reading after position -1 starts at position 0; the limit of 10 exceeds the three
            // messages.
            assertEquals("0=a 1=b 2=c", read(client.getMulti("feed", -1, 10)));
            // get after position 0 returns the next message: "b" at position 1.
            QueueMessage next = client.get("feed", 0);
            assertEquals("b", next.getData());
            assertEquals(1, next.getPosition());
            assertEquals("2=c", read(client.getMulti("feed")));
            // LastPos is the position of the next message: 3 after three writes.
            assertTrue(client.stats().contains("Storage_Queue_feed_LastPos:3"));
        } finally {
            server.close();
        }
    }

    @Test
    public void answersTheFirstPositionWhenTheServerIsDown() throws Exception {
        // A port is bound and released so that nothing listens on it; getDefaultPosition then
        // answers -1.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        WeiqueueClient client = new WeiqueueClient(new Endpoint("127.0.0.1", socket.getLocalPort()), new QueueConfig());
        assertEquals(-1, client.getDefaultPosition());
    }

    @Test
    public void throwsTheTransportErrorAndReconnects() throws Exception {
        // The socket accepts one connection and closes it at once, so the first set fails on the
        // transport.
        final ServerSocket socket = new ServerSocket(0);
        WeiqueueClient client = new WeiqueueClient(new Endpoint("127.0.0.1", socket.getLocalPort()), new QueueConfig());
        new Thread(() -> {
            try {
                socket.accept().close();
            } catch (IOException e) {
            }
        }).start();
        // The TTransportException propagates from set instead of set returning false.
        try {
            client.set("feed", "lost");
            fail();
        } catch (TTransportException expected) {
        }
        socket.close();
        // A real server now listens on the same port; set succeeding there shows the client
        // connected again after the failure.
        WeiqueueServer server = new WeiqueueServer(socket.getLocalPort());
        try {
            assertTrue(client.set("feed", "a"));
        } finally {
            server.close();
        }
    }
}
