/*
 * Sends maxnum and pos through the ThriftDataInterface helpers from id 1, in that order.
 */
package com.weibo.weibus.queue.weiqueue;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Asks for up to maxnum messages after position pos.
 */
public class MyStructMessageGetArg implements ThriftDataInterface.Struct {
    public int maxnum;
    public long pos;

    @Override
    public void write(TProtocol out) throws TException {
        ThriftDataInterface.writeFields(out, 1, maxnum, pos);
    }

    @Override
    public void read(TProtocol in) throws TException {
        // values[0] is cast to Integer and values[1] to Long, so this order must match write.
        Object[] values = ThriftDataInterface.readFields(in, 1, 0, 0L);
        maxnum = (Integer) values[0];
        pos = (Long) values[1];
    }
}
