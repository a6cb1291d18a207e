/*
 * Holds the state shared by the app's network calls: the application, one message builder, one
 * converter, the local-device switch and address, and the session id. pic_get hands this agent to
 * a new McldCallGetPic.
 */
package com.fenletro.cloud;

import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;

/**
 * The agent that talks to the cloud server, or to a device on the local network when mIsLocalDev
 * is set and mSrv holds the device's address.
 */
public class mcld_agent {
	public McldApp mApp;
	public McldCallSendMsg mMcldCallSendMsg = new McldCallSendMsg();
	public MEncrypt mMEncrypt = new MEncrypt();
	public boolean mIsLocalDev = false;
	public String mSrv;
	/** The session id that sign-in keeps; sign-in is not part of this code. */
	String mSid;

	public mcld_agent(McldApp app) {
		mApp = app;
	}

	/**
	 * The session's nid, the session id as the agent holds it ("" before sign-in).
	 */
	public String getNidBaseSid() {
		// A null session id becomes "", so callers can build a query without checking for null.
		return mSid == null ? "" : mSid;
	}

	/**
	 * Fetches the picture of ctx.token into folderName and answers on ctx.handler. Called on a
	 * thread with a Looper, which receives the download's reply.
	 */
	public void pic_get(mcld_ctx_pic_get ctx, String folderName) {
		new McldCallGetPic(this, ctx, folderName);
	}
}
