/*
 * Keeps the read position in memory and mirrors it to the config server. The constructor loads it
 * once with a lookup command, and each set sends an update carrying the new value.
 */
package com.weibo.weibus.queue.strategy;

import com.weibo.weibus.queue.configserver.DiscoCommand;
import com.weibo.weibus.queue.configserver.LookupCommand;
import com.weibo.weibus.queue.configserver.UpdateCommand;
import com.weibo.weibus.utils.ParserUtil;
import com.weibo.weibus.utils.WeibusLogger;

public class InProcessPositionHoldStrategy extends PositionHoldStrategy {
    // -1 reads from the first message while the config server holds no position.
    private long position = -1;
    /**
     * Built once in the constructor from the key current at that moment, so a later setKey changes
     * only the update commands.
     */
    private DiscoCommand lookupCommand;

    /**
     * Sends the lookup through the inherited client, which the superclass field initializer has
     * already set before this body runs. A client supplied later through setConfigServiceClient
     * therefore misses this first load.
     */
    public InProcessPositionHoldStrategy() {
        this.lookupCommand = new LookupCommand(this.getKey());
        loadPositionFromConfigServer();
    }

    private void loadPositionFromConfigServer() {
        String lookupResult = this.configServiceClient.send(this.lookupCommand);
        if (lookupResult == null || lookupResult.isEmpty()) {
            WeibusLogger.info("load position from config server, pos is null.");
            return;
        }

        // A reply that cannot be parsed becomes -1, which reads from the first message.
        this.position = ParserUtil.tryParseToLong(lookupResult, -1);
        WeibusLogger.info("load position from config server, pos=" + position);
    }

    /**
     * Builds a fresh command each time, so it uses the current key and position; the reply is
     * ignored.
     */
    private void flushPositionToConfigServer() {
        UpdateCommand updateCommand = new UpdateCommand(getKey(), String.valueOf(this.position));
        this.configServiceClient.send(updateCommand);
    }

    @Override
    public long getCurrentPosition() {
        return this.position;
    }

    @Override
    public void setCurrentPosition(long position) {
        this.position = position;
        flushPositionToConfigServer();
    }
}
