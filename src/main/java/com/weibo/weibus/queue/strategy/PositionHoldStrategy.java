/*
 * Base for strategies that get and set a long read position under a key, talking to a config
 * server through a replaceable client.
 */
package com.weibo.weibus.queue.strategy;

import com.weibo.weibus.queue.configserver.ConfigServiceClient;
import com.weibo.weibus.queue.configserver.SocketConfigServiceClient;

public abstract class PositionHoldStrategy {
    protected String key = "pos";
    /**
     * Each instance creates its own socket client when it is built; setConfigServiceClient swaps
     * it out for later calls.
     */
    protected ConfigServiceClient configServiceClient = new SocketConfigServiceClient();

    public abstract long getCurrentPosition();

    public abstract void setCurrentPosition(long position);

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setConfigServiceClient(ConfigServiceClient configServiceClient) {
        this.configServiceClient = configServiceClient;
    }
}
