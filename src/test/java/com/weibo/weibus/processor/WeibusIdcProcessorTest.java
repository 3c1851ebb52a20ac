/*
 * Checks that WeibusIdcProcessor, with local and remote reading both on, reads the local cluster
 * and only the remote pool named by remotePoolName. Each of three servers gets one message whose
 * uid is that server's index. A subclass collects handled messages in a blocking queue. The test
 * expects uids 0 (local) and 2 (pool "b"), and finds pool "a"'s message still unread by reader
 * "app1".
 */
package com.weibo.weibus.processor;

import static com.weibo.weibus.QueueFixtures.endpoint;
import static com.weibo.weibus.QueueFixtures.local;
import static com.weibo.weibus.QueueFixtures.message;
import static com.weibo.weibus.QueueFixtures.queue;
import static com.weibo.weibus.QueueFixtures.readAll;
import static com.weibo.weibus.QueueFixtures.remote;
import static org.junit.Assert.assertEquals;

import com.weibo.weibus.QueueFixtures;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.IdcInfo;
import com.weibo.weibus.model.RemoteNodeCluster;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.queue.client.MemcacheqClient;
import com.weibo.weibus.queue.model.QueueType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import standin.mcq.McqServer;

public class WeibusIdcProcessorTest {
    @Rule
    public QueueFixtures fixtures = new QueueFixtures();

    @Test
    public void readsTheLocalQueueAndTheNamedRemotePool() throws Exception {
        McqServer local = fixtures.server();
        McqServer remoteA = fixtures.server();
        McqServer remoteB = fixtures.server();
        IdcInfo idcInfo = new IdcInfo();
        idcInfo.setTopic("feed");
        idcInfo.setLocalNodeCluster(local(DataFormat.json, local));
        Map<String, RemoteNodeCluster> remotes = new HashMap<String, RemoteNodeCluster>();
        remotes.put("a", remote(remoteA));
        remotes.put("b", remote(remoteB));
        idcInfo.setRemoteNodeCluster(remotes);
        McqServer[] servers = { local, remoteA, remoteB };
        // uid equals the index into servers: 0 is local, 1 is pool "a", 2 is pool "b".
        for (int uid = 0; uid < servers.length; uid++) {
            new MemcacheqClient(endpoint(servers[uid]), queue(QueueType.memcacheq2)).set("feed", message(uid, "m").toJson());
        }

        final BlockingQueue<WeibusMessage> read = new LinkedBlockingQueue<WeibusMessage>();
        // handleMsq is overridden to capture messages. A LinkedBlockingQueue is used because read
        // threads add to it while the test thread polls.
        WeibusIdcProcessor processor = new WeibusIdcProcessor() {
            @Override
            protected void handleMsq(WeibusMessage msg) {
                read.add(msg);
            }
        };
        processor.setIdcInfo(idcInfo);
        // The client name is the reader name used on the queues; the check on remoteA reads as
        // "app1" too.
        processor.setClientName("app1");
        processor.setReadLocalQueue(true);
        processor.setReadRemoteQueue(true);
        processor.setRemotePoolName("b");
        processor.setReadThreadCountEachQueue(1);
        processor.setReadWaitTimeOnce(10);
        processor.startReading();
        try {
            Set<Long> uids = new HashSet<Long>();
            // poll gives null after 5 seconds without a message, and getUid then throws, which
            // fails the test.
            uids.add(read.poll(5, TimeUnit.SECONDS).getUid());
            uids.add(read.poll(5, TimeUnit.SECONDS).getUid());
            assertEquals(new HashSet<Long>(Arrays.asList(0L, 2L)), uids);
            // Message 1 is still there for "app1" on pool "a", so the processor did not consume it
            // as that reader.
            assertEquals(Collections.singletonList(message(1, "m").toJson()), readAll(remoteA, "feed", "app1"));
        } finally {
            // Every read thread is interrupted, even when an assertion fails.
            for (Thread thread : processor.readThreads) {
                thread.interrupt();
            }
        }
    }
}
