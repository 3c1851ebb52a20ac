package com.weibo.weibus.queue.client;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueClass;
import com.weibo.weibus.queue.model.QueueMessage;

/**
 * Description: 队列客户端抽象类.

 * 
 */
public abstract class QueueClient {
	/**
	 * Shared by all subclasses and may be replaced through setEndpoint after construction.
	 */
	protected Endpoint endpoint;
	protected QueueConfig queueConfig;
	
	/**
	 * Neither argument is checked here, so each subclass decides how to handle a null endpoint or
	 * config.
	 */
	public QueueClient(Endpoint endpoint, QueueConfig queueConfig) {
		this.endpoint = endpoint;
		this.queueConfig = queueConfig;
	}
	
	/**
	 * 根据topic和appId获取消息
	 * @param topic
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public abstract QueueMessage get(String topic, String appId)
			throws Exception;
	
	/**
	 * 根据topic和appId获取消息，可选是否带上位置返回
	 * @param topic
	 * @param appId
	 * @param includePosition
	 * @return
	 * @throws Exception
	 */
	public abstract QueueMessage get(String topic, String appId, boolean includePosition)
			throws Exception;
	
	/**
	 * 设置消息到当前队列中
	 * @param topic
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public abstract boolean set(String topic, Object data) throws Exception;
	
	/**
	 * 获取当前队列类型
	 * @return
	 */
	public abstract QueueClass getQueueClass();
	
	public Endpoint getEndpoint() {
		return endpoint;
	}
	
	/**
	 * Swapping the endpoint does not rebuild a connection that a subclass has already created from
	 * the old one.
	 */
	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}
}
