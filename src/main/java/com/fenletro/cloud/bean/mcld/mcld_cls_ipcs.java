/*
 * Serializable pair of a camera's serial and its online value.
 */
package com.fenletro.cloud.bean.mcld;

import java.io.Serializable;

/**
 * Plain holder whose fields are read and written directly, without checks.
 */
public class mcld_cls_ipcs implements Serializable {
	public String sn;
	public int online;
}
