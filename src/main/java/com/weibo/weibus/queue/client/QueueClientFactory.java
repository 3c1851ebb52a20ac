/*
 * Chooses the client class from the config's queue type: memcacheq2 and memcacheq3 both get
 * MemcacheqClient, and weique gets WeiqueueClient.
 */
package com.weibo.weibus.queue.client;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueType;

/**
 * Description: 根据queueConfig的类型，生成响应的client.
 * 
 */
public class QueueClientFactory {

	public static QueueClient create(Endpoint endpoint, QueueConfig queueConfig)
			throws Exception {
		if (queueConfig.getQueueType() == QueueType.memcacheq2
				|| queueConfig.getQueueType() == QueueType.memcacheq3) {
			return new MemcacheqClient(endpoint, queueConfig);
		} else if (queueConfig.getQueueType() == QueueType.weique) {
			return new WeiqueueClient(endpoint, queueConfig);
		} else {
			// Any other type, including a null one, fails with the type in the message instead of
			// returning null.
			throw new Exception(new StringBuilder(64)
					.append("invalid queue type=")
					.append(queueConfig.getQueueType()).toString());
		}
	}

}
