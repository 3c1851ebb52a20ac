/*
 * Tests WeibusClient over McqServer instances in two ways. The first checks that set writes each
 * message to every configured cluster in that cluster's data format (json as String, pb as
 * byte[]), and that a WeibusProcessor reading all clusters receives each message once per cluster.
 * The second checks that crc32 hashing on uid puts each of nine messages into exactly the group
 * the write strategy computes. Collector gathers handled messages into a blocking queue so the
 * test thread can wait for them.
 */
package com.weibo.weibus.client;

import static com.weibo.weibus.QueueFixtures.crc32Group;
import static com.weibo.weibus.QueueFixtures.data;
import static com.weibo.weibus.QueueFixtures.groups;
import static com.weibo.weibus.QueueFixtures.hash;
import static com.weibo.weibus.QueueFixtures.message;
import static com.weibo.weibus.QueueFixtures.queue;
import static com.weibo.weibus.QueueFixtures.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weibo.weibus.QueueFixtures;
import com.weibo.weibus.model.CommonNodeCluster;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.DataPackage;
import com.weibo.weibus.model.HashAlg;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.processor.WeibusProcessor;
import com.weibo.weibus.queue.model.QueueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import standin.mcq.McqServer;

public class WeibusClientTest {
    @Rule
    public QueueFixtures fixtures = new QueueFixtures();

    /**
     * handleMsq runs on the processor's read threads, so messages are handed to the test thread
     * through a thread-safe blocking queue.
     */
    static class Collector extends WeibusProcessor {
        final BlockingQueue<WeibusMessage> read = new LinkedBlockingQueue<WeibusMessage>();

        @Override
        protected void handleMsq(WeibusMessage msg) {
            read.add(msg);
        }

        /**
         * Waits up to 5 s for each message, records a timeout as a null entry, and sorts the JSON
         * strings so the order of arrival across clusters and threads does not matter.
         */
        List<String> take(int count) throws InterruptedException {
            List<String> taken = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                WeibusMessage msg = read.poll(5, TimeUnit.SECONDS);
                taken.add(msg == null ? null : msg.toJson());
            }
            Collections.sort(taken);
            return taken;
        }

        /**
         * Lets the test write through the processor's own write path.
         */
        void send(WeibusMessage msg) {
            write(msg);
        }

        /**
         * Each read thread is interrupted and then joined, so no thread is still reading when the
         * test returns.
         */
        void stop() throws InterruptedException {
            for (Thread thread : readThreads) {
                thread.interrupt();
                thread.join();
            }
        }
    }

    private static CommonNodeCluster cluster(Map<String, List<com.weibo.weibus.model.Endpoint>> groups,
            QueueType type, DataFormat format, HashAlg alg, String hashKey) {
        CommonNodeCluster cluster = new CommonNodeCluster();
        cluster.setEndpointMap(groups);
        cluster.setQueueConfig(queue(type));
        cluster.setDataConfig(data(format, DataPackage.notSpecify));
        cluster.setHashConfig(hash(alg, hashKey));
        return cluster;
    }

    @Test
    public void writesToEveryClusterAndReadsBackAsMessages() throws Exception {
        McqServer jsonServer = fixtures.server();
        McqServer pbServer = fixtures.server();
        Map<String, CommonNodeCluster> clusters = new HashMap<String, CommonNodeCluster>();
        // The two clusters differ in queue type, format and hashing: memcacheq2 json random versus
        // memcacheq3 pb with crc32 on uid.
        clusters.put("json", cluster(groups(jsonServer), QueueType.memcacheq2, DataFormat.json, HashAlg.random, null));
        clusters.put("pb", cluster(groups(pbServer), QueueType.memcacheq3, DataFormat.pb, HashAlg.crc32, "uid"));
        WeibusClient client = new WeibusClient();
        client.setWriteTopic("feed");
        client.setReadTopic("feed");
        // "app1" is a different reader from the "check" reader used by readAll, so those checks do
        // not take messages the processor expects.
        client.setReadClientName("app1");
        client.setWriteNodeCluster(clusters);
        client.setReadNodeCluster(clusters);
        client.init();

        assertTrue(client.set(message(1, "one")));
        assertTrue(client.set(message(2, "two")));
        // The raw data a "check" reader gets shows the format per cluster: a String from the json
        // cluster and a byte[] from the pb cluster.
        assertTrue(readAll(jsonServer, "feed", "check").get(0) instanceof String);
        assertTrue(readAll(pbServer, "feed", "check").get(0) instanceof byte[]);

        Collector processor = new Collector();
        processor.setReadThreadCountEachQueue(1);
        processor.setReadWaitTimeOnce(10);
        processor.setWeibusClient(client);
        processor.startReading();
        try {
            String one = message(1, "one").toJson();
            String two = message(2, "two").toJson();
            // Two messages times two clusters gives four deliveries, each converted back into an
            // equal WeibusMessage.
            assertEquals(Arrays.asList(one, one, two, two), processor.take(4));

            processor.send(message(3, "three"));
            String three = message(3, "three").toJson();
            // The processor's write also reaches both clusters, so message three arrives twice.
            assertEquals(Arrays.asList(three, three), processor.take(2));
        } finally {
            processor.stop();
        }
    }

    @Test
    public void writesEachMessageToTheGroupItsUidHashesTo() throws Exception {
        McqServer[] servers = { fixtures.server(), fixtures.server(), fixtures.server() };
        WeibusClient client = new WeibusClient();
        client.setWriteTopic("feed");
        client.setWriteNodeCluster(Collections.singletonMap("crc",
                cluster(groups(servers), QueueType.memcacheq2, DataFormat.json, HashAlg.crc32, "uid")));
        client.init();

        // uids 1 to 9 are spread over three groups, so a wrong hash would show up as a message in
        // another group.
        for (long uid = 1; uid <= 9; uid++) {
            assertTrue(client.set(message(uid, "m")));
        }
        int found = 0;
        for (int group = 0; group < servers.length; group++) {
            for (Object data : readAll(servers[group], "feed", "check")) {
                long uid = WeibusMessage.parserJson((String) data).getUid();
                // The group a message was found in must equal crc32Group of its uid as a string,
                // over 3 groups.
                assertEquals(crc32Group(String.valueOf(uid), servers.length), group);
                found++;
            }
        }
        // The count confirms that all nine writes were found, none lost or duplicated.
        assertEquals(9, found);
    }
}
