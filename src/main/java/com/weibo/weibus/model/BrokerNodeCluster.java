package com.weibo.weibus.model;

import java.util.List;
import java.util.Map;

/**
 * The grouped queue servers of a broker between data centers.
 */
public class BrokerNodeCluster extends CommonNodeCluster {
    /**
     * The same map as getEndpointMap, under another name.
     */
    public Map<String, List<Endpoint>> getEndpointList() {
        return getEndpointMap();
    }
}
