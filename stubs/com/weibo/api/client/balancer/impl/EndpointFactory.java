/*
 * Stand-in for the client balancer library's EndpointFactory, which no registry serves:
 * declarations only, since nothing in the project creates a pool.
 */
package com.weibo.api.client.balancer.impl;

import com.weibo.api.client.balancer.Endpoint;

public abstract class EndpointFactory<T> {
    protected EndpointBalancerConfig config;

    public EndpointFactory(EndpointBalancerConfig config) {
        this.config = config;
    }

    public abstract Endpoint<T> doCreateEndpoint(String ip, EndpointBalancerConfig config) throws Exception;

    public abstract Endpoint<T> doDestroyEndpoint(Endpoint<T> endpoint);

    public abstract boolean doValidateEndpoint(Endpoint<T> endpoint);
}
