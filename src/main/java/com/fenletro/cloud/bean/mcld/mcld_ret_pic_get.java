/*
 * Result of a picture fetch: the image with its serial and token.
 */
package com.fenletro.cloud.bean.mcld;

/**
 * Plain holder whose fields are read and written directly, without checks.
 */
public class mcld_ret_pic_get {
	public Object img;
	public String sn;
	public String token;
}
