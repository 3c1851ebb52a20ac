/*
 * Carries one topic message and its position through the ThriftDataInterface helpers, writing and
 * reading message then pos from id 1.
 */
package com.weibo.weibus.queue.weiqueue;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * One message of a topic and its position there.
 */
public class MyStructMessage implements ThriftDataInterface.Struct {
    public String message;
    public long pos;

    @Override
    public void write(TProtocol out) throws TException {
        ThriftDataInterface.writeFields(out, 1, message, pos);
    }

    @Override
    public void read(TProtocol in) throws TException {
        // The casts rely on the values coming back in the order listed here and in write.
        Object[] values = ThriftDataInterface.readFields(in, 1, "", 0L);
        message = (String) values[0];
        pos = (Long) values[1];
    }
}
