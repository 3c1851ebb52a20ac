package com.weibo.weibus.model;

/**
 * A message already encoded for its target queue, with the key to hash it by.
 */
public class WeibusExtensionMessage {
    private Object data;
    private String hashKey;

    /**
     * The hash key is left null.
     */
    public WeibusExtensionMessage(Object data) {
        this(data, null);
    }

    public WeibusExtensionMessage(Object data, String hashKey) {
        this.data = data;
        this.hashKey = hashKey;
    }

    public Object getData() {
        return data;
    }

    public String getHashKey() {
        return hashKey;
    }
}
