/*
 * Tells commons-pool how to make, check and destroy ThriftConnection objects for one endpoint and
 * timeout.
 */
package com.weibo.weibus.thrift;

import com.weibo.weibus.model.Endpoint;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class ThriftConnectionObjectFactory<T> extends BasePoolableObjectFactory {

	private Class<T> thriftClass;

	private int timeout;

	private Endpoint endpoint;

	public ThriftConnectionObjectFactory(Class<T> thriftClass, Endpoint endpoint, int timeout) {
		this.thriftClass = thriftClass;
		this.endpoint = endpoint;
		this.timeout = timeout;
	}

    public Object makeObject() throws Exception {
        ThriftConnection<T> connection = new ThriftConnection<T>(thriftClass,endpoint,timeout);
        // An open failure is only logged, so the pool can receive an unopened connection that
        // validateObject rejects when it is returned.
        connection.open();
        return connection;
	}

    /**
     * A connection whose open failed, or that was closed, is dropped from the pool.
     */
    @SuppressWarnings("unchecked")
    public boolean validateObject(Object obj) {
        return ((ThriftConnection<T>) obj).isOpen();
    }

    /**
     * Closes the transport when the pool discards a connection.
     */
    @SuppressWarnings("unchecked")
    public void destroyObject(Object obj) throws Exception {
        ((ThriftConnection<T>) obj).close();
    }
}
