/*
 * Stand-in for the client balancer library's EndpointBalancerConfig, which no registry serves:
 * the fields that QueueConfig fills.
 */
package com.weibo.api.client.balancer.impl;

public class EndpointBalancerConfig {
    protected String hostname;
    protected int port;
}
