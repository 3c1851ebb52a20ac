/*
 * The two dispatch kinds, local and remote, a setting can name.
 */
package com.weibo.weibus.model;

public enum ProcessType {
    localDispatch, remoteDispatch
}
