/*
 * Routes one message to a data center's local cluster, to its remote clusters, or to every broker
 * cluster, each through its own QueueWriteStrategy. Setup uses either init, or the separate
 * initLocalQueue, initRemoteQueue and initBrokerQueue calls. init builds local clients when
 * processType is localDispatch, and broker strategies for localDispatch or remoteDispatch. Broker
 * writes pair each broker's strategy with a MessageInterpreter by list index, which converts the
 * message into that broker's format and hash key first. Each setTo method assumes its matching
 * setup step ran; otherwise its strategy or list is null and the call throws NullPointerException.
 */
package com.weibo.weibus.client;

import com.weibo.weibus.interpreter.MessageInterpreter;
import com.weibo.weibus.model.BrokerNodeCluster;
import com.weibo.weibus.model.IdcInfo;
import com.weibo.weibus.model.ProcessType;
import com.weibo.weibus.model.RemoteNodeCluster;
import com.weibo.weibus.model.WeibusExtensionMessage;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.strategy.QueueWriteStrategy;
import com.weibo.weibus.queue.strategy.QueueWriteStrategyManager;
import com.weibo.weibus.queue.wrapper.QueueClientWrapperFactory;
import com.weibo.weibus.utils.WeibusLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeibusInternalClient {
  private IdcInfo                       idcInfo;
  private ProcessType                   processType;
  private QueueWriteStrategy            localQueueWriteStrategy;
  private QueueWriteStrategy            remoteQueueWriteStrategy;
  /**
   * Index i here belongs with index i of brokerMessageInterpreters; both are filled in the same
   * loop, so their sizes match.
   */
  private List<QueueWriteStrategy>      brokerQueueWriteStrategy;
  private List<WeibusQueueClient>       localQueueCluster;
  private Map<String, List<WeibusQueueClient>> remoteQueueCluster;
  private List<MessageInterpreter> brokerMessageInterpreters;

  public WeibusInternalClient() {
  }

  /**
   * processType still has to be set before init, because init branches on it.
   */
  public WeibusInternalClient(IdcInfo idcInfo) {
    this.idcInfo = idcInfo;
  }

  public List<WeibusQueueClient> getLocalQueueCluster() {
    return this.localQueueCluster;
  }

  public Map<String, List<WeibusQueueClient>> getRemoteQueueCluster() {
    return this.remoteQueueCluster;
  }

  /**
   * Builds the local client list and its write strategy.
   */
  public boolean initLocalQueue() throws Exception {
    // Unlike WeibusIdcClient, this does not check the endpoint list; whatever list the config
    // holds goes to the factory.
    if (idcInfo == null || idcInfo.getLocalNodeCluster() == null) {
      WeibusLogger.info("init internal client local queue cluster failed, idcInfo or local node cluster is null");
      return false;
    }

    localQueueCluster = QueueClientWrapperFactory.create(idcInfo.getLocalNodeCluster()
        .getEndpointList(), idcInfo.getLocalNodeCluster().getQueueConfig(), idcInfo
        .getLocalNodeCluster().getDataConfig());
    localQueueWriteStrategy = QueueWriteStrategyManager.create(localQueueCluster, idcInfo
        .getLocalNodeCluster().getHashConfig(), idcInfo.getLocalNodeCluster().getDataConfig());
    WeibusLogger.info("init internal client local queue cluster success");

    return true;
  }

  public boolean initRemoteQueue(DataConfig sourceDataConfig) throws Exception {
    // An empty remote map counts as not configured, and the false return tells the caller that
    // nothing was built.
    if (idcInfo == null || idcInfo.getRemoteNodeCluster() == null
        || idcInfo.getRemoteNodeCluster().size() <= 0) {
      WeibusLogger.info("init internal client remote queue cluster failed, idcInfo or remote node cluster is null");
      return false;
    }

    // Replaces any earlier map, so calling this again rebuilds every remote client.
    remoteQueueCluster = new HashMap<String, List<WeibusQueueClient>>();
    for (String key : idcInfo.getRemoteNodeCluster().keySet()) {
      RemoteNodeCluster nodeCluster = idcInfo.getRemoteNodeCluster().get(key);
      List<WeibusQueueClient> clientCluster = QueueClientWrapperFactory.create(
          nodeCluster.getEndpointList(), nodeCluster.getQueueConfig(),
          nodeCluster.getDataConfig());
      remoteQueueCluster.put(key, clientCluster);
    }
    // The remote map's keys are the groups that a write picks from.
    remoteQueueWriteStrategy = QueueWriteStrategyManager.create(remoteQueueCluster, null, null);
    WeibusLogger.info("init internal client remote queue cluster success");

    return true;
  }

  /**
   * Converts from the caller's sourceDataConfig, whereas init converts from the local cluster's
   * data config. Failures are only logged and nothing is returned, so callers cannot tell whether
   * the broker lists exist.
   */
  public void initBrokerQueue(DataConfig sourceDataConfig) throws Exception {
    if (idcInfo == null || idcInfo.getBrokerNodeCluster() == null){
    	WeibusLogger.info("init internal client broker queue cluster failed, idcInfo or broker node cluster is null");
    	return;
    }
    // Without a source config no interpreter can be built. The lists then keep their earlier
    // values, which are null if never built, and setToBroker throws NullPointerException on null
    // lists.
    if (sourceDataConfig == null)  {
    	WeibusLogger.error("init weibus internal client broker queue failed, source data config is null");
    	return;
    }
    
    // Fresh lists replace any earlier ones, so the index pairing always starts at zero.
    brokerQueueWriteStrategy = new ArrayList<QueueWriteStrategy>();
    brokerMessageInterpreters = new ArrayList<MessageInterpreter>();
    for (String key : idcInfo.getBrokerNodeCluster().keySet()) {
      BrokerNodeCluster curBrokerNodeCluster = idcInfo.getBrokerNodeCluster().get(key);
      Map<String, List<WeibusQueueClient>> item = QueueClientWrapperFactory.create(
          curBrokerNodeCluster.getEndpointList(), curBrokerNodeCluster.getQueueConfig(),
          curBrokerNodeCluster.getDataConfig());
      brokerQueueWriteStrategy.add(QueueWriteStrategyManager.create(item,
          curBrokerNodeCluster.getHashConfig(), curBrokerNodeCluster.getDataConfig()));
      brokerMessageInterpreters.add(new MessageInterpreter(sourceDataConfig,
          curBrokerNodeCluster.getDataConfig(), curBrokerNodeCluster.getHashConfig()));
      // Logs once per broker rather than once for the whole loop.
      WeibusLogger.info("init internal client broker queue cluster success");
    }
  }

  /**
   * init never builds remote clients, so setToRemote also needs initRemoteQueue. Example: with
   * remoteDispatch the local step is skipped and brokers are built, but only if the local cluster
   * exists to supply the source data config. With any other processType, including null, only the
   * start line is logged.
   */
  public void init() throws Exception {
    if (idcInfo != null) {
      WeibusLogger.info("[weibus internal client]start init internal client, idcInfo=" + idcInfo );
      if (processType == ProcessType.localDispatch) {
        if (idcInfo.getLocalNodeCluster() != null) {
          localQueueCluster = QueueClientWrapperFactory.create(idcInfo.getLocalNodeCluster()
              .getEndpointList(), idcInfo.getLocalNodeCluster().getQueueConfig(), idcInfo
              .getLocalNodeCluster().getDataConfig());
          localQueueWriteStrategy = QueueWriteStrategyManager.create(localQueueCluster, idcInfo
              .getLocalNodeCluster().getHashConfig(), idcInfo.getLocalNodeCluster().getDataConfig());
          WeibusLogger.info("init internal client local queue cluster success");
        } else {
          WeibusLogger.error("init weibus internal client failed, local queue is null");
        }
      }

      if (processType == ProcessType.localDispatch || processType == ProcessType.remoteDispatch) {
        // Under remoteDispatch this still requires a local cluster in IdcInfo, even though no
        // local clients are built for it.
        if (idcInfo.getBrokerNodeCluster() != null && idcInfo.getLocalNodeCluster() == null) {
          // The brokers convert from the local cluster's data config, so none is built without it.
          WeibusLogger.error("init weibus internal client broker queue failed, local queue is null");
        } else if (idcInfo.getBrokerNodeCluster() != null) {
          brokerQueueWriteStrategy = new ArrayList<QueueWriteStrategy>();
          brokerMessageInterpreters = new ArrayList<MessageInterpreter>();
          for (String key : idcInfo.getBrokerNodeCluster().keySet()) {
            BrokerNodeCluster curBrokerNodeCluster = idcInfo.getBrokerNodeCluster().get(key);
            Map<String, List<WeibusQueueClient>> item = QueueClientWrapperFactory.create(
                curBrokerNodeCluster.getEndpointList(), curBrokerNodeCluster.getQueueConfig(),
                curBrokerNodeCluster.getDataConfig());
            brokerQueueWriteStrategy.add(QueueWriteStrategyManager.create(item,
                curBrokerNodeCluster.getHashConfig(), curBrokerNodeCluster.getDataConfig()));
            
            // Uses the local cluster's data config as the source.
            brokerMessageInterpreters.add(new MessageInterpreter(idcInfo.getLocalNodeCluster().getDataConfig(),
                curBrokerNodeCluster.getDataConfig(), curBrokerNodeCluster.getHashConfig()));
          }
        } else {
          WeibusLogger.error("init weibus internal client failed, broker queue is null");
        }
      }
    } else {
      WeibusLogger.error("init weibus internal client failed, idcinfo is null");
    }
  }

  public boolean setToLocal(Object msg) throws Exception {
    // Needs a non-null idcInfo for the local topic, and its local strategy comes from init or
    // initLocalQueue.
    return setToLocal(idcInfo.getLocalTopic(), msg);
  }

  public boolean setToLocal(String topic, Object msg) throws Exception {
    return localQueueWriteStrategy.set(topic, msg, null);
  }

  public boolean setToRemote(Object msg) throws Exception {
    return setToRemote(idcInfo.getTopic(), msg);
  }

  public boolean setToRemote(String topic, Object msg) throws Exception {
    // The remote strategy was built with neither hash nor data config, so the null hash key is
    // passed on as is.
    return remoteQueueWriteStrategy.set(topic, msg, null);
  }

  public boolean setToBroker(Object msg) throws Exception {
    return setToBroker(idcInfo.getBrokerTopic(), msg);
  }

  /**
   * Every broker is tried even after a failure. Example: with two brokers whose first interpreter
   * returns null, that broker is logged and skipped, the second is still written, and the result
   * is false. With no brokers the loop does not run, and the result is true.
   */
  public boolean setToBroker(String topic, Object msg) throws Exception {
    boolean isSuccess = true;
    MessageInterpreter interpreter = null;
    WeibusExtensionMessage processedMsg = null;
    for (int index = 0; index < brokerQueueWriteStrategy.size(); index++) {
      interpreter = brokerMessageInterpreters.get(index);
      processedMsg = interpreter.process(msg);
      // A null result or null data skips only this broker, so no null payload reaches its queue.
      if (processedMsg == null || processedMsg.getData() == null) {
        WeibusLogger.error("[weibus internal client]set to broker failed, processed data is null, msg=" + msg);
        isSuccess = false;
        continue;
      }
      // Uses the interpreter's hash key, so each broker can route the same message by a different
      // key.
      if (!brokerQueueWriteStrategy.get(index).set(topic, processedMsg.getData(),
          processedMsg.getHashKey())) {
        isSuccess = false;
      }
    }

    return isSuccess;
  }

  public IdcInfo getIdcInfo() {
    return idcInfo;
  }

  public void setIdcInfo(IdcInfo idcInfo) {
    this.idcInfo = idcInfo;
  }

  public ProcessType getProcessType() {
    return processType;
  }

  public void setProcessType(ProcessType processType) {
    this.processType = processType;
  }
}
