package com.weibo.weibus.queue.config;

import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.DataPackage;

/**
 * The format of a cluster's messages and which parts of them it keeps.
 */
public class DataConfig {
    /**
     * Chooses between JSON text and the protobuf bytes of WeibusMessage.
     */
    private DataFormat dataFormat;
    /**
     * Null until set; the example sets only the format.
     */
    private DataPackage dataPackage;

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public DataPackage getDataPackage() {
        return dataPackage;
    }

    public void setDataPackage(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }
}
