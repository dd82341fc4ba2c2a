package com.welrerio.wifi.COMM.mqtt.usecase.command;

import java.util.Objects;

/**
 * The topics of one signed-in account: device messages arrive on the subscribe topic, commands go
 * out on the publish topic, signed with the user name. Equal when all three are, so setting the
 * same subscription again changes nothing.
 */
public class MqttSubscription {
    private final String subscribeTopic;
    private final String publishTopic;
    private final String userName;

    public MqttSubscription(String subscribeTopic, String publishTopic, String userName) {
        this.subscribeTopic = subscribeTopic;
        this.publishTopic = publishTopic;
        this.userName = userName;
    }

    public String getSubscribeTopic() {
        return subscribeTopic;
    }

    public String getPublishTopic() {
        return publishTopic;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        MqttSubscription that = (MqttSubscription) other;
        return Objects.equals(subscribeTopic, that.subscribeTopic)
                && Objects.equals(publishTopic, that.publishTopic)
                && Objects.equals(userName, that.userName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subscribeTopic, publishTopic, userName);
    }
}
