/*
 * Runs WeibusClient against a local WeiqueueServer and ConfigServer, with the config server's
 * address passed through a system property that SocketConfigServiceClient reads. One test writes
 * three messages and reads them back in order. It expects the config server to hold position "2",
 * then writes a fourth message and expects a freshly built reader to receive only that one. The
 * other test expects that building a weique reader fails with ConfigServerException when nothing
 * listens at the config address.
 */
package com.weibo.weibus.client;

import static com.weibo.weibus.QueueFixtures.data;
import static com.weibo.weibus.QueueFixtures.message;
import static com.weibo.weibus.QueueFixtures.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weibo.weibus.model.CommonNodeCluster;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.DataPackage;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.configserver.ConfigServerException;
import com.weibo.weibus.queue.configserver.LookupCommand;
import com.weibo.weibus.queue.configserver.SocketConfigServiceClient;
import com.weibo.weibus.queue.model.QueueType;
import com.weibo.weibus.queue.wrapper.QueueClientWrapperFactory;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.configserver.ConfigServer;
import standin.weiqueue.WeiqueueServer;

public class WeibusClientPubsubTest {
    private WeiqueueServer queueServer;
    private ConfigServer configServer;

    @Before
    public void start() throws Exception {
        queueServer = new WeiqueueServer(0);
        configServer = new ConfigServer(0);
        // The property must be set before client() builds its readers. stop() clears it so later
        // tests start without it.
        System.setProperty(SocketConfigServiceClient.SERVER_PROPERTY, "127.0.0.1:" + configServer.getPort());
    }

    @After
    public void stop() {
        System.clearProperty(SocketConfigServiceClient.SERVER_PROPERTY);
        queueServer.close();
        configServer.close();
    }

    /**
     * A single group "0" with one endpoint backs both the write and the read side, through the
     * same cluster object.
     */
    private WeibusClient client() throws Exception {
        CommonNodeCluster cluster = new CommonNodeCluster();
        cluster.setEndpointMap(Collections.singletonMap("0",
                Collections.singletonList(new Endpoint("127.0.0.1", queueServer.getPort()))));
        cluster.setQueueConfig(queue(QueueType.weique));
        cluster.setDataConfig(data(DataFormat.json, DataPackage.notSpecify));
        WeibusClient client = new WeibusClient();
        client.setWriteTopic("feed");
        client.setReadTopic("feed");
        client.setWriteNodeCluster(Collections.singletonMap("w", cluster));
        client.setReadNodeCluster(Collections.singletonMap("r", cluster));
        client.init();
        return client;
    }

    /**
     * One read thread per queue, polling with a 10 ms wait, keeps delivery in write order.
     */
    private static WeibusClientTest.Collector read(WeibusClient client) {
        WeibusClientTest.Collector processor = new WeibusClientTest.Collector();
        processor.setReadThreadCountEachQueue(1);
        processor.setReadWaitTimeOnce(10);
        processor.setWeibusClient(client);
        processor.startReading();
        return processor;
    }

    @Test
    public void readsInOrderAndResumesAfterTheHeldPosition() throws Exception {
        WeibusClient client = client();
        for (int uid = 0; uid < 3; uid++) {
            assertTrue(client.set(message(uid, "m")));
        }
        WeibusClientTest.Collector first = read(client);
        for (int uid = 0; uid < 3; uid++) {
            // A poll that times out returns null, and the getUid call then fails the test.
            assertEquals(uid, first.read.poll(5, TimeUnit.SECONDS).getUid());
        }
        first.stop();
        // After uids 0..2 are read and the reader stops, the config server is expected to answer
        // "pos" with "2".
        assertEquals("2", new SocketConfigServiceClient().send(new LookupCommand("pos")));

        assertTrue(client.set(message(3, "m")));
        // A new client and processor are built, and they are expected to start after the held
        // position: uid 3 first, and none of 0..2 again.
        WeibusClientTest.Collector again = read(client());
        try {
            assertEquals(3, again.read.poll(5, TimeUnit.SECONDS).getUid());
            // A 200 ms poll that comes back empty confirms nothing beyond uid 3 was delivered.
            assertNull(again.read.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            again.stop();
        }
    }

    @Test(expected = ConfigServerException.class)
    public void failsToBuildAReaderWhenTheConfigServerIsDown() throws Exception {
        configServer.close();
        // Binding port 0 and closing the socket yields a port with no listener, so connecting to
        // the config server there fails.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty(SocketConfigServiceClient.SERVER_PROPERTY, "127.0.0.1:" + socket.getLocalPort());
        // Creating the wrapper alone is expected to throw, before any read happens.
        QueueClientWrapperFactory.create(new Endpoint("127.0.0.1", queueServer.getPort()),
                queue(QueueType.weique), data(DataFormat.json, DataPackage.notSpecify));
    }
}
