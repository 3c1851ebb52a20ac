/*
 * Stand-in for the client balancer library's EndpointPool, which no registry serves:
 * declarations only, since nothing in the project creates a pool.
 */
package com.weibo.api.client.balancer;

public interface EndpointPool<T> {
    Endpoint<T> borrowEndpoint() throws Exception;

    void returnEndpoint(Endpoint<T> endpoint);

    void invalidateEndpoint(Endpoint<T> endpoint);
}
