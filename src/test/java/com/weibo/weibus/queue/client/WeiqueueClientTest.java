package com.weibo.weibus.queue.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueMessage;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

import standin.weiqueue.WeiqueueServer;

public class WeiqueueClientTest {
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
                assertTrue(client.set("test1", data));
            }
            assertEquals("0=a 1=b 2=c", read(client.getMulti("test1", -1, 10)));
            QueueMessage next = client.get("test1", 0);
            assertEquals("b", next.getData());
            assertEquals(1, next.getPosition());
            assertEquals("2=c", read(client.getMulti("test1")));
            assertTrue(client.stats().contains("Storage_Queue_test1_LastPos:3"));
        } finally {
            server.close();
        }
    }

    @Test
    public void answersTheFirstPositionWhenTheServerIsDown() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        WeiqueueClient client = new WeiqueueClient(new Endpoint("127.0.0.1", socket.getLocalPort()), new QueueConfig());
        assertEquals(-1, client.getDefaultPosition());
    }
}
