/*
 * Checks MessageInterpreter, which is given an input format and package, an output format and
 * package, and an optional hash config. It turns raw data into a WeibusExtensionMessage holding
 * the converted data and a hash key. The tests cover json/pb conversion both ways and filtering by
 * data package. They also cover which field becomes the hash key, and passthrough when nothing
 * needs converting or the input does not parse.
 */
package com.weibo.weibus.interpreter;

import static com.weibo.weibus.QueueFixtures.data;
import static com.weibo.weibus.QueueFixtures.hash;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.DataPackage;
import com.weibo.weibus.model.HashAlg;
import com.weibo.weibus.model.WeibusExtensionMessage;
import com.weibo.weibus.model.WeibusMessage;

import org.junit.Test;

public class MessageInterpreterTest {
    /**
     * uid 1001 and bizId 7 differ, so each hash-key check shows which field was read. Both basic
     * data and data are set, so package filtering is visible.
     */
    private static WeibusMessage message() {
        WeibusMessage msg = new WeibusMessage();
        msg.setUid(1001);
        msg.setBizId(7);
        msg.setBasicData("basic");
        msg.setData("payload");
        return msg;
    }

    @Test
    public void convertsJsonToPbAndBackWithHashKeys() {
        MessageInterpreter toPb = new MessageInterpreter(data(DataFormat.json, DataPackage.notSpecify),
                data(DataFormat.pb, DataPackage.notSpecify), hash(HashAlg.crc32, "uid"));
        // With crc32 on "uid", the hash key is the uid as a string, "1001".
        WeibusExtensionMessage pb = toPb.process(message().toJson());
        assertEquals("1001", pb.getHashKey());
        WeibusMessage parsed = WeibusMessage.parserPb((byte[]) pb.getData());
        assertEquals(message().toJson(), parsed.toJson());

        // The hash field is written "BizId" here and still gives the bizId value "7".
        MessageInterpreter toJson = new MessageInterpreter(data(DataFormat.pb, DataPackage.notSpecify),
                data(DataFormat.json, DataPackage.notSpecify), hash(HashAlg.crc32, "BizId"));
        WeibusExtensionMessage json = toJson.process(pb.getData());
        assertEquals("7", json.getHashKey());
        // Converting json to pb and back reproduces the fixture's JSON exactly.
        assertEquals(message().toJson(), json.getData());
    }

    @Test
    public void filtersByDataPackage() {
        // A null hash config is accepted. onlyBasiData keeps basicData and leaves data null.
        MessageInterpreter basicOnly = new MessageInterpreter(data(DataFormat.json, DataPackage.notSpecify),
                data(DataFormat.json, DataPackage.onlyBasiData), null);
        WeibusMessage basic = WeibusMessage.parserJson((String) basicOnly.process(message().toJson()).getData());
        assertEquals("basic", basic.getBasicData());
        assertNull(basic.getData());

        MessageInterpreter dataOnly = new MessageInterpreter(data(DataFormat.pb, DataPackage.notSpecify),
                data(DataFormat.pb, DataPackage.onlyData), hash(HashAlg.random, "uid"));
        WeibusExtensionMessage processed = dataOnly.process(message().toPb());
        WeibusMessage onlyData = WeibusMessage.parserPb((byte[]) processed.getData());
        assertNull(onlyData.getBasicData());
        assertEquals("payload", onlyData.getData());
        assertNull(processed.getHashKey());
    }

    @Test
    public void passesThroughWhatNeedsNoConversionOrDoesNotParse() {
        byte[] pb = message().toPb();
        MessageInterpreter same = new MessageInterpreter(data(DataFormat.pb, DataPackage.notSpecify),
                data(DataFormat.pb, DataPackage.notSpecify), hash(HashAlg.random, null));
        // Same format and package in and out: the very same array instance comes back, not a copy.
        assertSame(pb, same.process(pb).getData());

        MessageInterpreter fromJson = new MessageInterpreter(data(DataFormat.json, DataPackage.notSpecify),
                data(DataFormat.pb, DataPackage.notSpecify), hash(HashAlg.crc32, "uid"));
        // Text that does not parse as a JSON message is passed on unchanged, with no hash key.
        WeibusExtensionMessage untouched = fromJson.process("not a message");
        assertEquals("not a message", untouched.getData());
        assertNull(untouched.getHashKey());

        MessageInterpreter fromPb = new MessageInterpreter(data(DataFormat.pb, DataPackage.notSpecify),
                data(DataFormat.json, DataPackage.notSpecify), null);
        // JSON bytes read as pb do not parse, so bytes with the same content come back; only equal
        // content is required, not the same array.
        byte[] garbage = "{\"uid\":1}".getBytes();
        assertArrayEquals(garbage, (byte[]) fromPb.process(garbage).getData());
    }
}
