/*
 * Backs a grid of photo and video thumbnails, where the size of each item's map marks its kind. A
 * map with one entry is a photo under "imageUrl"; a map with two entries is a video with
 * "thumbUrl" and "videoUrl". Image loading is left to the ImageAdapterListener passed in, which
 * getView calls on every bind. init also sets the grid's item click handler. Tapping a photo opens
 * the photo viewer with the whole list, the tapped position and a display mode; tapping a video
 * opens the online player with its video URL.
 */
package com.priritia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.priritia.R;
import com.priritia.thirdparty.slideview.SlideView;
import com.priritia.ui.AlbumDetailPhotoActivity;
import com.priritia.ui.OnlineVideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageAdapter extends BaseAdapter{
	/**
	 * Callback that loads the image at url into imageView; the caller provides it.
	 */
	public interface ImageAdapterListener {
		public void loadImage(Context context, String url, ImageView imageView);
	}
	
	private Context mContext;
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	private ImageAdapterListener mListener;
	
	public ImageAdapter(Context mContext, GridView parent, ArrayList<HashMap<String, Object>> obj, ImageAdapterListener listener) {
		// Without a mode argument, SlideView's point-indicator mode is used.
		init(mContext, parent, obj, listener, SlideView.POINT_INDICATOR);
	}
	
	public ImageAdapter(Context mContext, GridView parent, ArrayList<HashMap<String, Object>> obj, ImageAdapterListener listener, int mode) {
		init(mContext, parent, obj, listener, mode);	
	}
	
	/**
	 * 初始化
	 * @param context 上下文
	 * @param parent 父类gridview
	 * @param obj 图片集合
	 * @param listener 监听器，用于加载图片
	 * @param mode 图片显示方式
	 */
	public void init(Context context, GridView parent, ArrayList<HashMap<String, Object>> obj, final ImageAdapterListener listener, final int mode) {
		this.mContext = context;
		// The list passed in replaces the empty one created at the field; the click handler reads
		// this field when tapped, so changes to the list show up on click.
		mItems = obj;
		mListener = listener;
		
		// Replaces any item click listener the grid already had.
		parent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				HashMap<String, Object> currentMap = mItems.get(position);
				
				//判断点击的是图片还是视频
				if(currentMap.size() == 1) {
					//图片
					intent.putExtra("items", mItems);
					// The viewer receives all items, videos included, and starts at the tapped
					// index.
					intent.putExtra("sel", position);
					intent.putExtra("mode", mode);
					intent.setClass(mContext, AlbumDetailPhotoActivity.class);
					mContext.startActivity(intent);
				}
				
				//判断点击的是图片还是视频
				if(currentMap.size() == 2) {
					//视频
					intent.putExtra("url", (String)currentMap.get("videoUrl"));
					intent.setClass(mContext, OnlineVideoPlayer.class);
					mContext.startActivity(intent);
				}
			}});
	}
	
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public HashMap<String, Object> getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.image_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		HashMap<String, Object> currentMap = getItem(position);
		// Maps of any other size leave url null, and null is still passed to the listener.
		String url = null;
		if(currentMap.size() == 1) {
			//照片
			url = (String)currentMap.get("imageUrl");
			
			//获取需要设为透明色的视频箭头
			View arrowView = convertView.findViewById(R.id.imageVideoArrow);
			
			// The arrow view is optional in the layout; it is cleared for photos and shown for
			// videos on every bind, so recycled cells do not keep the wrong state.
			if (arrowView != null)
				arrowView.setBackgroundResource(R.color.tranparent);
		}
		
		if(currentMap.size() == 2) {
			//视频
			url = (String)currentMap.get("thumbUrl");
			
			//获取需要显示的视频箭头
			View arrowView = convertView.findViewById(R.id.imageVideoArrow);
			
			if (arrowView != null)
				arrowView.setBackgroundResource(R.drawable.video);
		}
		
		// Called on every bind, so the listener must replace whatever image the recycled view
		// held.
		mListener.loadImage(mContext, url, holder.image);
		
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		public ViewHolder(View base) {
			this.image = (ImageView) base.findViewById(R.id.image);
		}
	}
}
