/*
 * Implements a Thrift RPC client and server dispatcher for three calls (getMessage, addMessage,
 * stat) over any TProtocol, with no generated code. Client.call writes a CALL message whose body
 * is a struct of the arguments numbered from 1, flushes it, then reads the reply and returns its
 * field 0, or throws the TApplicationException carried by an EXCEPTION reply. Processor.process
 * runs the same path in reverse: it decodes the arguments by method name, invokes the Iface, and
 * writes a REPLY holding the result as field 0. writeFields and readFields are the codec that both
 * sides share; in readFields, the Java type of each default decides how its field is read.
 */
package com.weibo.weibus.queue.weiqueue;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The Thrift service of the pub/sub queue, written by hand in Thrift's binary encoding: a call's
 * arguments are fields 1..n of a struct, its result is field 0 of another.
 */
public class ThriftDataInterface {
    /**
     * One descriptor is shared by every writeFields call, and its name is left empty because
     * readFields matches fields by id alone.
     */
    static final TStruct STRUCT = new TStruct("");

    public interface Iface {
        MyStructMessageGetReturn getMessage(String topic, MyStructMessageGetArg arg) throws TException;

        int addMessage(String topic, MyStructMessage msg, MyStructMessageAddArg arg) throws TException;

        MyStructDictReturn stat(int type) throws TException;
    }

    /**
     * A struct that reads and writes its own fields.
     */
    public interface Struct {
        void write(TProtocol out) throws TException;

        void read(TProtocol in) throws TException;
    }

    public static class Client implements Iface {
        private final TProtocol protocol;
        /**
         * Incremented before each call, so the first call carries 1. Every call on a client writes
         * and reads through the one protocol.
         */
        private int seqid;

        public Client(TProtocol protocol) {
            this.protocol = protocol;
        }

        @Override
        public MyStructMessageGetReturn getMessage(String topic, MyStructMessageGetArg arg) throws TException {
            // The default return struct is filled in place by readFields, and it is returned as
            // constructed if the reply has no field 0.
            return (MyStructMessageGetReturn) call("getMessage", new MyStructMessageGetReturn(), topic, arg);
        }

        @Override
        public int addMessage(String topic, MyStructMessage msg, MyStructMessageAddArg arg) throws TException {
            // The Integer default 0 makes field 0 read as an i32, and it is what gets unboxed when
            // the reply lacks that field.
            return (Integer) call("addMessage", 0, topic, msg, arg);
        }

        @Override
        public MyStructDictReturn stat(int type) throws TException {
            // The int type is autoboxed to Integer, so writeFields sends it as i32 field 1, which
            // is what Processor reads for "stat".
            return (MyStructDictReturn) call("stat", new MyStructDictReturn(), type);
        }

        /**
         * Arguments become fields 1..n in order, and the result is read back from field 0 using
         * the given default's type. Example: addMessage sends topic as string field 1, msg as
         * struct field 2 and arg as struct field 3.
         */
        private Object call(String name, Object result, Object... args) throws TException {
            protocol.writeMessageBegin(new TMessage(name, TMessageType.CALL, ++seqid));
            writeFields(protocol, 1, args);
            protocol.writeMessageEnd();
            // Flushing pushes a buffered request onto the wire before the client blocks on reading
            // the reply.
            protocol.getTransport().flush();
            TMessage reply = protocol.readMessageBegin();
            if (reply.type == TMessageType.EXCEPTION) {
                // The exception body is read and the message ended before throwing, so the
                // protocol is positioned at the next message.
                TApplicationException e = TApplicationException.readFrom(protocol);
                protocol.readMessageEnd();
                throw e;
            }
            // With firstId 0 and one default, reply field 0 lands at index 0. Any other field id
            // falls outside the array and is skipped.
            Object value = readFields(protocol, 0, result)[0];
            protocol.readMessageEnd();
            return value;
        }
    }

    /**
     * Serves calls on a server's side, handing them to an Iface.
     */
    public static class Processor implements TProcessor {
        private final Iface iface;

        public Processor(Iface iface) {
            this.iface = iface;
        }

        @Override
        public void process(TProtocol in, TProtocol out) throws TException {
            TMessage call = in.readMessageBegin();
            Object result;
            if (call.name.equals("getMessage")) {
                // The "" default makes field 1 read as a string, and the struct default is filled
                // in place as field 2.
                Object[] args = readFields(in, 1, "", new MyStructMessageGetArg());
                result = iface.getMessage((String) args[0], (MyStructMessageGetArg) args[1]);
            } else if (call.name.equals("addMessage")) {
                Object[] args = readFields(in, 1, "", new MyStructMessage(), new MyStructMessageAddArg());
                result = iface.addMessage((String) args[0], (MyStructMessage) args[1], (MyStructMessageAddArg) args[2]);
            } else if (call.name.equals("stat")) {
                // The default 0 both selects i32 reading for field 1 and stands in as the type
                // when the caller sent no field 1.
                result = iface.stat((Integer) readFields(in, 1, 0)[0]);
            } else {
                // With no defaults, every field of the unknown call's body is skipped, so the
                // input is consumed up to its end before the exception reply is written.
                readFields(in, 1);
                result = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "unknown method " + call.name);
            }
            in.readMessageEnd();
            // Only the unknown-method case produces a TApplicationException here. Exceptions
            // thrown by the Iface leave process without writing a reply.
            if (result instanceof TApplicationException) {
                out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
                ((TApplicationException) result).write(out);
            } else {
                out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
                // A boxed Integer from addMessage goes out as i32 field 0, and a Struct goes out
                // as struct field 0. A null result writes an empty struct, and the client then
                // returns its default.
                writeFields(out, 0, result);
            }
            out.writeMessageEnd();
            out.getTransport().flush();
        }
    }

    /**
     * Writes a struct whose fields, numbered from firstId, hold strings, i32s, i64s or structs;
     * null values are left out.
     */
    static void writeFields(TProtocol out, int firstId, Object... values) throws TException {
        out.writeStructBegin(STRUCT);
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            // Field ids are positions offset by firstId and cast to short. For example, firstId 1
            // with three values gives ids 1, 2 and 3.
            short id = (short) (firstId + i);
            if (value instanceof String) {
                out.writeFieldBegin(new TField("", TType.STRING, id));
                out.writeString((String) value);
            } else if (value instanceof Integer) {
                out.writeFieldBegin(new TField("", TType.I32, id));
                out.writeI32((Integer) value);
            } else if (value instanceof Long) {
                out.writeFieldBegin(new TField("", TType.I64, id));
                out.writeI64((Long) value);
            } else if (value instanceof Struct) {
                out.writeFieldBegin(new TField("", TType.STRUCT, id));
                ((Struct) value).write(out);
            } else {
                // Nulls and unsupported types such as Boolean skip writeFieldEnd and write
                // nothing, but the value still uses up its id.
                continue;
            }
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    /**
     * Reads a struct written by writeFields. Each default gives its field's type and stands for
     * it when absent; a struct default is read in place. Unknown fields are skipped.
     */
    static Object[] readFields(TProtocol in, int firstId, Object... defaults) throws TException {
        // The clone is shallow, so struct defaults stay the caller's own objects, which is how a
        // struct default is "read in place".
        Object[] values = defaults.clone();
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            int i = field.id - firstId;
            // An id below firstId or past the last default yields null, and the field then falls
            // to skip.
            Object value = i >= 0 && i < values.length ? values[i] : null;
            // Both the default's Java type and the wire type must agree. A string arriving where
            // an Integer default sits is skipped, and the default is kept.
            if (value instanceof String && field.type == TType.STRING) {
                values[i] = in.readString();
            } else if (value instanceof Integer && field.type == TType.I32) {
                values[i] = in.readI32();
            } else if (value instanceof Long && field.type == TType.I64) {
                values[i] = in.readI64();
            } else if (value instanceof Struct && field.type == TType.STRUCT) {
                ((Struct) value).read(in);
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        return values;
    }
}
