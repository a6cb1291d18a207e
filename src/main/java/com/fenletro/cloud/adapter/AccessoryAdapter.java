/*
 * Lists accessory devices, one row each, and ends with one extra row for adding a new accessory.
 * Each device row holds a three-row inner list that shows, for three scenes, which event icons are
 * set for that device. The rows come from scenes: the device list and each device's type, id and
 * name come from the scene at index 1. The flags for the three inner rows come from the same
 * position in scenes 1, 2 and 3. Each flag is drawn as three binary digits, and each digit turns
 * one icon on or off. getScene and the change flag only hold values that callers set.
 */
package com.fenletro.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletro.cloud.bean.mcld.mcld_exdev;
import com.fenletro.cloud.bean.mcld.mcld_scene;
import com.fenletro.cloud.bean.mcld.mcld_scene_exdev;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.util.ArrayList;
import java.util.List;

public class AccessoryAdapter extends BaseAdapter {
	private List<mcld_scene> scenes;
	private mcld_scene scene;
	private List<mcld_exdev> list;
	private Context mContext;
	/**
	 * Device type codes compared with each exdev's type in getView to choose the label text and
	 * icon.
	 */
	private static int Emergency_PushType = 5;// 紧急求助
	private static int DoorType = 6; // 门磁
	private static int MotionType = 1;// 移动传感器
	private int Constant = 7;
	/**
	 * Read and written only through isChange and setChange; nothing else in this class changes it.
	 */
	private Boolean ischange = false;
	/**
	 * Allocated by the first refresh(list, scene) call with one three-slot row per exdev; later
	 * calls keep the array they find.
	 */
	private int[][] eventflag;

	private LayoutInflater mInflater;

	public AccessoryAdapter(List<mcld_scene> scenes, Context mContext) {
		mInflater = LayoutInflater.from(mContext);
		this.scenes = scenes;
		this.mContext = mContext;
		
	}

	/**
	 * Copies the name and each exdev's type, flag, id and name into new objects, so changes to the
	 * copy's exdev list or its entries leave primaryscene untouched.
	 */
	private mcld_scene clone(mcld_scene primaryscene) {
		mcld_scene scene = new mcld_scene();
		scene.scene_exdevs = new ArrayList<mcld_scene_exdev>();
		scene.name = primaryscene.name;
		for (int i = 0; i < primaryscene.scene_exdevs.size(); i ++ ) {
			mcld_scene_exdev exdev = new mcld_scene_exdev();
			exdev.type = primaryscene.scene_exdevs.get(i).type;
			exdev.flag = primaryscene.scene_exdevs.get(i).flag;
			exdev.id = primaryscene.scene_exdevs.get(i).id;
			exdev.name = primaryscene.scene_exdevs.get(i).name;
			scene.scene_exdevs.add(exdev);
		}
		return scene;
	}

	/**
	 * Stores the exdev list and scene for getScene and sizes eventflag from list, so list must be
	 * non-null on the first call; getView still draws its rows from scenes.
	 */
	public void refresh(List<mcld_exdev> list , mcld_scene scene) {
		this.list = list;
		this.scene = scene;
		if (eventflag == null)
			eventflag = new int[list.size()][3];
		notifyDataSetChanged();
	}

	/**
	 * Replaces the scene list that getCount and getView read, then redraws.
	 */
	public void refresh(List<mcld_scene> scenes) {
		this.scenes = scenes;
		notifyDataSetChanged();
	}

	/**
	 * Reads the three entries of row id as digits, highest first, and parses them in base 2:
	 * {1,0,1} becomes 101 and returns 5. Entries other than 0 or 1 either make parseInt throw
	 * NumberFormatException or parse as another number, as -1,0,0 gives -4.
	 */
	private int getflag(int[][] flag, int id) {
		String s="";
		for(int i = 0;i<3;i++){
			s+=flag[id][i];
		}
		MLog.e("exdev", "s is " + s);
		int f = Integer.parseInt(s, 2);
		MLog.e("exdev", "flag is : "+ f);
		return f;
	}

	@Override
	public int getCount() {

		// The extra row is the add-accessory row. The count comes from the scene at index 1, so a
		// non-empty list needs at least two scenes, and getView also reads indices 2 and 3.
		return scenes.size() > 0 ? (scenes.get(1).scene_exdevs.size() + 1) : 0;
	}
	
	/**
	 * Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5
	 * = 28.
	 */
	public static int dip2px(Context c, float dpValue) {
	    final float scale = c.getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	* 将str字符串前边补0，补够len位数为止
	* @param str 原字符串
	* @param strLength 填充到字符串的位数
	*/
	public static String addZeroForNum(String str, int strLength) {
	    // Adds one zero per pass until the length is reached: ("1", 3) gives "001". A string that
	    // already has that length or more comes back unchanged.
	    int strLen = str.length();
	    while (strLen < strLength) {
	        StringBuffer sb = new StringBuffer();
	        sb.append("0").append(str);// 左补0
	        str = sb.toString();
	        strLen = str.length();
	    }
	    return str;
	}

	@Override
	public Object getItem(int position) {
		return scenes.get(1).scene_exdevs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Only a newly inflated row looks up its child views; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(MResource.getLayoutIdByName(mContext, "accessory_item"), null);
			holder = new ViewHolder();
			holder.device = (ImageView) convertView.findViewById(MResource.getViewIdByName(mContext, "device"));
			holder.listView = (ListView) convertView.findViewById(MResource.getViewIdByName(mContext, "listview"));
			holder.sceneLabel = (TextView) convertView.findViewById(MResource.getViewIdByName(mContext, "scene"));
			holder.devicename = (TextView) convertView.findViewById(MResource.getViewIdByName(mContext, "devicename"));
			holder.devicenick = (TextView) convertView.findViewById(MResource.getViewIdByName(mContext, "devicenick"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A position equal to the exdev count is the trailing row that getCount adds.
		if (position == scenes.get(1).scene_exdevs.size()) {
			holder.devicename.setText(mContext.getString(MResource.getStringIdByName(mContext, "mcs_add_accessory")));
			holder.listView.setVisibility(View.GONE);
			holder.sceneLabel.setVisibility(View.GONE);
			holder.devicenick.setVisibility(View.GONE);
			holder.device.setBackgroundResource(MResource.getDrawableIdByName(mContext, "add_attachment"));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.devicename
					.getLayoutParams();
			// setMargins takes pixels, so this 80 is not scaled by screen density.
			params.setMargins(0, 80, 0, 0);
			holder.devicename.setLayoutParams(params);

		} else {
			// A view recycled from the add row gets back what that row hid and shifted.
			holder.listView.setVisibility(View.VISIBLE);
			holder.sceneLabel.setVisibility(View.VISIBLE);
			holder.devicenick.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) holder.devicename.getLayoutParams()).setMargins(0, 0, 0, 0);
			// The margin was changed on the existing params object, so requestLayout is needed to
			// apply it.
			holder.devicename.requestLayout();
			int type = scenes.get(1).scene_exdevs.get(position).type;
			String id = scenes.get(1).scene_exdevs.get(position).id;
			String name = scenes.get(1).scene_exdevs.get(position).name;
			MLog.e("exdev", "name" + name);
			// The same position in scenes 1, 2 and 3 gives one flag per inner row, in the order
			// SceneListAdapter labels them: quiet, out, active.
			int[] flag = { scenes.get(1).scene_exdevs.get(position).flag,
					scenes.get(2).scene_exdevs.get(position).flag,
					scenes.get(3).scene_exdevs.get(position).flag };
			// Each bind sets a new inner adapter, so a recycled row is redrawn with this device's
			// flags.
			SceneListAdapter adapter = new SceneListAdapter(flag);
			holder.listView.setAdapter(adapter);

			if (type == Emergency_PushType) {
				holder.devicename.setText(mContext.getString(MResource.getStringIdByName(mContext, "mcs_sos")));
				holder.device.setBackgroundResource(MResource.getDrawableIdByName(mContext, "emergency_push"));
				// With no name set, the nickname line shows the device id instead.
				if(name == null||name.equals("")){
					MLog.e("exdevscene", "null");
					holder.devicenick.setText(id);		
				}else{
					holder.devicenick.setText(name);
				}

			} else if (type == DoorType) {
				holder.devicename.setText(mContext.getString(MResource.getStringIdByName(mContext, "mcs_magnetic")));
				holder.device.setBackgroundResource(MResource.getDrawableIdByName(mContext, "door"));
				if(name == null||name.equals("")){
					MLog.e("exdevscene", "null");
					holder.devicenick.setText(id);		
				}else{
					holder.devicenick.setText(name);
				}


			} else if (type == MotionType) {
				holder.devicename
						.setText(mContext.getString(MResource.getStringIdByName(mContext, "mcs_motion_detection")));
				holder.device.setBackgroundResource(MResource.getDrawableIdByName(mContext, "scene_move"));
				if(name == null||name.equals("")){
					MLog.e("exdevscene", "null");
					holder.devicenick.setText(id);		
				}else{
					holder.devicenick.setText(name);
				}

			}

		}
		return convertView;
	}

	class ViewHolder {
		ImageView device;
		ListView listView;
		TextView sceneLabel;
		TextView devicename;
		TextView devicenick;
	}
	
	class SceneViewHolder {
		ImageView view1;
		ImageView view2;
		ImageView view3;
		ImageView view4;
		ImageView view5;
		TextView scenename;
	}
	
	/**
	 * Inner list for one device: it always has three rows, and each row shows a scene label and
	 * one icon for each set bit of that row's flag.
	 */
	private class SceneListAdapter extends BaseAdapter{
		private List<ImageView> views = new ArrayList<ImageView>();
		private int[] flag;
		/**
		 * Icon names in digit order: the first, highest of the three binary digits maps to the
		 * alert icon, then videotape, then photograph.
		 */
		String[] flagIcons = {"scene_alert_flag","scene_videotape_flag","scene_photograph_flag"};
		public SceneListAdapter(int[] flag) {
			this.flag = flag;
		}
		
		public void refresh(int[] flag){
			this.flag = flag;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return flag[position];
		}

		@Override
		public long getItemId(int position) {
			// Uses the row's flag value as its id, not its position.
			return flag[position];
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SceneViewHolder holder = null;
			
			if(convertView == null){
				convertView = mInflater.inflate(MResource.getLayoutIdByName(mContext, "accessory_scene_item"), null);
				holder = new SceneViewHolder();
				holder.view1 = (ImageView)convertView.findViewById(MResource.getViewIdByName(mContext, "view1"));
				holder.view2 = (ImageView)convertView.findViewById(MResource.getViewIdByName(mContext, "view2"));
				holder.view3 = (ImageView)convertView.findViewById(MResource.getViewIdByName(mContext, "view3"));
				holder.view4 = (ImageView)convertView.findViewById(MResource.getViewIdByName(mContext, "view4"));
				holder.view5 = (ImageView)convertView.findViewById(MResource.getViewIdByName(mContext, "view5"));
				holder.scenename = (TextView) convertView.findViewById(MResource.getViewIdByName(mContext, "scene"));
				convertView.setTag(holder);
			}else{
				holder = (SceneViewHolder) convertView.getTag();
			}
			
			// Row 0 is labelled quiet, row 1 out, and any other row active.
			if(position == 0){
				holder.scenename.setText(mContext.getString(MResource.getStringIdByName(
						mContext, "mcs_quiet")) + ":");
			}
			else{
				if(position == 1){
					holder.scenename.setText(mContext.getString(MResource.getStringIdByName(
							mContext, "mcs_out")) + ":");
				}
				else{
					holder.scenename.setText(mContext.getString(MResource.getStringIdByName(
							mContext, "mcs_active")) + ":");
				}
			}
			
			// Refilled on every call, because a recycled row brings a different holder.
			views.clear();
			views.add(holder.view1);
			views.add(holder.view2);
			views.add(holder.view3);
			views.add(holder.view4);
			views.add(holder.view5);
			
			// Example: flag 5 gives 101, so alert goes in view1 and photograph in view2. Flag 2
			// gives 10, padded to 010, so only videotape shows, in view1.
			String eventflag = AccessoryAdapter.addZeroForNum(Integer.toBinaryString(flag[position]), 3);  
			int j = 0;
			// Set bits fill view1 onward with no gaps, so j counts the icons shown; at most three
			// of the five views are used, and the rest are hidden.
			for (int i = 0;i< 3; i++) {
				if (eventflag.charAt(i) == '1') {
					views.get(j).setVisibility(View.VISIBLE);
					views.get(j).setBackgroundResource(MResource.getDrawableIdByName(mContext, flagIcons[i]));
					j++;

				}
				
			}
			for (; j < views.size(); j++) {
				views.get(j).setVisibility(View.GONE);
			}
			
			return convertView;
		}

	}

	/**
	 * Returns the scene last passed to refresh(list, scene), or null before that call.
	 */
	public mcld_scene getScene(){
		return scene;
	}
	public Boolean isChange() {
		return ischange;
	}

	public void setChange(Boolean ischange) {
		this.ischange = ischange;
	}

}
