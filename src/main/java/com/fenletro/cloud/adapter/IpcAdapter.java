/*
 * Fills a GridView with device cells that show a snapshot, a name, an online status and alarm
 * badges, in one of three looks picked from string resources when the adapter is built. getView
 * reuses cells through ViewHolder, sizes the snapshot to the measured column width at 16:9, and
 * loads a cached PNG named after the serial or a placeholder drawable. Badges come from per-device
 * flags, which are cleared once shown, and from alert and watched times kept on the app object.
 * For online ipc and box devices it asks the app's agent for one snapshot per serial, and the
 * reply reaches mAgentPicloadHandler, which finds the cell by its serial tag.
 */
package com.fenletro.cloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_dev;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;
import com.fenletro.cloud.utils.BitmapUtil;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class IpcAdapter extends BaseAdapter {



    private LayoutInflater layoutInflater;
	/**
	 * Holds the current devices in grid order, and each position passed to getView indexes into
	 * it.
	 */
	public List<mcld_dev> mDevList;
	private McldApp mApp = null;
	private Context context;
	/**
	 * Holds alarm messages keyed by integer. refreshNum replaces it, but getView never reads it.
	 */
	private HashMap<Integer, McldAlarmMsg> messageMap;
    private GridView mGridView;
	private String mFolderName;
	/**
	 * Only the exact resource string "true" turns a style on; anything else leaves it false.
	 */
	private Boolean mStyleLux = false;
	private Boolean mStyleVimtag = false;

    /**
     * Holds the serials whose snapshot has already been requested. The caller passes this list in,
     * so the caller and the adapter share it, and an entry stops any further request for that
     * serial.
     */
    private List<String> mSnList;

	public IpcAdapter(Context context, List<mcld_dev> mArrayListIpc,
					  HashMap<Integer, McldAlarmMsg> messageMap,
					  GridView mGridView,DisplayMetrics mDisplayMetrics,McldApp mApp,List<String> snLists) {
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		mDevList = mArrayListIpc;
        this.mGridView = mGridView;
		this.mApp = mApp;
		// The folder name from the app is later joined to external storage or to the app cache dir
		// by getCachePath.
		this.mFolderName = this.mApp.CACHE_PATH;
        this.mSnList = snLists;
		this.messageMap = messageMap;
		String lux = MResource.getStringValueByName(context, "mcs_style_luxcam", "false");
		if(lux.equals("true")){
			mStyleLux=true;
		}
		String vt = MResource.getStringValueByName(context, "mcs_style_vimtag", "false");
		if(vt.equals("true")){
			mStyleVimtag=true;
		}

	}

	public void refresh(List<mcld_dev> mArrayListIpc){
		// A non-empty list replaces the held list, while an empty one clears the list already held
		// and keeps that same object.
		if(mArrayListIpc.size() > 0) {
			mDevList = mArrayListIpc;
		} else {
			mDevList.clear();
		}
		this.notifyDataSetChanged();
	}

	public void refreshNum(HashMap<Integer, McldAlarmMsg> mMessagesMap){
		messageMap = mMessagesMap;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return mDevList == null ? 0 : mDevList.size();
	}

	public Object getItem(int position) {
		return mDevList == null ? null : mDevList.get(position);
	}

	public long getItemId(int id) {
		return id;
	}


	/**
	 * Style-specific fields are filled only in the matching style. mImageViewStatusVt is bound
	 * only when mStyleVimtag is set.
	 */
	public static class ViewHolder {
		public ImageView mImageViewSnap;
		public ImageView mImageViewStatus;
		public ImageView mImageViewStatusVt;
		public TextView mTextViewNick;
		public TextView mTextViewAlarmNum;
		public RelativeLayout relativeAll;
		public RelativeLayout relativeLayout1;
		public ImageView mAlarm;
		public ImageView alarm1;
		public ImageView alarm2;
		public ImageView alarm3;
        public ImageView mAlertWizard;
	}

	/**
	 * Runs on the thread whose looper was current when the adapter was built, and receives
	 * snapshot replies sent through the handler given to pic_get.
	 */
	Handler mAgentPicloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null)
				return;
			mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get) msg.obj;
			// The snapshot ImageView of each cell is tagged with its device's serial in getView,
			// so this finds the visible cell for the reply, or null once the cell has scrolled off
			// or been reused.
			ImageView imageView = (ImageView) mGridView.findViewWithTag(ret_pic_get.sn);
            if (ret_pic_get.img != null&&imageView!=null) {
                // Decodes the cached file named after the reply's token at the view's current
                // size.
                imageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getCachePath() + File.separator + ret_pic_get.token + ".PNG",imageView.getWidth(), imageView.getHeight()));
                imageView.setScaleType(ScaleType.FIT_XY);
			}
		}
	};

    /**
     * Zero means the column width has not been measured yet, and then snapshot views keep their
     * layout size.
     */
    private int mColumnWidth = 0;
    private int mImageHeight = 0;

	public View getView(int position, View convertView, ViewGroup parent) {
		mcld_dev dev = mDevList.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// A new cell is inflated only when there is no recycled view, and its view lookups are
			// stored in a ViewHolder tag.
			convertView = layoutInflater.inflate(MResource.getLayoutIdByName(context, "gridview_item_dev"), null);
			viewHolder = new ViewHolder();
            viewHolder.relativeAll = (RelativeLayout) convertView.findViewById(MResource.getViewIdByName(context, "relativeAll"));
            viewHolder.relativeLayout1 = (RelativeLayout) convertView.findViewById(MResource.getViewIdByName(context, "relativeLayout1"));
            viewHolder.mImageViewSnap = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_snap"));
			viewHolder.mImageViewStatus = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_status"));
			viewHolder.mTextViewNick = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "textview_info"));
			viewHolder.mAlarm = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "alarm1"));
            viewHolder.mAlertWizard = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "alert_wizard"));
            // The lux look hides relativeLayout1 and points the holder at relativeLayout2 and the
            // lux status and nick views, so the code below writes to those without checking the
            // style again.
            if(mStyleLux){
            	viewHolder.relativeLayout1.setVisibility(View.GONE);
				viewHolder.relativeAll.setBackgroundResource(MResource.getColorIdByName(context, "white"));
                viewHolder.relativeLayout1 = (RelativeLayout) convertView.findViewById(MResource.getViewIdByName(context, "relativeLayout2"));
                viewHolder.relativeLayout1.setVisibility(View.VISIBLE);
                viewHolder.mImageViewStatus = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_statuslux"));
                viewHolder.mTextViewNick = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "textview_infolux"));
			}
			viewHolder.alarm2= (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "alarm2"));
			viewHolder.alarm3= (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "alarm3"));
			if(mStyleVimtag){
				viewHolder.mImageViewStatusVt = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_status_vt"));
			}

			convertView.setTag(viewHolder);

			// Each newly inflated cell adds its own listener. Every listener reads the first grid
			// child, so they all compute the same width.
			ViewTreeObserver vto = convertView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (mGridView.getChildCount() > 0) {
						View item = mGridView.getChildAt(0);
						int width = item.getWidth();
						// The zero and unchanged-width checks end the loop that
						// notifyDataSetChanged would otherwise start, because each relayout fires
						// this listener again. For example, width 320 gives mImageHeight 320 * 9 /
						// 16 = 180.
						if ((width != 0) && (width != mColumnWidth)) {
							mColumnWidth = width;
							mImageHeight = mColumnWidth * 9 / 16;

							notifyDataSetChanged();
						}
					}
				}
			});

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if(mColumnWidth != 0){
			viewHolder.mImageViewSnap.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth, mImageHeight));
        }

		//dev nick
		MLog.e("exdev","dev.name is " + dev.name);
		// An empty or null name falls back to the serial.
		if(dev.name!=null&&!dev.name.equals("")){
			viewHolder.mTextViewNick.setText(dev.name);
		}else{
			viewHolder.mTextViewNick.setText(dev.sn);
		}

		//dev img
		// A cell recycled from another device starts with its badges hidden, as a new cell does.
		if (!dev.sn.equals(viewHolder.mImageViewSnap.getTag())) {
			viewHolder.mAlarm.setVisibility(View.INVISIBLE);
			viewHolder.alarm2.setVisibility(View.INVISIBLE);
			viewHolder.alarm3.setVisibility(View.INVISIBLE);
			viewHolder.mAlertWizard.setVisibility(View.INVISIBLE);
		}
		// The tag is set only after the comparison above, so that check sees the serial of the
		// device the cell showed before.
		viewHolder.mImageViewSnap.setTag(dev.sn);
        String fileName = getCachePath() + File.separator + dev.sn + ".PNG";
		if (new File(fileName).exists()) {
            viewHolder.mImageViewSnap.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(fileName,viewHolder.mImageViewSnap.getWidth(), viewHolder.mImageViewSnap.getHeight()));
            viewHolder.mImageViewSnap.setScaleType(ScaleType.FIT_XY);
		} else {
			// With no cached PNG, box devices get the box image in every style. Otherwise vimtag
			// uses its cell background stretched, and the other styles use the camera logo
			// centered.
			if(dev.type.toLowerCase().equals("box")){
				viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "img_box"));
				viewHolder.mImageViewSnap.setScaleType(ScaleType.FIT_XY);
			}else if(mStyleVimtag){
				viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "vt_cell_bg"));
				viewHolder.mImageViewSnap.setScaleType(ScaleType.FIT_XY);
			}else{
				viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "camera_logo"));
				viewHolder.mImageViewSnap.setScaleType(ScaleType.FIT_CENTER);
			}
		}


		//red point
		if (dev.type.toLowerCase().equals("ipc")) {
			// The red point applies only to "ipc" devices whose version contains "v3". Any other
			// alert value leaves the cell's visibility as it was.
			if(dev.alert!=null&&dev.alert.equals("start")&& dev.ver.contains("v3") ){
				// Badge visibility is written only when it changes, and the same pattern repeats
				// below.
				if (viewHolder.mAlarm.getVisibility()!=View.VISIBLE) {
					viewHolder.mAlarm.setVisibility(View.VISIBLE);
				}

			}else if(dev.alert!=null&&dev.alert.equals("stop")){
				if(dev.ver.contains("v3")) {
					viewHolder.mAlarm.setVisibility(View.INVISIBLE);
				}
			}
			// alertType is nulled after door is shown, so the sos check below can fire only when
			// alertType was sos to begin with.
			if (dev.alertType!=null&&dev.alertType.equals("door")) {
				if (viewHolder.alarm2.getVisibility()!=View.VISIBLE) {
					viewHolder.alarm2.setVisibility(View.VISIBLE);
				}
				// after update the ui, dismiss it.
				dev.alertType = null;
			}
			if (dev.alertType!=null&&dev.alertType.equals("sos")) {
				MLog.e("alert","dev.alertType is " + dev.alertType);
				if (viewHolder.alarm3.getVisibility()!=View.VISIBLE) {
					viewHolder.alarm3.setVisibility(View.VISIBLE);
				}
				// after update the ui, dismiss it.
				dev.alertType = null;
			}


            //Alert Wizard
            if (dev.hasAlert) {
                if (viewHolder.mAlertWizard.getVisibility() != View.VISIBLE) {
                    viewHolder.mAlertWizard.setVisibility(View.VISIBLE);
                    MLog.v("showAlertWizard");
                }
                // hasAlert is a one-shot flag, so later redraws rely on the recorded alert time to
                // keep the wizard showing.
                dev.hasAlert = false;
            }

            // show alertWizard while an alert time is recorded
            if (mApp.mDevLastAlertTime.get(dev.sn) != null && mApp.mDevLastAlertTime.get(dev.sn) > 0) {
                if (viewHolder.mAlertWizard.getVisibility() != View.VISIBLE) {
                    viewHolder.mAlertWizard.setVisibility(View.VISIBLE);
                    MLog.v("showAlertWizard");
                }
            }

            // dismiss alertWizard once the last alert has been watched (lastWatchedTime >= lastAlertTime)
            if (mApp.mDevHistoryLastWatchedTime.get(dev.sn) != null && mApp.mDevLastAlertTime.get(dev.sn) != null) {
                // Once the last watched time reaches the last alert time, for example watched 1500
                // against alert 1200, the wizard is hidden and the alert time is set to 0. That
                // stops the check above from showing it again.
                if (mApp.mDevHistoryLastWatchedTime.get(dev.sn) >= mApp.mDevLastAlertTime.get(dev.sn)) {
                    if (viewHolder.mAlertWizard.getVisibility() == View.VISIBLE) {
                        viewHolder.mAlertWizard.setVisibility(View.INVISIBLE);
                    }
                    mApp.mDevLastAlertTime.put(dev.sn, 0L);
                }
            }
        }

		// A status other than online, InvalidAuth or Offline leaves the status icon and badges as
		// the cell last had them.
		if (dev.status.equalsIgnoreCase("online")) {
			if(!mStyleVimtag){
				viewHolder.mImageViewStatus.setImageResource(MResource.getDrawableIdByName(context, "status_green"));
			}else{
				// In vimtag style an online device shows no status icon at all. In the other
				// styles it gets the green dot.
				if (viewHolder.mImageViewStatusVt.getVisibility()!=View.GONE) {
					viewHolder.mImageViewStatusVt.setVisibility(View.GONE);
				}
			}
		} else if (dev.status.equalsIgnoreCase("InvalidAuth")) {
			if(!mStyleVimtag) {
				viewHolder.mImageViewStatus.setImageResource(MResource.getDrawableIdByName(context, "status_yellow"));
			} else {
				if (viewHolder.mImageViewStatusVt.getVisibility()!=View.VISIBLE) {
					viewHolder.mImageViewStatusVt.setVisibility(View.VISIBLE);
				}
				viewHolder.mImageViewStatusVt.setImageResource(MResource.getDrawableIdByName(context, "key_not_valid"));
			}
			// The InvalidAuth and Offline cases hide the alarm and wizard badges even if the
			// checks above just showed them.
			if (viewHolder.mAlarm.getVisibility() == View.VISIBLE) {
				viewHolder.mAlarm.setVisibility(View.INVISIBLE);
			}
            if (viewHolder.mAlertWizard.getVisibility() == View.VISIBLE) {
                viewHolder.mAlertWizard.setVisibility(View.INVISIBLE);
            }
		} else if (dev.status.equalsIgnoreCase("Offline")) {
		    if(!mStyleVimtag){
				viewHolder.mImageViewStatus.setImageResource(MResource.getDrawableIdByName(context, "status_red"));
			}else{
				if (viewHolder.mImageViewStatusVt.getVisibility()!=View.VISIBLE) {
					viewHolder.mImageViewStatusVt.setVisibility(View.VISIBLE);
				}
                viewHolder.mImageViewStatusVt.setImageResource(MResource.getDrawableIdByName(context, "vimtag_offline"));
			}
			if (viewHolder.mAlarm.getVisibility() == View.VISIBLE) {
				viewHolder.mAlarm.setVisibility(View.INVISIBLE);
			}
            if (viewHolder.mAlertWizard.getVisibility() == View.VISIBLE) {
                viewHolder.mAlertWizard.setVisibility(View.INVISIBLE);
            }
		}


		// request a snapshot once per online device
		if(dev.status.equalsIgnoreCase("online")) {
            if(dev.type.toLowerCase().equals("ipc") || "box".equals(dev.type.toLowerCase())){
                // This linear scan returns early for a serial already requested, so each serial is
                // fetched once for the life of the shared list, unless the caller removes it.
                for (int i = 0; i < mSnList.size(); i++) {
                    if (mSnList.get(i).equals(dev.sn)) {
                        return convertView;
                    }
                }
                mcld_ctx_pic_get ctx_pic_get = new mcld_ctx_pic_get();
                ctx_pic_get.sn = dev.sn;
                ctx_pic_get.handler = mAgentPicloadHandler;
                // The request carries the adapter's handler, so the reply is delivered to
                // mAgentPicloadHandler.
                ctx_pic_get.token = "p2_xxxxxxxxxx";
                mApp.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);

                // The serial is recorded right after the request is sent, so later redraws do not
                // send another request while the reply is pending.
                mSnList.add(dev.sn);
            }
        }

		return convertView;
	}

    private String getCachePath() {
        File cacheFilepath = null;
        String status = Environment.getExternalStorageState();
        // A mounted external storage is preferred, and otherwise the app-private cache dir is
        // used. Both paths end in the same folder name.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            cacheFilepath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + mFolderName);
        } else {
            cacheFilepath = new File(context.getCacheDir().getPath() + File.separator + mFolderName);
        }
        return cacheFilepath.getPath();
    }

    @Deprecated
    Bitmap getImgFromCache(String fileName) {
		FileInputStream is = null;
		Bitmap bitmap = null;
		// The file is read only when external storage is mounted. Null comes back when the file is
		// missing or empty, or when decoding throws.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(getCachePath() + File.separator + fileName + ".PNG");
			if (file.exists() && file.length() > 0) {
				try {
					is = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(is);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is closed in every case once it has been opened, and a failure to
					// close is only printed.
					if (is != null)
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		}
		return bitmap;
	}

}
