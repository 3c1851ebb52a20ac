package com.weibo.weibus.client;

import static com.weibo.weibus.QueueFixtures.broker;
import static com.weibo.weibus.QueueFixtures.crc32Group;
import static com.weibo.weibus.QueueFixtures.data;
import static com.weibo.weibus.QueueFixtures.hash;
import static com.weibo.weibus.QueueFixtures.local;
import static com.weibo.weibus.QueueFixtures.message;
import static com.weibo.weibus.QueueFixtures.readAll;
import static com.weibo.weibus.QueueFixtures.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weibo.weibus.QueueFixtures;
import com.weibo.weibus.model.BrokerNodeCluster;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.DataPackage;
import com.weibo.weibus.model.HashAlg;
import com.weibo.weibus.model.IdcInfo;
import com.weibo.weibus.model.ProcessType;
import com.weibo.weibus.model.WeibusMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import standin.mcq.McqServer;

public class WeibusInternalClientTest {
    @Rule
    public QueueFixtures fixtures = new QueueFixtures();

    @Test
    public void routesToLocalRemoteAndEachBrokerInItsFormat() throws Exception {
        McqServer local = fixtures.server();
        McqServer remote = fixtures.server();
        McqServer jsonBroker = fixtures.server();
        // The pb broker has two servers, so crc32 hashing on uid must pick one of them; the last
        // assertion checks that the other one stays empty.
        McqServer[] pbBroker = { fixtures.server(), fixtures.server() };
        IdcInfo idcInfo = new IdcInfo();
        idcInfo.setTopic("feed");
        idcInfo.setLocalTopic("local");
        idcInfo.setBrokerTopic("broker");
        idcInfo.setLocalNodeCluster(local(DataFormat.json, local));
        idcInfo.setRemoteNodeCluster(Collections.singletonMap("0", remote(remote)));
        Map<String, BrokerNodeCluster> brokers = new HashMap<String, BrokerNodeCluster>();
        // The json broker has no hash config and a single server, and keeps only the basic data.
        brokers.put("json", broker(data(DataFormat.json, DataPackage.onlyBasiData), null, jsonBroker));
        brokers.put("pb", broker(data(DataFormat.pb, DataPackage.notSpecify), hash(HashAlg.crc32, "uid"), pbBroker));
        idcInfo.setBrokerNodeCluster(brokers);

        WeibusInternalClient client = new WeibusInternalClient(idcInfo);
        client.setProcessType(ProcessType.localDispatch);
        client.init();
        // Remote queues are set up apart from init; the test requires true here before any remote
        // write.
        assertTrue(client.initRemoteQueue(null));

        // The same JSON text goes to all three targets; its uid 5 is the key the pb broker hashes
        // on.
        String json = message(5, "five").toJson();
        assertTrue(client.setToLocal(json));
        assertTrue(client.setToRemote(json));
        assertTrue(client.setToBroker(json));
        // Local and remote receive the text unchanged: local under topic "local", remote under the
        // main topic "feed".
        assertEquals(Collections.singletonList(json), readAll(local, "local", "check"));
        assertEquals(Collections.singletonList(json), readAll(remote, "feed", "check"));

        // The expected json broker output is the same message with its data field null, which is
        // what onlyBasiData filtering leaves.
        WeibusMessage basicOnly = message(5, null);
        assertEquals(Collections.singletonList(basicOnly.toJson()), readAll(jsonBroker, "broker", "check"));
        // crc32Group gives the index of the server that crc32 picks for key "5" among two. If it
        // gives 0, the empty one is index 1, hence 1 - group below.
        int group = crc32Group("5", pbBroker.length);
        // The pb broker stores bytes. Parsing them back must give the original JSON, so the
        // notSpecify package keeps both fields.
        byte[] pb = (byte[]) readAll(pbBroker[group], "broker", "check").get(0);
        assertEquals(json, WeibusMessage.parserPb(pb).toJson());
        assertTrue(readAll(pbBroker[1 - group], "broker", "check").isEmpty());
    }

    @Test
    public void remoteDispatchWithoutALocalClusterBuildsNoBroker() throws Exception {
        // No topic and no local cluster are set, and the test has no assertion: it only requires
        // that init does not throw.
        IdcInfo idcInfo = new IdcInfo();
        idcInfo.setBrokerNodeCluster(Collections.singletonMap("json",
                broker(data(DataFormat.json, DataPackage.notSpecify), null, fixtures.server())));
        WeibusInternalClient client = new WeibusInternalClient(idcInfo);
        client.setProcessType(ProcessType.remoteDispatch);
        client.init();
    }
}
