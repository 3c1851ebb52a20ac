/*
 * Picks and builds the QueueWriteStrategy for a cluster layout from the HashConfig. It returns
 * null when the layout is empty or when a hashing algorithm has no key.
 */
package com.weibo.weibus.queue.strategy;

import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.model.HashAlg;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.HashConfig;
import com.weibo.weibus.utils.WeibusLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueWriteStrategyManager {
	public static QueueWriteStrategy create(List<WeibusQueueClient> queueCluster
			, HashConfig hashConfig
			, DataConfig dataConfig) {
		// A single list goes under key "0", the only index a one-entry map can produce.
		Map<String, List<WeibusQueueClient>> queueClusterMap=new HashMap<String, List<WeibusQueueClient>>();
		queueClusterMap.put("0", queueCluster);
		return create(queueClusterMap, hashConfig, dataConfig);
	}
	public static QueueWriteStrategy create(Map<String, List<WeibusQueueClient>> queueClusterMap
			, HashConfig hashConfig
			, DataConfig dataConfig) {
	    if (queueClusterMap == null || queueClusterMap.size() == 0) {
            WeibusLogger.error("create queue write strategy failed, queue cluster is null");
            return null;
	    }
		if(hashConfig==null){
			WeibusLogger.warn("[weibus] create queue write strategy, hashConfig is null");
		}else{
			// Any algorithm other than random needs a hash key; without one, no strategy is built.
			if(hashConfig.getHashAlg()!=HashAlg.random
					&&(hashConfig.getHashKey()==null||hashConfig.getHashKey().isEmpty())){
				WeibusLogger.error("[weibus] create queue write strategy failed, please specify hashKey");
				return null;
			}
			if(hashConfig.getHashAlg()==HashAlg.random){
				return new RandomQueueWriteStrategy(queueClusterMap, hashConfig, dataConfig);
			}else if(hashConfig.getHashAlg()==HashAlg.crc32){
				return new Crc32QueueWriteStrategy(queueClusterMap, hashConfig, dataConfig);
			}
		}
		// A null HashConfig, or an algorithm that is neither random nor crc32, falls back to
		// random placement.
		return new RandomQueueWriteStrategy(queueClusterMap, hashConfig, dataConfig);
	}
	
}
