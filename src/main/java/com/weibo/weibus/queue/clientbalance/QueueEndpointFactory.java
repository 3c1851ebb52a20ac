/*
 * Subclass of the balancer's EndpointFactory, typed to QueueClient, that supplies the hooks for
 * creating, destroying and validating endpoints.
 */
package com.weibo.weibus.queue.clientbalance;

import com.weibo.api.client.balancer.Endpoint;
import com.weibo.api.client.balancer.impl.EndpointBalancerConfig;
import com.weibo.api.client.balancer.impl.EndpointFactory;
import com.weibo.weibus.queue.client.QueueClient;

public class QueueEndpointFactory extends EndpointFactory<QueueClient> {
    public QueueEndpointFactory(EndpointBalancerConfig config) {
        super(config);
    }

    public Endpoint<QueueClient> doCreateEndpoint(String ip,EndpointBalancerConfig config)
            throws Exception {
        // The config must be a QueueConfig; any other EndpointBalancerConfig makes this cast throw
        // ClassCastException.
        QueueConfig queueConfig=(QueueConfig)config;
        return null;
    }

    /**
     * Hands back the same endpoint without releasing anything.
     */
    public Endpoint<QueueClient> doDestroyEndpoint(Endpoint<QueueClient> endpoint) {
        return endpoint;
    }

    public boolean doValidateEndpoint(Endpoint<QueueClient> endpoint) {
        return false;
    }
}
