package com.weibo.weibus.model;

import com.weibo.weibus.queue.config.HashConfig;

/**
 * The queue servers of this data center, written to by hash.
 */
public class LocalNodeCluster extends RemoteNodeCluster {
    /**
     * Only this subclass of RemoteNodeCluster carries a hash config for its writes.
     */
    private HashConfig hashConfig;

    public HashConfig getHashConfig() {
        return hashConfig;
    }

    public void setHashConfig(HashConfig hashConfig) {
        this.hashConfig = hashConfig;
    }
}
