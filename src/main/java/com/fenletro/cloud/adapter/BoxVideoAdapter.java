/*
 * Adapter that shows recording segments in a GridView, one cell per segment with a thumbnail,
 * start time, duration and event and video icons. getView binds a segment, builds a token from
 * sn_ipc, cluster id and seg id, tags the snapshot ImageView with it, shows the cached PNG for
 * that token or a placeholder, then asks an agent's pic_get to fetch the picture with
 * mAgentPicloadHandler as the callback. The handler finds the cell by that tag, so a result only
 * reaches the view that still shows the segment. A global layout listener measures the first grid
 * child and sizes every thumbnail to 16:9.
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
import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.activity.McldActivityBoxVideo;
import com.fenletro.cloud.activity.McldActivityHistory;
import com.fenletro.cloud.bean.mcld.mcld_cls_segs;
import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;
import com.fenletro.cloud.utils.BitmapUtil;
import com.fenletro.cloud.utils.Utils;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BoxVideoAdapter extends BaseAdapter {

	public boolean isFirstEnter = true;
	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Example: a maxMemory of 268435456 bytes gives 33554432.
	 */
	int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
	
	private int mFirstVisibleItem;
	private int mVisibleItemCount;	
	
	public class ViewHolder {
		public TextView mTextViewDate;
		public TextView mTextViewVideoTime;
		public ImageView mImageViewSnap;
		public ImageView mImageViewVideo;
		public ImageView mImageViewNew;	
		public ImageView mImageViewEvent;
		public TextView mTextViewIndex;
	}
	
	/**
	 * Gets pic_get results; created with the no-argument constructor, so messages run on the
	 * looper of the thread that built the adapter. Messages without an object are ignored.
	 */
	Handler mAgentPicloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null) {
				return;
			}
			mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get) msg.obj;
			// getView resets a recycled cell's tag, so a late result for a segment scrolled out of
			// view finds null here and is dropped.
			ImageView imageView = (ImageView) mGridView.findViewWithTag(ret_pic_get.token);
			if(ret_pic_get.img != null && imageView != null){			
				// FIT_XY replaces the CENTER_INSIDE scale that getView sets for placeholder
				// images.
				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setImageBitmap((Bitmap)ret_pic_get.img);
			}
		}
	};		

	// Loads the thumbnail from the cached PNG file instead of the delivered bitmap
	Handler mHandlePicLoad = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null) {
				return;
			}
			mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get) msg.obj;
			ImageView imageView = (ImageView) mGridView.findViewWithTag(ret_pic_get.token);
			if(ret_pic_get.img != null && imageView != null){
				// Decodes from the cached file sized to the view's current width and height, but
				// still needs a non-null img in the message before doing so.
				imageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mStoragePath
						+ File.separator + ret_pic_get.token + ".PNG", imageView.getWidth(), imageView.getHeight()));
				imageView.setScaleType(ScaleType.FIT_XY);
			}
		}
	};

	private LayoutInflater layoutInflater;
	private Context context;
	private List<mcld_cls_segs> list;
	private GridView mGridView;
	private int mColumnWidth = 0;
	private int mImageHeight = 0;
	private Boolean mStyleLux = false;
	private Boolean mStyleVimtag = false;
	private List<Integer> mClickToOldCounts = new ArrayList<Integer>();
	private McldApp mApp;
	private String sn_box;
	private String sn_ipc;
	private String mFolderName;
	private String mStoragePath;
	private String mSpv = "0";

	/**
	 * A style flag turns on only when its string resource is exactly "true"; the default "false"
	 * covers a missing resource. The storage path joins the external storage root with
	 * mApp.CACHE_PATH, the same folder name that getView passes to pic_get.
	 */
	public BoxVideoAdapter(Context context, List<mcld_cls_segs> list,
			DisplayMetrics dm, GridView gridView, McldApp app, String sn_box, String sn_ipc) {
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		this.mGridView = gridView;	
		if (MResource.getStringValueByName(context, "mcs_style_luxcam","false").equals("true")) {
			mStyleLux = true;
		}
		
		if (MResource.getStringValueByName(context, "mcs_style_vimtag","false").equals("true")) {
			mStyleVimtag = true;
		}
		
		this.mApp = app; 
		this.sn_box = sn_box;
		this.sn_ipc = sn_ipc;
		mFolderName = mApp.CACHE_PATH;
		mStoragePath = Environment.getExternalStorageDirectory().getPath()+ File.separator + mFolderName;		
	}

	/**
	 * Chooses which agent getView uses to fetch pictures: the static one on FragmentManageActivity
	 * when true, otherwise the one on mApp.
	 */
	private boolean isLocalDevOperation = false;
	public BoxVideoAdapter(Context context, List<mcld_cls_segs> list,
			DisplayMetrics dm, GridView mGridView, McldApp app, String sn_box, String sn_ipc, boolean isLocalDev) {
		this(context, list, dm, mGridView, app, sn_box, sn_ipc);
		isLocalDevOperation = isLocalDev;
	}	
	
	/**
	 * Stores the caller's list reference itself, so later changes to that list show up on the next
	 * redraw.
	 */
	public void refreshListView(List<mcld_cls_segs> infoList) {
		list = infoList;
		notifyDataSetChanged();
	}
	
	public void refresh(List<mcld_cls_segs> infoList) {		
		list = infoList;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// When position is past the end, nothing is bound and convertView is returned as it was
		// passed in.
		if (list.size() > position) {
			mcld_cls_segs cls_seg = list.get(position);

		
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						MResource.getLayoutIdByName(context, "grid_history_item"),
						parent, false); // 初始化元素

				viewHolder = new ViewHolder();
				viewHolder.mTextViewDate = (TextView) convertView
						.findViewById(MResource.getViewIdByName(context, "video_date"));
				viewHolder.mImageViewSnap = (ImageView) convertView
						.findViewById(MResource.getViewIdByName(context, "imageview_snap"));
				viewHolder.mImageViewNew = (ImageView) convertView
						.findViewById(MResource.getViewIdByName(context, "imageview_new"));	
				viewHolder.mImageViewVideo = (ImageView) convertView
						.findViewById(MResource.getViewIdByName(context, "imageview_video"));
				viewHolder.mTextViewVideoTime = (TextView) convertView
						.findViewById(MResource.getViewIdByName(context, "video_time"));	
				viewHolder.mTextViewIndex = (TextView) convertView
						.findViewById(MResource.getViewIdByName(context, "text_index"));
				viewHolder.mImageViewEvent = (ImageView) convertView
						.findViewById(MResource.getViewIdByName(context, "imageview_event"));
				convertView.setTag(viewHolder);

				// Each inflated cell adds its own listener, and that listener runs on every layout
				// pass. The early return on an unchanged width is what stops notifyDataSetChanged
				// from starting another layout pass over and over.
				ViewTreeObserver vto = convertView.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (mGridView.getChildCount() > 0) {
							View firstChild = mGridView.getChildAt(0);
							int iNewColumnWidth = firstChild.getWidth();
							// 一定要放在这判断，这样滑动时，由于每次iNewColumnWidth都一样，
							// 直接返回不执行mColumnWidth = iNewColumnWidth;
							if (iNewColumnWidth == 0
									|| iNewColumnWidth == mColumnWidth)
								return;
							mColumnWidth = iNewColumnWidth;
							// Example: a first-child width of 320 px gives 320 * 9 / 16 = 180 px.
							mImageHeight = mColumnWidth * 9 / 16;
							notifyDataSetChanged();
						}
					}
				});
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Until the first measurement, mColumnWidth is 0 and the snapshot keeps the size set
			// in the layout file.
			if (mColumnWidth != 0) {
				viewHolder.mImageViewSnap.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth,mImageHeight));
			}		

			// Long.valueOf makes SimpleDateFormat read start_time as epoch milliseconds, formatted
			// in the default time zone.
			viewHolder.mTextViewDate.setText("" + formatter.format(Long.valueOf(cls_seg.start_time)));
			
			if(mStyleVimtag){
				// The event icon is shown when either activity's static event flag is set or the
				// segment's flag is non-zero. Outside the vimtag style its visibility is left as
				// inflated.
				if (McldActivityHistory.mRadioBtnEventState || McldActivityBoxVideo.mRadioBtnEventState || cls_seg.flag != 0){    //事件视频
					viewHolder.mImageViewEvent.setVisibility(View.VISIBLE);
				}
				else{                                 //普通视频
					viewHolder.mImageViewEvent.setVisibility(View.INVISIBLE);
				}
			}
			
			// In picture mode, which is set by a static flag on either activity, the duration and
			// play icon are hidden.
			if (McldActivityHistory.mRadioBtnPicState || McldActivityBoxVideo.mRadioBtnPicState) {
				viewHolder.mTextViewVideoTime.setVisibility(View.INVISIBLE);
				viewHolder.mImageViewVideo.setVisibility(View.INVISIBLE);		
			} else {
				viewHolder.mTextViewVideoTime.setVisibility(View.VISIBLE);
				viewHolder.mImageViewVideo.setVisibility(View.VISIBLE);	
				// Math.abs keeps the length positive even if end_time is before start_time.
				viewHolder.mTextViewVideoTime.setText(Utils.getTimeLength(Math.abs(cls_seg.end_time
						- cls_seg.start_time))); // 计算时长
			}

			// Example: sn_ipc "A1", cluster 3, seg 7 give "A1_p3_3_7" and the file
			// "A1_p3_3_7.PNG". The token built for the request below must stay identical, or the
			// handler's tag lookup will never match.
			String mThumbToken = sn_ipc + "_p3_" + cls_seg.cluster_id + "_" + cls_seg.seg_id;
			viewHolder.mImageViewSnap.setTag(mThumbToken);   
			String fileName = mStoragePath + File.separator + mThumbToken + ".PNG";
			File file = new File(fileName);
			if (file.exists()) {
				// Decoded to the view's current size. On a freshly inflated cell that has not been
				// measured yet, this size may be 0.
				viewHolder.mImageViewSnap.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(fileName, viewHolder.mImageViewSnap.getWidth(),viewHolder.mImageViewSnap.getHeight()));
			} else {
				if(mStyleVimtag){
					viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "vt_cell_bg"));
					viewHolder.mImageViewSnap.setScaleType(ScaleType.CENTER_INSIDE);
				}
				else{
					viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "camera_logo"));
					viewHolder.mImageViewSnap.setScaleType(ScaleType.CENTER_INSIDE);
				}
			}
			
			// A fetch is sent on every bind, even when a cached file was just shown, so scrolling
			// asks for the same pictures again.
			mcld_ctx_pic_get ctx_pic_get = new mcld_ctx_pic_get();
			ctx_pic_get.sn = sn_box;
			ctx_pic_get.handler = mAgentPicloadHandler;
			ctx_pic_get.token = sn_ipc +"_p3_"+ cls_seg.cluster_id + "_" + cls_seg.seg_id;
			ctx_pic_get.flag = 1;
			//拉图使用的sdk
			if(isLocalDevOperation){
				// Sets the local-device flag on the shared static agent before each request.
				FragmentManageActivity.mAgent.mIsLocalDev = true;
				FragmentManageActivity.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);				
			}else{
				mApp.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);
			}
		}
		return convertView;
	}


	/**
	 * Decodes the full PNG for a token without sampling, and only when external storage is mounted
	 * and the file is non-empty. It returns null on any failure, and the stream is closed in
	 * finally even when decoding throws.
	 */
	Bitmap getImgFromCache(String fileName) {
		Bitmap bitmap = null;
		if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) { // 获取SDCard状态
			File file = new File(mStoragePath + File.separator
					+ fileName + ".PNG");
			if (file.exists() && file.length() > 0) {
				FileInputStream fis = null;
				try {            					
					fis = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fis);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (null != fis)
							fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;
	}
}
