/*
 * Talks to a weique server over Thrift, taking a proxy from a pool bound to the endpoint on each
 * call. Every read ends in getMulti(topic, position, maxSize); single reads ask for one message
 * and keep the first. Reads without a position first look up the topic's start through
 * getDefaultPosition(topic). The appId and includePosition arguments are ignored, and writes send
 * the data's string form, counting a non-negative status as success.
 */
package com.weibo.weibus.queue.client;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.config.QueueConfig;
import com.weibo.weibus.queue.model.QueueClass;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.queue.weiqueue.MyStructDictReturn;
import com.weibo.weibus.queue.weiqueue.MyStructMessage;
import com.weibo.weibus.queue.weiqueue.MyStructMessageAddArg;
import com.weibo.weibus.queue.weiqueue.MyStructMessageGetArg;
import com.weibo.weibus.queue.weiqueue.MyStructMessageGetReturn;
import com.weibo.weibus.queue.weiqueue.ThriftDataInterface;
import com.weibo.weibus.thrift.ThriftClientPool;
import com.weibo.weibus.utils.ParserUtil;
import com.weibo.weibus.utils.WeibusLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * weique封装类.
 */
public class WeiqueueClient extends PubsubQueueClient {
	
	/** thrift客户端池. */
	private ThriftClientPool<ThriftDataInterface.Iface> pool;
	
	/** 默认单次返回最大大小 */
	private static final int DEFAULT_MAX_SIZE_EACH_REQUEST = 10;
	
	/** 第一个消息位置 */
	private static final int DEFAULT_FIRST_POSITION = -1;
	
	/** 最后一个消息在stats中的key名称, %s为topic */
	private static final String LAST_POS_KEY = "Storage_Queue_%s_LastPos";

	/** Topic whose last position getDefaultPosition() reads when no topic is given. */
	private static final String DEFAULT_TOPIC = "test1";
	
	public WeiqueueClient(Endpoint endpoint, QueueConfig queueConfig) {
		super(endpoint, queueConfig);
		// The pool is created once per client and shared by all calls through getThriftClient.
		pool = new ThriftClientPool<ThriftDataInterface.Iface>(ThriftDataInterface.Iface.class,
				this.endpoint);
	}

	@Override
	public QueueMessage get(String topic, String appId) throws Exception {
		//appId暂时无具体作用
		return get(topic, getDefaultPosition(topic));
	}
	
	@Override
	public QueueMessage get(String topic, String appId, boolean includePosition) throws Exception {
		return get(topic, appId);
	}

	@Override
	public QueueMessage get(String topic, long position) throws Exception {
		// Returns null when the server sends no messages; getMulti itself never returns null.
		List<QueueMessage> messages = getMulti(topic, position, 1);
		if (messages != null && messages.size() > 0) {
			return messages.get(0);
		}
		
		return null;
	}
	
	/**
	 * 从默认位置获取多条消息，数量为默认单次最大大小
	 * @param topic
	 * @return
	 * @throws Exception
	 */
	public List<QueueMessage> getMulti(String topic) throws Exception {
		// Costs two remote calls: one stats lookup for the position, then the fetch of up to ten
		// messages.
		return getMulti(topic, getDefaultPosition(topic), DEFAULT_MAX_SIZE_EACH_REQUEST);
	}
	
	/**
	 * 获取多条消息
	 * @param topic
	 * @param maxSize
	 * @return
	 * @throws Exception
	 */
	public List<QueueMessage> getMulti(String topic, int maxSize) throws Exception {
		return getMulti(topic, getDefaultPosition(topic), maxSize);
	}
	
	public List<QueueMessage> getMulti(String topic, long position, int maxSize) throws Exception {
		MyStructMessageGetArg args = new MyStructMessageGetArg();
		args.maxnum = maxSize;
		args.pos = position;
		List<QueueMessage> messages = new ArrayList<QueueMessage>();
		ThriftDataInterface.Iface client = getThriftClient();
		// Exceptions from the pool or the remote call reach the caller here, unlike
		// getDefaultPosition, which logs and swallows them.
		MyStructMessageGetReturn result = client.getMessage(topic, args);
		List<MyStructMessage> structMessages = result.messages;
		// A null or empty message list gives an empty list, not null.
		if (structMessages != null && structMessages.size() > 0) {
			for (MyStructMessage msg : structMessages) {
				QueueMessage message = new QueueMessage(msg.message, msg.pos);
				messages.add(message);
			}
		}
		return messages;
	}

	@Override
	public boolean set(String topic, Object data) throws Exception {
		MyStructMessage msg = new MyStructMessage();
		// String.valueOf turns null into "null" and other objects into their toString, so the
		// payload always travels as text.
		msg.message = String.valueOf(data);
		int status = getThriftClient().addMessage(topic, msg, new MyStructMessageAddArg());
		return status >= 0;
	}

	@Override
	public QueueClass getQueueClass() {
		return QueueClass.pubsub;
	}
	
	@Override
	public long getDefaultPosition() {
		// Ignores the caller's topic; code that needs a given topic's tail must use
		// getDefaultPosition(topic).
		return getDefaultPosition(DEFAULT_TOPIC);
	}

	/**
	 * Reads the topic's last position from the stats.
	 */
	public long getDefaultPosition(String topic) {
		String lastPosKey = String.format(LAST_POS_KEY, topic);
		try {
			// The whole stats map is fetched on each call and searched for this topic's entry.
			MyStructDictReturn data = getThriftClient().stat(1);
			Map<String, String> result = data.result;
			if (result != null && result.size() > 0) {
				// A non-empty map without the key returns -1 silently; a null or empty map logs an
				// error first and also ends at -1.
				if (!result.containsKey(lastPosKey)) 
					return DEFAULT_FIRST_POSITION;
				// Example: if the entry for topic "orders" is "100", the result is 98, and a later
				// getMulti reads from 98.
				return ParserUtil.tryParseToLong(result.get(lastPosKey), DEFAULT_FIRST_POSITION) - 2 ;
			} else {
				WeibusLogger.error("weibus get latest postion failed, stats is null");
			}
		} catch (Exception e) {
			WeibusLogger.error("weibus get latest postion failed,", e);
		}
		return DEFAULT_FIRST_POSITION;
	}
	
	public String stats() throws Exception {
		// Unlike getDefaultPosition, failures here propagate to the caller.
		MyStructDictReturn data = getThriftClient().stat(1);
		Map<String, String> result = data.result;
		StringBuilder sb = new StringBuilder();
		if (result != null && result.size() > 0) {
			for (String key : result.keySet()) {
				// Each entry becomes "key:value" followed by a space and CRLF, in the map's
				// iteration order.
				sb.append(key).append(":").append(result.get(key)).append(" \r\n");
			}
		} else {
			sb.append("stat is null");
		}
		return sb.toString();
	}
	
	private ThriftDataInterface.Iface getThriftClient() throws Exception {
		return pool.getProxyInstance();
	}

	/**
	 * Manual check against a running queue: it reads from -1 and from the latest position, writes
	 * one message, reads again and prints the stats. Arguments host and port name the queue.
	 */
	public static void main(String[] args) throws Exception {
		// With fewer than two arguments a fixed built-in endpoint is used; a non-numeric port
		// throws NumberFormatException.
		Endpoint endpoint = args.length >= 2 ? new Endpoint(args[0], Integer.parseInt(args[1]))
				: new Endpoint("10.75.2.195", 9990);
		QueueConfig queueConfig = new QueueConfig();
	
		
		WeiqueueClient client = new WeiqueueClient(endpoint, queueConfig);
		
		String topic = "test1";
		System.out.println("pos:-1");
		// The second and final reads each call getDefaultPosition first, so they start from
		// whatever position the stats report at that moment.
		outputMessage(client.getMulti(topic, DEFAULT_FIRST_POSITION, 3));
		System.out.println("pos:latest");
		outputMessage(client.getMulti(topic, 3));
		System.out.println(client.set(topic, "ccc"));
		outputMessage(client.getMulti(topic));
		
		System.out.println(client.stats());
	}
	
	private static void outputMessage(List<QueueMessage> messages) {
		if (messages != null && messages.size() > 0) {
			for (QueueMessage msg : messages) {
				outputMessage(msg);
			}
		} else {
			System.out.println("result is null");
		}
	}
	
	/**
	 * Prints the position and data of one message, or a fixed line for null.
	 */
	private static void outputMessage(QueueMessage message) {
		System.out.println(
				message != null ? 
						" pos=" + message.getPosition() + " data=" + message.getData() :
						"message is null");
	}
}
