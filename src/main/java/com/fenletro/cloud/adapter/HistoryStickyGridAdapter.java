/*
 * Feeds a sticky-header GridView with history messages grouped by calendar day, where each cell
 * shows a time, a duration, a new badge and a thumbnail. The refresh methods turn each mcld_msg
 * into a GridItemOld keyed by its yyyy-MM-dd day, number the days through generateHeaderIdOld,
 * sort the list and notify the grid. getView and getHeaderView then read hasHeaderIdListOld by
 * position. A thumbnail is drawn from the disk cache when its token's PNG exists, and every
 * getView also asks mApp.mAgent.pic_get for the image; the result comes back through
 * mHandlePicLoad and is matched to a cell by the token stored as the ImageView tag. Tapping a
 * thumbnail hides the new badge for unread items and passes the message's tokens to the registered
 * listener.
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
import com.fenletro.cloud.bean.GridItemOld;
import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;
import com.fenletro.cloud.custom.view.pullandgridviewgroup.StickyGridHeadersSimpleAdapter;
import com.fenletro.cloud.custom.view.pullandgridviewgroup.YMDComparatorOld;
import com.fenletro.cloud.utils.BitmapUtil;
import com.fenletro.cloud.utils.Utils;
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

public class HistoryStickyGridAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	/********************************* 界面元素 ***********************************/

	/** 关联的Activity */
	private Context context;
	/** 布局加载器 */
	private LayoutInflater layoutInflater;
	/** 头视图 */
	public class HeaderViewHolder {
		/**
		 * Shows the day string of the first item in a group, taken from GridItemOld.getTime.
		 */
		public TextView mTextView;
	}

	/********************************* listView item ***********************************/

	/** 历史缩略图 */
	public class ViewHolder {
		public TextView mTextViewDate; // 视频时间
		public ImageView mImageViewSnap; // 缩略图
		public ImageView mImageViewNew; // 是否是新视频
		public ImageView mImageViewVideo; // 是否是录像
		public ImageView mImageViewType;
		public TextView mTextViewVideoTime; // 视频时长
		public TextView mTextViewIndex;
	}
	public boolean isFirstEnter = true;

	/**
	 * Backing list for every position-based method. After any refresh it is the same list object
	 * as nonHeaderIdListOld, because generateHeaderIdOld assigns its argument here.
	 */
	public List<GridItemOld> hasHeaderIdListOld; // 收集Item，头部
	/**
	 * Collects converted items across refresh calls. refreshListView only appends to it.
	 */
	public List<GridItemOld> nonHeaderIdListOld = new ArrayList<GridItemOld>(); // 无头部
	private GridItemOld mGridItemOld;

	/** 缓存工具 */
	int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8; // 最大内存的8分之一

	/** 适配接口数据 */
	private OnListItemHistoryClickListener listener;

	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

	private SimpleDateFormat mSimpleDateFormat;
	private Calendar calendar;
	
	/** 缩略图下载完成后，设置到带有对应token标签的ImageView上 */
	Handler mHandlePicLoad = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A result is dropped when no image came back, or when no cell in the grid now carries
			// the token as its tag, for example after the cell was recycled for another message.
			if (msg.obj != null) {
				mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get) msg.obj;
				ImageView imageView = (ImageView) mGridView.findViewWithTag(ret_pic_get.token);
				if (ret_pic_get.img != null) {
					if (imageView != null) {
						imageView.setImageBitmap((Bitmap) ret_pic_get.img);
					}
				}
			}
		}
	};
    // 未读数量
	private int mUnReadCounts = 0;

	/**
	 * Cell width in pixels as last measured, and the 16:9 thumbnail height derived from it. Both
	 * stay zero until the first nonzero layout, and until then getView leaves the snapshot's
	 * layout params alone.
	 */
	private int mColumnWidth = 0, mImageHeight = 0;

	private Boolean mStyleLux = false;
	private Boolean mStyleVt = false;
	
	private GridView mGridView;
	private McldApp mApp;
	private String mStoragePath;
	private String mFolderName;

	/**
	 * msg_id values of unread messages the user has tapped. getView hides the new badge for these
	 * even while their position is still below mUnReadCounts.
	 */
	private List<Integer> mClickToOldCounts = new ArrayList<Integer>(); 
	/**
	 * A non-null spv from the constructor replaces this. The value "1" makes every thumbnail
	 * request carry flag 1.
	 */
	private String mSpv = "0";

	/** 构造函数 */
	public HistoryStickyGridAdapter(Context _context, List<GridItemOld> _ItemListOld, DisplayMetrics _dMetrics, GridView mGridView, McldApp mapp, String spv) {
		this.layoutInflater = LayoutInflater.from(_context);
		this.context = _context;
		this.hasHeaderIdListOld = _ItemListOld;
		mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		calendar = Calendar.getInstance();
		
		this.mGridView = mGridView;
		
		// Only the exact string "true" turns a style on. Luxcam picks the cell layout, and vimtag
		// picks the placeholder drawable.
		if(MResource.getStringValueByName(context, "mcs_style_luxcam", "false").equals("true")) {
			mStyleLux = true;
		}
		
		if(MResource.getStringValueByName(context, "mcs_style_vimtag", "false").equals("true")) {
			mStyleVt = true;
		}
		mApp = mapp;
		mFolderName = mApp.CACHE_PATH;
		if(spv != null) {
			mSpv = spv;
		}
		// Cached thumbnails are looked up here as token plus ".PNG", the same name getImgFromCache
		// builds.
		mStoragePath = Environment.getExternalStorageDirectory().getPath() + File.separator + mFolderName;
	}

	/**
	 * Appends the messages to the collected list without clearing it, then regroups and sorts that
	 * whole list in place. The grid therefore shows earlier and new items together.
	 */
	public void refreshListView(List<mcld_msg> mStrList, int mUnReadCounts) {
		this.mUnReadCounts = mUnReadCounts;
		for (int i = 0; i < mStrList.size(); i++) {// 将原始数据转换成GRIDITEM格式
			// date is in seconds. Widening to long before multiplying keeps large values from
			// overflowing int, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
			calendar.setTimeInMillis(((long) mStrList.get(i).date) * 1000);
			mGridItemOld = new GridItemOld(mStrList.get(i),mSimpleDateFormat.format(calendar.getTime()));
			nonHeaderIdListOld.add(mGridItemOld);
		}
		hasHeaderIdListOld = generateHeaderIdOld(nonHeaderIdListOld);// 生成分组数据
		Collections.sort(hasHeaderIdListOld, new YMDComparatorOld());

		this.notifyDataSetChanged();
	}
	
	
	/**
	 * Once a previous refresh has made the two fields the same list, clearing hasHeaderIdListOld
	 * also empties nonHeaderIdListOld, so the new messages replace the old ones. Before any
	 * refresh, this clears the list given to the constructor instead.
	 */
	public void refresh(List<mcld_msg> list) {
		if (hasHeaderIdListOld.size() != 0) {
			hasHeaderIdListOld.clear();
		}
		for (int i = 0; i < list.size(); i++) {
			calendar.setTimeInMillis(((long) list.get(i).date) * 1000);
			mGridItemOld = new GridItemOld(list.get(i), mSimpleDateFormat.format(calendar.getTime()));
			nonHeaderIdListOld.add(mGridItemOld);
		}
		hasHeaderIdListOld = generateHeaderIdOld(nonHeaderIdListOld);// 生成分组数据
		Collections.sort(hasHeaderIdListOld, new YMDComparatorOld());
		this.notifyDataSetChanged();
	}

	public void refreshListView2(List<GridItemOld> mStrList) {
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return hasHeaderIdListOld.size();
	}

	@Override
	public Object getItem(int position) {
		return hasHeaderIdListOld.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow the sorted order rather than the message.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		/*****************************************初始化 View******************************************/

		final mcld_msg alarmMsg = hasHeaderIdListOld.get(position).getMcld_msg(); // 直接缓存数据引用，不可改数据

		final ViewHolder viewHolder;

		// A new cell gets its holder and a layout listener. A recycled cell reuses the holder
		// stored in its tag.
		if (convertView == null) {

			convertView = layoutInflater.inflate(MResource.getLayoutIdByName(context, "grid_history_item"), null);// 加载布局资源

			if(mStyleLux) {
				// With the luxcam style, this layout replaces the default one inflated just above.
				convertView = layoutInflater.inflate(MResource.getLayoutIdByName(context, "grid_history_itemlux"), null);// 加载布局资源
			}
			
			viewHolder = new ViewHolder();
			viewHolder.mTextViewDate = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "video_date")); // 设置视频时间
			viewHolder.mImageViewSnap = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_snap")); // 设置缩略图
			viewHolder.mImageViewNew = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_new")); 
			viewHolder.mImageViewVideo = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_video")); 
			viewHolder.mImageViewType = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_video")); 
			viewHolder.mTextViewVideoTime = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "video_time")); // 设置视频时长
			viewHolder.mTextViewIndex = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "text_index"));
			convertView.setTag(viewHolder);
	
			// 列宽变化时按16:9重新计算缩略图高度
			ViewTreeObserver vto = convertView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Measures the first child as the column width, since all cells share one
					// column width.
					if (mGridView.getChildCount() > 0) {
						View firstChild = mGridView.getChildAt(0);
						int iNewColumnWidth = firstChild.getWidth();
						// The nonzero-and-changed check ends the loop: notifyDataSetChanged
						// triggers another layout, which finds the same width and does nothing.
						// Example: a 320 px column gives 320*9/16 = 180 px of thumbnail height.
						if (iNewColumnWidth != 0 && iNewColumnWidth != mColumnWidth) {
							mColumnWidth = iNewColumnWidth;
							mImageHeight = mColumnWidth * 9 / 16;
							notifyDataSetChanged();
						}
					}
				}
			});
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Resets a recycled cell to the placeholder so the previous message's thumbnail does
			// not linger while this one loads.
			viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "vt_cell_bg"));
		}

		if (mColumnWidth != 0) {
			viewHolder.mImageViewSnap.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth, mImageHeight));
		}
		/*****************************************填充View数据******************************************/

		viewHolder.mTextViewDate.setText(Utils.formatTime(alarmMsg.date,mApp.timezone));
		// video_length must be a non-blank String. It is parsed as an int and formatted by
		// Utils.getTimeLength.
		if (alarmMsg.fields != null && alarmMsg.fields.get("video_length") != null && ((String) alarmMsg.fields.get("video_length")).trim().length() != 0) {
			viewHolder.mTextViewVideoTime.setText(Utils.getTimeLength(Integer.parseInt(""+alarmMsg.fields.get("video_length"))));
		} else {
			viewHolder.mTextViewVideoTime.setText("");
		}
		
		// Only positions below the unread count can show the badge, and a tapped msg_id hides it
		// again.
		if (position < mUnReadCounts) {
			viewHolder.mImageViewNew.setVisibility(View.VISIBLE);
			
			if(mClickToOldCounts.size() > 0) { // 点过视频
				for(int i = 0; i < mClickToOldCounts.size(); i++) {
					if(mClickToOldCounts.get(i).equals(alarmMsg.msg_id)) {
						viewHolder.mImageViewNew.setVisibility(View.GONE);
						break;
					}
				}
			}

		} else {
			viewHolder.mImageViewNew.setVisibility(View.GONE);
		}
		
		if(alarmMsg.type.equalsIgnoreCase("record")) {
			viewHolder.mImageViewVideo.setVisibility(View.VISIBLE);
		} else {
			// The duration set above is cleared here, so only record messages show one.
			viewHolder.mImageViewVideo.setVisibility(View.GONE); 
			viewHolder.mTextViewVideoTime.setText(""); // 设置视频时长
		}

		String fileName  = "";
		// Prefers img_thumb_token and falls back to img_min_token, in the same order as the
		// request built below.
		if (alarmMsg.fields != null && alarmMsg.fields.get("img_thumb_token") != null && ((String) alarmMsg.fields.get("img_thumb_token")).trim().length() != 0) {
			String mImageToken = (String) alarmMsg.fields.get("img_thumb_token");		
			
			// The tag is how mHandlePicLoad finds this cell later. Setting it on each bind
			// redirects a recycled cell to its new message.
			viewHolder.mImageViewSnap.setTag(mImageToken);
			fileName = mStoragePath + File.separator + mImageToken + ".PNG";
		} else if (alarmMsg.fields != null && alarmMsg.fields.get("img_min_token") != null && ((String) alarmMsg.fields.get("img_min_token")).trim().length() != 0) {
			String mImageToken = (String) alarmMsg.fields.get("img_min_token");
			
			viewHolder.mImageViewSnap.setTag(mImageToken);
			fileName = mStoragePath + File.separator + mImageToken+ ".PNG";
		} else {
			viewHolder.mImageViewSnap.setTag(null);
		}
		
		// Without a cached file, the placeholder is centred. With one, the decoded bitmap is
		// stretched to fill the cell.
		if(!new File(fileName).exists()) {
			if(mStyleVt) {
				viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "vt_cell_bg"));
				viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "camera_logo"));
				viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		} else {
			viewHolder.mImageViewSnap.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(fileName, viewHolder.mImageViewSnap.getWidth(), viewHolder.mImageViewSnap.getHeight()));
			viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		viewHolder.mImageViewSnap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				// A tap does nothing unless the message has a non-empty img_token.
				if (alarmMsg.fields != null && alarmMsg.fields.get("img_token") != null && ((String) alarmMsg.fields.get("img_token")).length() != 0) {
					String mImageToken = (String) alarmMsg.fields.get("img_token");
					String mThumbToken = (String) alarmMsg.fields.get("img_thumb_token");
					// Falls back to img_min_token only when img_thumb_token is absent, not when it
					// is blank.
					if(mThumbToken == null) {
						mThumbToken = (String) alarmMsg.fields.get("img_min_token");
					}
					String mType = alarmMsg.type;
					String mToken = (String) alarmMsg.fields.get("video_token");
					String mLength = (String) alarmMsg.fields.get("video_length");
					String mDate = "" + alarmMsg.date;
					
					// A record with no length stays unread. Any other message, or a record with a
					// length, is remembered as clicked if it falls in the unread range.
					if(!mType.equalsIgnoreCase("record") || (mLength != null && mLength.length() != 0)) { // 未点击的视频
						if (position <  mUnReadCounts) {
							mClickToOldCounts.add(alarmMsg.msg_id); // 直接加对象
						}
					}
					if (listener != null) {
						listener.onListItemClick(position, mImageToken, mThumbToken,mType, mToken, mLength, mDate);
					}
				}
			}
		});
		
		// Same token priority as above. The value stays null when the message has neither token.
		String  mImageToken = null;
		if (alarmMsg.fields != null && alarmMsg.fields.get("img_thumb_token") != null && ((String) alarmMsg.fields.get("img_thumb_token")).trim().length() != 0) {
			mImageToken = (String) alarmMsg.fields.get("img_thumb_token");
		}  else if (alarmMsg.fields != null && alarmMsg.fields.get("img_min_token") != null && ((String) alarmMsg.fields.get("img_min_token")).trim().length() != 0) {
			mImageToken = (String) alarmMsg.fields.get("img_min_token");
		} 

		
		// The request goes out on every bind, even when the file is already cached, and the reply
		// reaches mHandlePicLoad with this token.
		mcld_ctx_pic_get ctx_pic_get = new mcld_ctx_pic_get();
		ctx_pic_get.sn = alarmMsg.sn;
		ctx_pic_get.handler = mHandlePicLoad;
		ctx_pic_get.token = mImageToken;
		if(mSpv.equals("1")) {
			ctx_pic_get.flag = 1;
		}
		mApp.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);
		return convertView;
	}

	public void cancelTask() {
	}

	/** 获取数据接口 */
	public interface OnListItemHistoryClickListener {
		public void onListItemClick(int position,String mImageToken, String mThumbToken, String mType, String mToken, String mLength, String mDate);
	}

	/** 设置接口 */
	public void setOnGridItemClickListener(OnListItemHistoryClickListener _listener) {
		this.listener = _listener;
	}

	@Deprecated
	Bitmap getImgFromCache(String imageToken) {
		Bitmap mBitmap = null;
		// 加载缓存
		// Reads only when external storage is mounted and the file is non-empty. It returns null
		// on any failure, and the stream is always closed.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String filePath = mStoragePath + File.separator + imageToken  + ".PNG";
			File localFile = new File(filePath);
			if (localFile.exists() && localFile.length() > 0) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(localFile);
					mBitmap  = BitmapFactory.decodeStream(fis);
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
		return mBitmap;
	}

	@Override
	public long getHeaderId(int position) {
		// Items that share a day share an id, which is how the sticky grid groups them under one
		// header.
		return hasHeaderIdListOld.get(position).getHeaderId();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder mHeaderHolder;
		
		// With an empty list, no header is built and the given convertView is returned unchanged.
		if (hasHeaderIdListOld.size() != 0) {
			if (convertView == null) {
				mHeaderHolder = new HeaderViewHolder();
				convertView = layoutInflater.inflate(MResource.getLayoutIdByName(context, "group_gridview_header"), parent,  false);
				mHeaderHolder.mTextView = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "gridview_header"));
				convertView.setTag(mHeaderHolder);
		
			} else {
				mHeaderHolder = (HeaderViewHolder) convertView.getTag();
			}
			// A position past the end shows the unknown-error string instead of a day.
			if (hasHeaderIdListOld == null || hasHeaderIdListOld.size() <= position) {
				mHeaderHolder.mTextView.setText(MResource.getStringValueByName(context, "mcs_unknown_error"));
			} else {
				mHeaderHolder.mTextView.setText(hasHeaderIdListOld.get(position).getTime());
			}
		}
		return convertView;
	}

	/** 通过Item的数据，得到分组 */
	private List<GridItemOld> generateHeaderIdOld(List<GridItemOld> _nonHeaderIdList) {
		// Ids are given in order of each day's first appearance, starting at 1. Example: days A,
		// B, A, C get ids 1, 2, 1, 3, and sorting happens only afterwards.
		Map<String, Integer> hashMap = new HashMap<String, Integer>();
		int headerId = 1;
		for (ListIterator<GridItemOld> it = _nonHeaderIdList.listIterator(); it.hasNext();) {
			GridItemOld gridItem = it.next();
			String charYMD = gridItem.getTime();
			if (!hashMap.containsKey(charYMD)) {
				gridItem.setHeaderId(headerId);
				hashMap.put(charYMD, headerId);
				headerId += 1;
			} else {
				gridItem.setHeaderId(hashMap.get(charYMD));
			}
		}
		// Assigns the argument itself, so the field and the argument become one list and later
		// sorting changes both.
		this.hasHeaderIdListOld = _nonHeaderIdList;
		return this.hasHeaderIdListOld;
	}

}
