package com.weibo.weibus.queue.weiqueue;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * The options of an added message; the client sets none.
 */
public class MyStructMessageAddArg implements ThriftDataInterface.Struct {
    @Override
    public void write(TProtocol out) throws TException {
        // Only the start id is passed, so the struct carries no fields.
        ThriftDataInterface.writeFields(out, 1);
    }

    @Override
    public void read(TProtocol in) throws TException {
        // The result is dropped, since there are no fields to keep.
        ThriftDataInterface.readFields(in, 1);
    }
}
