/*
 * Month view of the user's collection. onCreate reads the month, then loadCollection fetches up to
 * 1000 imagesTable rows from the user's myCollection relation, newest first, and keeps those
 * created in that month. Rows with a video file go to the video grid as a thumbnail and video URL
 * pair; the others go to the photo grid. fillGrid shows each grid with an ImageAdapter, or shows
 * its empty hint instead, and the adapter calls loadImage to fetch each cell at a size derived
 * from the screen width.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.priritia.R;
import com.priritia.adapter.ImageAdapter;
import com.priritia.bean.User;
import com.priritia.bean.imagesTable;
import com.priritia.util.GlobalParam;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 精彩瞬间的某个月：当前用户收藏（myCollection）中该月的照片和视频，新的在前
 */
public class PhotoAlbumActivity extends Activity {
	private TextView tv_title;
	private Button btn_back;
	private GridView gv_photos;
	private GridView gv_videos;
	private TextView tv_hint_no_photos;
	private TextView tv_hint_no_videos;

	// 1到12，ArchiveActivity以字符串传来
	private int mMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_album_layout);

		// parseInt throws if the "monthIndex" extra is missing or not a number.
		mMonth = Integer.parseInt(getIntent().getStringExtra("monthIndex"));

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(mMonth + "月的精彩瞬间");

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		gv_photos = (GridView) findViewById(R.id.gv_photos);
		gv_videos = (GridView) findViewById(R.id.gv_videos);
		tv_hint_no_photos = (TextView) findViewById(R.id.tv_hint_no_photos);
		tv_hint_no_videos = (TextView) findViewById(R.id.tv_hint_no_videos);

		loadCollection();
	}

	private void loadCollection() {
		// Dismissed in both the success and the error callback.
		final ProgressDialog proDialog = ProgressDialog.show(this, "正在加载", "请稍等");

		User user = new User();
		user.setObjectId(GlobalParam.userId);

		BmobQuery<imagesTable> query = new BmobQuery<imagesTable>();
		query.addWhereRelatedTo("myCollection", new BmobPointer(user));
		query.order("-createdAt");
		// The month is filtered on the client, so only these at most 1000 newest rows are
		// considered.
		query.setLimit(1000);
		query.findObjects(this, new FindListener<imagesTable>() {
			@Override
			public void onSuccess(List<imagesTable> list) {
				ArrayList<HashMap<String, Object>> photos = new ArrayList<HashMap<String, Object>>();
				ArrayList<HashMap<String, Object>> videos = new ArrayList<HashMap<String, Object>>();

				for (imagesTable image : list) {
					// createdAt形如"2016-05-19 10:20:30"，第6、7位是月份
					if (Integer.parseInt(image.getCreatedAt().substring(5, 7)) != mMonth) {
						// The year is not compared, so a row from month 5 of any year matches
						// mMonth 5.
						continue;
					}

					HashMap<String, Object> item = new HashMap<String, Object>();
					// 视频两项（缩略图和视频），照片一项，ImageAdapter按项数区分
					if (image.getVideoFile() != null) {
						// Video rows keep their thumbnail in imageFile, the way
						// MainActivity.postVideoNews writes them.
						item.put("thumbUrl", image.getImageFile().getFileUrl(PhotoAlbumActivity.this));
						item.put("videoUrl", image.getVideoFile().getFileUrl(PhotoAlbumActivity.this));
						videos.add(item);
					} else {
						item.put("imageUrl", image.getImageFile().getFileUrl(PhotoAlbumActivity.this));
						photos.add(item);
					}
				}

				// Both grids are updated every time, so each one shows either its items or its
				// hint.
				fillGrid(gv_photos, tv_hint_no_photos, photos);
				fillGrid(gv_videos, tv_hint_no_videos, videos);
				proDialog.dismiss();
			}

			@Override
			public void onError(int code, String msg) {
				proDialog.dismiss();
				Toast.makeText(PhotoAlbumActivity.this, String.format("加载失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void fillGrid(GridView gv, TextView hint, ArrayList<HashMap<String, Object>> items) {
		// Empty list: show the hint, hide the grid and set no adapter.
		if (items.size() == 0) {
			hint.setVisibility(View.VISIBLE);
			gv.setVisibility(View.GONE);
			return;
		}

		hint.setVisibility(View.GONE);
		gv.setVisibility(View.VISIBLE);
		gv.setAdapter(new ImageAdapter(this, gv, items, new ImageAdapter.ImageAdapterListener() {
			@Override
			public void loadImage(Context context, String url, ImageView iv) {
				// 三列，与新鲜事中的图片大小相同
				int size = (GlobalParam.screenWidth - 20 - 20) / 3;
				// For example, screenWidth 1080 gives (1080 - 20 - 20) / 3 = 346 px after integer
				// division. setMinimumHeight keeps the cell that tall before the image arrives.
				iv.setMinimumHeight(size);
				// resize without centerCrop scales to exactly size by size, so non-square images
				// are stretched; the placeholder shows while loading.
				Picasso.with(context)
						.load(url)
						.placeholder(R.drawable.placeholder)
						.resize(size, size)
						.into(iv);
			}
		}));
	}
}
