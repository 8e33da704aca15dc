/*
 * Displays one task's PDF, picking the file by user type and the "showTaskContent" extra, and
 * caches downloads on disk. onCreate fetches the tasks object whose id is in "taskContentId",
 * asking only for its two PDF file fields, while a progress dialog stays up. On success it picks a
 * URL and derives a cache path from the URL's MD5. If that file exists, it loads the PDFView
 * straight from it; otherwise it downloads the file with FileDownloader and loads it in the
 * download's success callback. Page changes update a "page/count" label, and each outcome path
 * dismisses the dialog.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.priritia.R;
import com.priritia.bean.tasks;
import com.priritia.util.FileDownloader;
import com.priritia.util.GlobalParam;
import com.priritia.util.MD5;

import java.io.File;
import java.util.concurrent.Executors;

public class TaskDetailActivity extends Activity {
	
	private String mIsTaskContent;
	private Button btn_back;
	private TextView tv_title;
	
	private TextView mTextView;
	private PDFView pdfView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_task_detail);
		
		Intent intent = getIntent();
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(intent.getStringExtra("taskName"));
		
		// A missing extra falls back to "NO"; any value other than exactly "YES" later selects the
		// teaching-note PDF for "t" users.
		String tempStr = intent.getStringExtra("showTaskContent");
		if (tempStr != null)
		{
			mIsTaskContent = tempStr;
		}
		else
		{
			mIsTaskContent = "NO";
		}
		
		mTextView = (TextView) findViewById(R.id.text_page);
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TaskDetailActivity.this.finish();
			}
		});

		pdfView = (PDFView) findViewById(R.id.pdfview);

		String taskId = intent.getStringExtra("taskContentId");

		final ProgressDialog proDialog = ProgressDialog.show(this, "正在加载", "请稍等");
		final BmobQuery<tasks> query = new BmobQuery<tasks>();
		// Limits the fetched fields to the two PDF files, the only ones read in the callback.
		query.addQueryKeys("taskPdfFile,teachingNotePdfFile");
		query.getObject(this, taskId, new GetListener<tasks>(){
			@Override
			public void onSuccess(tasks task) {
				// The user type is checked only after the fetch returns; when it is empty, no file
				// is chosen or downloaded.
				if (TextUtils.isEmpty(GlobalParam.userType)){
					proDialog.dismiss();
					Toast.makeText(TaskDetailActivity.this, "未能获取到您的用户类型信息，请重试或尝试修复",
						Toast.LENGTH_SHORT).show();					
				}
				else
				{
					String url = "";
					// A task without the file gets an empty URL, refused below.
					if (GlobalParam.userType.equals("s")){
						url = task.getTaskPdfFile() == null ? "" : task.getTaskPdfFile().getFileUrl(TaskDetailActivity.this);
					}
					else if (GlobalParam.userType.equals("t")){
						//根据不同的操作，显示不同的PDF
						if (mIsTaskContent.equals("YES"))
						{
							url = task.getTaskPdfFile() == null ? "" : task.getTaskPdfFile().getFileUrl(TaskDetailActivity.this);
						}
						else
						{
							url = task.getTeachingNotePdfFile() == null ? "" : task.getTeachingNotePdfFile().getFileUrl(TaskDetailActivity.this);
						}
					}
					else{
						proDialog.dismiss();
						Toast.makeText(TaskDetailActivity.this, "您的用户类型信息错误，请重试或尝试修复",
							Toast.LENGTH_SHORT).show();
						return ;
					}
					String path = "";
					// Files go to the external cache when storage is mounted, else to the internal
					// cache; naming them by the MD5 of the URL maps the same URL to the same file,
					// so a later open skips the download.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						path = getExternalCacheDir() + "/" + MD5.getMD5(url);
					} else {
						path = getCacheDir() + "/" + MD5.getMD5(url);
					}
					final File file = new File(path);
					// A cached file is shown at once; a read error is caught so the dialog still
					// closes.
					if (file.exists()) {
						try {
							pdfView.fromFile(file).showMinimap(false).enableSwipe(true)
								.onPageChange(new OnPageChangeListener() {
	
									@Override
									public void onPageChanged(int page, int pageCount) {
										mTextView.setText(page + "/" + pageCount);
									}
								}
							).load();
						}
						catch (Exception e) {
							Toast.makeText(TaskDetailActivity.this, "读取文件出错，请重试!", Toast.LENGTH_SHORT).show();
						}
						proDialog.dismiss();
					}
					else {
						if (TextUtils.isEmpty(url))
						{
							proDialog.dismiss();
							Toast.makeText(TaskDetailActivity.this, "未能获取到相应文件地址，请重试或检查您的网络连接!", Toast.LENGTH_SHORT).show();
						}
						else {
							// The downloader writes to the same path that the final file object
							// points at, so the success callback can load it directly.
							final FileDownloader downloader = new FileDownloader(path, url, new FileDownloader.DownloadListener() {
								@Override
								public void onSuccess() {
									try {
										pdfView.fromFile(file).showMinimap(false).enableSwipe(true)
											.onPageChange(new OnPageChangeListener() {
	
												@Override
												public void onPageChanged(int page, int pageCount) {
													mTextView.setText(page + "/" + pageCount);
												}
											}
										).load();
									}
									catch (Exception e) {
										// The downloader calls back on its own thread: the message shows on the main one.
										runOnUiThread(new Runnable() { public void run() {
										Toast.makeText(TaskDetailActivity.this, "读取文件出错，请重试!", Toast.LENGTH_SHORT).show();
										} });
									}
									proDialog.dismiss();
								}
	
								@Override
								public void onFailure() {
									// Download failure closes the dialog without showing any
									// message.
									proDialog.dismiss();
								}
							});
							// Starts the download on a newly created cached thread pool, with an
							// empty parameter array.
							downloader.executeOnExecutor(Executors.newCachedThreadPool(), new Void[] { });
						}
					}
				}
			}
			
			@Override
			public void onFailure(int code, String info){
				proDialog.dismiss();
				Toast.makeText(TaskDetailActivity.this, "获取失败，可能已失效", 
					Toast.LENGTH_SHORT).show();			
			}
		}
		);
		// Runs as soon as the fetch has been started, not after it returns, and sets the push-left
		// animation for this screen's entrance.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
