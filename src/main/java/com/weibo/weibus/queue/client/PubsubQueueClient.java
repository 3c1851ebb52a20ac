package com.weibo.weibus.queue.client;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.queue.strategy.PositionHoldStrategy;

import java.util.List;

/**
 * Description: pub/sub客户端抽象类.
 * 
 */
public abstract class PubsubQueueClient extends QueueClient {
	/**
	 * Base for queues that are read by position instead of being consumed per reader.
	 */
	public PubsubQueueClient(Endpoint endpoint, QueueConfig queueConfig) {
		super(endpoint, queueConfig);		
	}
	
	/**
	 * positionHoldStrategy is accepted but not stored, so this constructor behaves like the
	 * two-argument one.
	 */
	public PubsubQueueClient(Endpoint endpoint, QueueConfig queueConfig,
			PositionHoldStrategy positionHoldStrategy) {
		super(endpoint, queueConfig);
	}
	
	/**
	 * 根据指定位置获取消息
	 * @param topic
	 * @param position
	 * @return
	 * @throws Exception
	 */
	public abstract QueueMessage get(String topic, long position) throws Exception;
	
	/**
	 * 获取默认位置的结果集，一般根据子类的策略确定
	 * @param topic
	 * @param maxSize
	 * @return
	 * @throws Exception
	 */
	public abstract List<QueueMessage> getMulti(String topic, int maxSize) throws Exception;
	
	/**
	 * 获取消息结果集
	 * @param topic
	 * @param position 起始位置
	 * @param maxSize 一次获取的返回结果的最大size
	 * @return
	 * @throws Exception
	 */
	public abstract List<QueueMessage> getMulti(String topic, long position, int maxSize) throws Exception;
	
	/**
	 * 获取当前最新queue的默认位置
	 * @return
	 */
	public abstract long getDefaultPosition();
}
