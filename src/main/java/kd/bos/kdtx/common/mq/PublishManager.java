/*
 * Builds a new MessagePublisher per call for the scene code; none is cached.
 */
package kd.bos.kdtx.common.mq;

import kd.bos.mq.MessagePublisher;

/**
 * 按场景取得MQ消息发布者
 */
public class PublishManager {

    public static MessagePublisher getPublisher(String scenesCode) {
        return new MessagePublisher(scenesCode);
    }
}
