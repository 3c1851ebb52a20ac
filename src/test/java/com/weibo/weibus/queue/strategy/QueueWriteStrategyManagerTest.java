/*
 * Checks how QueueWriteStrategyManager.create picks a strategy. crc32 with a hash field gives
 * Crc32QueueWriteStrategy, while random or a null hash config gives RandomQueueWriteStrategy.
 * crc32 with an empty field gives null, and so does an empty map of clusters.
 */
package com.weibo.weibus.queue.strategy;

import static com.weibo.weibus.QueueFixtures.hash;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.model.HashAlg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class QueueWriteStrategyManagerTest {
    /**
     * An empty list is enough here: the strategy type depends only on the hash config.
     */
    private final List<WeibusQueueClient> cluster = new ArrayList<WeibusQueueClient>();

    @Test
    public void choosesStrategyByHashAlg() {
        assertTrue(QueueWriteStrategyManager.create(cluster, hash(HashAlg.crc32, "uid"), null)
                instanceof Crc32QueueWriteStrategy);
        assertTrue(QueueWriteStrategyManager.create(cluster, hash(HashAlg.random, null), null)
                instanceof RandomQueueWriteStrategy);
        assertTrue(QueueWriteStrategyManager.create(cluster, null, null)
                instanceof RandomQueueWriteStrategy);
    }

    @Test
    public void refusesCrc32WithoutHashKeyOrAnEmptyCluster() {
        // An empty hash field with crc32 is refused with null.
        assertNull(QueueWriteStrategyManager.create(cluster, hash(HashAlg.crc32, ""), null));
        // The map overload returns null when it has no entries, while the empty list above still
        // gives a strategy.
        Map<String, List<WeibusQueueClient>> empty = new HashMap<String, List<WeibusQueueClient>>();
        assertNull(QueueWriteStrategyManager.create(empty, hash(HashAlg.random, null), null));
    }
}
