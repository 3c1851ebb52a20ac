/*
 * Abstract base for a queue client tied to one endpoint; the client classes here hold lists of
 * these, as the wrapper factory builds them. Subclasses supply reads by key and client name, with
 * an optional blocking flag or a batch count, along with writes of any object. The base keeps only
 * the DataConfig, which later setDataConfig calls replace.
 */
package com.weibo.weibus.client;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.client.QueueClient;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.model.QueueMessage;

import java.util.List;

public abstract class WeibusQueueClient {
	private DataConfig dataConfig;

	public WeibusQueueClient(QueueClient queueClient, DataConfig dataConfig) {
		this.dataConfig = dataConfig;
	}

	public abstract QueueMessage get(String key, String clientName)
			throws Exception;

	public abstract QueueMessage get(String key, String clientName,
			boolean blocking) throws Exception;

	public abstract List<QueueMessage> getMulti(String key, String clientName,
			int count) throws Exception;

	public abstract boolean set(String key, Object value) throws Exception;

	public abstract Endpoint getEndpoint();

	public DataConfig getDataConfig() {
		return this.dataConfig;
	}

	public void setDataConfig(DataConfig dataConfig) {
		this.dataConfig = dataConfig;
	}
}
