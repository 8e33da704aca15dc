/*
 * Shows the photos and videos attached to one task-status record, whose object id arrives in the
 * intent extra "taskStatusId". onCreate sets up the title bar and back button, then starts two
 * independent Bmob relation queries, one on the record's "parentPhotoUpload" relation and one on
 * "parentVideoUpload", each returning imagesTable rows. Each success callback does one of two
 * things: it swaps its grid for a "no items" hint, or it builds a list of URL maps, hands it to an
 * ImageAdapter whose listener loads cells with Picasso, and fixes the grid's height to fit every
 * row. The two queries may finish in either order, because each touches only its own grid and hint
 * view.
 */
package com.priritia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import com.priritia.bean.imagesTable;
import com.priritia.bean.taskstatus051901;
import com.priritia.util.GlobalParam;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskContentActivity extends Activity{

	private Button btn_back;
	private TextView tv_title;

	private GridView gv_photos;
	private GridView gv_videos;

	private TextView tv_hint_no_photos;
	private TextView tv_hint_no_videos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_task_content);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("任务经过");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TaskContentActivity.this.finish();
			}
		});
		
		Intent intent = getIntent();
		
		gv_photos = (GridView)findViewById(R.id.gv_photos);
		gv_videos = (GridView)findViewById(R.id.gv_videos);

		tv_hint_no_photos = (TextView)findViewById(R.id.tv_hint_no_photos);
		tv_hint_no_videos = (TextView)findViewById(R.id.tv_hint_no_videos);
		
		// For any user type other than "s", the two section captions are replaced with texts about
		// the parent's task photos and videos; for "s" the layout's own captions stay.
		if (!GlobalParam.userType.equals("s")){
			TextView tv_photo_hint = (TextView)findViewById(R.id.tv_photo_hint);
			TextView tv_video_hint = (TextView)findViewById(R.id.tv_video_hint);
			tv_photo_hint.setText("家长的任务照片");
			tv_video_hint.setText("家长的任务短片");
		}
		
        // Only the object id is set: this instance serves as the pointer target of both relation
        // queries and holds no fetched data.
        taskstatus051901 ts = new taskstatus051901();
        ts.setObjectId(intent.getStringExtra("taskStatusId"));
        
		BmobQuery<imagesTable> query = new BmobQuery<imagesTable>();
		// Matches imagesTable rows listed in the record's parentPhotoUpload relation; the limit
		// caps one call at 1000 rows.
		query.addWhereRelatedTo("parentPhotoUpload", new BmobPointer(ts));
		query.setLimit(1000);
		query.findObjects(this, new FindListener<imagesTable>(){
			@Override
			public void onSuccess(List<imagesTable> imagesTables) {
				// With no rows the grid is removed from layout entirely and the hint takes its
				// place.
				if (imagesTables.size() == 0)
				{
					gv_photos.setVisibility(View.GONE);
					tv_hint_no_photos.setVisibility(View.VISIBLE);
				}
				else
				{				
			        ArrayList<HashMap<String, Object>> imageItems = new ArrayList<HashMap<String, Object>>();
					for (imagesTable it: imagesTables){
						HashMap<String, Object> item = new HashMap<String, Object>();
						// Each photo item carries only the "imageUrl" key, the URL of that row's
						// image file.
						item.put("imageUrl", it.getImageFile().getFileUrl(TaskContentActivity.this));
				        imageItems.add(item);
					}
					
					gv_photos.setVisibility(View.VISIBLE);
					
	        		ImageAdapter imgAdapter = new ImageAdapter(TaskContentActivity.this, gv_photos, imageItems,
	        				new ImageAdapter.ImageAdapterListener() {
	        					@Override
	        					public void loadImage(Context context, String url, ImageView iv){
        					        // Cell side is the screen width minus 40 px of margins, split
        					        // over three columns: a 1080 px screen gives (1080 - 40) / 3 =
        					        // 346 px, and resize keeps each bitmap square at that size.
        					        int size = (GlobalParam.screenWidth - 20 - 20) / 3;
	        						iv.setMinimumHeight(size);
	        						Picasso.with(context)
	        							.load(url)
	        					        .placeholder(R.drawable.placeholder)
	        							.resize(size, size)	        					
	        							.into(iv);
		        				}
	        				}
	        		);
	        		gv_photos.setAdapter(imgAdapter);
	        		
	        		int totalHeight = 0;
					if (imgAdapter.getCount() != 0) {
						// Builds one cell and measures it with unspecified specs (0, 0) to get its
						// natural height, then multiplies that by the row count for three columns:
						// 7 items give (7 - 1) / 3 + 1 = 3 rows.
						View listItem = imgAdapter.getView(0, null, gv_photos);
						listItem.measure(0, 0);
						totalHeight = listItem.getMeasuredHeight() * ((imgAdapter.getCount() - 1) / 3 + 1);
					}

					ViewGroup.LayoutParams params = gv_photos.getLayoutParams();
					// Adds 30 px for each gap between rows, so 7 items in 3 rows add (7 - 1) / 3 *
					// 30 = 60 px; the explicit height makes the grid tall enough for all its rows.
					params.height = totalHeight + (imgAdapter.getCount() - 1) / 3 * 30;
					gv_photos.setLayoutParams(params);
					

					gv_photos.setVerticalFadingEdgeEnabled(true);
					
					gv_photos.setVisibility(View.VISIBLE);
					gv_photos.setAdapter(imgAdapter);
				}
			}
			
			@Override
			public void onError(int code, String msg){
				// A failed query leaves the grid as the layout defines it and only shows the
				// server's message and error code.
				Toast.makeText(TaskContentActivity.this, String.format("加载失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
			}
		});
	
		BmobQuery<imagesTable> q_video = new BmobQuery<imagesTable>();
		// Same query shape as the photos, but it follows the parentVideoUpload relation.
		q_video.addWhereRelatedTo("parentVideoUpload", new BmobPointer(ts));
		q_video.setLimit(1000);
		q_video.findObjects(this, new FindListener<imagesTable>(){
			@Override
			public void onSuccess(List<imagesTable> imagesTables) {
				if (imagesTables.size() == 0){
					gv_videos.setVisibility(View.GONE);
					tv_hint_no_videos.setVisibility(View.VISIBLE);
				}
				else
				{
			        ArrayList<HashMap<String, Object>> imageItems = new ArrayList<HashMap<String, Object>>();
					for (imagesTable it: imagesTables){
						HashMap<String, Object> item = new HashMap<String, Object>();
						// Both keys are filled for every video row, so each row needs both an
						// image file, used as the thumbnail, and a video file.
						item.put("thumbUrl", it.getImageFile().getFileUrl(TaskContentActivity.this));
						item.put("videoUrl", it.getVideoFile().getFileUrl(TaskContentActivity.this));
				        imageItems.add(item);
					}
					
					gv_videos.setVisibility(View.VISIBLE);
					
	        		ImageAdapter imgAdapter = new ImageAdapter(TaskContentActivity.this, gv_videos, imageItems,
	        				new ImageAdapter.ImageAdapterListener() {
	        					@Override
	        					public void loadImage(Context context, String url,	ImageView iv) {
        					        // Same square cell size as the photo grid, so both grids line
        					        // up at three columns.
        					        int size = (GlobalParam.screenWidth - 20 - 20) / 3;
	        						iv.setMinimumHeight(size);
	        						Picasso.with(context)
	        							.load(url)
	        					        .placeholder(R.drawable.placeholder)
	        							.resize(size, size)	        					
	        							.into(iv);
		        				}
	        				}
	        		);
	        		gv_videos.setAdapter(imgAdapter);
	        		
	        		int totalHeight = 0;
					if (imgAdapter.getCount() != 0) {
						View listItem = imgAdapter.getView(0, null, gv_videos);
						listItem.measure(0, 0);
						// Row count and 30 px row gaps are computed exactly as for the photo grid.
						totalHeight = listItem.getMeasuredHeight() * ((imgAdapter.getCount() - 1) / 3 + 1);
					}

					ViewGroup.LayoutParams params = gv_videos.getLayoutParams();
					params.height = totalHeight + (imgAdapter.getCount() - 1) / 3 * 30;
					gv_videos.setLayoutParams(params);
					

					gv_videos.setVerticalFadingEdgeEnabled(true);
					
					gv_videos.setVisibility(View.VISIBLE);
					gv_videos.setAdapter(imgAdapter);
				}
			}
			
			@Override
			public void onError(int code, String msg){
				Toast.makeText(TaskContentActivity.this, String.format("加载失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
			}
		});
	}
}
