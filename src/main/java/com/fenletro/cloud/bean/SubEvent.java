/*
 * Immutable EventBus payload; msg names the event, for example "ExdevAddCancle".
 */
package com.fenletro.cloud.bean;

/**
 * The event posted on the EventBus; msg tells what happened.
 */
public class SubEvent {
	public final String msg;

	public SubEvent(String msg) {
		this.msg = msg;
	}
}
