/*
 * Tests WeibusIdcClient built from an IdcInfo. Writes go to the local cluster in its pb format, so
 * a message arrives as its protobuf bytes and a raw byte[] arrives unchanged. The broker cluster
 * the client picks depends on brokerName and on the brokers configured: the only broker when the
 * name is null, the named one when present, and none otherwise.
 */
package com.weibo.weibus.client;

import static com.weibo.weibus.QueueFixtures.broker;
import static com.weibo.weibus.QueueFixtures.data;
import static com.weibo.weibus.QueueFixtures.local;
import static com.weibo.weibus.QueueFixtures.message;
import static com.weibo.weibus.QueueFixtures.readAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weibo.weibus.QueueFixtures;
import com.weibo.weibus.model.BrokerNodeCluster;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.DataPackage;
import com.weibo.weibus.model.IdcInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import standin.mcq.McqServer;

public class WeibusIdcClientTest {
    @Rule
    public QueueFixtures fixtures = new QueueFixtures();

    private static WeibusIdcClient client(IdcInfo idcInfo, String brokerName) throws Exception {
        WeibusIdcClient client = new WeibusIdcClient();
        client.setIdcInfo(idcInfo);
        client.setBrokerName(brokerName);
        client.init();
        return client;
    }

    /**
     * The broker's identity is read as the port of the first endpoint in group "0", which is what
     * broker() builds from its single server.
     */
    private static String brokerPort(WeibusIdcClient client) {
        return String.valueOf(client.getBrokerQueueCluster().get("0").get(0).getEndpoint().getPort());
    }

    @Test
    public void writesToTheLocalClusterAndPicksTheBroker() throws Exception {
        McqServer local = fixtures.server();
        McqServer brokerA = fixtures.server();
        McqServer brokerB = fixtures.server();
        IdcInfo idcInfo = new IdcInfo();
        idcInfo.setTopic("feed");
        idcInfo.setLocalNodeCluster(local(DataFormat.pb, local));
        Map<String, BrokerNodeCluster> brokers = new HashMap<String, BrokerNodeCluster>();
        brokers.put("a", broker(data(DataFormat.json, DataPackage.notSpecify), null, brokerA));
        idcInfo.setBrokerNodeCluster(brokers);

        WeibusIdcClient client = client(idcInfo, null);
        assertTrue(client.set(message(1, "one")));
        assertTrue(client.set(new byte[] { 9 }));
        List<Object> written = readAll(local, "feed", "check");
        assertArrayEquals(message(1, "one").toPb(), (byte[]) written.get(0));
        assertArrayEquals(new byte[] { 9 }, (byte[]) written.get(1));
        // With brokerName null and only broker "a" configured, "a" is expected to be picked.
        assertEquals(String.valueOf(brokerA.getPort()), brokerPort(client));

        // The same brokers map is changed after the first client is built, and clients built
        // afterwards see broker "b".
        brokers.put("b", broker(data(DataFormat.json, DataPackage.notSpecify), null, brokerB));
        assertEquals(String.valueOf(brokerB.getPort()), brokerPort(client(idcInfo, "b")));
        // An unknown name gives no broker cluster. So does a null name once two brokers are
        // configured.
        assertNull(client(idcInfo, "c").getBrokerQueueCluster());
        assertNull(client(idcInfo, null).getBrokerQueueCluster());
    }
}
