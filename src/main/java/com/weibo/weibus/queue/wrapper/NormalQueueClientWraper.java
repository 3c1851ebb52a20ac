/*
 * Wraps a normal-queue client and forwards get and set either to one fixed client or, when
 * isDomainAddress is true, to a client borrowed from endpointPool and handed back afterwards. The
 * constructor and setQueueClient both run init, so getEndpoint reports the client most recently
 * passed in. Reads record their elapsed time in LatencySummary.
 */
package com.weibo.weibus.queue.wrapper;

import com.weibo.api.client.balancer.EndpointPool;
import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.client.QueueClient;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.utils.LatencySummary;
import com.weibo.weibus.utils.WeibusLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * 普通队列的client封装 
 *
 */
public class NormalQueueClientWraper extends WeibusQueueClient {
	/**
	 * Chooses the path in get and set: true uses endpointPool, false uses the single queueClient.
	 */
	private boolean isDomainAddress = false;
	private Endpoint endpoint;
	private QueueClient queueClient;
	private EndpointPool<QueueClient> endpointPool;

	public NormalQueueClientWraper(QueueClient queueClient, DataConfig dataConfig) {
		super(queueClient,dataConfig);
		init(queueClient);
	}


	private void init(QueueClient queueClient) {
		this.queueClient = queueClient;
		this.endpoint = queueClient.getEndpoint();
	}

	@Override
	public QueueMessage get(String topic, String appId) throws Exception {
		return this.get(topic, appId, false);
	}

	@Override
	public QueueMessage get(String topic, String appId, boolean includePosition) throws Exception {
		// Stays null if the pooled read fails, so a failed pooled get returns null instead of
		// throwing.
		QueueMessage msg = null;
		long start = System.currentTimeMillis();
		//domain
		if (isDomainAddress) {
			com.weibo.api.client.balancer.Endpoint<QueueClient> poolClient = null;
			try {
				poolClient = endpointPool.borrowEndpoint();
				msg = poolClient.resourceClient.get(topic,appId,includePosition);
				// Reached only after a successful read; on failure the catch invalidates the
				// endpoint instead of returning it.
				endpointPool.returnEndpoint(poolClient);
			} catch (Exception e) {
                WeibusLogger.error("[weibus] get from queue by hostname failed,", e);
				endpointPool.invalidateEndpoint(poolClient);
			}
		} else {
			// Unlike the pooled path, an exception here reaches the caller and skips the latency
			// submit below.
			msg = queueClient.get(topic,appId,includePosition);
		}
		long end = System.currentTimeMillis();
		LatencySummary.submit(end - start);
		return msg;
	}

	@Override
	public List<QueueMessage> getMulti(String topic, String appId, int maxSize) throws Exception {
		throw new NotImplementedException();
	}

	@Override
	public boolean set(String topic, Object data) throws Exception {
		// Logs every set at info level, including the full data string.
		WeibusLogger.info("normal queue client set topic="+topic +" data=" + data);
		if(isDomainAddress){
			com.weibo.api.client.balancer.Endpoint<QueueClient> poolClient = null;
			try {
				poolClient = endpointPool.borrowEndpoint();
				boolean isSuccess = poolClient.resourceClient.set(topic, data);
				endpointPool.returnEndpoint(poolClient);

				return isSuccess;
			} catch (Exception e) {
                WeibusLogger.error("[weibus] set to queue by hostname failed,", e);
				endpointPool.invalidateEndpoint(poolClient);
				// A failed pooled write reports false, whereas the direct path below lets the
				// exception through.
				return false;
			}
		}else{
			return queueClient.set(topic, data);
		}
	}

	@Override
	public Endpoint getEndpoint() {
		return endpoint;
	}


	public void setQueueClient(QueueClient queueClient) {
		this.init(queueClient);
	}

	private void checkHostName(String hostName) {
		try {
			// Resolves the name by lookup; an unresolvable name is logged and turned into a
			// RuntimeException with no message.
			InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
            WeibusLogger.error("[weibus] invalid hostname=" + hostName);
			throw new RuntimeException();
		}
	}

    /**
     * Prints whether each string passes the IPv4/IPv6 address check; the hostname is not an
     * address, so the third prints false.
     */
    public static void main(String[] args) {
        InetAddressValidator validator = new InetAddressValidator();
        System.out.println(validator.isValid("203.0.113.1"));
        System.out.println(validator.isValid("203.0.113.1.1"));
        System.out.println(validator.isValid("queue.service.example"));
    }
}
