/*
 * Holds one cluster's settings: endpoint groups keyed by name, plus queue, data and hash configs.
 * Setters keep the given references without checks, so an unset field stays null; the example
 * never sets hashConfig.
 */
package com.weibo.weibus.model;

import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.HashConfig;
import com.weibo.weibus.queue.config.QueueConfig;

import java.util.List;
import java.util.Map;

/**
 * Queue servers in groups "0".."n-1"; a write picks the group by hash.
 */
public class CommonNodeCluster {
    /**
     * Group names are the keys; the example uses a single group "0" holding one endpoint.
     */
    private Map<String, List<Endpoint>> endpointMap;
    private QueueConfig queueConfig;
    private DataConfig dataConfig;
    private HashConfig hashConfig;

    public Map<String, List<Endpoint>> getEndpointMap() {
        return endpointMap;
    }

    public void setEndpointMap(Map<String, List<Endpoint>> endpointMap) {
        this.endpointMap = endpointMap;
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

    public HashConfig getHashConfig() {
        return hashConfig;
    }

    public void setHashConfig(HashConfig hashConfig) {
        this.hashConfig = hashConfig;
    }
}
