/*
 * Describes one data center's queue servers as a single endpoint list with its queue and data
 * configs. Unlike CommonNodeCluster it has no groups and no hash config, which the
 * LocalNodeCluster subclass adds.
 */
package com.weibo.weibus.model;

import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.QueueConfig;

import java.util.List;

/**
 * The queue servers of one data center, as one list.
 */
public class RemoteNodeCluster {
    /**
     * One list, not groups; the getter hands back the very list that was set.
     */
    private List<Endpoint> endpointList;
    private QueueConfig queueConfig;
    private DataConfig dataConfig;

    public List<Endpoint> getEndpointList() {
        return endpointList;
    }

    public void setEndpointList(List<Endpoint> endpointList) {
        this.endpointList = endpointList;
    }

    public QueueConfig getQueueConfig() {
        return queueConfig;
    }

    public void setQueueConfig(QueueConfig queueConfig) {
        this.queueConfig = queueConfig;
    }

    public DataConfig getDataConfig() {
        return dataConfig;
    }

    public void setDataConfig(DataConfig dataConfig) {
        this.dataConfig = dataConfig;
    }
}
