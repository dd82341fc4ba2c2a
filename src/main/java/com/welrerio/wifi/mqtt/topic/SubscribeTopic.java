/*
 * Describes a subscription by pattern, filter and QoS, all of which TopicBase keeps.
 */
package com.welrerio.wifi.mqtt.topic;

import org.fusesource.mqtt.client.QoS;

public class SubscribeTopic extends TopicBase{

	public SubscribeTopic(String topicPattern, String topicFilter,QoS qos) {
		super(topicPattern, topicFilter,qos);
	}

}
