/*
 * Converts a message read from a source queue into the form a target queue expects. process first
 * asks isNeedProcess whether the format, package mode or hash settings would change anything; if
 * not, or if the input is null or fails to parse, the original data is wrapped unchanged.
 * Otherwise parserData decodes the data by the source format, the package mode strips the basic
 * data or the data, a hash key is taken from the uid or bizid, and the message is re-encoded as
 * json or pb for the target. The three configs are fixed at construction and read on every call.
 */
package com.weibo.weibus.interpreter;

import com.weibo.weibus.model.DataFormat;
import com.weibo.weibus.model.DataPackage;
import com.weibo.weibus.model.HashAlg;
import com.weibo.weibus.model.WeibusExtensionMessage;
import com.weibo.weibus.model.WeibusMessage;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.config.HashConfig;
import com.weibo.weibus.utils.WeibusLogger;

/**
 * 消息解释器，根据source和target的格式，对消息进行相应的解释
 *
 */
public class MessageInterpreter {
    //源消息格式
    private DataConfig sourceDataConfig;

    /**
     * Target format and package mode, used both to filter the parsed message and to choose how it
     * is re-encoded.
     */
    private DataConfig targetDataConfig;

    //根据key做hash的配置信息
    private HashConfig targetHashConfig;

    /**
     * A null source or target config makes isNeedProcess false, so process passes every input
     * through; a null hash config only means no hash key is produced.
     */
    public MessageInterpreter(DataConfig sourceDataConfig, DataConfig targetDataConfig, HashConfig targetHashConfig) {
        this.sourceDataConfig = sourceDataConfig;
        this.targetDataConfig = targetDataConfig;
        this.targetHashConfig = targetHashConfig;
    }

    public WeibusExtensionMessage process(Object data) {
        //判断消息是否需要处理
        if(data != null && isNeedProcess()) {
            WeibusMessage message = parserData(data);
            // A parse that yields null falls back to the same pass-through result as an
            // unprocessed message, with no hash key.
            if(message == null) {
                return new WeibusExtensionMessage(data);
            }

            //数据过滤
            String hashKey = null;
            if (targetDataConfig.getDataPackage() != DataPackage.notSpecify) {
                // onlyBasiData keeps the basic data by clearing the data, and onlyData keeps the
                // data by clearing the basic data; any other package value leaves both in place.
                if(targetDataConfig.getDataPackage() == DataPackage.onlyBasiData) {
                    message.setData(null);
                } else if(targetDataConfig.getDataPackage() == DataPackage.onlyData) {
                    message.setBasicData(null);
                }
            }

            //判断hash key属性
            if(targetHashConfig != null && targetHashConfig.getHashAlg() != HashAlg.random
                    && targetHashConfig.getHashKey() != null && !targetHashConfig.getHashKey().isEmpty()) {
                String key = targetHashConfig.getHashKey();
                // The key name is matched case-insensitively, so "UID" and "uid" both select
                // getUid(); any name other than uid or bizid logs an error and leaves hashKey
                // null.
                if(key.equalsIgnoreCase("uid")) {
                    hashKey = String.valueOf(message.getUid());
                } else if(key.equalsIgnoreCase("bizid")){
                    hashKey = String.valueOf(message.getBizId());
                } else {
                    WeibusLogger.error("message interpreter get hash key failed, invalid hash key " + key);
                }
            }

            //重新构建消息
            if(targetDataConfig.getDataFormat() == DataFormat.json) {
                return new WeibusExtensionMessage(message.toJson(), hashKey);
            } else {
                return new WeibusExtensionMessage(message.toPb(), hashKey);
            }
        }
        return new WeibusExtensionMessage(data);
    }

    /**
     * A json source is parsed from the data's String.valueOf text; any other source format casts
     * the data to byte[], which throws ClassCastException for other types.
     */
    private WeibusMessage parserData(Object data) {
        WeibusMessage msg = null;
        if(sourceDataConfig.getDataFormat() == DataFormat.json) {
            msg = WeibusMessage.parserJson(String.valueOf(data));
        } else {
            msg = WeibusMessage.parserPb((byte[]) data);
        }
        return msg;
    }

    /**
     * Returns false when a config is missing or nothing would change: same format on both sides,
     * notSpecify package, and no usable hash key (null hash config, random algorithm, or null or
     * empty key). Any single difference, such as a json source with a pb target, makes it true.
     */
    private boolean isNeedProcess() {
        if(sourceDataConfig == null || targetDataConfig == null) {
            return false;
        }
        //如果不需要特殊处理，就不需要重新构建消息，省资源
        if(sourceDataConfig.getDataFormat() == targetDataConfig.getDataFormat()
                && targetDataConfig.getDataPackage() == DataPackage.notSpecify
                && (targetHashConfig == null
                || targetHashConfig.getHashAlg() == HashAlg.random
                || targetHashConfig.getHashKey() == null
                || targetHashConfig.getHashKey().isEmpty())) {
            return false;
        }
        return true;
    }
}
