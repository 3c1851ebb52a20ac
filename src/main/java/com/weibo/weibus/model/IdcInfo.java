/*
 * Gathers one data center's three topics, its local cluster, and its remote and broker clusters
 * keyed by name. Each field is a plain reference, set and read as given. toString prints only the
 * three topics and leaves every cluster out of logs.
 */
package com.weibo.weibus.model;

import java.util.Map;

/**
 * The topics and queue clusters of one data center, its remote ones and its brokers.
 */
public class IdcInfo {
    private String topic;
    private String localTopic;
    private String brokerTopic;
    /**
     * LocalNodeCluster is a RemoteNodeCluster with a hash config added.
     */
    private LocalNodeCluster localNodeCluster;
    /**
     * Each remote cluster holds one flat endpoint list.
     */
    private Map<String, RemoteNodeCluster> remoteNodeCluster;
    /**
     * Broker clusters keep grouped endpoint lists, unlike the single list of a remote cluster.
     */
    private Map<String, BrokerNodeCluster> brokerNodeCluster;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getLocalTopic() {
        return localTopic;
    }

    public void setLocalTopic(String localTopic) {
        this.localTopic = localTopic;
    }

    public String getBrokerTopic() {
        return brokerTopic;
    }

    public void setBrokerTopic(String brokerTopic) {
        this.brokerTopic = brokerTopic;
    }

    public LocalNodeCluster getLocalNodeCluster() {
        return localNodeCluster;
    }

    public void setLocalNodeCluster(LocalNodeCluster localNodeCluster) {
        this.localNodeCluster = localNodeCluster;
    }

    public Map<String, RemoteNodeCluster> getRemoteNodeCluster() {
        return remoteNodeCluster;
    }

    public void setRemoteNodeCluster(Map<String, RemoteNodeCluster> remoteNodeCluster) {
        this.remoteNodeCluster = remoteNodeCluster;
    }

    public Map<String, BrokerNodeCluster> getBrokerNodeCluster() {
        return brokerNodeCluster;
    }

    public void setBrokerNodeCluster(Map<String, BrokerNodeCluster> brokerNodeCluster) {
        this.brokerNodeCluster = brokerNodeCluster;
    }

    @Override
    public String toString() {
        return "topic=" + topic + ",localTopic=" + localTopic + ",brokerTopic=" + brokerTopic;
    }
}
