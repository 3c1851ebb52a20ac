/*
 * Balancer config for one queue server, built from a weibus Endpoint whose host and port fill the
 * inherited fields and can be turned back into one; it also carries a QueueType.
 */
package com.weibo.weibus.queue.clientbalance;

import com.weibo.api.client.balancer.impl.EndpointBalancerConfig;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.model.QueueType;

public class QueueConfig extends EndpointBalancerConfig {
    private QueueType type;
    public QueueConfig(Endpoint endpoint) {
        this.hostname=endpoint.getHost();
        this.port=endpoint.getPort();
    }

    public Endpoint toEndpoint(){
        return new Endpoint(this.hostname,this.port);
    }
    public QueueType getType() {
        return type;
    }

    public void setType(QueueType type) {
        this.type = type;
    }
}
