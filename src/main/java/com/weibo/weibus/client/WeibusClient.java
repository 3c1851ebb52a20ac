/*
 * Writes each message to several write clusters at once and builds per-cluster read clients for
 * consumers. init must run after the node cluster maps are set. It turns each read cluster into
 * client lists stored under that cluster's key, and each write cluster into one
 * QueueWriteStrategy. Every set overload ends in a loop over those strategies that writes to all
 * of them and returns true only if none failed. Before init, or when the write map was null or
 * empty, set returns false.
 */
package com.weibo.weibus.client;

import com.weibo.weibus.model.CommonNodeCluster;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.queue.strategy.QueueWriteStrategy;
import com.weibo.weibus.queue.strategy.QueueWriteStrategyManager;
import com.weibo.weibus.queue.wrapper.QueueClientWrapperFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeibusClient {
  private String                                        readTopic;
  private String                                        readClientName;
  private Map<String, CommonNodeCluster>                readNodeClusterMap;
  private String                                        writeTopic;
  private Map<String, CommonNodeCluster>                writeNodeClusterMap;
  /**
   * The outer key is the key from readNodeClusterMap, and the inner map is whatever
   * QueueClientWrapperFactory built for that cluster.
   */
  private Map<String, Map<String, List<WeibusQueueClient>>> readQueueCluster;
  /**
   * Holds one strategy per write cluster that is non-null and whose factory result is non-null, in
   * the map's iteration order.
   */
  private List<QueueWriteStrategy>                      queueWriteStrategyList;

  public void init() throws Exception {
    // Read clusters are optional; without them readQueueCluster stays null, and
    // getReadQueueCluster returns null.
    if (readNodeClusterMap != null && readNodeClusterMap.size() > 0) {
      readQueueCluster = new HashMap<String, Map<String, List<WeibusQueueClient>>>();
      CommonNodeCluster readNodeCluster = null;
      for (String key : readNodeClusterMap.keySet()) {
        readNodeCluster = readNodeClusterMap.get(key);
        // A key mapped to a null cluster is skipped, so it gets no entry in readQueueCluster.
        if (readNodeCluster != null) {
          readQueueCluster.put(
              key,
              QueueClientWrapperFactory.create(readNodeCluster.getEndpointMap(),
                  readNodeCluster.getQueueConfig(), readNodeCluster.getDataConfig()));

        }
      }
    }
    if (writeNodeClusterMap != null && writeNodeClusterMap.size() > 0) {
      queueWriteStrategyList = new ArrayList<QueueWriteStrategy>();
      CommonNodeCluster writeNodeCluster = null;
      for (String key : writeNodeClusterMap.keySet()) {
        writeNodeCluster = writeNodeClusterMap.get(key);
        if (writeNodeCluster != null) {
          Map<String, List<WeibusQueueClient>> writeQueueCluster = QueueClientWrapperFactory.create(writeNodeCluster.getEndpointMap(),
              writeNodeCluster.getQueueConfig(), writeNodeCluster.getDataConfig());
          // A null factory result drops this cluster from the list, so later writes skip it and
          // can still report success.
          if (writeQueueCluster != null) {
            queueWriteStrategyList.add(QueueWriteStrategyManager.create(writeQueueCluster,
                writeNodeCluster.getHashConfig(), writeNodeCluster.getDataConfig()));
          }
        }
      }
    }
  }

  public boolean set(WeibusMessage msg) throws Exception {
    return set(writeTopic, msg);
  }

  public boolean set(WeibusMessage msg, String hashKey) throws Exception {
    return set(writeTopic, msg, hashKey);
  }

  public boolean set(String topic, WeibusMessage msg) throws Exception {
    return set(topic, msg, null);
  }

  /**
   * Writes to every strategy and does not stop at the first failure. Example: strategies returning
   * true, false and true are all called, and the result is false. If init built an empty list, the
   * loop never runs and the result is true.
   */
  public boolean set(String topic, WeibusMessage msg, String hashKey) throws Exception {
    if (queueWriteStrategyList != null) {
      boolean isSuccess = true;
      for (QueueWriteStrategy strategy : queueWriteStrategyList) {
        // With a null hashKey the strategy takes the key that its HashConfig names.
        if (!strategy.set(topic, msg, hashKey)) {
          isSuccess = false;
        }
      }

      return isSuccess;
    } else {
      // The list is null until init has run with at least one write cluster.
      return false;
    }
  }

  /**
   * Overloads are chosen at compile time, so a WeibusMessage held in an Object variable comes
   * here. It then uses the strategies' two-argument set rather than the hash-key path.
   */
  public boolean set(Object msg) throws Exception {
    return set(writeTopic, msg);
  }

  public boolean set(String topic, Object msg) throws Exception {
    if (queueWriteStrategyList != null) {
      boolean isSuccess = true;
      for (QueueWriteStrategy strategy : queueWriteStrategyList) {
        if (!strategy.set(topic, msg)) {
          isSuccess = false;
        }
      }

      return isSuccess;
    } else {
      return false;
    }
  }

  public Map<String, Map<String, List<WeibusQueueClient>>> getReadQueueCluster() {
    return readQueueCluster;
  }

  public String getReadTopic() {
    return readTopic;
  }

  public void setReadTopic(String readTopic) {
    this.readTopic = readTopic;
  }

  public String getReadClientName() {
    return readClientName;
  }

  public void setReadClientName(String readClientName) {
    this.readClientName = readClientName;
  }

  public String getWriteTopic() {
    return writeTopic;
  }

  public void setWriteTopic(String writeTopic) {
    this.writeTopic = writeTopic;
  }

  /**
   * Stores the map that init reads, so it must be called before init to have any effect.
   */
  public void setReadNodeCluster(Map<String, CommonNodeCluster> readNodeCluster) {
    this.readNodeClusterMap = readNodeCluster;
  }

  public void setWriteNodeCluster(Map<String, CommonNodeCluster> writeNodeCluster) {
    this.writeNodeClusterMap = writeNodeCluster;
  }
}
