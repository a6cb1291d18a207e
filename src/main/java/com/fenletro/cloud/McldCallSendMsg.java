/*
 * Flattens a JSON message into URL query parameters, recursing into nested objects under a dotted
 * name; mSpv holds the protocol version that message conversion targets.
 */
package com.fenletro.cloud;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * Builds the query of a message sent to the server.
 */
public class McldCallSendMsg {
	/** The server's protocol version, the target of message conversion. */
	public int mSpv = 0;

	/**
	 * Adds one query parameter per leaf value of json; a nested object's keys are joined to its
	 * name with '.', e.g. {sess:{nid:'a'},flag:'1'} gives sess.nid=a and flag=1.
	 */
	public void jsonToUrl(List<NameValuePair> params, JSONObject json, String prefix) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// An empty prefix marks the top level, so callers start with "" to get names without a
			// leading dot.
			String name = prefix.length() == 0 ? key : prefix + "." + key;
			Object value = json.opt(key);
			if (value instanceof JSONObject) {
				jsonToUrl(params, (JSONObject) value, name);
			} else {
				// Arrays, numbers and booleans become one parameter in their string form, and a
				// JSON null becomes the text "null".
				params.add(new BasicNameValuePair(name, String.valueOf(value)));
			}
		}
	}
}
