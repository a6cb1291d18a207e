/*
 * Stand-in for the EventBus library (org.simple.eventbus), which no registry here serves. It does
 * the work its callers need: post(event, tag) calls, on the posting thread, each registered
 * subscriber's public method that is named after the tag and takes the event.
 */
package org.simple.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one duplicate-free subscriber list; post copies it under the lock, so changes during
 * delivery affect only later posts, and subscriber exceptions reach the poster.
 */
public class EventBus {
	private static final EventBus DEFAULT = new EventBus();
	private final List<Object> mSubscribers = new ArrayList<Object>();

	public static EventBus getDefault() {
		return DEFAULT;
	}

	public synchronized void register(Object subscriber) {
		if (!mSubscribers.contains(subscriber)) {
			mSubscribers.add(subscriber);
		}
	}

	public synchronized void unregister(Object subscriber) {
		mSubscribers.remove(subscriber);
	}

	public void post(Object event, String tag) {
		List<Object> subscribers;
		synchronized (this) {
			subscribers = new ArrayList<Object>(mSubscribers);
		}
		for (Object subscriber : subscribers) {
			for (Method method : subscriber.getClass().getMethods()) {
				if (method.getName().equals(tag) && method.getParameterTypes().length == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.setAccessible(true);
						method.invoke(subscriber, event);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					}
				}
			}
		}
	}
}
