/*
 * The two queue classes, normal and pubsub, a setting can name.
 */
package com.weibo.weibus.queue.model;

public enum QueueClass {
    normal, pubsub
}
