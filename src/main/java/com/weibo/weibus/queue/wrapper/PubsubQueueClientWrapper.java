/*
 * Reads a pub/sub queue by position. Each get or getMulti asks the client for messages at the
 * position held by positionHoldStrategy, then moves that position to the last message returned.
 * The position lives only in the strategy, so setPositionHoldStrategy makes later reads start from
 * the new strategy's position. A starting position is chosen by calling setPosition or
 * setUseDefaultPosition before init; calling them after init changes nothing until init runs
 * again. Writes go straight to the client.
 */
package com.weibo.weibus.queue.wrapper;

import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.client.PubsubQueueClient;
import com.weibo.weibus.queue.client.QueueClient;
import com.weibo.weibus.queue.config.DataConfig;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.queue.strategy.PositionHoldStrategy;
import com.weibo.weibus.queue.strategy.PositionHoldStrategyManager;

import java.util.List;

public class PubsubQueueClientWrapper extends WeibusQueueClient {

    private Endpoint endpoint;

    private PubsubQueueClient pubsubQueueClient;
    private PositionHoldStrategy positionHoldStrategy;

    /**
     * These flags are read only by init; isSetPosition lets position win even when it is 0.
     */
    private boolean useDefaultPosition = false;
    private boolean isSetPosition = false;
    private long position;


    public PubsubQueueClientWrapper(QueueClient queueClient, DataConfig dataConfig) {
        super(queueClient, dataConfig);
        // Throws ClassCastException if the client is not a PubsubQueueClient.
        setPubsubQueueClient((PubsubQueueClient) queueClient);
        positionHoldStrategy = PositionHoldStrategyManager.createDefaultStrategy();
       }
    
    public PubsubQueueClientWrapper(QueueClient queueClient, DataConfig dataConfig, PositionHoldStrategy positionHoldStrategy) {
		super(queueClient, dataConfig);
		setPubsubQueueClient((PubsubQueueClient) queueClient);
		this.positionHoldStrategy = positionHoldStrategy;
	}


	/**
	 * With useDefaultPosition it reads the default position from the queue client. An explicit
	 * setPosition takes precedence over useDefaultPosition, and if neither is set the strategy
	 * keeps its own starting position.
	 */
	public void init(){
        // Example: setPosition(100) together with setUseDefaultPosition(true) seeds the strategy
        // with 100 and never asks the client for its default.
        if (isSetPosition) {
        	positionHoldStrategy.setCurrentPosition(position);
		} else {
			if (useDefaultPosition) {
				position = pubsubQueueClient.getDefaultPosition();
				positionHoldStrategy.setCurrentPosition(position);
			}			
		}
	}

    @Override
    public QueueMessage get(String topic, String appId) throws Exception {
        return this.get(topic, appId, false);
    }

    @Override
    public QueueMessage get(String topic, String appId, boolean includePosition) throws Exception {
        // Only topic and the held position reach the client; appId and includePosition are not
        // passed on.
        QueueMessage msg = pubsubQueueClient.get(topic, getCurPosition());

        // A null message leaves the position unchanged, so the next get asks for the same position
        // again.
        setCurPosition(msg);
        return msg;
    }

    @Override
    public List<QueueMessage> getMulti(String topic, String appId, int maxSize) throws Exception {
        List<QueueMessage> msgList = pubsubQueueClient.getMulti(topic, getCurPosition(), maxSize);
        setCurPosition(msgList);
        return msgList;
    }

    @Override
    public boolean set(String topic, Object data) throws Exception {
        return pubsubQueueClient.set(topic, data);
    }


    private long getCurPosition() {
        return positionHoldStrategy.getCurrentPosition();
    }

    @Override
    public Endpoint getEndpoint() {
        return endpoint;
    }


    private void setCurPosition(QueueMessage message) {
        if(message != null){
        	positionHoldStrategy.setCurrentPosition(message.getPosition());
        }
    }


    private void setCurPosition(List<QueueMessage> messageList) {
        if(messageList != null && messageList.size() > 0){
        	// Only the last element's position is kept; messages at 7, 8 and 9 leave the strategy
        	// at 9, and an empty or null list leaves it unchanged.
        	positionHoldStrategy.setCurrentPosition(messageList.get(messageList.size()-1).getPosition());
        }
    }
    
    public void setPosition(long position) {
    	this.isSetPosition = true;
    	this.position = position;
	}
    
    public void setUseDefaultPosition(boolean useDefaultPosition) {  	
		this.useDefaultPosition = useDefaultPosition;
	}

	/**
	 * Replaces the queue client that the constructor was given.
	 */
	public void setPubsubQueueClient(PubsubQueueClient pubsubQueueClient) {
        this.pubsubQueueClient = pubsubQueueClient;
        // Also refreshes the endpoint that getEndpoint returns, so it matches the client in use.
        this.endpoint = pubsubQueueClient.getEndpoint();
    }

	public void setPositionHoldStrategy(PositionHoldStrategy positionHoldStrategy) {
		this.positionHoldStrategy = positionHoldStrategy;
	}





}
