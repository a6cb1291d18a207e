/*
 * Fills a grid with one cell per camera in cls_ipcs, each showing the camera's serial, an online
 * light and a thumbnail. getView first shows a cached PNG named after the camera's thumbnail
 * token, or a placeholder if there is none. If the serial is not yet in msnList, it then sends one
 * pic_get request for that token through either the local-device agent or the app's agent and
 * records the serial. Replies reach mAgentPicloadHandler, which finds the target ImageView through
 * the token stored as its tag. A layout listener measures the first grid cell and sizes every
 * snapshot to 16:9 of that width.
 */
package com.fenletro.cloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import com.fenletro.cloud.McldCallGetPic;
import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.bean.mcld.mcld_cls_ipcs;
import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;
import com.fenletro.cloud.utils.BitmapUtil;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class BoxInfoAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Serial of the box; every thumbnail request is sent with it as sn, while the camera's serial
     * goes only into the token.
     */
    String sn_box;
    private GridView mGridView;
    mcld_cls_ipcs cls_ipcs[];
    /**
     * Width of the first grid cell as last measured, with mImageHeight holding 9/16 of it; both
     * stay 0 until the first measurement.
     */
    private int mColumnWidth = 0;
    private int mImageHeight = 0;
    /**
     * Serials whose thumbnail has already been requested; the list belongs to the caller and
     * refreshBoxinfo clears it.
     */
    private List<String> msnList;
    private String mFolderName;   //图片缓存文件夹的名字
    private String mStoragePath;  //图片缓存文件夹的路径
    private LayoutInflater layoutInflater;
    private McldApp mApp;
    private Boolean   mStyleLux = false;
    /**
     * True only when the string resource mcs_style_vimtag reads true; it then selects the vt
     * layout and placeholder.
     */
    private Boolean   mStyleVimtag = false;
    /**
     * Chooses which agent sends thumbnail requests; getView unboxes it, so it must not be null.
     */
    private Boolean isLocalDevOperation;

    public BoxInfoAdapter(Context context, mcld_cls_ipcs cls_ipcs[], McldApp app, 
    		String sn_box, GridView gridView, Boolean isLocalDevOperation, List<String> list) {

        this.layoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mGridView = gridView;
        this.sn_box = sn_box;
        this.cls_ipcs = cls_ipcs;
        this.msnList = list;
        this.mApp = app;
        this.isLocalDevOperation = isLocalDevOperation;
        String vimtag = MResource.getStringValueByName(context, "mcs_style_vimtag", "false");
        if (vimtag.equals("true"))
        {
        	mStyleVimtag = true;
        } 
        
        //初始化图片缓存文件夹的路径
        mFolderName = app.CACHE_PATH;
        // Folder on external storage where getView looks for cached thumbnails: the storage root,
        // a separator, then app.CACHE_PATH.
        mStoragePath = Environment.getExternalStorageDirectory().getPath() + File.separator + mFolderName;
    }

    public void refreshBoxinfo(mcld_cls_ipcs cls_ipcs[]){
        /** 1. 清除已发的全部命令  2.清空list列表   3.设定新的dev list 4.刷新界面*/
        McldCallGetPic.clearThreadPool();
        // Emptying the list makes the next getView for each camera request its thumbnail again.
        msnList.clear();
        this.cls_ipcs = cls_ipcs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array shows an empty grid.
        if (cls_ipcs == null) return 0; else return cls_ipcs.length;
    }

    @Override
    public Object getItem(int position) {
        if (cls_ipcs == null) return null; else return cls_ipcs[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final mcld_cls_ipcs cls_ipc = cls_ipcs[position];
        if (cls_ipc != null) {
            if (convertView == null) {
				if (mStyleVimtag) {
					convertView = layoutInflater.inflate(MResource.getLayoutIdByName(mContext, "gridview_item_dev_vt"), null);
				} else {
					convertView = layoutInflater.inflate(MResource.getLayoutIdByName(mContext, "gridview_item_dev"), null);
				}
                viewHolder = new ViewHolder();
                viewHolder.mImageViewSnap = (ImageView) convertView.findViewById(MResource.getViewIdByName(mContext, "imageview_snap"));
                viewHolder.mImageViewStatus = (ImageView) convertView.findViewById(MResource.getViewIdByName(mContext, "imageview_status"));
                viewHolder.mTextViewNick = (TextView) convertView.findViewById(MResource.getViewIdByName(mContext, "textview_info"));
				// The vimtag layout uses its own status and nickname views, which replace the ones
				// found above, and it shows relativeLayout2.
				if (mStyleVimtag) {
					viewHolder.relativeAll = (RelativeLayout) convertView.findViewById(MResource.getViewIdByName(mContext, "relativeAll"));
					viewHolder.relativeLayout1 = (RelativeLayout) convertView.findViewById(MResource.getViewIdByName(mContext, "relativeLayout2"));
					viewHolder.relativeLayout1.setVisibility(View.VISIBLE);
					viewHolder.mImageViewStatus = (ImageView) convertView.findViewById(MResource.getViewIdByName(mContext, "imageview_statuslux"));
					viewHolder.mTextViewNick = (TextView) convertView.findViewById(MResource.getViewIdByName(mContext, "textview_infolux"));
				}
                convertView.setTag(viewHolder);

                // Every newly inflated cell adds its own listener, and each listener measures the
                // grid's first child, not its own cell.
                ViewTreeObserver vto = convertView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mGridView.getChildCount()>0){
                            View firstChild = mGridView.getChildAt(0);
                            int iNewColumnWidth = firstChild.getWidth();
                            // 按 16:9 调整图片高宽比例
                            if (iNewColumnWidth != 0 && iNewColumnWidth != mColumnWidth) {
                                mColumnWidth = iNewColumnWidth;
								// Example: a 320-pixel column gives 320 * 9 / 16 = 180 pixels of
								// height.
								mImageHeight = iNewColumnWidth * 9 / 16;
                                // The redraw applies the new size. The width check above keeps
                                // this from looping, because the next layout pass sees an
                                // unchanged width.
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (mColumnWidth != 0) {
                // New params carry only width and height, so any rules or margins from the layout
                // file are dropped for the snapshot.
                viewHolder.mImageViewSnap.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth, mImageHeight));
            }
            viewHolder.mTextViewNick.setText(cls_ipc.sn);
            // Only online == 1 counts as online; any other value shows the red light.
            if (cls_ipc.online == 1) {
                viewHolder.mImageViewStatus.setImageResource(MResource.getDrawableIdByName(mContext, "status_green"));
            } else {
                viewHolder.mImageViewStatus.setImageResource(MResource.getDrawableIdByName(mContext, "status_red"));
            }

            // The token is the serial plus a fixed suffix; it serves as the tag, the cache file
            // name and the request token.
            String mThumbToken = cls_ipc.sn+"_p3_2147483647_2147483647";
            // Tagging with the request token lets the handler find this ImageView through findViewWithTag.
            // Once a recycled cell is retagged, a reply for the old token no longer finds it.
            viewHolder.mImageViewSnap.setTag(mThumbToken);
            /*****获取缓存图片*****/
            String fileName = mStoragePath + File.separator + mThumbToken + "." + "PNG";

            File file = new File(fileName);
            // A cached file is decoded, sampled to the snapshot view's current size; without one,
            // the placeholder for the current style is shown.
            if (file.exists())
            {
                Bitmap btPic = BitmapUtil.decodeSampledBitmapFromResource(fileName, viewHolder.mImageViewSnap.getWidth(), viewHolder.mImageViewSnap.getHeight());
                viewHolder.mImageViewSnap.setImageBitmap(btPic);
                 viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            else
            {
				if (mStyleVimtag)
	            {
					viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(mContext, "vt_cell_bg"));
					viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            }
				else
				{
	                viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(mContext, "camera_logo"));
	                viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
            }

            //判断设备是否存在返回的列表里，若存在，不再调用GetPic 方法， 若不存在再调用
            Boolean isExist = false;
            // Linear search, so each bind takes one pass over the serials already requested.
            for (int i=0; i<msnList.size(); i++){
                if (msnList.get(i).equals(cls_ipc.sn)){
                    isExist = true;
                    break;
                }
            }
            // The serial is recorded when the request is sent, not when a reply arrives, so a
            // request that brings no image is not sent again until refreshBoxinfo clears the list.
            if (isExist == false){
                    /*****请求缩略图*****/
                    mcld_ctx_pic_get ctx_pic_get = new mcld_ctx_pic_get();
                    ctx_pic_get.sn = sn_box;
                    ctx_pic_get.handler = mAgentPicloadHandler;
                    ctx_pic_get.token = cls_ipc.sn + "_p3_2147483647_2147483647";
                    ctx_pic_get.flag = 1;
    				// A local-device request also carries the local agent's mSrv as localDevIp.
    				// Both paths pass the same cache folder name that the lookup above uses.
    				if(isLocalDevOperation){
    		        	ctx_pic_get.localDevIp = FragmentManageActivity.mAgent.mSrv;
    		        	FragmentManageActivity.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);
    		        }else{
    		        	mApp.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);
    		        }
                    msnList.add(cls_ipc.sn);
            }
            return convertView;
        }
        return null;
    }
    
	/**
	 * Decodes the cached PNG for fName at full size. It returns null when external storage is not
	 * mounted, the file is missing or empty, or decoding fails, and it closes any stream it
	 * opened.
	 */
	@Deprecated
    Bitmap getImgFromCache(String fName) 
	{
        Bitmap mImgResult = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String fileName = mStoragePath + File.separator + fName + "." + "PNG";
            File file = new File(fileName);

            if (file.exists() && file.length() > 0) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    mImgResult = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return mImgResult;
    }

    /**
     * The no-argument Handler runs on the Looper of the thread that built the adapter. A reply
     * whose token is no longer in the grid, or which carries no image, changes nothing.
     */
    Handler mAgentPicloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                // The cast requires every message with a non-null obj to carry a mcld_ret_pic_get.
                mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get) msg.obj;
                ImageView imageView = (ImageView) mGridView.findViewWithTag(ret_pic_get.token);
                if ((ret_pic_get.img != null) && (imageView != null)) {
                    // FIT_XY stretches the reply image to the snapshot's 16:9 size.
                    imageView.setImageBitmap((Bitmap) ret_pic_get.img);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
        }
    };

	
    /**
     * Holds one cell's views; relativeAll and relativeLayout1 are set only when the vimtag layout
     * is used.
     */
    public static class ViewHolder {
		public RelativeLayout relativeAll;
		public RelativeLayout relativeLayout1;
        public ImageView mImageViewSnap;
        public ImageView mImageViewStatus;
        public TextView mTextViewNick;
    }
}
