import com.weibo.weibus.client.WeibusClient;
import com.weibo.weibus.model.CommonNodeCluster;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.processor.WeibusProcessor;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueType;

import java.util.Collections;

/**
 * The README's example: writes three messages to a memcacheq cluster and reads them back.
 * Usage: java -cp "$CP" example/McqExample.java <port of the queue server on this machine>
 */
public class McqExample {
    public static void main(String[] args) throws Exception {
        QueueConfig queueConfig = new QueueConfig();
        queueConfig.setQueueType(QueueType.memcacheq2);
        DataConfig dataConfig = new DataConfig();
        dataConfig.setDataFormat(DataFormat.json);
        CommonNodeCluster cluster = new CommonNodeCluster();
        // The single group is keyed "0", the first of the "0".."n-1" group names a cluster uses.
        cluster.setEndpointMap(Collections.singletonMap("0",
                Collections.singletonList(new Endpoint("127.0.0.1", Integer.parseInt(args[0])))));
        cluster.setQueueConfig(queueConfig);
        cluster.setDataConfig(dataConfig);

        WeibusClient client = new WeibusClient();
        client.setWriteTopic("feed");
        client.setWriteNodeCluster(Collections.singletonMap("write", cluster));
        client.setReadTopic("feed");
        client.setReadClientName("example");
        client.setReadNodeCluster(Collections.singletonMap("read", cluster));
        client.init();

        for (int uid = 1; uid <= 3; uid++) {
            WeibusMessage msg = new WeibusMessage();
            msg.setUid(uid);
            msg.setData("hello " + uid);
            System.out.println("set " + msg.toJson() + " -> " + client.set(msg));
        }

        WeibusProcessor processor = new WeibusProcessor() {
            @Override
            protected void handleMsq(WeibusMessage msg) {
                System.out.println("read " + msg.toJson());
            }
        };
        processor.setReadThreadCountEachQueue(1);
        processor.setWeibusClient(client);
        processor.startReading();
        // Gives the reading thread one second to print the three messages before main returns.
        Thread.sleep(1000);
    }
}
