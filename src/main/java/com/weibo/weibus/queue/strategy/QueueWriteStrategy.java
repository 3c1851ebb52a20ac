/*
 * Writes a message to one client in a two-level layout: a map from index strings "0", "1", ... to
 * lists of queue clients. An index from getHashIndex picks the list. Inside that list a start
 * client is chosen, by hash when there is only one list and at random otherwise, and clients are
 * tried in turn until one accepts. WeibusMessage input is serialized to protobuf or JSON according
 * to the DataConfig, and its hash key comes from the HashConfig.
 */
package com.weibo.weibus.queue.strategy;

import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.HashAlg;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.HashConfig;
import com.weibo.weibus.utils.WeibusLogger;

import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class QueueWriteStrategy {
	private Map<String,List<WeibusQueueClient>> queueClusterMap;
	private HashConfig hashConfig;
	private DataConfig dataConfig;
	protected Random random=new Random();
    public QueueWriteStrategy() {
    }
	public QueueWriteStrategy(Map<String,List<WeibusQueueClient>> queueClusterMap
			, HashConfig hashConfig
			, DataConfig dataConfig) {
		this.queueClusterMap=queueClusterMap;
		this.hashConfig=hashConfig;
		this.dataConfig=dataConfig;
	}
	public boolean set(String topic,WeibusMessage msg) throws Exception{
		if(dataConfig!=null&&dataConfig.getDataFormat()==DataFormat.pb){
			return set(queueClusterMap, topic, msg.toPb(), getHashKey(msg));
		}else{
			return set(queueClusterMap, topic, msg.toJson(), getHashKey(msg));
		}
	}
	/**
	 * Returns a key only when the algorithm is not random and the configured key names uid or
	 * bizid, in any case. Any other setting yields null, which subclasses treat as no key.
	 */
	private  String getHashKey(
			WeibusMessage msg) {
		if(hashConfig!=null
				&&hashConfig.getHashAlg()!=HashAlg.random
				&&hashConfig.getHashKey()!=null
				&&!hashConfig.getHashKey().isEmpty()){
			if(hashConfig.getHashKey().equalsIgnoreCase("uid")){
				return String.valueOf(msg.getUid());
			}else if(hashConfig.getHashKey().equalsIgnoreCase("bizid")){
				return String.valueOf(msg.getBizId());
			}
		}
		return null;
	}
	public boolean set(String topic,WeibusMessage msg,String hashKey) throws Exception{
		// Without a given key, the one that the HashConfig names is used.
		if(hashKey==null){
			hashKey=getHashKey(msg);
		}
		if(dataConfig!=null&&dataConfig.getDataFormat()==DataFormat.pb){
			return set(queueClusterMap, topic, msg.toPb(), hashKey);
		}else{
			return set(queueClusterMap, topic, msg.toJson(), hashKey);
		}
	}
	
	public boolean set(String topic,Object msg) throws Exception{
		// The static type Object binds this call to set(String,Object,String), so a null key stays
		// null and no configured key is looked up.
		return set(topic,msg,null);
	}
	public boolean set(String topic,Object msg,String hashKey) throws Exception{
		return set(queueClusterMap, topic, msg, hashKey);
	}
	private boolean set(Map<String,List<WeibusQueueClient>> queueCluster
			,String topic
			,Object msg
			,String hashKey ){
		if(queueCluster==null||queueCluster.size()==0){
			WeibusLogger.error("[weibus] set failed, queue cluster map is null");
			return false;
		}
		// The map size bounds the index, so the keys must run from "0" to size-1. A missing key
		// returns a null list, which the next call logs and reports as false.
		int index=getHashIndex(hashKey, queueCluster.size());
		boolean isPartition=queueCluster.size()>1;
		return set(queueCluster.get(String.valueOf(index)), topic, msg, hashKey,isPartition);
	}
	private boolean set(List<WeibusQueueClient> queueCluster
			,String topic
			,Object msg
			,String hashKey
			,boolean isPartition){
		if(queueCluster==null||queueCluster.size()==0){
			WeibusLogger.error("[weibus] set failed, queue cluster is null");
			return false;
		}
		int rd=0;
		// With one list the hash spreads keys over its clients. With several lists the hash has
		// already chosen the list, so the start client is random.
		if(!isPartition){
			rd=getHashIndex(hashKey, queueCluster.size());
		}else{
			rd=random.nextInt(queueCluster.size());
		}
		boolean isSuccess=false;
		// 从 rd 开始依次尝试每个客户端，直到有一个写入成功
		for(int i=0;i<queueCluster.size();i++){
			// Wraps around the list: with 3 clients and rd=2 the order is 2, 0, 1.
			int index=(i+rd)%queueCluster.size();
			WeibusQueueClient client = queueCluster.get(index);
			try {
                if(client.set(topic, msg)){
                    isSuccess=true;
                    break;
                }
			} catch (Exception e) {
				WeibusLogger.warn(new StringBuilder(256).append("[weibus] write msg to one queue failed, [try next],").append(getQueueInfo(client))
                        .append(",msg=").append(msg), e);
			}
		}
		// If every client refused or threw, the failure is logged and thrown rather than returned,
		// so past this point the method returns only true.
		if(!isSuccess){
			WeibusLogger.error(new StringBuilder(128).append("[weibus] write msg to queue all failed, msg=").append(msg));
			throw new IllegalArgumentException(new StringBuilder(128).append("[weibus] write msg to queue all failed, msg=").append(msg).toString());
		}
		return isSuccess;
	}
	protected abstract int getHashIndex(String hashKey, int size);
	protected String getQueueInfo(WeibusQueueClient client) {
        return new StringBuilder(128).append("server=").append(client.getEndpoint().toString()).toString();
    }

    public Map<String, List<WeibusQueueClient>> getQueueClusterMap() {
        return queueClusterMap;
    }

    public void setQueueClusterMap(Map<String, List<WeibusQueueClient>> queueClusterMap) {
        this.queueClusterMap = queueClusterMap;
    }
}
