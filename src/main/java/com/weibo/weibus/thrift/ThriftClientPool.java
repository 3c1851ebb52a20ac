/*
 * Keeps a commons-pool pool of Thrift connections to one endpoint and exposes them through a
 * dynamic proxy of the service interface. Each call on the proxy borrows a connection and invokes
 * the same method on its client. It then returns the connection, or invalidates it after a
 * transport error. get, put and invalidate can also be called directly, pairing each borrow with a
 * put or an invalidate.
 */
package com.weibo.weibus.thrift;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.utils.WeibusLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.transport.TTransportException;

/**
 * thrift client pool
 */
public class ThriftClientPool<T> {

	public static final int DEFAULT_POOLCONFIG_MAXACTIVE = 50;
	public static final int DEFAULT_POOLCONFIG_MAXIDLE = 10;
	public static final int DEFAULT_POOLCONFIG_MINIDLE = 1;
	/**
	 * Milliseconds a borrow waits, when all 50 connections are in use, before it fails.
	 */
	public static final int DEFAULT_POOLCONFIG_MAXWAIT = 3000;

	/**
	 * Socket timeout in milliseconds given to each new connection.
	 */
	public static final int DEFAUTL_THRIFT_CONNECT_TIMEOUT = 2000;

	private GenericObjectPool pool;

	private Class<T> thriftClass;

	public ThriftClientPool(Class<T> thriftClass, Endpoint endpoint) {
		GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();
		poolConfig.maxActive = DEFAULT_POOLCONFIG_MAXACTIVE;
		poolConfig.maxIdle = DEFAULT_POOLCONFIG_MAXIDLE;
		poolConfig.minIdle = DEFAULT_POOLCONFIG_MINIDLE;
		poolConfig.maxWait = DEFAULT_POOLCONFIG_MAXWAIT;
		poolConfig.testOnBorrow = false;
		// Connections are checked with isOpen on return, not on borrow, so a connection whose open
		// failed can be handed out once before the pool drops it.
		poolConfig.testOnReturn = true;
		// FIFO order spreads use across idle connections instead of always reusing the newest.
		poolConfig.lifo = false;
		poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;

		this.thriftClass = thriftClass;
		pool = new GenericObjectPool(new ThriftConnectionObjectFactory<T>(thriftClass, endpoint, DEFAUTL_THRIFT_CONNECT_TIMEOUT),
				poolConfig);
	}

	public ThriftConnection<T> get() throws Exception {
		try {
			return (ThriftConnection<T>) pool.borrowObject();
		} catch (Exception e) {
			WeibusLogger.error("borrow connection from thrift client pool failed,", e);
			throw e;
		}
	}

	public void put(ThriftConnection<T> connection) {
		try {
			pool.returnObject(connection);
		} catch (Exception e) {
			WeibusLogger.error("put connection to thrift client pool failed,", e);
		}
	}

	public void invalidate(ThriftConnection<T> connection) {
		try {
			pool.invalidateObject(connection);
		} catch (Exception e) {
			WeibusLogger.error("invalidate connection of thrift client pool failed,", e);
		}
	}

	public void close() {
		try {
			// clear destroys idle connections first; close then stops further borrowing.
			pool.clear();
			pool.close();
		} catch (Exception e) {
			WeibusLogger.warn("thrift client pool error when close,", e);
		}
	}

	@SuppressWarnings("unchecked")
	public T getProxyInstance() {
		return (T) Proxy.newProxyInstance(ThriftClientPool.class.getClassLoader(),
				new Class[] { this.thriftClass }, new InvokeHandler());
	}

	public class InvokeHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			ThriftConnection<T> conn = null;
			boolean broken = false;
			try {
				conn = get();
				return method.invoke(conn.getClient(), args);
			} catch (InvocationTargetException e) {
				// The client's own error is rethrown, unwrapped; after a transport error the
				// connection is no longer usable.
				WeibusLogger.error("invoke failed", e.getCause());
				broken = e.getCause() instanceof TTransportException;
				throw e.getCause();
			} catch (Exception e) {
				WeibusLogger.error("invoke failed", e);
				throw e;
			} finally {
				if (conn != null && broken) {
					invalidate(conn);
				} else if (conn != null) {
					put(conn);
				}
			}
		}
	}

    public static void main(String[] args) {
    }
}
