/*
 * Queue server kinds a QueueConfig names; the example uses memcacheq2.
 */
package com.weibo.weibus.queue.model;

public enum QueueType {
    memcacheq2, memcacheq3, weique
}
