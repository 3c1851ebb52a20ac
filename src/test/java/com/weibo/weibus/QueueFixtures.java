/*
 * A JUnit rule that creates McqServer instances on demand and closes each one after the test.
 * Static helpers turn those servers into endpoints, per-index group maps and cluster configs for
 * local, remote and broker clusters. Other helpers build sample messages, drain a topic for a
 * named reader, and compute the CRC32 group a writer would pick, so tests can check where each
 * message landed.
 */
package com.weibo.weibus;

import com.weibo.weibus.model.BrokerNodeCluster;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.DataPackage;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.model.HashAlg;
import com.weibo.weibus.model.LocalNodeCluster;
import com.weibo.weibus.model.RemoteNodeCluster;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.queue.client.MemcacheqClient;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.HashConfig;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.queue.model.QueueType;
import com.weibo.weibus.queue.strategy.Crc32QueueWriteStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;

import standin.mcq.McqServer;

/**
 * Stand-in queue servers that a test starts, closed after it, and the configs that point at them.
 */
public class QueueFixtures extends ExternalResource {
    /**
     * Only servers obtained through server() are recorded here and closed in after().
     */
    private final List<McqServer> servers = new ArrayList<McqServer>();

    public McqServer server() throws IOException {
        // The listening port is read back with getPort rather than taken from the constructor
        // argument, and endpoint() relies on it.
        McqServer server = new McqServer(0);
        servers.add(server);
        return server;
    }

    /**
     * ExternalResource calls this after each test, whether it passed or failed.
     */
    @Override
    protected void after() {
        for (McqServer server : servers) {
            server.close();
        }
    }

    public static Endpoint endpoint(McqServer server) {
        return new Endpoint("127.0.0.1", server.getPort());
    }

    /**
     * The order of the endpoints follows the argument order.
     */
    public static List<Endpoint> endpoints(McqServer... servers) {
        List<Endpoint> endpoints = new ArrayList<Endpoint>();
        for (McqServer server : servers) {
            endpoints.add(endpoint(server));
        }
        return endpoints;
    }

    /**
     * Each server a group of its own, "0".."n-1".
     */
    public static Map<String, List<Endpoint>> groups(McqServer... servers) {
        // For example, three servers give {"0": [s0], "1": [s1], "2": [s2]}, which matches the
        // group indexes that crc32Group returns.
        Map<String, List<Endpoint>> groups = new HashMap<String, List<Endpoint>>();
        for (int i = 0; i < servers.length; i++) {
            groups.put(String.valueOf(i), endpoints(servers[i]));
        }
        return groups;
    }

    public static QueueConfig queue(QueueType type) {
        QueueConfig config = new QueueConfig();
        config.setQueueType(type);
        return config;
    }

    public static DataConfig data(DataFormat format, DataPackage dataPackage) {
        DataConfig config = new DataConfig();
        config.setDataFormat(format);
        config.setDataPackage(dataPackage);
        return config;
    }

    public static HashConfig hash(HashAlg alg, String key) {
        HashConfig config = new HashConfig();
        config.setHashAlg(alg);
        config.setHashKey(key);
        return config;
    }

    /**
     * Local clusters use memcacheq2, no data packaging, and random hashing with no hash key.
     */
    public static LocalNodeCluster local(DataFormat format, McqServer... servers) {
        LocalNodeCluster cluster = new LocalNodeCluster();
        cluster.setEndpointList(endpoints(servers));
        cluster.setQueueConfig(queue(QueueType.memcacheq2));
        cluster.setDataConfig(data(format, DataPackage.notSpecify));
        cluster.setHashConfig(hash(HashAlg.random, null));
        return cluster;
    }

    /**
     * Remote clusters get json data and no hash config at all.
     */
    public static RemoteNodeCluster remote(McqServer server) {
        RemoteNodeCluster cluster = new RemoteNodeCluster();
        cluster.setEndpointList(endpoints(server));
        cluster.setQueueConfig(queue(QueueType.memcacheq2));
        cluster.setDataConfig(data(DataFormat.json, DataPackage.notSpecify));
        return cluster;
    }

    /**
     * The varargs servers become groups "0".."n-1" through groups(), one server per group.
     */
    public static BrokerNodeCluster broker(DataConfig data, HashConfig hash, McqServer... groups) {
        BrokerNodeCluster cluster = new BrokerNodeCluster();
        cluster.setEndpointMap(groups(groups));
        cluster.setQueueConfig(queue(QueueType.memcacheq2));
        cluster.setDataConfig(data);
        cluster.setHashConfig(hash);
        return cluster;
    }

    public static WeibusMessage message(long uid, String data) {
        WeibusMessage msg = new WeibusMessage();
        msg.setUid(uid);
        // Every field is derived from uid, e.g. uid 2 gives bizId 20 and basicData "basic2". Two
        // calls with equal arguments therefore produce equal toJson output, which the tests
        // compare against.
        msg.setBizId(uid * 10);
        msg.setBasicData("basic" + uid);
        msg.setData(data);
        return msg;
    }

    /**
     * Every message of the topic that the reader appId has not had.
     */
    public static List<Object> readAll(McqServer server, String topic, String appId) throws Exception {
        // A fresh client is built per call, and the loop stops at the first null get. Tests pass a
        // reader name such as "check" that differs from the processor's own reader.
        MemcacheqClient client = new MemcacheqClient(endpoint(server), queue(QueueType.memcacheq2));
        List<Object> all = new ArrayList<Object>();
        for (QueueMessage msg = client.get(topic, appId); msg != null; msg = client.get(topic, appId)) {
            all.add(msg.getData());
        }
        return all;
    }

    /**
     * The anonymous subclass exists only to call getHashIndex from inside
     * Crc32QueueWriteStrategy's hierarchy. It returns the group index the crc32 writer would
     * choose for hashKey among the given number of groups.
     */
    public static int crc32Group(final String hashKey, final int groups) {
        return new Crc32QueueWriteStrategy() {
            int group() {
                return getHashIndex(hashKey, groups);
            }
        }.group();
    }
}
