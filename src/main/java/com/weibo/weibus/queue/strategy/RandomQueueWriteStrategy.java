/*
 * Write strategy that ignores the hash key and picks a uniformly random index below the given
 * size.
 */
package com.weibo.weibus.queue.strategy;

import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.HashConfig;

import java.util.List;
import java.util.Map;

public class RandomQueueWriteStrategy extends QueueWriteStrategy {
	public RandomQueueWriteStrategy() {
		super();
	}
	public RandomQueueWriteStrategy(Map<String,List<WeibusQueueClient>> queueClusterMap
			, HashConfig hashConfig
			, DataConfig dataConfig) {
		super(queueClusterMap,hashConfig,dataConfig);
	}
	/**
	 * Keyless convenience form. Like the other form it needs a size of at least 1, since
	 * Random.nextInt rejects zero or less.
	 */
	public int getHashIndex(int listSize){
		return getHashIndex(null, listSize);
	}
	protected int getHashIndex(String hashKey,int listSize){
		return random.nextInt(listSize);
	}
}
