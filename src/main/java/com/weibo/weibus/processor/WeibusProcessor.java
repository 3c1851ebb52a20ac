/*
 * Reader driven by a ready-made WeibusClient. setWeibusClient stores the client and defaults the
 * topic and app id from it, startReading starts threads over every pool of its read cluster, and
 * each message is decoded by its runtime type before reaching handleMsq(WeibusMessage); write
 * sends messages back through the same client.
 */
package com.weibo.weibus.processor;

import com.weibo.weibus.client.WeibusClient;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.utils.WeibusLogger;

public abstract class WeibusProcessor extends WeibusBaseProcessor {

    protected WeibusClient weibusClient;

    protected abstract void handleMsq(WeibusMessage msg);

    @Override
    protected void handleMsq(QueueMessage msg, Endpoint endpoint) {
        // The clusters may differ in format, so the data decides: bytes are pb, text is json.
        if (msg.getData() instanceof byte[]) {
            handleMsq(WeibusMessage.parserPb((byte[]) msg.getData()));
        } else {
            handleMsq(WeibusMessage.parserJson(String.valueOf(msg.getData())));
        }
    }

    @Override
    public void startReading() {
        // A null client or an empty read cluster logs an error and starts no threads.
        if (weibusClient == null || weibusClient.getReadQueueCluster() == null || weibusClient.getReadQueueCluster().size() == 0) {
            WeibusLogger.error("[weibus processor] read queue cluster is null");
        } else {
            createReadThread2(weibusClient.getReadQueueCluster());
        }
    }

    /**
     * Returns false when the write failed; the error is logged.
     */
    protected boolean write(WeibusMessage msg) {
        try {
            return weibusClient.set(msg);
        } catch (Exception e) {
            WeibusLogger.error("[weibus processor] write failed,", e);
            return false;
        }
    }

    public WeibusClient getWeibusClient() {
        return weibusClient;
    }

    /**
     * Call before startReading so the topic and app id defaults exist when threads start; a null
     * client logs an error and leaves them unset.
     */
    public void setWeibusClient(WeibusClient weibusClient) {
        this.weibusClient = weibusClient;
        if(weibusClient != null) {
            initReadTopicAndAppId(weibusClient.getReadTopic(), weibusClient.getReadClientName());
        } else {
            WeibusLogger.error("[weibus processor] weibus client is null");
        }
    }

}
