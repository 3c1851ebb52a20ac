/*
 * Choices for DataConfig's dataPackage: which message parts a cluster keeps.
 */
package com.weibo.weibus.model;

public enum DataPackage {
    notSpecify, onlyBasiData, onlyData
}
