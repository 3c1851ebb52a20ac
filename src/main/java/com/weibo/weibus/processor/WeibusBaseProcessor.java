/*
 * Base consumer that starts daemon reader threads over queue clients and hands each message to
 * handleMsq. The createReadThread overloads flatten nested maps and lists of clients down to
 * single clients and start readThreadCountEachQueue threads for each; every thread waits for
 * McqUtil initialization and then loops in readFromWeibus. Each loop pass drains the queue through
 * readFromQueue while McqBaseManager.IS_ALL_READ is set, pausing after every readCountOnce
 * messages, and then sleeps readWaitTimeOnce milliseconds. The topic is captured when a thread is
 * created, while readAppId and includePosition are read on every get, so subclasses set them
 * before startReading creates threads.
 */
package com.weibo.weibus.processor;

import cn.sina.api.mcq.McqBaseManager;
import cn.sina.api.mcq.McqUtil;
import cn.sina.api.mcq.StartReadingAble;

import com.weibo.weibus.client.WeibusQueueClient;
import com.weibo.weibus.model.Endpoint;
import com.weibo.weibus.queue.model.QueueMessage;
import com.weibo.weibus.utils.WeibusLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 消息处理器。类似于MCQ的consumer
 *
 */
public abstract class WeibusBaseProcessor implements StartReadingAble {

    /**
     * Default topic handed to threads created through createReadThread(client); each thread keeps
     * the value it was given, so later changes reach only threads created afterwards.
     */
    protected String readTopic;

    /**
     * App id passed on every client.get call, read live by every reader thread.
     */
    protected String readAppId;

    /**
     * Passed to client.get on each read and shown in the log prefix from getWeibusInfo.
     */
    protected boolean includePosition = false;
    /**
     * 每个队列的读取线程数
     */
    protected int readThreadCountEachQueue = 3;
    /**
     * 一次性全部读取消息的条数，防止只要存在消息，就一直read消息，导致不释放
     */
    protected int readCountOnce = 100;
    /**
     * 每连续读取readCountOnce条消息或队列读空后，进行一次休眠的时间
     */
    protected int readWaitTimeOnce = 100;

    /**
     * When true and debug logging is enabled, each message's position and data are logged before
     * it is handled.
     */
    private boolean logReadMsg = true;

    /**
     * 处理消息的线程
     */
    protected List<Thread> readThreads = new ArrayList<Thread>();

    public abstract void startReading();

    protected abstract void handleMsq(QueueMessage msg, Endpoint endpoint);

    /**
     * Outer map keys are ignored and each inner map is handed on; a null or empty map starts no
     * threads.
     */
    protected void createReadThread2(Map<String, Map<String, List<WeibusQueueClient>>> clientMap){
        if(clientMap != null && clientMap.size() > 0){
            for (Map.Entry<String,Map<String, List<WeibusQueueClient>>> entry: clientMap.entrySet()){
                this.createReadThread(entry.getValue());
            }
        }
    }

    protected void createReadThread(Map<String, List<WeibusQueueClient>> clientMap){
        if(clientMap != null && clientMap.size() > 0){
            for (Map.Entry<String,List<WeibusQueueClient>> entry: clientMap.entrySet()){
                this.createReadThread(entry.getValue());
            }
        }
    }

    /**
     * A null or empty list starts no threads.
     */
    protected void createReadThread(List<WeibusQueueClient> clientList) {
        if(clientList == null || clientList.size() == 0) {
            return;
        }
        for(WeibusQueueClient client : clientList) {
            createReadThread(client);
        }
    }

    protected void createReadThread(WeibusQueueClient client) {
        createReadThread(client, readTopic);
    }

    /**
     * Starts readThreadCountEachQueue threads for one client, so a count of zero or less starts
     * none. Names take a process-wide counter from McqUtil.processorId plus the endpoint, e.g.
     * "thread_7_mq_" followed by the endpoint text. Daemon threads do not keep the JVM alive, and
     * readThreads only records them.
     */
    protected void createReadThread(WeibusQueueClient client, String readTopic) {
        for (int i = 0; i < readThreadCountEachQueue; i++) {
            Thread t = new Thread("thread_" + McqUtil.processorId.addAndGet(1) + "_mq_" + client.getEndpoint()) {
                @Override
                public void run() {
                    // Blocks until McqUtil reports initialization, so no message is read before
                    // that.
                    McqUtil.waitForInit("weibus processor");

                    WeibusBaseProcessor.this.readFromWeibus(client, readTopic);
                }
            };
            t.setDaemon(true);
            t.start();
            readThreads.add(t);
        }
    }

    /**
     * The same counter object is carried across passes, so the readCountOnce pause counts messages
     * over several drains. The loop ends only when Thread.interrupted() finds the flag set after a
     * sleep, and that call also clears the flag.
     */
    protected void readFromWeibus(WeibusQueueClient client, String readTopic) {
        String weibusInfo = getWeibusInfo(client);
        WeibusLogger.info("[weibus processor] start read queue," + weibusInfo);
        AtomicInteger continueReadCount = new AtomicInteger(0);
        while (true) {
            // 这里不用try/catch,readFromQueue有try/catch
            continueReadCount = readFromQueue(client, readTopic, continueReadCount);
            // With reading switched off globally, readFromQueue returns at once, so this line logs
            // once per pass, about every readWaitTimeOnce milliseconds.
            if(!McqBaseManager.IS_ALL_READ.get()) {
                WeibusLogger.info("[weibus processor] processor is alive but not read message.");
            }
            McqUtil.safeSleep(readWaitTimeOnce);
            if (Thread.interrupted()) {
                WeibusLogger.warn(new StringBuilder(32).append("[weibus processor] thread interrupted :")
                        .append(Thread.currentThread().getName()));
                break;
            }
        }
    }

    /**
     * Same as the three-argument form but with the field readTopic.
     */
    protected AtomicInteger readFromQueue(WeibusQueueClient client, AtomicInteger continueReadCount) {
        return readFromQueue(client, readTopic, continueReadCount);
    }

    /**
     * Drains until client.get returns null or IS_ALL_READ is cleared. A handleMsq failure is
     * caught by the inner try, logged with the message and skipped, so the next message is still
     * read; a failing get ends this pass through the outer catch, and the caller sleeps and
     * retries.
     */
    protected AtomicInteger readFromQueue(WeibusQueueClient client, String readTopic, AtomicInteger continueReadCount) {
        QueueMessage msg = null;
        String weibusInfo = getWeibusInfo(client);
        try {
            while (McqBaseManager.IS_ALL_READ.get()
                    && (msg = client.get(readTopic, readAppId, isIncludePosition())) != null) {
                try {
                    if (isLogReadMsg() && WeibusLogger.isDebugEnabled()) {
                        WeibusLogger.debug(new StringBuilder(256).append("[weibus processor] read from queue,")
                                .append(weibusInfo)
                                .append("loc=").append(msg.getPosition())
                                .append(";msg=").append(msg.getData()));
                    }
                    handleMsq(msg, client.getEndpoint());
                    // With readCountOnce 100, the counter reaches 100, the thread sleeps
                    // readWaitTimeOnce and resets it to 0, so a busy queue pauses after every 100
                    // handled messages. readCountOnce must be positive for this modulo.
                    if(continueReadCount.addAndGet(1) % readCountOnce == 0) {
                        McqUtil.safeSleep(readWaitTimeOnce);
                        continueReadCount.set(0);
                    }
                } catch (Exception e) {
                    WeibusLogger.warn(new StringBuilder(128)
                            .append("[weibus processor] processing the msg from mq error, ")
                            .append(weibusInfo).append(", msg=").append(msg), e);
                }
            }
        } catch (Exception e) {
            WeibusLogger.error(new StringBuilder("[weibus processor] error: when read mq.")
                    .append(weibusInfo), e);
        }
        return continueReadCount;
    }

    /**
     * Builds the log prefix "endpoint=...;topic=...;appid=...;includePosition=...;" from the
     * fields.
     */
    protected String getWeibusInfo(WeibusQueueClient client) {
        return new StringBuilder(64)
                .append("endpoint=").append(client.getEndpoint().toString())
                .append(";topic=").append(readTopic)
                .append(";appid=").append(readAppId)
                .append(";includePosition=").append(isIncludePosition())
                .append(";").toString();
    }

    /**
     * Fills the topic and app id only when they are null or empty, so values set through the
     * setters before this call take precedence over these defaults.
     */
    protected void initReadTopicAndAppId(String readTopic, String readAppId) {
        if(this.readTopic == null || this.readTopic.isEmpty()) {
            this.readTopic = readTopic;
        }
        initReadAppId(readAppId);
    }

    protected void initReadAppId(String readAppId) {
        if(this.readAppId == null || this.readAppId.isEmpty()) {
            this.readAppId = readAppId;
        }
    }

    public void setReadTopic(String readTopic) {
        this.readTopic = readTopic;
    }

    public void setReadAppId(String readAppId) {
        this.readAppId = readAppId;
    }

    public void setReadThreadCountEachQueue(int readThreadCountEachQueue) {
        this.readThreadCountEachQueue = readThreadCountEachQueue;
    }

    public void setReadCountOnce(int readCountOnce) {
        this.readCountOnce = readCountOnce;
    }

    public void setReadWaitTimeOnce(int readWaitTimeOnce) {
        this.readWaitTimeOnce = readWaitTimeOnce;
    }

    public boolean isLogReadMsg() {
        return logReadMsg;
    }

    public void setLogReadMsg(boolean logReadMsg) {
        this.logReadMsg = logReadMsg;
    }

    public boolean isIncludePosition() {
        return includePosition;
    }

    public void setIncludePosition(boolean includePosition) {
        this.includePosition = includePosition;
    }
}
