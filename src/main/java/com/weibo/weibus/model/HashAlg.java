/*
 * Algorithms a HashConfig can name for picking a write's queue.
 */
package com.weibo.weibus.model;

public enum HashAlg {
    random, crc32
}
