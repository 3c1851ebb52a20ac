/*
 * Reader that builds its queue connections from an IdcInfo and decodes every message by one
 * configured data format before passing it to the subclass's handleMsq(WeibusMessage).
 * startReading runs init, which creates a WeibusInternalClient, initializes the local and/or
 * remote queues according to the flags, picks a DataConfig (local first, otherwise the first
 * remote node) and fills in the topic and app id. Only when init succeeds are reader threads
 * started on the local cluster and on the whole remote cluster or one named pool of it. setIdcInfo
 * and the read flags have to be set before startReading.
 */
package com.weibo.weibus.processor;

import com.weibo.weibus.client.WeibusInternalClient;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.model.IdcInfo;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.utils.WeibusLogger;

/**
 * 依靠idcinfo来初始化weibus client的处理器
 *
 */
public abstract class WeibusIdcProcessor extends WeibusBaseProcessor {
    //客户端名称，作为读取的appid
    private String clientName = "";

    /**
     * Supplies the topic, the local and remote node clusters and their data configs to init.
     */
    private IdcInfo idcInfo;

    //是否读取本地队列
    private boolean readLocalQueue  = false;

    //是否读取远程队列
    private boolean readRemoteQueue = false;

    //是否读取跨机房中转队列
    private boolean readBrokerQueue = true;

    private String remotePoolName = null;

    private String brokerPoolName = null;

    /**
     * Created anew by every init call; startReading takes the local and remote clusters from it.
     */
    private WeibusInternalClient weibusInternalClient;

    //数据配置信息
    private DataConfig dataConfig;

    protected abstract void handleMsq(WeibusMessage msg);

    /**
     * dataConfig is set by a successful init, which startReading requires before any thread
     * starts, so all messages of this processor go through the same decoder.
     */
    @Override
    protected void handleMsq(QueueMessage msg, Endpoint endpoint) {
        //根据数据格式，将消息转化为weibus message
        if(dataConfig.getDataFormat() == DataFormat.pb) {
            // A pb source must carry byte[] data; json parses the data's text.
            handleMsq(WeibusMessage.parserPb((byte[]) msg.getData()));
        } else {
            //json格式
            handleMsq(WeibusMessage.parserJson(String.valueOf(msg.getData())));
        }
    }

    @Override
    public void startReading() {
        // When init fails it has already logged the cause, and no threads are started.
        if(init()) {
            //提取各个队列的连接信息，创建读线程
            //本地Idc
            if(readLocalQueue) {
                // A missing or empty local cluster only logs an error; the remote cluster is still
                // read if requested.
                if(weibusInternalClient.getLocalQueueCluster() == null || weibusInternalClient.getLocalQueueCluster().size() <= 0) {
                    WeibusLogger.error("[weibus idc processor] local queue cluster is null");
                } else {
                    createReadThread(weibusInternalClient.getLocalQueueCluster());
                }
            }

            //远程Idc
            if(readRemoteQueue) {
                if(weibusInternalClient.getRemoteQueueCluster() == null || weibusInternalClient.getRemoteQueueCluster().size() <= 0) {
                    WeibusLogger.error("[weibus idc processor] remote queue cluster is null");
                } else {
                    // Without a pool name every remote pool is read; with one, only that pool is
                    // read, and a name that is not a key logs an error and starts no remote
                    // threads.
                    if(remotePoolName == null || remotePoolName.isEmpty()) {
                        createReadThread(weibusInternalClient.getRemoteQueueCluster());
                    } else {
                        if(weibusInternalClient.getRemoteQueueCluster().containsKey(remotePoolName)) {
                            createReadThread(weibusInternalClient.getRemoteQueueCluster().get(remotePoolName));
                        } else {
                            WeibusLogger.error("[weibus idc processor] invalid remote queue pool name:" + remotePoolName);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据idc info获取本地、远程队列的连接信息
     *
     * @return 是否初始化成功
     */
    private boolean init() {
        if(idcInfo == null) {
            WeibusLogger.error("[weibus idc processor]idcinfo is null");
            return false;
        }

        weibusInternalClient = new WeibusInternalClient(idcInfo);
        boolean isInitSuccess = true;
        try {
            if(readLocalQueue) {
                // The local data config is taken even when initLocalQueue returns false.
                isInitSuccess = weibusInternalClient.initLocalQueue();
                dataConfig = idcInfo.getLocalNodeCluster().getDataConfig();
            }
            // Remote queues are initialized only when local init succeeded or was not requested.
            if(isInitSuccess && readRemoteQueue) {
                isInitSuccess = weibusInternalClient.initRemoteQueue(null);
                if(dataConfig == null) {
                    //本地未配置时，取远程第一个节点的配置信息
                    String key = String.valueOf(idcInfo.getRemoteNodeCluster().keySet().toArray()[0]);
                    dataConfig = idcInfo.getRemoteNodeCluster().get(key).getDataConfig();
                }
            }
            // With both read flags false, dataConfig stays null and init fails here.
            if(dataConfig == null) {
                WeibusLogger.error("[weibus idc client] dataConfig is null");
                return false;
            }
            // clientName becomes the default app id.
            initReadTopicAndAppId(idcInfo.getTopic(), clientName);
            // Can still be false with a data config found, e.g. when local init returned false and
            // remote init was skipped.
            return isInitSuccess;
        } catch (Exception e) {
            // Any exception during init is logged and makes it fail.
            WeibusLogger.error("[weibus idc processor]init failed", e);
            return false;
        }
    }

    public void setIdcInfo(IdcInfo idcInfo) {
        this.idcInfo = idcInfo;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setReadLocalQueue(boolean readLocalQueue) {
        this.readLocalQueue = readLocalQueue;
    }

    public void setReadRemoteQueue(boolean readRemoteQueue) {
        this.readRemoteQueue = readRemoteQueue;
    }

    public void setReadBrokerQueue(boolean readBrokerQueue) {
        this.readBrokerQueue = readBrokerQueue;
    }

    public void setRemotePoolName(String remotePoolName) {
        this.remotePoolName = remotePoolName;
    }

    public void setBrokerPoolName(String brokerPoolName) {
        this.brokerPoolName = brokerPoolName;
    }

}
