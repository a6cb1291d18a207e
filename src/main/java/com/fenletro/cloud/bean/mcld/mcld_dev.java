/*
 * Serializable device record in the app's shared list; the receiver rewrites status, ver and
 * alert, and the grid reads alertType and hasAlert.
 */
package com.fenletro.cloud.bean.mcld;

import java.io.Serializable;

/**
 * Plain holder whose fields are read and written directly, without checks.
 */
public class mcld_dev implements Serializable {
	public String sn;
	public String name;
	public String type;
	public String status;
	public String ver;
	public String alert;
	public String alertType;
	public String eth_status;
	public String exsw_status;
	public boolean hasAlert;
}
