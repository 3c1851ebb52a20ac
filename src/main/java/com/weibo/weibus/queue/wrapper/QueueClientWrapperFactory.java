/*
 * Builds WeibusQueueClient wrappers at three levels: a map of named endpoint lists, one list, and
 * a single endpoint, with each level calling the next. For a single endpoint it creates a
 * QueueClient through QueueClientFactory and picks the wrapper from that client's queue class. Any
 * exception stops the whole build, so a caller gets every wrapper or none.
 */
package com.weibo.weibus.queue.wrapper;

import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.client.QueueClient;
import com.weibo.weibus.queue.client.QueueClientFactory;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 构建client的WeibusQueueClient wrapper
 *
 */
public class QueueClientWrapperFactory {

	/**
	 * create wrapper clients by addresses config
	 */
	public static Map<String, List <WeibusQueueClient>> create (Map<String, List<Endpoint>> endpoints, QueueConfig queueConfig,
		DataConfig dataConfig) throws Exception {

		// Keeps the input's keys; a null or empty map yields an empty map, not null.
		Map<String, List <WeibusQueueClient>> clients = new HashMap<String, List<WeibusQueueClient>>();

		if (endpoints != null && endpoints.size() > 0) {
			Iterator<String> it = endpoints.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				clients.put(key, create(endpoints.get(key), queueConfig,dataConfig));
			}
		}
		return clients;
	}

    /**
     * create clients of single queue by addresses
     */
	public static List <WeibusQueueClient> create(List<Endpoint> endpoints, QueueConfig queueConfig,
		DataConfig dataConfig) throws Exception {

		// Preserves endpoint order; a null or empty list yields an empty list.
		List <WeibusQueueClient> clients = new ArrayList<WeibusQueueClient>();

		if (endpoints != null && endpoints.size() > 0) {
			for (Endpoint endpoint:endpoints) {
				clients.add(create(endpoint,queueConfig,dataConfig));
			}
		}

		return clients;
	}

	public static WeibusQueueClient create(Endpoint endpoint, QueueConfig queueConfig,
		DataConfig dataConfig) throws Exception {

		// The client is created first because the queue class is read from it.
		QueueClient queueClient = QueueClientFactory.create(endpoint,queueConfig);
		return buildQueueClientWrapper(queueClient,dataConfig);
	}

	private static WeibusQueueClient buildQueueClientWrapper(QueueClient queueClient, DataConfig dataConfig)
		throws Exception {
		if (queueClient.getQueueClass() == QueueClass.normal) {
			return new NormalQueueClientWraper(queueClient,dataConfig);
		} else if (queueClient.getQueueClass() == QueueClass.pubsub) {
			// The pubsub wrapper is returned without init being called, so it reads from the
			// position that its strategy holds.
			return new PubsubQueueClientWrapper(queueClient,dataConfig);
		} else {
			// A queue class other than normal or pubsub is rejected, and its name goes into the
			// message.
			throw new Exception( new StringBuilder(64).append("invalid queue class=")
				.append(queueClient.getQueueClass()).toString());
		}

	}

}
