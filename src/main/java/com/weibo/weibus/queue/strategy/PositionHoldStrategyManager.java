/*
 * Returns a new InProcessPositionHoldStrategy, whose constructor loads the stored position right
 * away.
 */
package com.weibo.weibus.queue.strategy;

public class PositionHoldStrategyManager {

	public static PositionHoldStrategy createDefaultStrategy() {
		return new InProcessPositionHoldStrategy();
	}
}
