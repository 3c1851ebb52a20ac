/*
 * Converts a message of two longs and two strings to and from JSON and a hand-written protobuf
 * encoding. JSON goes through one shared Jackson mapper, and protobuf goes through
 * CodedOutputStream and CodedInputStream with fixed field numbers. The serializers turn an
 * IOException into IllegalStateException. Both parsers answer null on any failure instead of
 * throwing.
 */
package com.weibo.weibus.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A bus message, carried as JSON or as protobuf (uid = 1, bizId = 2, basicData = 3, data = 4).
 */
public class WeibusMessage {
    /**
     * These numbers are part of the stored bytes; changing one makes earlier messages parse to
     * null or into the wrong fields.
     */
    private static final int UID_FIELD = 1;
    private static final int BIZ_ID_FIELD = 2;
    private static final int BASIC_DATA_FIELD = 3;
    private static final int DATA_FIELD = 4;

    /**
     * NON_NULL drops a null basicData or data from the JSON; uid and bizId are primitives, so they
     * are always written, 0 included.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private long uid;
    private long bizId;
    private String basicData;
    private String data;

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] toPb() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            // Both longs are always written, so a message with uid 3 and bizId 0 starts with the
            // bytes 08 03 10 00.
            out.writeInt64(UID_FIELD, uid);
            out.writeInt64(BIZ_ID_FIELD, bizId);
            if (basicData != null) {
                out.writeString(BASIC_DATA_FIELD, basicData);
            }
            if (data != null) {
                out.writeString(DATA_FIELD, data);
            }
            // CodedOutputStream buffers internally; without flush the array could come out empty.
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers null when the text is not a message.
     */
    public static WeibusMessage parserJson(String json) {
        try {
            // Null text, malformed JSON and a property the class lacks all end here as null, the
            // last through Jackson's default of failing on unknown properties.
            return MAPPER.readValue(json, WeibusMessage.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Answers null when the bytes are not a message, or hold a field it does not know.
     */
    public static WeibusMessage parserPb(byte[] pb) {
        if (pb == null) {
            return null;
        }
        WeibusMessage msg = new WeibusMessage();
        CodedInputStream in = CodedInputStream.newInstance(pb);
        try {
            // readTag returns 0 at the end of the input, so an empty array yields a message with
            // uid 0, bizId 0 and null strings.
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                int field = WireFormat.getTagFieldNumber(tag);
                int type = WireFormat.getTagWireType(tag);
                // The field number and the wire type must both match, and a repeated field
                // overwrites the earlier value.
                if (field == UID_FIELD && type == WireFormat.WIRETYPE_VARINT) {
                    msg.uid = in.readInt64();
                } else if (field == BIZ_ID_FIELD && type == WireFormat.WIRETYPE_VARINT) {
                    msg.bizId = in.readInt64();
                } else if (field == BASIC_DATA_FIELD && type == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                    // Invalid UTF-8 throws an IOException here, which becomes null.
                    msg.basicData = in.readStringRequireUtf8();
                } else if (field == DATA_FIELD && type == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                    msg.data = in.readStringRequireUtf8();
                } else {
                    // Any other field rejects the whole message rather than being skipped.
                    return null;
                }
            }
            return msg;
        } catch (IOException e) {
            return null;
        }
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getBizId() {
        return bizId;
    }

    public void setBizId(long bizId) {
        this.bizId = bizId;
    }

    public String getBasicData() {
        return basicData;
    }

    public void setBasicData(String basicData) {
        this.basicData = basicData;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
