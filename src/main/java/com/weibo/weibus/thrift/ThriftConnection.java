/*
 * Holds one Thrift client to a host and port, using framed transport and the binary protocol. The
 * constructor finds the client class from the service interface and builds it on the transport
 * without opening it. Opening is a separate step whose failure is only logged, so callers check
 * isOpen.
 */
package com.weibo.weibus.thrift;

import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.utils.WeibusLogger;

import java.lang.reflect.Constructor;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * thrift connection
 */
public class ThriftConnection<T> {

	private TTransport transport;

	private T client;

	public ThriftConnection(Class<T> ifaceClass, Endpoint endPoint, int timeout) throws Exception {
		TSocket socket = new TSocket(endPoint.getHost(), endPoint.getPort(), timeout);
		transport = new TFramedTransport(socket);
		client = createClient(ifaceClass);
	}

	public void open() {
		if (transport.isOpen()) {
			return;
		}

		try {
			transport.open();
		} catch (TTransportException e) {
            WeibusLogger.error("open thrift connection failed,", e);
		}
	}

	public T getClient() {
		return client;
	}

	public boolean isOpen() {
		return transport.isOpen();
	}

	public void close() {
		transport.close();
	}

	@SuppressWarnings("unchecked")
	private final Class<T> findClass(Class<T> ifaceClass) throws Exception {
		String className = null;
		try {
			String name = ifaceClass.getName();
			int index = name.indexOf('$');
			// Takes the name up to and including the first '$' and appends Client, so a.Svc$Iface
			// becomes a.Svc$Client.
			className = name.substring(0, index + 1) + "Client";
			return (Class<T>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new Exception("can not find class by name:" + className);
		}
	}

	private T createClient(Class<T> clientClass) throws Exception {
		try {
			TProtocol protocol = new TBinaryProtocol(transport);
			clientClass = findClass(clientClass);
			// The found class needs a public constructor that takes a TProtocol.
			Constructor<T> constructor = clientClass.getConstructor(TProtocol.class);
			return constructor.newInstance(protocol);
		} catch (Exception e) {
			WeibusLogger.error("create thrift client failed,", e);
			throw e;
		}
	}
}
