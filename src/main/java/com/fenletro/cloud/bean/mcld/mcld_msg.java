/*
 * Serializable history message: id, date, device serial, type and a loose map of extra fields.
 */
package com.fenletro.cloud.bean.mcld;

import java.io.Serializable;
import java.util.Map;

/**
 * Plain holder whose fields are read and written directly, without checks.
 */
public class mcld_msg implements Serializable {
	public int msg_id;
	public int date;
	public String sn;
	public String type;
	public Map<String, Object> fields;
}
