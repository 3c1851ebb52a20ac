/*
 * Checks write strategies over memcacheq2 clients wrapped by QueueClientWrapperFactory. A set
 * throws IllegalArgumentException once every server is closed. A crc32 strategy still writes a
 * value that has no hash key to read.
 */
package com.weibo.weibus.queue.strategy;

import static com.weibo.weibus.QueueFixtures.endpoints;
import static com.weibo.weibus.QueueFixtures.hash;
import static com.weibo.weibus.QueueFixtures.queue;
import static org.junit.Assert.assertTrue;

import com.weibo.weibus.QueueFixtures;
import com.weibo.weibus.model.HashAlg;
import com.weibo.weibus.queue.model.QueueType;
import com.weibo.weibus.queue.wrapper.QueueClientWrapperFactory;

import org.junit.Rule;
import org.junit.Test;

import standin.mcq.McqServer;

public class QueueWriteStrategyTest {
    @Rule
    public QueueFixtures fixtures = new QueueFixtures();

    @Test(expected = IllegalArgumentException.class)
    public void throwsWhenEveryClientFails() throws Exception {
        McqServer first = fixtures.server();
        McqServer second = fixtures.server();
        // A null hash config gives a random strategy.
        QueueWriteStrategy strategy = QueueWriteStrategyManager.create(QueueClientWrapperFactory.create(
                endpoints(first, second), queue(QueueType.memcacheq2), null), null, null);
        // Both servers close after the strategy is built, so no client can take the set below.
        first.close();
        second.close();
        strategy.set("feed", "lost");
    }

    @Test
    public void crc32WritesWithoutAHashKey() throws Exception {
        // "kept" is not a message with a uid, yet with a single server the crc32 set still returns
        // true.
        QueueWriteStrategy strategy = QueueWriteStrategyManager.create(QueueClientWrapperFactory.create(
                endpoints(fixtures.server()), queue(QueueType.memcacheq2), null), hash(HashAlg.crc32, "uid"), null);
        assertTrue(strategy.set("feed", "kept"));
    }
}
