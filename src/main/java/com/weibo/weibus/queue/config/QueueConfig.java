/*
 * Holds one cluster's queue type and connection settings. It starts with 1 to 10 spare connections
 * and with compression and primitiveAsString off. queueType has no default and stays null until
 * set; the example sets memcacheq2. Setters store values unchecked.
 */
package com.weibo.weibus.queue.config;

import com.weibo.weibus.queue.model.QueueType;

/**
 * How to speak to the servers of one cluster.
 */
public class QueueConfig {
    private QueueType queueType;
    /**
     * Nothing here keeps the minimum at or below the maximum; both are taken as given.
     */
    private int minSpareConnections = 1;
    private int maxSpareConnections = 10;
    private boolean compressEnable = false;
    private boolean primitiveAsString = false;

    public QueueType getQueueType() {
        return queueType;
    }

    public void setQueueType(QueueType queueType) {
        this.queueType = queueType;
    }

    public int getMinSpareConnections() {
        return minSpareConnections;
    }

    public void setMinSpareConnections(int minSpareConnections) {
        this.minSpareConnections = minSpareConnections;
    }

    public int getMaxSpareConnections() {
        return maxSpareConnections;
    }

    public void setMaxSpareConnections(int maxSpareConnections) {
        this.maxSpareConnections = maxSpareConnections;
    }

    public boolean isCompressEnable() {
        return compressEnable;
    }

    public void setCompressEnable(boolean compressEnable) {
        this.compressEnable = compressEnable;
    }

    public boolean isPrimitiveAsString() {
        return primitiveAsString;
    }

    public void setPrimitiveAsString(boolean primitiveAsString) {
        this.primitiveAsString = primitiveAsString;
    }
}
