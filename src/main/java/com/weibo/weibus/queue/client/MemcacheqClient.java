/*
 * Uses a VikaCacheClient as a plain queue on a memcacheq server. The constructor validates the
 * endpoint, then configures and starts the cache client from QueueConfig. Reads fetch the key
 * topic#appId, or topic alone when appId is empty. The position-aware read uses iget and parses
 * the position out of the returned key. Writes store data under the bare topic.
 */
package com.weibo.weibus.queue.client;

import com.weibo.weibus.cache.driver.VikaCacheClient;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueClass;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.utils.WeibusLogger;

import java.util.Map;

/**
 * Description: memcacheq客户端封装类.
 * 
 */
public class MemcacheqClient extends QueueClient {
	private static final String MCQ_KEY_TOPIC_APPID_SPLIT_CHAR = "#";
	private static final String MCQ_KEY_TOPIC_POSITION_SPLIT_CHAR = ":";
	private static final long DEFAULT_POSITION = -1;
	private VikaCacheClient mcqClient;

	public MemcacheqClient(Endpoint endpoint, QueueConfig queueConfig) {
		super(endpoint, queueConfig);
		init();
	}
	
	/**
	 * A null endpoint, an empty host or a non-positive port only logs an error and returns,
	 * leaving mcqClient unset, and every later get or set goes through that client.
	 */
	private void init() {
		if (endpoint == null || endpoint.getHost() == null
				|| endpoint.getHost().isEmpty() || endpoint.getPort() <= 0) {
			WeibusLogger
					.error(new StringBuilder(128)
							.append("[weibus-mcq] init memcacheq client failed, ")
							.append("invalid host or port,")
							.append(endpoint));
			return;
		}

		mcqClient = new VikaCacheClient();
		mcqClient.setMinSpareConnections(queueConfig.getMinSpareConnections());
		mcqClient.setMaxSpareConnections(queueConfig.getMaxSpareConnections());

		mcqClient.setCompressEnable(queueConfig.isCompressEnable());
		mcqClient.setPrimitiveAsString(queueConfig.isPrimitiveAsString());
		
		mcqClient.setServerPort(endpoint.toString());
		
		mcqClient.init();
	}

	@Override
	public QueueMessage get(String topic, String appId) throws Exception {
		String key = buildMcqKey(topic, appId);
		Object obj = mcqClient.get(key);
		// A miss returns null rather than an empty message.
		if (obj != null) { return new QueueMessage(obj); }
		
		return null;
	}
	
	@Override
	public QueueMessage get(String topic, String appId, boolean includePosition) throws Exception {
		String key = buildMcqKey(topic, appId);
		
		if (includePosition) {
			// iget hands back the stored key along with the value, and the position is read from
			// that key; a null entry or a null value both count as a miss.
			Map.Entry<String, Object> data = mcqClient.iget(key);
			if (data != null && data.getValue() != null) {
				long position = getMcqPosition(data.getKey());
				return new QueueMessage(data.getValue(), position);
			}
			return null;
		} else {
			return get(topic, appId);
		}
	}
	
	@Override
	public boolean set(String topic, Object data) throws Exception {
		boolean isSuccess = false;
		
		if (topic == null || topic.isEmpty()) {
			WeibusLogger.warn("[weibus-mcq] set to weibus failed, topic is null or empty");
		} else {
			// The key here is the topic as given, without the #appId suffix that reads add; a
			// failed set logs a warning and returns false instead of throwing.
			isSuccess = mcqClient.set(topic, data);
			if (!isSuccess) {
				WeibusLogger.warn(new StringBuilder()
						.append("[weibus-mcq] set to weibus failed,")
						.append(" topic=").append(topic)
						.append(" endpoint=").append(endpoint.toString())
						.append(" data=").append(data));
			} else {
				if (WeibusLogger.isDebugEnabled()) {
					WeibusLogger.debug(new StringBuilder()
							.append("[weibus-mcq] set to weibus success,")
							.append(" topic=").append(topic)
							.append(" endpoint=").append(endpoint.toString())
							.append(" data=").append(data));
				}
			}
		}
		return isSuccess;
	}
	
	@Override
	public QueueClass getQueueClass() {
		return QueueClass.normal;
	}
	
	/**
	 * 获取key中的position
	 * @param key
	 * @return
	 */
	private long getMcqPosition(String key) {
		// Examples: "q:42" gives 42; "q:x" fails to parse, is logged and gives -1; "q:" splits
		// into one element, so index 1 throws, is caught and gives -1; a key without ':' gives -1.
		if (key != null && key.contains(MCQ_KEY_TOPIC_POSITION_SPLIT_CHAR)) {
			try {
				return Long.parseLong(key.split(MCQ_KEY_TOPIC_POSITION_SPLIT_CHAR)[1]);
			} catch (Exception e) {
				WeibusLogger.error(new StringBuilder()
					.append("[weibus-mcq] key contains invalid position, key=")
					.append(key));
			}
			return DEFAULT_POSITION;
		}
		return DEFAULT_POSITION;
	}
	
	/**
	 * 根据topic和appId生成mcq的key
	 * @param topic
	 * @param appId
	 * @return
	 */
	private String buildMcqKey(String topic, String appId) {
		StringBuilder sb = new StringBuilder(64);
		sb.append(topic);
		// For topic "orders", appId "app1" gives "orders#app1", while a null or empty appId gives
		// "orders"; a null topic is appended as the text "null".
		if (appId != null && !appId.isEmpty()) {
			sb.append(MCQ_KEY_TOPIC_APPID_SPLIT_CHAR).append(appId);
		}
		return sb.toString();
	}
}
