/*
 * Position strategy whose getter always returns 0 and whose setter keeps nothing.
 */
package com.weibo.weibus.queue.strategy;

public class ZookeeperPositionHoldStrategy extends PositionHoldStrategy {

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public void setCurrentPosition(long position) {

    }
}
