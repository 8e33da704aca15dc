/*
 * Lists the twelve months. Each row shows the month name, a picture for that month and a fixed
 * line of text chosen by position. The month names are built once in the constructor. getView
 * indexes both that list and the picture array by the same position, so row 0 is the first month
 * with the first picture and the first line of text.
 */
package com.priritia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priritia.R;

import java.util.ArrayList;
import java.util.List;

public class ArchiveAdapter extends BaseAdapter{
	private Context mContext = null;
	private LayoutInflater mInflater;
    private List<String> mItems;
    /**
     * 每月对应的图片
     */
	private int[] mImages = {
			R.drawable.m1, 
			R.drawable.m2, 
			R.drawable.m3, 
			R.drawable.m4, 
			R.drawable.m5, 
			R.drawable.m6, 
			R.drawable.m7, 
			R.drawable.m8, 
			R.drawable.m9, 
			R.drawable.m10, 
			R.drawable.m11, 
			R.drawable.m12 };
	
	public ArchiveAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Must run before the adapter is used, because getCount and getItem read mItems, which is
		// null until here.
		fillArray();
	}
	
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, since a recycled row still carries the previous month's picture.
		holder.image.setBackgroundResource(mImages[position]);
		// The title and text views are looked up on each bind, because the holder caches only the
		// image.
		TextView indexTitle = (TextView) convertView.findViewById(R.id.itemTitle);
		TextView indexText = (TextView) convertView.findViewById(R.id.itemText);
		indexTitle.setText(mItems.get(position));
		indexTitle.setTextColor(Color.BLACK);
		indexText.setTextColor(Color.BLACK);
		// Positions 0 to 11 each get their own line, and the list always holds exactly twelve
		// entries, so every row gets one.
		switch (position) {
		case 0:
			indexText.setText("斩新一朵含风露");
			break;
		case 1:
			indexText.setText("一汀烟雨杏花寒");
			break;
		case 2:
			indexText.setText("满园春色关不住");
			break;
		case 3:
			indexText.setText("清明时节雨纷纷");
			break;
		case 4:
			indexText.setText("枣花未落荫桐长");
			break;
		case 5:
			indexText.setText("小荷才露尖尖角");
			break;
		case 6:
			indexText.setText("柳絮池塘淡淡风");
			break;
		case 7:
			indexText.setText("每逢佳节倍思亲");
			break;
		case 8:
			indexText.setText("鸿雁那从北地来");
			break;
		case 9:
			indexText.setText("秋入横林数叶红");
			break;
		case 10:
			indexText.setText("霜叶红于二月花");
			break;
		case 11:
			indexText.setText("千树万树梨花开");
			break;
		}
		
		return convertView;
	}

	/**
	 * Adds the month names in calendar order, first month first.
	 */
	private void fillArray() {
		mItems = new ArrayList<String>();
		mItems.add("一月");
		mItems.add("二月");
		mItems.add("三月");
		mItems.add("四月");
		mItems.add("五月");
		mItems.add("六月");
		mItems.add("七月");
		mItems.add("八月");
		mItems.add("九月");
		mItems.add("十月");
		mItems.add("十一月");
		mItems.add("十二月");
	}
	
	static class ViewHolder {

		ImageView image;

		public ViewHolder(View base) {
			this.image = (ImageView) base.findViewById(R.id.itemImage);
		}
	}
}
