/*
 * Write strategy that maps a hash key to a queue index through its CRC32 checksum, so for a given
 * size equal keys land on the same index. With no key it falls back to a random index. Each thread
 * keeps its own CRC32 instance, which getCrc32Value resets before every use.
 */
package com.weibo.weibus.queue.strategy;

import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.HashConfig;
import com.weibo.weibus.utils.WeibusLogger;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class Crc32QueueWriteStrategy extends QueueWriteStrategy {

    /**
     * CRC32 holds running state, so giving each thread its own instance lets concurrent writers
     * hash without sharing one.
     */
    static ThreadLocal<CRC32> crc32Provider = new ThreadLocal<CRC32>() {
        @Override
        protected CRC32 initialValue() {
            return new CRC32();
        }

    };

    public Crc32QueueWriteStrategy() {
        super();
    }

    public Crc32QueueWriteStrategy(Map<String, List<WeibusQueueClient>> queueClusterMap, HashConfig hashConfig,
            DataConfig dataConfig) {
        super(queueClusterMap, hashConfig, dataConfig);
    }

    @Override
    protected int getHashIndex(String hashKey, int queueSize) {
        // Without a key there is nothing to hash, so any queue will do.
        if (hashKey == null) {
            return random.nextInt(queueSize);
        }
        // Divides before taking the remainder: a checksum of 10 with 4 queues gives 10/4=2, then
        // 2%4=2. The error value -1 gives index 0, because -1/4 truncates to 0.
        return (int) (getCrc32Value(hashKey) / queueSize) % queueSize;
    }

    public long getCrc32Value(String hashKey) {
        try {
            CRC32 crc = crc32Provider.get();
            // The instance is reused on this thread, so the reset clears the previous key before
            // this one's UTF-8 bytes are added.
            crc.reset();

            crc.update(hashKey.getBytes("utf-8"));
            long h = crc.getValue();
            if (h < 0) {
                h = (-1) * h;
            }
            return h;
        } catch (UnsupportedEncodingException e) {
            WeibusLogger.error(new StringBuilder(64).append("[weibus] get crc32 value, key=" + hashKey).toString(), e);
        }
        // Reached only after logging a failed UTF-8 encoding.
        return -1;
    }

    public static void main(String[] args) {
        Crc32QueueWriteStrategy strategy = new Crc32QueueWriteStrategy();
        System.out.println(strategy.getHashIndex("2359153122", 4));
        System.out.println(strategy.getHashIndex("1573230777", 4));
        System.out.println(strategy.getHashIndex("1417871505", 4));
        System.out.println(strategy.getHashIndex("2624771174", 4));
        System.out.println(strategy.getHashIndex("2260300632", 4));
        System.out.println(strategy.getCrc32Value("2087892833.cntuf") % 1024 / 64);
    }
}
