package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's MQ publisher: messages go to in-memory queues, one per publisher
 * name and appId.
 */
public class MessagePublisher {

    private static final Map<String, BlockingQueue<Object>> queues = new ConcurrentHashMap<>();

    private final String name;
    private boolean closed;

    public MessagePublisher(String name) {
        this.name = name;
    }

    public void publish(Object message, String appId) {
        if (closed) {
            throw new KDException("publisher " + name + " is closed");
        }
        queue(name, appId).add(message);
    }

    public void close() {
        closed = true;
    }

    public static BlockingQueue<Object> queue(String name, String appId) {
        return queues.computeIfAbsent(name + "/" + appId, k -> new LinkedBlockingQueue<>());
    }
}
