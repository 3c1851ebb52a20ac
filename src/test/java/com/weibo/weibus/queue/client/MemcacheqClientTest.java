/*
 * Checks MemcacheqClient on a memcacheq3 queue. Reader "app1" gets the two messages in order at
 * positions 0 and 1, then null once drained. Reader "app2" has its own place and starts again at
 * the first message; asking without positions gives position -1.
 */
package com.weibo.weibus.queue.client;

import static com.weibo.weibus.QueueFixtures.endpoint;
import static com.weibo.weibus.QueueFixtures.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weibo.weibus.QueueFixtures;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.queue.model.QueueType;

import org.junit.Rule;
import org.junit.Test;

public class MemcacheqClientTest {
    @Rule
    public QueueFixtures fixtures = new QueueFixtures();

    @Test
    public void readsWithPositionsPerApp() throws Exception {
        MemcacheqClient client = new MemcacheqClient(endpoint(fixtures.server()), queue(QueueType.memcacheq3));
        assertTrue(client.set("feed", "a"));
        assertTrue(client.set("feed", "b"));

        QueueMessage first = client.get("feed", "app1", true);
        QueueMessage second = client.get("feed", "app1", true);
        assertEquals("a", first.getData());
        assertEquals(0, first.getPosition());
        assertEquals("b", second.getData());
        assertEquals(1, second.getPosition());
        assertNull(client.get("feed", "app1", true));

        // app2 reads separately from app1, so it still gets "a".
        QueueMessage other = client.get("feed", "app2", false);
        assertEquals("a", other.getData());
        assertEquals(-1, other.getPosition());
    }
}
