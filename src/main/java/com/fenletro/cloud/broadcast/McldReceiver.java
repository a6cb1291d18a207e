/*
 * Receives a broadcast carrying a serialized list of alarm messages, matches each message to a
 * device in the app's device list by serial, and updates that device and app-wide maps from the
 * message fields. Messages of type alert mark the device and ask the device list to refresh
 * through EventBus, and messages with code info copy status values into the device and the app
 * maps. Other alert messages go to showNotify, which builds the notification text in shared fields
 * and records the message id in the caller's map. showNotify then calls showNotification to post
 * one notification with id 4. The mAlreadyAlerted flag decides whether anything is posted, and
 * mTickSound limits how often sound and vibration are applied.
 */
package com.fenletro.cloud.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.bean.mcld.mcld_dev;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;

public class McldReceiver extends BroadcastReceiver {
	
	/**
	 * Serial of the message being notified; onReceive sets it just before showNotify, which uses
	 * it as the prefix of the ticker and body text.
	 */
	private String mNotificationSn;
	/**
	 * Alarm label picked by code in showNotify; when no branch matches, it keeps the previous
	 * label, so the ticker reuses it.
	 */
	private String mNotificationInfo;	
	private String mNotificationTickerText;
	private String mNotificationEventText;
	private String mNotificationEventTitle;
	private final long mTickInterval = 1000;//the minimal interval between notification sounds,1000ms
	/**
	 * Time in ms of the last sound and vibration refresh; it stays 0 until the first one, so the
	 * first call always applies sound.
	 */
	private long mTickSound;

	/**
	 * Given by the constructor; showNotification writes sound, defaults, time, flags, ticker and
	 * icon into it, but posts a separate notification built by NotificationCompat.Builder.
	 */
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	/**
	 * Keyed by message id and held by reference from the caller; showNotify adds each alert id,
	 * and onReceive checks it to detect an alert id seen for the first time.
	 */
	private HashMap<Integer, McldAlarmMsg> mMessagesMap;
	boolean mOdd = true;//toggled so that consecutive ticker texts differ
	private McldApp mApp;
	private Notification notification;
	/**
	 * Starts true; only the qualifying branches in showNotify clear it, and it is set back to true
	 * after posting, so each notification needs a fresh clear.
	 */
	boolean mAlreadyAlerted = true;
	private int mDeviceCounts;//alarm device counts
	private Boolean mStyleLux  = false;
	/**
	 * Set true in onReceive when the mcs_style_vimtag resource reads "true"; nothing here sets it
	 * back to false.
	 */
	private Boolean mStyleVimtag = false;

	private HashMap<String, String> mAlarmDeviceCountsMap;


	/**
	 * Keeps the given maps, notification and app as references, so changes made to mMessagesMap
	 * here are seen by whoever owns that map.
	 */
	public McldReceiver(HashMap<Integer, McldAlarmMsg> mMessagesMap,
			Notification mNotification, HashMap<String, String> deviceCountsMap, McldApp app) {
		this.mMessagesMap = mMessagesMap;
		this.mNotification = mNotification;
		this.mAlarmDeviceCountsMap = deviceCountsMap;
		this.mApp = app;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        			
			// The style resource is read again on every broadcast.
			String iEnableVimtag = MResource.getStringValueByName(mApp, "mcs_style_vimtag", "false");
			if (iEnableVimtag.equals("true")) {
				mStyleVimtag = true;	
			}	
			
			MLog.e("McldReceiver onReceiver", "McldReceiver is " + this);  
			
			// Taken from the receiving context; showNotification fetches the manager again from
			// mApp before posting.
			mNotificationManager = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE);
			Bundle bundle = intent.getExtras();
	        // getSerializable returns null when the key "bundle" is absent, and then the whole
	        // broadcast is ignored.
	        List<McldAlarmMsg> msgList = (List<McldAlarmMsg>) bundle.getSerializable("bundle");
	        
	        if (msgList != null) {
				McldAlarmMsg msg[] = msgList.toArray(new McldAlarmMsg[msgList.size()]);

				MLog.e("msg", "msg is -->" + msg);

				if (msg != null) {
					for (int i = 0; i < msg.length; i++) {
						String msgCode = msg[i].getCode();
						String msgType = msg[i].getType();
						String msgSn = msg[i].getSn();
						int msgId = msg[i].getMsg_id();

						MLog.e("alert", "msgType is " + msgType);
						MLog.e("alert", "msgCode is " + msgCode);
						MLog.e("alert", "msgId is " + msgId);

						// Case-insensitive lookup by serial against the app's device list.
						mcld_dev dev = getIpcObjById(msgSn);
						
						// A message from an unknown serial is skipped; the rest of the batch goes on.
						if(dev == null){
							continue;
						}

						// alertType is set only for "sos" in any case or for "door" in exact case,
						// so "Door" marks the alert but leaves alertType unchanged.
						if (msgType.equalsIgnoreCase("alert")) {// mark the device as alerting
							dev.hasAlert = true;

							if (msgCode.equalsIgnoreCase("sos")) {
								dev.alertType = "sos";
							} else if (msgCode.equals("door")) {
								dev.alertType = "door";
							}
							EventBus.getDefault().post(new SubEvent("alert"), "onRefreshDevList");
						}

						// exdev add was cancelled
						if (msgCode.equalsIgnoreCase("add")
								&& msgType.equalsIgnoreCase("exdev")) {
							HashMap<String, String> msgMap = msg[i].getHashMap();

							MLog.e("exdev", "msgMap is" + msgMap);

							// A message without a map is skipped, as with an unknown device.
							if (msgMap == null)
								continue;

							if (msgMap.containsKey("exit")) {
								EventBus.getDefault().post(new SubEvent(
										"ExdevAddCancle"), "ExdevAddCancle");
							}
						}

						// Each key below is copied only when present, so keys missing from a
						// message leave the older values in place.
						if (msgCode.equalsIgnoreCase("info")) {
							HashMap<String, String> msgMap = msg[i].getHashMap();
							if (msgMap == null) {
								continue;
							}
							
							String iEthStat = msgMap.get("s.eifs");
						    if (iEthStat != null){
						    	dev.eth_status = iEthStat;
						    }
						    
						    String iExsw = msgMap.get("s.exsw");
						    if (iExsw != null){
						    	dev.exsw_status = iExsw;
						    }
						    
						    String iBp = msgMap.get("bp");
							if (iBp != null) {
								// A battery value such as "85%" is stored as "85"; a value without
								// "%" is stored unchanged.
								if (iBp.contains("%")) {
									String[] parts = iBp.split("%");
									iBp = parts[0];
								}
								mApp.mBatteryPercent.put(msgSn, iBp);
							}
							String isUbx = msgMap.get("s.ubx");
							if (isUbx != null) {
								mApp.mIsUbxCam.put(msgSn, isUbx);
							}
							
							String iPm25 = msgMap.get("pm25");
							if (iPm25 != null) {
								mApp.mPM25Map.put(msgSn, iPm25);
							}

							String iPmode = msgMap.get("purify_mode");
							if (iPmode != null) {
								mApp.mPurifymode.put(msgSn, iPmode);
								MLog.e("receiver_purify_mode=" + iPmode);
							}

							String iWindSpeed = msgMap.get("fan");
							if (iWindSpeed != null) {
								mApp.mWindSpeed.put(msgSn, iWindSpeed);
								MLog.e("receiver_wind_speed=" + iWindSpeed);
							}
							
							// Read here, but applied only after the firmware version and alert
							// fields.
							String devStatus = msgMap.get("status");

							if (msgMap.containsKey("firmware_version")) {
								dev.ver = msgMap.get("firmware_version");
							}

							if (msgMap.containsKey("s.alert")) {
								String devAlert = msgMap.get("s.alert");
								MLog.e("cast-alert", devAlert);
								dev.alert = devAlert;
								dev.hasAlert = true;
								// The timestamp is keyed by the device's own sn, which may differ
								// in case from msgSn because the lookup ignores case.
								mApp.mDevLastAlertTime.put(dev.sn, System.currentTimeMillis());
							}

							// update the device status from the info message
							if (devStatus != null) {
								if (devStatus.equalsIgnoreCase("offline")) {
									dev.status = "offline";
								} else if (devStatus
										.equalsIgnoreCase("online")) {
									dev.status = "online";
								} else if (devStatus
										.equalsIgnoreCase("InvalidAuth")) {
									dev.status = "InvalidAuth";
								}
							}
							
							// A refresh is posted for every info message, even one that changed
							// nothing.
							EventBus.getDefault().post(new SubEvent("alert"), "onRefreshDevList");
						} else {
							
							// This check runs before showNotify adds the id to mMessagesMap, so
							// the last-alert time is updated only the first time an alert id
							// arrives.
							if (!mMessagesMap.containsKey(msgId) && "alert".equalsIgnoreCase(msgType)) {
								mApp.mDevLastAlertTime.put(dev.sn, System.currentTimeMillis());
							}
							
							if (msgType.equalsIgnoreCase("alert")) {
								
								// Must be set before showNotify, because every text it builds
								// starts with this serial.
								mNotificationSn = msgSn;
								
								showNotify(msgCode, msgId, context, msg[i]);
							}
						}
					}
				}
			}
	    }
	 
	/**
	 * From here is alarm message process
	 */
	    
	 private synchronized void showNotify(String notificationCode,int id, Context context,
			 McldAlarmMsg msg) {

			// All text building and posting happen inside this check, so a message without a map
			// never produces a notification.
			if (msg.getHashMap() != null) {
				String exdevnick = msg.getHashMap().get("exnick");
				String exdevSn = msg.getHashMap().get("sn");
				String event = msg.getHashMap().get("event");
						
				// Only these branches clear mAlreadyAlerted. motion_alert needs a nonzero unseen id,
				// door needs an "open" or "close" event, and sos clears only when id is 0.
				if (notificationCode.equalsIgnoreCase("motion_alert") && id != 0
						&& !mApp.messageMap.containsKey(id)) {
					
					mAlreadyAlerted = false;
					mNotificationInfo = context.getResources().getString(
							MResource.getStringIdByName(mApp, "mcs_mtalt"));
					mNotificationEventText = mNotificationSn + mNotificationInfo;
				}
				
				// Unlike motion_alert, an unseen id of 0 also qualifies; both branches check
				// mApp.messageMap, not mMessagesMap.
				if (notificationCode.equalsIgnoreCase("io_alert")
						&& !mApp.messageMap.containsKey(id)) {
					
					mAlreadyAlerted = false;
					mNotificationInfo = context.getResources().getString(
							MResource.getStringIdByName(mApp, "mcs_ioalt"));
					mNotificationEventText = mNotificationSn + mNotificationInfo;
				}
				
				if (notificationCode.equalsIgnoreCase("door")){
					MLog.e("exdev", "DOOR");
					if (!mApp.messageMap.containsKey(id)) {
						mNotificationInfo = context
								.getResources()
								.getString(
										MResource.getStringIdByName(mApp,
												"mcs_dooralt"));
						
						if (event != null) {							
							if(event.equals("close") || event.equals("open"))
							{
								mAlreadyAlerted = false;
							}
						}
						
						// The nickname is preferred and the map's "sn" value is the fallback,
						// which string concatenation prints as "null" if it is also missing. For
						// example, serial A1, label L and nickname Front give "A1L(Front)".
						mNotificationEventText = exdevnick != null ? mNotificationSn
								+ mNotificationInfo
								+ "("
								+ exdevnick
								+ ")"
								: mNotificationSn
										+ mNotificationInfo
										+ "("
										+ exdevSn
										+ ")";
					}
				}

				// The sos text is always rebuilt, whether or not the id has been seen, but only id
				// 0 clears mAlreadyAlerted.
				if (notificationCode.equalsIgnoreCase("sos")) {
					MLog.e("exdev", "sos");
					MLog.e("msgid", "msgid is"+id);
					mNotificationInfo = context.getResources().getString(
							MResource.getStringIdByName(mApp, "mcs_sosalt"));
					if(id == 0)
					{
						mAlreadyAlerted = false;
					}
					mNotificationEventText = exdevnick != null ? mNotificationSn
							+ mNotificationInfo
							+ "("
							+ exdevnick
							+ ")"
							: mNotificationSn
									+ mNotificationInfo
									+ "("
									+ exdevSn
									+ ")";
				}

				// With serial A1 and label L, successive calls give "A1L " and then "A1L".
				mNotificationTickerText = mNotificationSn + mNotificationInfo
						+ (mOdd ? " " : "");

				mNotificationEventTitle = context.getResources().getString(
						MResource.getStringIdByName(mApp, "mcs_app_name"));

				mOdd = !mOdd;
				
				// This loop only logs the keys and changes nothing.
				Iterator iter = mMessagesMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					Object key = entry.getKey();
					MLog.e("exdev", "key is" + key);
				}

				// After this put the id is always present, so posting depends on mAlreadyAlerted
				// alone.
				if (!mMessagesMap.containsKey(id)) {
					mMessagesMap.put(id, msg);
				}

				if (mMessagesMap.containsKey(id) && !mAlreadyAlerted) {					
					MLog.e("notification start");
					showNotification(mApp, (Boolean) mApp.getParam("notifycation_sound"),
							(Boolean) mApp.getParam("notifycation_vibrate"));
					// Restoring the flag means the next message must match a qualifying branch
					// again before it can post.
					mAlreadyAlerted = true;
				}
			}
		}
		
		private synchronized void showNotification(Context context,boolean isSound,boolean isVibrate){
			
			long tickCurrent = System.currentTimeMillis();
			// Sound and vibration on mNotification refresh at most once per mTickInterval. For
			// example, with the last refresh at 10000 ms, a call at 10600 skips it and one at
			// 11000 applies it. A clock reading at or before mTickSound also skips it. A skipped
			// refresh posts the notification below without sound or vibration.
			if(mTickSound == 0 || (tickCurrent>mTickSound&&tickCurrent-mTickSound>=mTickInterval)){
				// The ringtone is the raw resource named "msg" plus the ringtone parameter, so a
				// parameter of 2 looks up "msg2".
				mNotification.sound = isSound ? Uri.parse("android.resource://"+context.getPackageName()+"/"
						+MResource.getRawIdByName(context, "msg"+mApp.getParam("ringtone"))):null;
				mNotification.defaults = (isVibrate?(Notification.DEFAULT_VIBRATE):100);
				mTickSound = tickCurrent;
				} else {
					isSound = false;
					isVibrate = false;
				}
			
				// These fields go into mNotification, while the notification actually posted below
				// comes from the builder.
				mNotification.when = tickCurrent;
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.tickerText = mNotificationTickerText;

				// Tapping the notification brings FragmentManageActivity
				// back to the front.
				Intent i = new Intent("android.intent.action.MAIN");
				i.addCategory("android.intent.category.LAUNCHER");
				i.setClass(context, FragmentManageActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// Request code 0 and flags 0 mean every call asks for the same pending intent for
				// this activity.
				PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
				
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                        MResource.getIdByName(context, "drawable", "icon_notification"));				
				
				// The builder repeats the sound and vibration choice, so a throttled call posts a
				// silent notification.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						context)
						.setContentTitle(mNotificationEventTitle)
						.setContentText(mNotificationEventText)
						.setContentIntent(pi)
						.setTicker(mNotificationTickerText)
						.setLargeIcon(icon)
						.setSmallIcon(
								MResource.getIdByName(context, "drawable",
										"icon_notification"))
						.setAutoCancel(true)
						.setWhen(tickCurrent)
						.setSound(
								isSound ? Uri
										.parse("android.resource://"
												+ context.getPackageName()
												+ "/"
												+ MResource
														.getRawIdByName(
																context,
																"msg"
																		+ mApp.getParam("ringtone")))
										: null)
						.setDefaults(	isVibrate ?
								(Notification.DEFAULT_VIBRATE) : 100);    
				
				mNotification.icon = MResource.getDrawableIdByName(context,
						"icon_notification");	
				
				mNotificationManager = (NotificationManager) mApp.
						getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 4 replaces any earlier alarm notification, so only the latest one
				// is shown.
				mNotificationManager.notify(4,builder.build()); 
			}

	
	// get mcld object by id
	private mcld_dev getIpcObjById(String id) {
		if (mApp == null || mApp.mdevslist == null) {
			MLog.e("mcld dev null");
			return null;
		}
		for (mcld_dev dev : mApp.mdevslist) {
			if (dev.sn.equalsIgnoreCase(id)) {
				return dev;
			}
		}
		MLog.e("mcld dev null");
		return null;
	}	
}
