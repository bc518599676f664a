package com.app.ehang.copter.event;

/**
 * The one event type posted on the EventBus: what happened, and its argument (may be null).
 */
public class MessageEvent {

	private EventType eventType;
	private Object args;

	public MessageEvent() {
	}

	/** An event whose type is set afterwards. */
	public MessageEvent(Object args) {
		this.args = args;
	}

	public MessageEvent(EventType eventType) {
		this.eventType = eventType;
	}

	public MessageEvent(EventType eventType, Object args) {
		this.eventType = eventType;
		this.args = args;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	public Object getArgs() {
		return args;
	}

	public void setArgs(Object args) {
		this.args = args;
	}
}
