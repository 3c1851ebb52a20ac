/*
 * Sends one DiscoCommand to the config server and returns its textual reply.
 */
package com.weibo.weibus.queue.configserver;

public interface ConfigServiceClient {
	String send(DiscoCommand command);
}
