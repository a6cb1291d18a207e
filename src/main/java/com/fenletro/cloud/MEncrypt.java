/*
 * Normalises an outgoing message for the server: an empty type becomes null, and the JSON body is
 * parsed and printed again as strict JSON text.
 */
package com.fenletro.cloud;

import com.fenletro.util.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a message to the form that the server's protocol version takes.
 */
public class MEncrypt {

	/**
	 * The message type as the target version names it, or null for no type.
	 */
	public String msg_convert_type(String type, int dstVersion) {
		// Both null and "" give null; any other type, even one of spaces, passes through
		// unchanged.
		return type == null || type.length() == 0 ? null : type;
	}

	/**
	 * The message's JSON as strict JSON text for the target version, or null when it does not
	 * parse.
	 */
	public String msg_convert_json(String type, String json, int dstVersion) {
		try {
			// Parsing then printing puts the body in one canonical form, so callers always send
			// the printer's output rather than the text they were given.
			return new JSONObject(json).toString();
		} catch (JSONException e) {
			// A parse failure is logged with the message type and turned into null, so every
			// caller must check for null.
			MLog.e("msg_convert_json " + type + ": " + e.getMessage());
			return null;
		}
	}
}
