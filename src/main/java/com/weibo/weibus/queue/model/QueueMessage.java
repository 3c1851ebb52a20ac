package com.weibo.weibus.queue.model;

/**
 * A message read from a queue, with its position there, or -1 when the queue gave none.
 */
public class QueueMessage {
    private Object data;
    /**
     * -1 marks a message whose queue gave no position.
     */
    private long position;

    /**
     * Used for queues that give no position; position becomes -1.
     */
    public QueueMessage(Object data) {
        this(data, -1);
    }

    public QueueMessage(Object data, long position) {
        this.data = data;
        this.position = position;
    }

    public Object getData() {
        return data;
    }

    public long getPosition() {
        return position;
    }
}
