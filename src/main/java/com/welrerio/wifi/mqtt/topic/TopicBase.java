/*
 * Shared holder for a topic's pattern, filter and QoS, used by both the publish and subscribe
 * topics.
 */
package com.welrerio.wifi.mqtt.topic;

import org.fusesource.mqtt.client.QoS;

public abstract class TopicBase {
	protected String topicPattern;
	protected String topicFilter;
    protected QoS qos;
	public TopicBase(String topicPattern, String topicFilter, QoS qos)
	{
		this.topicPattern = topicPattern;
		this.topicFilter =  topicFilter;
        this.qos = qos;
	}
	
	public QoS getQos(){
        return qos;
    }

	public String getTopicPattern() {
		return topicPattern;
	}

	/**
	 * Returns true when either field is exactly "#". A null pattern or filter throws
	 * NullPointerException.
	 */
	public boolean isWildcard() {
		return topicPattern.equals("#") || topicFilter.equals("#");
	}
}
