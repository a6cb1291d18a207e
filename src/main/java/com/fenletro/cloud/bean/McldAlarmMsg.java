/*
 * Serializable alarm or status record that travels in a broadcast list to the receiver and is kept
 * in the app's messageMap under its msg_id. Its code, type, serial and extra string map are read
 * and written only through the accessors below.
 */
package com.fenletro.cloud.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One alarm or status message of a device, handed to McldReceiver in a broadcast's "bundle" list.
 */
public class McldAlarmMsg implements Serializable {
	private String code;
	private String type;
	private String sn;
	/**
	 * The key into messageMap; the receiver tests show that a repeated id posts no second
	 * notification.
	 */
	private int msg_id;
	private HashMap<String, String> hashMap;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public int getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(int msg_id) {
		this.msg_id = msg_id;
	}

	public HashMap<String, String> getHashMap() {
		return hashMap;
	}

	public void setHashMap(HashMap<String, String> hashMap) {
		this.hashMap = hashMap;
	}
}
