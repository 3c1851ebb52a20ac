package com.weibo.weibus.queue.strategy;

import static com.weibo.weibus.QueueFixtures.endpoints;
import static com.weibo.weibus.QueueFixtures.queue;

import com.weibo.weibus.QueueFixtures;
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
        QueueWriteStrategy strategy = QueueWriteStrategyManager.create(QueueClientWrapperFactory.create(
                endpoints(first, second), queue(QueueType.memcacheq2), null), null, null);
        first.close();
        second.close();
        strategy.set("feed", "lost");
    }
}
