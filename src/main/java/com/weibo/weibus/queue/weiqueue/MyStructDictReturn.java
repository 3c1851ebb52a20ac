/*
 * Hand-codes a Thrift struct whose field 1 is an optional map of strings. write emits the field
 * only when result is non-null, then the stop marker. read fills result from field 1 and skips any
 * other field, and if field 1 is absent, result keeps its previous value.
 */
package com.weibo.weibus.queue.weiqueue;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * The queue's statistics, in field 1 as a map of strings.
 */
public class MyStructDictReturn implements ThriftDataInterface.Struct {
    public Map<String, String> result;

    @Override
    public void write(TProtocol out) throws TException {
        out.writeStructBegin(ThriftDataInterface.STRUCT);
        if (result != null) {
            // The empty field name does no harm, because only the id and the type go over the wire
            // in Thrift's binary and compact protocols.
            out.writeFieldBegin(new TField("", TType.MAP, (short) 1));
            out.writeMapBegin(new TMap(TType.STRING, TType.STRING, result.size()));
            for (Map.Entry<String, String> entry : result.entrySet()) {
                out.writeString(entry.getKey());
                out.writeString(entry.getValue());
            }
            out.writeMapEnd();
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    @Override
    public void read(TProtocol in) throws TException {
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            // A field 1 of any other type is skipped, not read as a map.
            if (field.id == 1 && field.type == TType.MAP) {
                TMap map = in.readMapBegin();
                result = new HashMap<String, String>();
                for (int i = 0; i < map.size; i++) {
                    // Java evaluates the arguments left to right, so the key is read before its
                    // value, matching write.
                    result.put(in.readString(), in.readString());
                }
                in.readMapEnd();
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
    }
}
