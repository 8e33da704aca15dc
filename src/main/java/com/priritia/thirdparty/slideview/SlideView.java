/*
 * Image carousel that shows a list of maps in a ViewPager, with either a row of dots or an
 * "n/total" text as the indicator. setData detaches the pager, rebuilds the indicator for the
 * current mode, then attaches the inner adapter and page listener. The listener moves the
 * highlight or updates the text on each page change. The adapter reuses page views that
 * destroyItem hands back and picks the image key from the map size. It loads images with Picasso
 * at the carousel's measured size, which is read once at the first layout and then shared by later
 * loads.
 */
package com.priritia.thirdparty.slideview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priritia.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SlideView extends FrameLayout {

	private PageChangeListener listener;
	private ViewPager viewPage;
	private LinearLayout layoutShowPoint;

	private PageAdapter adapter;
	private Context context;
	private List<ImageView> imgs;
	private TextView numIndicator;
	/**
	 * setIndicatorMode treats any value other than POINT_INDICATOR as number mode.
	 */
	public static int NUMBER_INDICATOR = 0;
	public static int POINT_INDICATOR = 1;
	private boolean isPointOut = true;
	private ArrayList<HashMap<String, Object>> mItems;
	private boolean mCached;
	private SlideOnClick clickListener;
    /**
     * Both stay zero until the first page has been laid out. After that they hold this view's
     * measured size and are reused for every later image load.
     */
    private int mWidth=0;
    private int mHeight=0;

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.activity_slide, this, true);
		listener = new PageChangeListener();
		viewPage = (ViewPager) findViewById(R.id.silde_pager);
		layoutShowPoint = (LinearLayout) findViewById(R.id.slide_indicator);
		numIndicator = (TextView) findViewById(R.id.slide_indicator_num);
		adapter = new PageAdapter();
		setBackgroundColor(0xFF8080FF);
	}

	/**
	 * 设置指示器样式
	 * 
	 * @param mode
	 */
	public void setIndicatorMode(int mode) {
		// Call this before setData, because setData builds the indicator views for whichever mode
		// is current.
		isPointOut = (mode == POINT_INDICATOR);
	}

	/**
	 * 设置滑动窗口数据源
	 * 
	 * @param mItem_list
	 */
	public void setData(ArrayList<HashMap<String, Object>> mItem_list) {
		// Starts on the first page.
		setData(mItem_list, true, 0);
	}

	/**
	 * 设置滑动窗口数据源
	 * 
	 * @param mItem_list
	 * @param isCached
	 */
	public void setData(ArrayList<HashMap<String, Object>> mItem_list,
			boolean isCached, int cursel) {
		// Detaches the adapter before mItems is replaced, so the pager drops pages built from the
		// old list. Setting the adapter again below makes it re-read getCount.
		viewPage.setAdapter(null);
		mItems = mItem_list;
		mCached = isCached;
		layoutShowPoint.removeAllViews();
		// With a null list the dots are cleared and the pager is left with no adapter.
		if (mItem_list != null) {
			if (isPointOut) {
				layoutShowPoint.setVisibility(View.VISIBLE);
				numIndicator.setVisibility(View.GONE);
				imgs = new ArrayList<ImageView>();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(5, 0, 5, 0);
				for (int i = 0; i < mItem_list.size(); i++) {
					ImageView img = new ImageView(context);
					// Dot 0 starts highlighted and every other dot is white.
					img.setBackgroundResource((i == 0) ? R.drawable.hot_yellow
							: R.drawable.hot_white);
					img.setLayoutParams(params);
					imgs.add(img);
					layoutShowPoint.addView(img);
				}
			} else {
				layoutShowPoint.setVisibility(View.GONE);
				numIndicator.setVisibility(View.VISIBLE);
				// For example, cursel 2 with five items shows "3/5".
				numIndicator.setText(Integer.toString(cursel+1) + "/" + mItems.size());
			}
			viewPage.setAdapter(adapter);
			viewPage.setOnPageChangeListener(listener);
			// ViewPager clamps an out-of-range cursel to the valid page range.
			viewPage.setCurrentItem(cursel);
		}
	}

	/**
	 * 设置滑动窗口点击事件监听器，回传参数为position
	 * 
	 * @param _Listener
	 */
	public void setMyOnClickListener(SlideOnClick _Listener) {
		clickListener = _Listener;
	}

	/**
	 * 获取当前选中页面
	 * 
	 * @return
	 */
	public int getCurrentItem() {
		return viewPage.getCurrentItem();
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (isPointOut) {
				if (imgs != null) {
					// Highlights the dot whose index equals position modulo the dot count. For
					// example, with four dots, position 5 highlights dot 1.
					for (int i = 0; i < imgs.size(); i++) {
						imgs.get(i).setBackgroundResource(
								(position % imgs.size() == i) ? R.drawable.hot_yellow
										: R.drawable.hot_white);
					}
				}
			} else {
				// For example, position 0 of three items shows "1/3".
				numIndicator.setText(Integer.toString(position + 1) + "/" + mItems.size());
			}
		}
	}

	// PageAdapter for List of Map
	class PageAdapter extends PagerAdapter {
		/**
		 * Pool of page views handed back by destroyItem and reused by instantiateItem.
		 */
		List<View> views;

		public PageAdapter() {
			super();
			views = new ArrayList<View>();
		}

		@Override
		public int getCount() {
			// Only reached while mItems is non-null, because setData attaches the adapter only in
			// that case.
			return mItems.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			HashMap<String, Object> currentMap = mItems.get(position);
			String logoUrl="";
		    View view = null;
		    // A new view is inflated only when the pool is empty. Otherwise the oldest pooled view
		    // is reused.
		    if( views.size()==0){
		    	view=LayoutInflater.from(context).inflate(R.layout.image_item,viewPage,false);
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,  
						LayoutParams.MATCH_PARENT)); 
		    }else{
				view = views.remove(0);
		    }
			// A map with exactly one entry is treated as a picture read from "imageUrl", with a
			// transparent arrow. Any other size is treated as a video read from "thumbUrl", with
			// the video icon.
			if (currentMap.size() ==1) {
				logoUrl = (String) currentMap.get("imageUrl");
				View ico = view.findViewById(R.id.imageVideoArrow);
				if(ico!=null)
				 ico.setBackgroundResource(R.color.tranparent);
			} else {
				logoUrl = (String) currentMap.get("thumbUrl");
				View ico = view.findViewById(R.id.imageVideoArrow);
				if(ico!=null)
				 ico.setBackgroundResource(R.drawable.video);
			}
		
			// The listener captures this page's position. Pages built while clickListener is null
			// get no new listener.
			if (clickListener != null) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clickListener.onMyclick(position);
					}
				});
			}
		
			// Once the size is known, images load straight away at that size.
			if(mWidth!=0 && mHeight!=0){
                	Picasso.with(context).load(logoUrl)
	                .placeholder(R.drawable.placeholder)
	                .resize(mWidth, mHeight)
	                .into((ImageView)view.findViewById(R.id.image));
                }else{
                	final View pageView = view;
                	final String pageUrl = logoUrl;
                	// The size is not known yet, so loading waits until the page has been laid
                	// out.
                	view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    					@Override
    					public void onGlobalLayout() {
    						// Removing the listener makes it fire only once for this page view.
    						pageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    				            // getMeasuredHeight and getMeasuredWidth here belong to the
    				            // enclosing SlideView, not to the page, so every image is sized to
    				            // the whole carousel.
    				            mHeight=getMeasuredHeight();
    		                    mWidth=getMeasuredWidth();
    		                    
    		                    Picasso.with(context).load(pageUrl)
    			                .placeholder(R.drawable.placeholder)
    			                .resize(mWidth, mHeight)
    			                .into((ImageView)pageView.findViewById(R.id.image));
    				}});
                }
			
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page's key object is its own view.
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
			// Clears the image and tag before the view goes back into the pool, so a reused page
			// does not show the old picture while the new one loads.
			ImageView iv = (ImageView) view.findViewById(R.id.image);
			iv.setImageBitmap(null);
			iv.setTag(null);
			views.add(view);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Pages have no titles.
			return null;
		}
	}
}
