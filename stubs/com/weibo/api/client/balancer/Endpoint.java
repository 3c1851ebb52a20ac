/*
 * Stand-in for the client balancer library's Endpoint, which no registry serves:
 * a pooled resource client.
 */
package com.weibo.api.client.balancer;

public class Endpoint<T> {
    public T resourceClient;
}
