/*
 * Holds a single publish topic with its QoS. getTopic throws when isWildcard reports a wildcard.
 */
package com.welrerio.wifi.mqtt.topic;

import org.fusesource.mqtt.client.QoS;

public class PublishTopic extends TopicBase {

    private String topic;
	public PublishTopic(String topic,QoS qos) {
		super("", "",qos);
        this.topic = topic;
	}

	public String getTopic() {
		if(isWildcard()){
            throw new IllegalArgumentException("publish topic is illegal.");
        }
		return topic;
	}

	
}
