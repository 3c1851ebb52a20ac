/*
 * Writes messages into one data center's local queue cluster and builds clients for a single
 * chosen broker cluster, which callers fetch through getBrokerQueueCluster. init reads the IdcInfo
 * given to setIdcInfo. It takes the topic from IdcInfo when none is held, builds the local client
 * list and its write strategy, and then resolves which broker to use. Configuration problems are
 * only logged, so init returns normally with parts left null. All set methods write through the
 * local strategy alone and throw NullPointerException if init skipped the local cluster.
 */
package com.weibo.weibus.client;

import com.weibo.weibus.model.IdcInfo;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.queue.strategy.QueueWriteStrategy;
import com.weibo.weibus.queue.strategy.QueueWriteStrategyManager;
import com.weibo.weibus.queue.wrapper.QueueClientWrapperFactory;
import com.weibo.weibus.utils.WeibusLogger;

import java.util.List;
import java.util.Map;

public class WeibusIdcClient {
  private IdcInfo                      idcInfo;
  private String                       topic;
  private String                       clientName;
  private String                       brokerName;
  private List<WeibusQueueClient>      localQueueCluster;
  private Map<String, List<WeibusQueueClient>> brokerQueueCluster;
  private QueueWriteStrategy           localQueueWriteStrategy;

  public void init() throws Exception {
    if (idcInfo != null) {
      if (topic == null || topic.isEmpty()) {
        topic = idcInfo.getTopic();
      }
      // The local cluster needs a non-empty endpoint list; otherwise only an error is logged, and
      // localQueueWriteStrategy stays null.
      if (idcInfo.getLocalNodeCluster() != null
          && idcInfo.getLocalNodeCluster().getEndpointList() != null
          && idcInfo.getLocalNodeCluster().getEndpointList().size() > 0) {
        localQueueCluster = QueueClientWrapperFactory.create(
            idcInfo.getLocalNodeCluster().getEndpointList(),
            idcInfo.getLocalNodeCluster().getQueueConfig(),
            idcInfo.getLocalNodeCluster().getDataConfig());
        this.localQueueWriteStrategy = QueueWriteStrategyManager.create(localQueueCluster,
            idcInfo.getLocalNodeCluster().getHashConfig(), idcInfo.getLocalNodeCluster()
                .getDataConfig());

        WeibusLogger.info("[weibus idc client] init local node cluster success");
      } else {
        WeibusLogger.error("[weibus idc client] init local node cluster failed, endpoint is null");
      }

      if (idcInfo.getBrokerNodeCluster() != null && idcInfo.getBrokerNodeCluster().size() > 0) {
        // use the configured broker name, or the only broker if exactly one exists
        String realBrokerName = null;
        // Examples: brokers {a, b} with no brokerName set only log an error, and brokerName c,
        // which is not a key, also logs and builds nothing. Either way brokerQueueCluster stays
        // null.
        if (brokerName != null && !brokerName.isEmpty()) {
          if (idcInfo.getBrokerNodeCluster().containsKey(brokerName)) {
            realBrokerName = brokerName;
          } else {
            WeibusLogger
                .error("[weibus idc client] init broker node cluster failed, invalid broker name");
          }
        } else {
          if (idcInfo.getBrokerNodeCluster().size() == 1) {
            // With exactly one broker, the first element of the key array is that broker's name.
            realBrokerName = String.valueOf(idcInfo.getBrokerNodeCluster().keySet().toArray()[0]);
          } else {
            WeibusLogger
                .error("[weibus idc client] init broker node cluster failed, please specify broker name");
          }
        }
        if (realBrokerName != null && !realBrokerName.isEmpty()) {
          // The broker clients are only built and exposed through the getter; no set method here
          // writes to them.
          brokerQueueCluster = QueueClientWrapperFactory.create(idcInfo.getBrokerNodeCluster()
              .get(realBrokerName).getEndpointList(), idcInfo.getBrokerNodeCluster()
              .get(realBrokerName).getQueueConfig(), idcInfo.getBrokerNodeCluster()
              .get(realBrokerName).getDataConfig());
        }
      }
    } else {
      WeibusLogger.error("[weibus] invalid idcinfo, idcinfo is null");
    }
  }

  public boolean set(WeibusMessage msg) throws Exception {
    return set(topic, msg);
  }

  /**
   * The topic parameter shadows the field, so passing null does not fall back to the configured
   * topic.
   */
  public boolean set(String topic, WeibusMessage msg) throws Exception {
    // The strategy takes the hash key that its HashConfig names.
    return this.localQueueWriteStrategy.set(topic, msg, null);
  }

  /**
   * Raw bytes take the strategy's two-argument set and always use the configured topic.
   */
  public boolean set(byte[] msg) throws Exception {
    return this.localQueueWriteStrategy.set(topic, msg);
  }

  public List<WeibusQueueClient> getLocalQueueCluster() {
    return localQueueCluster;
  }

  public void setLocalQueueCluster(List<WeibusQueueClient> localQueueCluster) {
    this.localQueueCluster = localQueueCluster;
  }

  public Map<String, List<WeibusQueueClient>> getBrokerQueueCluster() {
    return this.brokerQueueCluster;
  }

  public String getClientName() {
    return clientName;
  }

  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  public String getBrokerName() {
    return brokerName;
  }

  public void setBrokerName(String brokerName) {
    this.brokerName = brokerName;
  }

  /**
   * Only stores the reference; init does the work, so this must come first.
   */
  public void setIdcInfo(IdcInfo idcInfo) throws Exception {
    this.idcInfo = idcInfo;
  }
}
