/*
 * Context of one picture fetch taken by mcld_agent.pic_get; the reply goes to its handler.
 */
package com.fenletro.cloud.bean.mcld;

import android.os.Handler;

/**
 * Plain holder whose fields are read and written directly, without checks.
 */
public class mcld_ctx_pic_get {
	public String token;
	public String sn;
	public String localDevIp;
	public int flag;
	public Handler handler;
	public boolean isCancelled;
}
