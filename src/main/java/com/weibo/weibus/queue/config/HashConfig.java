package com.weibo.weibus.queue.config;

import com.weibo.weibus.model.HashAlg;

/**
 * How a write picks its queue: the algorithm and the message field ("uid" or "bizid") it hashes.
 */
public class HashConfig {
    private HashAlg hashAlg;
    /**
     * The field name as text; no check is made here that it is "uid" or "bizid".
     */
    private String hashKey;

    public HashAlg getHashAlg() {
        return hashAlg;
    }

    public void setHashAlg(HashAlg hashAlg) {
        this.hashAlg = hashAlg;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }
}
