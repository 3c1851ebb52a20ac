/*
 * Message encodings a DataConfig can name; the example picks json.
 */
package com.weibo.weibus.model;

public enum DataFormat {
    json, pb
}
