/*
 * Hand-codes a Thrift struct whose field 1 is a list of MyStructMessage, and each element writes
 * and reads itself. A null list is left out entirely, while an empty one is written with size 0. A
 * fresh reader therefore ends up with null or with an empty list to match. read skips any other
 * field.
 */
package com.weibo.weibus.queue.weiqueue;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * The messages that a getMessage call found, in field 1 as a list.
 */
public class MyStructMessageGetReturn implements ThriftDataInterface.Struct {
    public List<MyStructMessage> messages;

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(ThriftDataInterface.STRUCT);
        if (messages != null) {
            out.writeFieldBegin(new TField("", TType.LIST, (short) 1));
            // Elements are declared as STRUCT, matching how read builds each one with
            // MyStructMessage.read.
            out.writeListBegin(new TList(TType.STRUCT, messages.size()));
            for (MyStructMessage message : messages) {
                message.write(out);
            }
            out.writeListEnd();
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            if (field.id == 1 && field.type == TType.LIST) {
                TList list = in.readListBegin();
                // Sized from the list header; a repeated field 1 replaces the earlier list.
                messages = new ArrayList<MyStructMessage>(list.size);
                for (int i = 0; i < list.size; i++) {
                    MyStructMessage message = new MyStructMessage();
                    message.read(in);
                    messages.add(message);
                }
                in.readListEnd();
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
    }
}
