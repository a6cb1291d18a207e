/*
 * Feeds a sticky-header GridView of recorded segments, grouping them by calendar day and binding
 * each cell to a thumbnail, a start time, a duration and event icons. Incoming segment lists
 * become GridItems stamped with a yyyy-MM-dd string. generateHeaderId turns that string into a
 * shared header id, and then the list is sorted and the grid refreshed. getView binds each cell,
 * shows a cached PNG thumbnail named by a per-segment token, and asks an agent for the picture.
 * The reply reaches a Handler that finds the cell's ImageView by that same token tag, while a
 * layout listener measures the real column width to size thumbnails at 16:9.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.activity.McldActivityBoxVideo;
import com.fenletro.cloud.activity.McldActivityHistory;
import com.fenletro.cloud.bean.GridItem;
import com.fenletro.cloud.bean.mcld.mcld_cls_segs;
import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;
import com.fenletro.cloud.custom.view.pullandgridviewgroup.StickyGridHeadersSimpleAdapter;
import com.fenletro.cloud.custom.view.pullandgridviewgroup.YMDComparator;
import com.fenletro.cloud.utils.BitmapUtil;
import com.fenletro.cloud.utils.Utils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Serves both cells and day headers from hasHeaderIdList, so the header and the cell for one
 * position come from the same GridItem.
 */
public class BoxVideoStickyGridAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	/**
	 * Used only for the debug log of the timezone-shifted start time in getView.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

	private int mVisibleItemCount;
	private int mFirstVisibleItem;
	public boolean isFirstEnter = true;
	/**
	 * Scratch reference reused by both refresh loops; after a refresh it holds the last item
	 * built.
	 */
	private GridItem mGridItem;
	/**
	 * en:Items before header ids are assigned.
	 * zh:未分配头部id的数据项
	 */
	public List<GridItem> nonHeaderIdList = new ArrayList<GridItem>();
	int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;

	/**
	 * Receives the pic_get replies requested in getView. Built without a Looper, it runs on the
	 * thread that constructed the adapter. A recycled cell carries a new tag, so a late reply for
	 * its old segment finds no view and is dropped.
	 */
	Handler mAgentPicloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get) msg.obj;
				ImageView imageView = (ImageView) mGridView
						.findViewWithTag(ret_pic_get.token);
				if (ret_pic_get.img != null && imageView != null) {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					// Shows the returned bitmap as is, stretched with FIT_XY to the cell's
					// thumbnail size.
					imageView.setImageBitmap((Bitmap) ret_pic_get.img);
				}
			}
		}
	};
	private Context context;
	private GridView mGridView;
	private McldApp mApp;
	private int mColumnWidth = 0;
	private int mImageHeight = 0;
	private Boolean mStyleLux = false;
	private Boolean mStyleVimtag = false;

	/**
	 * en:adapter of header. ------header:"xxxxXXXXxxxx" and every header has
	 * some items. zh:带头部的适配器。---------有"xxxxXXXXxxxx"的头 和若干items.
	 */
	public List<GridItem> hasHeaderIdList;
	/**
	 * en:SimpleDateFormat format. zh:时间格式转化
	 */
	private SimpleDateFormat mSimpleDateFormat;
	private LayoutInflater layoutInflater;
	public class ViewHolder {
		public TextView mTextViewDate;
		public ImageView mImageViewSnap;
		public ImageView mImageViewNew;
		public ImageView mImageViewVideo;
		public TextView mTextViewVideoTime;
		public TextView mTextViewIndex;
		public ImageView mImageViewMove;
		public ImageView mImageViewDoor;
		public ImageView mImageViewSos;
	}

	public class HeaderViewHolder {

		public TextView mTextView;
	}

	private Calendar calendar;
	private String mFolderName;
	private String mStoragePath;
	private String sn_box;
	private String sn_ipc;
	/**
	 * Style flags turn on only when the named string resource equals "true". mStoragePath is the
	 * external storage root joined with CACHE_PATH, and it is the folder where thumbnail PNGs are
	 * looked up by token.
	 */
	public BoxVideoStickyGridAdapter(Context context,
			List<GridItem> hasHeaderIdList, DisplayMetrics dm,
			GridView mGridView, McldApp mApp, String sn_box, String sn_ipc) {
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.hasHeaderIdList = hasHeaderIdList;
		mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.calendar = Calendar.getInstance();
		this.mGridView = mGridView;
		if (MResource.getStringValueByName(context, "mcs_style_luxcam",
				"false").equals("true")) {
			mStyleLux = true;
		}
		if (MResource.getStringValueByName(context, "mcs_style_vimtag",
				"false").equals("true")) {
			mStyleVimtag = true;

		}
		this.mApp = mApp;
		this.sn_box = sn_box;
		this.sn_ipc = sn_ipc;
		mFolderName = mApp.CACHE_PATH;
		mStoragePath = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + mFolderName;
	}
	
	private boolean isLocalDevOperation = false;
	/**
	 * Chooses which agent getView asks for pictures: true routes requests through
	 * FragmentManageActivity.mAgent in local-device mode, false through mApp.mAgent. The flag is
	 * set after the delegated constructor has finished.
	 */
	public BoxVideoStickyGridAdapter(Context context,
			List<GridItem> hasHeaderIdList, DisplayMetrics dm,
			GridView mGridView, McldApp mApp, String sn_box, String sn_ipc,boolean isLocalDevOperation) {
		this(context, hasHeaderIdList, dm, mGridView, mApp, sn_box, sn_ipc);
		this.isLocalDevOperation = isLocalDevOperation;
	}

	private List<Integer> mClickToOldCounts = new ArrayList<Integer>();
	private String mSpv = "0";

	/**
	 * Unlike mAgentPicloadHandler, uses the returned image only as a non-null signal and decodes
	 * the PNG saved under the token, sampled to the ImageView's current width and height.
	 */
	Handler mHandlePicLoad = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get) msg.obj;
				ImageView imageView = (ImageView) mGridView
						.findViewWithTag(ret_pic_get.token);
				if (ret_pic_get.img != null && imageView != null) {
					imageView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(
							mStoragePath + File.separator + ret_pic_get.token + ".PNG",
							imageView.getWidth(), imageView.getHeight()));
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
		}
	};
	
	/**
	 * en:Add data
	 * zh:增加数据
	 */
	public void refreshListView(List<mcld_cls_segs> infoList) {
		// Appends without clearing, walking the input from last to first, so passing the same
		// segments twice lists them twice. generateHeaderId then makes both list fields the same
		// object, and the sort reorders it in place.
		for (int i = infoList.size() - 1; i >= 0; i--) {
			// calendar is shared and reset for each segment. The yyyy-MM-dd string it produces is
			// the key that groups items under one header.
			calendar.setTimeInMillis(infoList.get(i).start_time);
			mGridItem = new GridItem(infoList.get(i), mSimpleDateFormat
					.format(calendar.getTime()));
			nonHeaderIdList.add(mGridItem);
		}
		hasHeaderIdList = generateHeaderId(nonHeaderIdList);
		Collections.sort(hasHeaderIdList, new YMDComparator());
		notifyDataSetChanged();
	}

	public void refreshListView2(List<GridItem> infoList2) {
		// Only redraws, for callers that have already changed the adapter's lists themselves.
		notifyDataSetChanged();
	}

	/**
	 * en:Add data zh:增加数据
	 */
	public void refresh(List<mcld_cls_segs> list) {
		// Same append, header-id and sort sequence as refreshListView.
		for (int i = list.size() - 1; i >= 0; i--) {
			calendar.setTimeInMillis(list.get(i).start_time);
			mGridItem = new GridItem(list.get(i), mSimpleDateFormat
					.format(calendar.getTime()));
			nonHeaderIdList.add(mGridItem);
		}
		hasHeaderIdList = generateHeaderId(nonHeaderIdList);
		Collections.sort(hasHeaderIdList, new YMDComparator());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return hasHeaderIdList.size();
	}

	@Override
	public Object getItem(int position) {
		return hasHeaderIdList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Cells and headers are both read by position from hasHeaderIdList.
		if (hasHeaderIdList.size() != 0) {
			final mcld_cls_segs cls_seg = hasHeaderIdList.get(position)
					.getMcld_cls_segs();
			ViewHolder viewHolder;

			// A new cell caches its child views in a ViewHolder, so recycled cells skip the
			// findViewById lookups.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						MResource.getLayoutIdByName(context,
								"grid_history_item"), parent, false);
				viewHolder = new ViewHolder();
				viewHolder.mTextViewDate = (TextView) convertView
						.findViewById(MResource.getViewIdByName(context,
								"video_date"));
				viewHolder.mImageViewSnap = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "imageview_snap"));
				viewHolder.mImageViewNew = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "imageview_new"));
				viewHolder.mImageViewVideo = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "imageview_video"));
				
				viewHolder.mTextViewVideoTime = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "video_time"));
				viewHolder.mTextViewIndex = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "text_index"));
				
				viewHolder.mImageViewMove = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "alarm1"));
				viewHolder.mImageViewDoor = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "alarm2"));
				viewHolder.mImageViewSos = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "alarm3"));
				convertView.setTag(viewHolder);
				ViewTreeObserver vto = convertView.getViewTreeObserver();
				// The listener is added for each inflated cell and reads the grid's first child,
				// because columns share one width.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (mGridView.getChildCount() > 0) {
							View firstChild = mGridView.getChildAt(0);
							int iNewColumnWidth = firstChild.getWidth(); // 获得视图的实际宽度
							// Skipping a zero or unchanged width matters because
							// notifyDataSetChanged triggers another layout pass; without the check
							// each pass would request yet another refresh.
							if (iNewColumnWidth != 0
									&& iNewColumnWidth != mColumnWidth) {

								// Example: a measured width of 320 gives mImageHeight = 320 * 9 /
								// 16 = 180.
								mColumnWidth = iNewColumnWidth;
								// 16:9 thumbnail
								mImageHeight = mColumnWidth
										* 9
										/ 16;
								// Rebinding makes getView apply the new thumbnail size to every
								// visible cell.
								notifyDataSetChanged();
							}
						}
					}
				});

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
	
			// Until the first measurement mColumnWidth is 0, and the snapshot keeps the size from
			// its layout file.
			if(mColumnWidth != 0){
				viewHolder.mImageViewSnap.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth, mImageHeight));
			}

            // timezone is in hours and is turned into milliseconds, e.g. 8 adds 8*60*60*1000 =
            // 28,800,000 ms; the result only goes to the log.
            MLog.e("history", "cls_seg.start_time is" + formatter.format(cls_seg.start_time+mApp.timezone*60*60*1000));
           
			MLog.e("history", "cls_seg.start_time1 is" + Utils.formatTime(cls_seg.start_time,mApp.timezone));
			viewHolder.mTextViewDate.setText(Utils.formatTime(cls_seg.start_time,mApp.timezone));
			
			// With a flags list each icon is decided on its own, so one segment can show several.
			// With only the single flag field, exactly one value can match. Icons show only while
			// an event radio state is on.
			if (cls_seg.flags != null) {
				if ((McldActivityHistory.mRadioBtnEventState || McldActivityBoxVideo.mRadioBtnEventState)
						&& cls_seg.flags.contains(8)) {
					viewHolder.mImageViewMove.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImageViewMove.setVisibility(View.INVISIBLE);
				}
				if ((McldActivityHistory.mRadioBtnEventState || McldActivityBoxVideo.mRadioBtnEventState)
						&& cls_seg.flags.contains(16)) {
					viewHolder.mImageViewDoor.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImageViewDoor.setVisibility(View.INVISIBLE);
				}
				if ((McldActivityHistory.mRadioBtnEventState || McldActivityBoxVideo.mRadioBtnEventState)
						&& cls_seg.flags.contains(32)) {
					viewHolder.mImageViewSos.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImageViewSos.setVisibility(View.INVISIBLE);
				}
			} else {
				if ((McldActivityHistory.mRadioBtnEventState || McldActivityBoxVideo.mRadioBtnEventState)
						&& cls_seg.flag == 8) {
					viewHolder.mImageViewMove.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImageViewMove.setVisibility(View.INVISIBLE);
				}
				if ((McldActivityHistory.mRadioBtnEventState || McldActivityBoxVideo.mRadioBtnEventState)
						&& cls_seg.flag == 16) {
					viewHolder.mImageViewDoor.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImageViewDoor.setVisibility(View.INVISIBLE);
				}
				if ((McldActivityHistory.mRadioBtnEventState || McldActivityBoxVideo.mRadioBtnEventState)
						&& cls_seg.flag == 32) {
					viewHolder.mImageViewSos.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImageViewSos.setVisibility(View.INVISIBLE);
				}
			}
			// In picture mode the duration and video marker are hidden; otherwise the duration is
			// shown.
			if (McldActivityHistory.mRadioBtnPicState
					|| McldActivityBoxVideo.mRadioBtnPicState) {
				viewHolder.mTextViewVideoTime.setVisibility(View.INVISIBLE);
				viewHolder.mImageViewVideo.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.mTextViewVideoTime.setVisibility(View.VISIBLE);
				viewHolder.mImageViewVideo.setVisibility(View.VISIBLE);

				// Math.abs keeps the duration positive even if end_time precedes start_time.
				viewHolder.mTextViewVideoTime.setText(Utils.getTimeLength(Math
						.abs(cls_seg.end_time - cls_seg.start_time)));
			}

			// Example: sn_ipc "X", cluster_id 3, seg_id 7 give the token "X_p3_3_7", which names
			// both the cached file and the view tag.
			String mThumbToken = sn_ipc + "_p3_" + cls_seg.cluster_id + "_"
					+ cls_seg.seg_id;
			// Retagging a recycled view on every bind keeps findViewWithTag in the handlers
			// matched to the segment the cell now shows.
			viewHolder.mImageViewSnap.setTag(mThumbToken);
			String fileName = mStoragePath + File.separator + mThumbToken
					+ ".PNG";
			File file = new File(fileName);
			// A cached file is decoded at the view's current size; without one, a style-dependent
			// placeholder is centred instead.
			if (file.exists()) {
				Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromResource(
						fileName, viewHolder.mImageViewSnap.getWidth(),
						viewHolder.mImageViewSnap.getHeight());
				viewHolder.mImageViewSnap.setImageBitmap(bitmap);
			} else {
				if(mStyleVimtag){
					viewHolder.mImageViewSnap
							.setImageResource(MResource.getDrawableIdByName(context,
									"vt_cell_bg"));
					viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}else{
					viewHolder.mImageViewSnap
					.setImageResource(MResource.getDrawableIdByName(context,
							"camera_logo"));
					viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
			}

			// A picture request goes out on every bind, even when a cached file was just shown,
			// and its reply goes to mAgentPicloadHandler.
			mcld_ctx_pic_get ctx_pic_get = new mcld_ctx_pic_get();
			ctx_pic_get.sn = sn_box;
			ctx_pic_get.handler = mAgentPicloadHandler;
			ctx_pic_get.token = sn_ipc + "_p3_" + cls_seg.cluster_id + "_"
					+ cls_seg.seg_id;
			ctx_pic_get.flag = 1;
			if (isLocalDevOperation) {
				// The shared agent is switched into local-device mode before each request.
				FragmentManageActivity.mAgent.mIsLocalDev = true;
				FragmentManageActivity.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);
			} else {
				mApp.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);
			}

		}

		return convertView;

	}

	/**
	 * en:Get cached image by file name or token. zh:通过文件名获取缓存图片
	 */
	Bitmap getImgFromCache(String fileName) {
		Bitmap bitmap = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(mStoragePath + File.separator + fileName
					+ ".PNG");
			if (file.exists() && file.length() > 0) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fis);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return bitmap;
	}

	@Override
	public long getHeaderId(int position) {

		return hasHeaderIdList.get(position).getHeaderId();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		// Headers are built when the Vimtag style is on or when the list has items; otherwise the
		// passed convertView is returned untouched.
		if (mStyleVimtag || hasHeaderIdList.size() != 0) {
			HeaderViewHolder mHeaderHolder;
			if (convertView == null) {
				mHeaderHolder = new HeaderViewHolder();
				convertView = layoutInflater.inflate(
						MResource.getLayoutIdByName(context, "group_gridview_header"),
						parent, false);
				mHeaderHolder.mTextView = (TextView) convertView
						.findViewById(MResource.getViewIdByName(context, "gridview_header"));
				convertView.setTag(mHeaderHolder);
			} else {
				mHeaderHolder = (HeaderViewHolder) convertView.getTag();
			}
			// A position beyond the list shows the mcs_unknown_error string instead of a date.
			if(hasHeaderIdList!=null&&hasHeaderIdList.size()>position){
				mHeaderHolder.mTextView.setText(hasHeaderIdList.get(position).getTime());
			}else{
				mHeaderHolder.mTextView.setText(MResource.getStringValueByName(context, "mcs_unknown_error"));
			}
		}
		return convertView;
	}

	/**
	 * Ids are handed out in order of first appearance, starting at 1. Example: items dated A, B, A
	 * get ids 1, 2, 1. The map is rebuilt on each call, so ids are renumbered over the whole
	 * accumulated list.
	 */
	private List<GridItem> generateHeaderId(List<GridItem> nonHeaderIdList) {
		Map<String, Integer> mHeaderIdMap = new HashMap<String, Integer>();
		int mHeaderId = 1;
		for (ListIterator<GridItem> iter = nonHeaderIdList.listIterator(); iter
				.hasNext();) {
			GridItem mGridItem = iter.next();
			String ymd = mGridItem.getTime();
			if (!mHeaderIdMap.containsKey(ymd)) {
				mGridItem.setHeaderId(mHeaderId);
				mHeaderIdMap.put(ymd, mHeaderId);
				mHeaderId++;
			} else {
				mGridItem.setHeaderId(mHeaderIdMap.get(ymd));
			}
		}
		// Returns the same list object it was given, so both list fields then point to it.
		hasHeaderIdList = nonHeaderIdList;
		return hasHeaderIdList;
	}

}
