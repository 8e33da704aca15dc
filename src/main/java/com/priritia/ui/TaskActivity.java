/*
 * Shows the signed-in user's tasks as a vertical pager of pages. Students upload photos or videos
 * to a task and view its grade; teachers filter by student, grade tasks and delete them or their
 * media. loadTasks queries the backend for the visible tasks and rebuilds the pager;
 * instantiateItem inflates or reuses a page and binds it through updateView. fillSlide loads each
 * task's uploaded media into that page's slide view. An upload picker records the chosen task in
 * mTaskStatusId before launching a capture or pick screen, and onActivityResult uploads the result
 * and links it to that task.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadBatchListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.priritia.R;
import com.priritia.adapter.NewsAdapter;
import com.priritia.bean.User;
import com.priritia.bean.imagesTable;
import com.priritia.bean.taskstatus051901;
import com.priritia.bean.userDataTable;
import com.priritia.thirdparty.pager.PagerAdapter;
import com.priritia.thirdparty.pager.VerticalViewPager;
import com.priritia.thirdparty.recorder.MediaRecorderActivity;
import com.priritia.thirdparty.slideview.SlideOnClick;
import com.priritia.thirdparty.slideview.SlideView;
import com.priritia.util.AvatarCache;
import com.priritia.util.BmobClient;
import com.priritia.util.FastBlur;
import com.priritia.util.GlobalParam;
import com.priritia.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends Activity {

	/**
	 * Vertical pager that holds one page per task in tasks.
	 */
	private VerticalViewPager scrollView;
	/**
	 * Page counter shown as "current/total".
	 */
	private TextView mTextView;
	private PagerAdapter adapter;
	private TextView tv_title;
	private Button btn_right;
	/**
	 * Tasks from the latest query, newest first; page positions index into this list.
	 */
	private List<taskstatus051901> tasks;
	/**
	 * Task count from the latest query, used only by setCurPage.
	 */
	private int pageCount = 0;
	/**
	 * Set while a new adapter is built and cleared after setAdapter; instantiateItem skips
	 * rebinding a page only while this is set and the holder was already bound.
	 */
	private boolean mInit;
	/**
	 * Path of the compressed image chosen in the quality dialog; reset to empty before the dialog
	 * opens.
	 */
	private String filePathOri;
	/**
	 * Object id of the task whose upload is in progress, set when the upload picker launches an
	 * activity and read when its result arrives.
	 */
	private String mTaskStatusId;
	/**
	 * Maps each student user name seen in the unfiltered load to the set of aliases found on that
	 * student's tasks; null means the next load rebuilds it.
	 */
	private Map<String, Set<String>> mUsers;
	/**
	 * Number of tasks per student user name, counted on the unfiltered load and lowered when a
	 * task is deleted.
	 */
	private Map<String, Integer> mCountMap;
	/**
	 * Student whose tasks the teacher is viewing; an empty string means all students.
	 */
	private String mSelectedUser = "";
	/**
	 * Task count across all students, shown on the "all students" entry of the picker.
	 */
	private int mTotalCount = 0;
	/**
	 * Links a task object id to the slide view last bound to it, so a finished upload can reload
	 * that task's media in place.
	 */
	private Map<String, SlideView> slideViewMap = new HashMap<String, SlideView>();

	/**
	 * Pool of detached page views; destroyItem adds to it and instantiateItem takes from its front
	 * before it inflates a new page.
	 */
	private List<View> mViewList = new ArrayList<View>();

	/**
	 * Teachers ("t") get a title that ends in a marker, because the title opens the student picker
	 * once tasks have loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);

		tv_title = (TextView) findViewById(R.id.tv_title);
		if (GlobalParam.userType.equals("t")) {
			tv_title.setText("小任务(所有学生)▼");
		} else {
			tv_title.setText("小任务");
		}
		setupView();
	}

	private void setupView() {
		scrollView = (VerticalViewPager) findViewById(R.id.view_pager);
		mTextView = (TextView) findViewById(R.id.text_page);

		// get task list
		loadTasks(false);

		scrollView.setFadingEdgeLength(20);

		// The right-hand title button reloads the task list.
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setText("刷新");
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the selection and the user map makes loadTasks rebuild the student map
				// and counts from an unfiltered query, as on the first load.
				mSelectedUser = "";
				mUsers = null;
				if (GlobalParam.userType.equals("t")) {
					tv_title.setText("小任务(所有学生)▼");
				} else {
					tv_title.setText("小任务");
				}
				loadTasks(true);
			}
		});
	}

	/**
	 * Do the blurring and put into under view
	 */
	private void blur(Bitmap bkg, View view, int offsetY) {
		// Shrinks the part of bkg under view by 8 in each direction, blurs it and sets it as the
		// view's background. For an 800x120 view at offsetY 200 the overlay is 100x15 and the
		// canvas moves up 25 pixels, so the overlay shows the image from row 200 down. Scaling
		// down first makes the blur cheaper.
		float scaleFactor = 8;
		float radius = 8;

		int rectWidth = (int) (view.getMeasuredWidth() / scaleFactor);
		int rectHeight = (int) (view.getMeasuredHeight() / scaleFactor);

		// Width or height is zero until the view is measured; the blur is then skipped and the
		// user is told to refresh.
		if (rectWidth > 0 && rectHeight > 0) {
			Bitmap overlay = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(overlay);
			// The translate and scale apply to the drawing in reverse order, so the bitmap is
			// shrunk first and then moved up by offsetY divided by 8.
			canvas.translate(0, -offsetY / scaleFactor);
			canvas.scale(1 / scaleFactor, 1 / scaleFactor);
			Paint paint = new Paint();
			paint.setFlags(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(bkg, 0, 0, paint);
			overlay = FastBlur.doBlur(overlay, (int) radius, true);

			view.setBackgroundDrawable(new BitmapDrawable(getResources(), overlay));
		} else {
			Toast.makeText(this, "图片可能显示不正常，请刷新界面!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clears the current pages, queries the tasks for the current user type and selection, and
	 * rebuilds the adapter, the page counter and, on the first load for teachers, the student
	 * picker. refresh only adds a success message.
	 */
	private void loadTasks(boolean refresh) {
		userDataTable udt = new userDataTable();
		udt.setObjectId(GlobalParam.userDataObjectId);

		if (tasks != null) {
			tasks.clear();
		}
		// Pages are dropped and the pool is cleared so no view bound to the old tasks is reused.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			mViewList.clear();
			System.gc();
		}

		final ProgressDialog proDialog = ProgressDialog.show(TaskActivity.this, "正在加载", "请稍等");

		BmobQuery<taskstatus051901> query = new BmobQuery<taskstatus051901>();
		// Only these fields are fetched; the page binding and grading code use no others.
		query.addQueryKeys("taskName,taskUser,taskContentObjectId,createdAt,alias,scorePoints,teacherTextUpload");

		// Students ("s") see only their own tasks. Teachers see the selected student's tasks, or
		// every classmate's task when none is selected. Other user types get no filter on the task
		// user.
		if (GlobalParam.userType.equals("s")) {
			query.addWhereEqualTo("taskUser", GlobalParam.userName);
		} else if (GlobalParam.userType.equals("t")) {
			if (!TextUtils.isEmpty(mSelectedUser)) {
				query.addWhereEqualTo("taskUser", mSelectedUser);
			} else {
				query.addWhereContainedIn("taskUser", GlobalParam.classmates);
			}
		}

		// Tasks marked deleted are left out; deleting a task only sets this flag.
		query.addWhereNotEqualTo("isDeleted", true);
		// Only tasks linked through the taskStatus relation of the current user's data row are
		// returned.
		query.addWhereRelatedTo("taskStatus", new BmobPointer(udt));
		query.order("-createdAt");
		query.setLimit(1000);

		query.findObjects(TaskActivity.this, new FindListener<taskstatus051901>() {
			@Override
			public void onSuccess(List<taskstatus051901> object) {
				// The result list replaces tasks, so the pager and delete handler act on this list
				// from now on.
				tasks = object;
				pageCount = tasks.size();

				// The student map is built only when mUsers is null, i.e. on the first load or
				// after a refresh; loads triggered by picking a student leave the map and counts
				// as they were.
				boolean first = mUsers == null;

				if (first && !GlobalParam.userType.equals("s")) {
					mUsers = new HashMap<String, Set<String>>();
					mCountMap = new HashMap<String, Integer>();
					mTotalCount = tasks.size();
				}

				// Each task adds its alias to its student's alias set and adds one to that
				// student's count. Two tasks of user u1 with aliases "A" and "B" give mUsers u1 =
				// {A, B} and mCountMap u1 = 2.
				for (taskstatus051901 task : tasks) {
					if (first && !GlobalParam.userType.equals("s")) {
						Set<String> aliases = mUsers.get(task.getTaskUser());
						if (aliases != null) {
							if (!aliases.contains(task.getAlias())) {
								aliases.add(task.getAlias());
							}
						} else {
							Set<String> newAliases = new HashSet<String>();
							newAliases.add(task.getAlias());
							mUsers.put(task.getTaskUser(), newAliases);
						}

						Integer count;
						if (mCountMap.get(task.getTaskUser()) != null) {
							count = mCountMap.get(task.getTaskUser()) + 1;
						} else {
							count = 1;
						}
						mCountMap.put(task.getTaskUser(), count);
					}

					// The listener, adapter and setAdapter call below sit inside the task loop, so
					// they run once per task; the last pass leaves the adapter in place.
					scrollView.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							mTextView.setText((position + 1) + "/" + tasks.size());
						}

						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}

					});

					// init data...
					mInit = true;
					adapter = new PagerAdapter() {

						@Override
						public int getCount() {
							return tasks.size();
						}

						@Override
						public boolean isViewFromObject(View view, Object object) {
							return view == object;
						}

						@Override
						public int getItemPosition(Object object) {
							// Every page is rebuilt on a data change, so a removed or reloaded task's page does not stay.
							return POSITION_NONE;
						}

						// Clears the slide data and hides its delete icon before pooling the view,
						// so a reused page does not show the previous task's media before
						// fillSlide reloads it.
						@Override
						public void destroyItem(ViewGroup container, int position, Object object) {
							View view = (View) object;
							container.removeView(view);

							ViewHolder holder = (ViewHolder) view.getTag();
							holder.slideView.setData(null);
							ImageView iv = (ImageView) holder.slideView.findViewById(R.id.iv_close);
							iv.setVisibility(View.GONE);

							mViewList.add(view);
						}

						// Takes the first pooled view if any, otherwise inflates a page, fills its
						// ViewHolder, schedules the background blur and, for non-students, swaps
						// the button icons and wires the delete button. Then binds the task at
						// position unless the skip rule on mInit applies.
						@Override
						public Object instantiateItem(ViewGroup container, final int position) {

							View view;
							ViewHolder holder;
							if (mViewList.size() == 0) {
								view = getLayoutInflater().inflate(R.layout.task_item, null);
								holder = new ViewHolder();
								holder.tv_task_name = (TextView) view.findViewById(R.id.tv_task_name);
								holder.slideView = (SlideView) view.findViewById(R.id.poster_view);
								holder.iv_userhead = (ImageView) view.findViewById(R.id.iv_userhead);
								holder.tv_alias = (TextView) view.findViewById(R.id.tv_alias);
								holder.tv_task_time = (TextView) view.findViewById(R.id.tv_task_time);
								holder.iv_task_status = (ImageView) view.findViewById(R.id.iv_task_status);
								holder.iv_upload = (ImageView) view.findViewById(R.id.iv_upload);
								holder.iv_grade = (ImageView) view.findViewById(R.id.iv_grade);
								holder.iv_contents = (ImageView) view.findViewById(R.id.iv_contents);
								holder.iv_repuirements = (ImageView) view.findViewById(R.id.iv_repuirements);
								view.setTag(holder);
								final ImageView image = (ImageView) view.findViewById(R.id.iv_background);
								final LinearLayout panel = (LinearLayout) view.findViewById(R.id.task_info_panel);
								final ViewHolder holder1 = holder;
								// The blur has to wait until the page is measured; the pre-draw
								// listener gives the first point where sizes are known.
								image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

									// Prevent method from being called multiple
									// times
									@Override
									public boolean onPreDraw() {
										// Removing the listener first makes the blur run once per
										// inflated page, not on every draw.
										image.getViewTreeObserver().removeOnPreDrawListener(this);
										image.buildDrawingCache(true);
										Bitmap bmp = image.getDrawingCache(true);
										blur(bmp, holder1.tv_task_name, 0);
										// The panel sits below the task name and the slide view,
										// so its offset is the sum of their heights and its blur
										// matches the part of the image behind it.
										blur(bmp, panel, holder1.tv_task_name.getMeasuredHeight() + holder1.slideView.getMeasuredHeight());
										image.destroyDrawingCache();
										return true;
									}
								});

								// For teachers the same four buttons take other roles: iv_upload
								// grades, iv_grade opens the submissions, iv_contents opens the
								// requirements and iv_repuirements shows the grade or upload
								// status. updateView wires the matching actions.
								if (!GlobalParam.userType.equals("s")) {
									// teacher
									holder.iv_upload.setImageResource(R.drawable.teacher_grade);
									holder.iv_grade.setImageResource(R.drawable.task_contents);
									holder.iv_contents.setImageResource(R.drawable.task_requirements);
									holder.iv_repuirements.setImageResource(R.drawable.no_upload);

									ImageView iv_delete_task = (ImageView) view.findViewById(R.id.iv_delete_task);
									iv_delete_task.setVisibility(View.VISIBLE);
									// This listener is wired once per inflated view, so it reads
									// the current pager item rather than the position the view was
									// first built for.
									iv_delete_task.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The pooled view may now show another page, so the task is the one being shown.
											final int current = scrollView.getCurrentItem();
											new AlertDialog.Builder(TaskActivity.this).setTitle("确认要删除任务吗？")
													.setIcon(android.R.drawable.ic_dialog_info)
													.setPositiveButton("确定", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															taskstatus051901 ts = new taskstatus051901();
															// Only the isDeleted flag is sent; the task row
															// stays in the backend and loadTasks filters it out.
															ts.setObjectId(tasks.get(current).getObjectId());
															final String taskUser = tasks.get(current).getTaskUser();
															ts.setIsDeleted(true);
															ts.update(TaskActivity.this, new UpdateListener() {
																@Override
																public void onSuccess() {
																	// The list changes only after the server confirms,
																	// so a failed update leaves the page in place.
																	tasks.remove(current);
																	adapter.notifyDataSetChanged();
																	mTextView.setText((scrollView.getCurrentItem() + 1) + "/" + tasks.size());
																	Toast.makeText(TaskActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
																	mTotalCount = mTotalCount - 1;
																	// Lowers the per-student and total counts so the
																	// student picker shows the new numbers without a
																	// reload.
																	mCountMap.put(taskUser, mCountMap.get(taskUser) - 1);
																}

																@Override
																public void onFailure(int code, String msg) {
																	Toast.makeText(TaskActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
																}
															});

														}
													}).setNegativeButton("取消", null).show();

										}

									});
								}
							} else {
								view = mViewList.remove(0);
								holder = (ViewHolder) view.getTag();
							}

							// Updates the holder's views for this task and marks the holder as
							// bound.
							if (mInit && holder.updated) {
								// do nothing
							} else {
								updateView(holder, tasks.get(position));
								holder.updated = true;
							}

							container.addView(view);
							return view;
						}
					};

					// adapter content...
					scrollView.setAdapter(adapter);
					mInit = false;
					scrollView.setCurrentItem(0);
				}

				// An empty result removes the adapter so no page of the old list stays; otherwise
				// the counter starts at page 1.
				if (tasks.size() != 0) {
					setCurPage(0);
				} else {
					scrollView.setAdapter(null);
				}

				proDialog.dismiss();

				// The title picker is attached only after a fresh student map, so its listener
				// always reads the current mUsers.
				if (first && !GlobalParam.userType.equals("s")) {
					tv_title.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The arrays have one slot per student. With a student selected, slot
							// 0 becomes "all students" and the selected student is skipped, so the
							// total stays at mUsers.size(). For students u1, u2, u3 with u2
							// selected the list is all, u1, u3, with u1 and u3 in map order.
							final String[] userNames = new String[mUsers.size()];
							final String[] aliases = new String[mUsers.size()];
							int i = 0;

							if (!TextUtils.isEmpty(mSelectedUser)) {
								userNames[0] = "";
								aliases[0] = "所有学生";
								i = 1;
							}

							Iterator iter = mUsers.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry entry = (Map.Entry) iter.next();
								String userName = (String) entry.getKey();

								if (userName.equals(mSelectedUser)) {
									continue;
								}

								userNames[i] = userName;
								HashSet<String> set = (HashSet<String>) entry.getValue();
								// A student with several aliases is listed with all of them joined
								// by a full-width comma.
								for (String str : set) {
									if (aliases[i] != null) {
										aliases[i] = aliases[i] + "，" + str;
									} else {
										aliases[i] = str;
									}
								}

								i++;
							}

							// An empty user name marks the "all students" entry, which shows
							// mTotalCount; other entries show that student's task count, e.g. "[3]
							// A，B".
							String[] alternatives = new String[mUsers.size()];
							for (i = 0; i < mUsers.size(); i++) {
								if (TextUtils.isEmpty(userNames[i])) {
									alternatives[i] = "[" + mTotalCount + "] (所有学生)";
								} else {
									alternatives[i] = "[" + mCountMap.get(userNames[i]).intValue() + "] " + aliases[i];
								}
							}

							new AlertDialog.Builder(TaskActivity.this).setTitle("选择指定学生：")
									.setItems(alternatives, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Choosing an entry filters the next load by that user
											// name; the empty name of the "all students" entry
											// reloads every classmate's tasks.
											mSelectedUser = userNames[which];
											tv_title.setText("小任务(" + aliases[which] + ")▼");
											loadTasks(false);
										}
									}).show();
						}
					});
				}

				if (refresh) {
					Toast.makeText(TaskActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(int code, String msg) {
				proDialog.dismiss();
				Toast.makeText(TaskActivity.this, String.format("加载失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows the grade icon and makes iv clickable when score is 1 to 5. Otherwise it starts a
	 * count of the task's photo and video uploads, shows the no-upload or upload icon when the
	 * count arrives, and makes iv unclickable. The return value says only whether a grade was
	 * shown.
	 */
	private boolean setScorePoints(final ImageView iv, Number score, final taskstatus051901 ts) {

		if (setScorePoints(iv, score)) {
			iv.setClickable(true);
		} else {
			BmobQuery<imagesTable> q1 = new BmobQuery<imagesTable>();
			q1.addWhereRelatedTo("parentPhotoUpload", new BmobPointer(ts));
			BmobQuery<imagesTable> q2 = new BmobQuery<imagesTable>();
			q2.addWhereRelatedTo("parentVideoUpload", new BmobPointer(ts));

			List<BmobQuery<imagesTable>> lq = new ArrayList<BmobQuery<imagesTable>>();
			lq.add(q1);
			lq.add(q2);

			BmobQuery<imagesTable> q = new BmobQuery<imagesTable>();
			// Matches media rows linked to the task through either the photo or the video
			// relation.
			q.or(lq);
			q.count(TaskActivity.this, imagesTable.class, new CountListener() {
				@Override
				public void onSuccess(int count) {
					if (count == 0) {
						iv.setImageResource(R.drawable.no_upload);
					} else {
						iv.setImageResource(R.drawable.exist_upload);
					}
				}

				@Override
				public void onFailure(int code, String msg) {
				}
			});
			iv.setClickable(false);
			return false;
		}
		return true;
	}

	/**
	 * Sets the grade image for scores 1 to 5 and returns true; for null or any other value it
	 * leaves iv unchanged and returns false. The score is cut to an int first, so 3.7 shows grade
	 * 3 and 0.5 counts as no grade.
	 */
	private boolean setScorePoints(ImageView iv, Number score) {
		if (score != null && score.intValue() >= 1 && score.intValue() <= 5) {
			switch (score.intValue()) {
			case 1:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.grade1));
				break;
			case 2:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.grade2));
				break;
			case 3:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.grade3));
				break;
			case 4:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.grade4));
				break;
			case 5:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.grade5));
				break;
			}
		} else {
			return false;
		}
		return true;
	}

	// upload information
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Request 0 returns an image path from the camera or confirm screen, request 1 a recorded
		// video path, request 2 a gallery item. Requests 0 and 1 upload to the task in
		// mTaskStatusId; request 2 goes through the confirm screen and comes back as request 0.
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == 0) {
				// The progress dialog opens before the quality choice and is dismissed on every
				// end of the upload, including cancelling the choice.
				final ProgressDialog proDialog = ProgressDialog.show(this, "正在上传", "请稍等");

				try {
					filePathOri = "";

					new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("选择上传图片质量")
							.setPositiveButton("低画质", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Low quality compresses at 70, high quality at 90; an empty
									// path means compression failed and nothing is uploaded.
									filePathOri = ImageUtil.compressImage(data.getStringExtra("path"), 70);
									final String filePath = filePathOri;
									if (TextUtils.isEmpty(filePath)) {
										Toast.makeText(TaskActivity.this, "压缩文件出错，请重试!", Toast.LENGTH_SHORT).show();
										proDialog.dismiss();
									} else {
										File file = new File(filePath);
										final BmobFile bmobFile = new BmobFile(file);
										bmobFile.upload(TaskActivity.this, new UploadFileListener() {
											@Override
											public void onSuccess() {
												// The compressed copy is deleted once the file is on
												// the server.
												new File(filePath).delete();
												String objectId;

												try {
													JSONObject imageFile = new JSONObject();
													imageFile.put("__type", "File");
													imageFile.put("group", bmobFile.getGroup());
													imageFile.put("filename", bmobFile.getFilename());
													// The stored url drops the file host prefix, so the
													// row keeps only the path after it.
													imageFile.put("url", bmobFile.getFileUrl(TaskActivity.this).replace("http://file.bmob.cn/", ""));

													JSONObject o = new JSONObject();
													o.put("type", "photo");
													o.put("imageFile", imageFile);
													o.put("userObjectId", GlobalParam.userId);

													// Creates the media row through the REST client so
													// its new object id is known before it is linked
													// below.
													BmobClient ru = new BmobClient("https://api.bmob.cn/1/classes/imagesTable", o);

													objectId = ru.create();

													// Any status outside 200 to 299 counts as a failure:
													// 201 gives 2 and goes on, 404 gives 4 and stops.
													if (ru.getStatusCode() / 100 != 2) {
														Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", ru.getMsg(), ru.getStatusCode()), Toast.LENGTH_LONG)
																.show();
														proDialog.dismiss();
														return;
													}
												} catch (JSONException e) {
													e.printStackTrace();
													proDialog.dismiss();
													return;
												}

												imagesTable it = new imagesTable();
												it.setObjectId(objectId);

												// The same one-item relation adds the new row to the
												// user's collection and to the task's photo
												// relation.
												BmobRelation br = new BmobRelation();
												br.add(it);

												User user = new User();
												user.setObjectId(GlobalParam.userId);
												user.setMyCollection(br);
												user.update(TaskActivity.this);

												taskstatus051901 ts = new taskstatus051901();
												ts.setParentPhotoUpload(br);

												// mTaskStatusId names the task the upload belongs
												// to; it was set when the upload picker launched the
												// camera or gallery.
												ts.update(TaskActivity.this, mTaskStatusId, new UpdateListener() {
													@Override
													public void onSuccess() {
														Toast.makeText(TaskActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
														// After linking, the teachers are notified and, if a
														// slide view is registered for the task, its media
														// are reloaded to include the new item.
														findTaskAndPostNotification(mTaskStatusId);
														proDialog.dismiss();

														if (slideViewMap.get(mTaskStatusId) != null)
															fillSlide(slideViewMap.get(mTaskStatusId), mTaskStatusId);
													}

													@Override
													public void onFailure(int code, String msg) {
														Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG)
																.show();
														proDialog.dismiss();
													}
												});
											}

											@Override
											public void onFailure(int i, String s) {
												Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", s, i), Toast.LENGTH_LONG).show();
												proDialog.dismiss();
											}
										});
									}
								}
							}).setNegativeButton("高画质", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Same flow as the low quality branch, at compression quality
									// 90.
									filePathOri = ImageUtil.compressImage(data.getStringExtra("path"), 90);
									final String filePath = filePathOri;
									if (TextUtils.isEmpty(filePath)) {
										Toast.makeText(TaskActivity.this, "压缩文件出错，请重试!", Toast.LENGTH_SHORT).show();
										proDialog.dismiss();
									} else {
										File file = new File(filePath);
										final BmobFile bmobFile = new BmobFile(file);
										bmobFile.upload(TaskActivity.this, new UploadFileListener() {
											@Override
											public void onSuccess() {
												new File(filePath).delete();
												String objectId;

												try {
													JSONObject imageFile = new JSONObject();
													imageFile.put("__type", "File");
													imageFile.put("group", bmobFile.getGroup());
													imageFile.put("filename", bmobFile.getFilename());
													imageFile.put("url", bmobFile.getFileUrl(TaskActivity.this).replace("http://file.bmob.cn/", ""));

													JSONObject o = new JSONObject();
													o.put("type", "photo");
													o.put("imageFile", imageFile);
													o.put("userObjectId", GlobalParam.userId);

													BmobClient ru = new BmobClient("https://api.bmob.cn/1/classes/imagesTable", o);
													objectId = ru.create();

													if (ru.getStatusCode() / 100 != 2) {
														Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", ru.getMsg(), ru.getStatusCode()), Toast.LENGTH_LONG)
																.show();
														proDialog.dismiss();
														return;
													}
												} catch (JSONException e) {
													e.printStackTrace();
													proDialog.dismiss();
													return;
												}

												imagesTable it = new imagesTable();
												it.setObjectId(objectId);

												BmobRelation br = new BmobRelation();
												br.add(it);

												User user = new User();
												user.setObjectId(GlobalParam.userId);
												user.setMyCollection(br);
												user.update(TaskActivity.this);

												taskstatus051901 ts = new taskstatus051901();
												ts.setParentPhotoUpload(br);

												ts.update(TaskActivity.this, mTaskStatusId, new UpdateListener() {
													@Override
													public void onSuccess() {
														Toast.makeText(TaskActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
														findTaskAndPostNotification(mTaskStatusId);
														proDialog.dismiss();

														if (slideViewMap.get(mTaskStatusId) != null)
															fillSlide(slideViewMap.get(mTaskStatusId), mTaskStatusId);
													}

													@Override
													public void onFailure(int code, String msg) {
														Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG)
																.show();
														proDialog.dismiss();
													}
												});
											}

											@Override
											public void onFailure(int i, String s) {
												Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", s, i), Toast.LENGTH_LONG).show();
												proDialog.dismiss();
											}
										});
									}
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									proDialog.dismiss();
								}
							}).show();
				} catch (Exception e) {
					Toast.makeText(TaskActivity.this, "压缩文件出错，请重试!", Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 1) {
				final ProgressDialog proDialog = ProgressDialog.show(this, "正在上传", "请稍等");
				String videoFilePath = data.getStringExtra("path");
				String[] filePaths = new String[2];
				// The thumbnail is made at 512 by 512 and uploaded with the video in one batch;
				// index 0 is the thumbnail and index 1 the video, as the two file objects below
				// expect.
				filePaths[0] = ImageUtil.getVideoThumbnail(videoFilePath, 512, 512, MediaStore.Images.Thumbnails.MINI_KIND);
				filePaths[1] = videoFilePath;

				Bmob.uploadBatch(TaskActivity.this, filePaths, new UploadBatchListener() {
					@Override
					public void onSuccess(List<BmobFile> files, List<String> urls) {
						// The row is written only when both files come back; any other count ends
						// here without a message and without dismissing the dialog.
						if (files.size() == 2) {
							// The create request waits for the server, so it runs off the main thread. The
							// SDK calls back on the main thread.
							new Thread() {
								@Override
								public void run() {
									String objectId;

									try {
										JSONObject imageFile = new JSONObject();
										imageFile.put("__type", "File");
										imageFile.put("group", files.get(0).getGroup());
										imageFile.put("filename", files.get(0).getFilename());
										imageFile.put("url", urls.get(0).replace("http://file.bmob.cn/", ""));

										JSONObject videoFile = new JSONObject();
										videoFile.put("__type", "File");
										videoFile.put("group", files.get(1).getGroup());
										videoFile.put("filename", files.get(1).getFilename());
										videoFile.put("url", urls.get(1).replace("http://file.bmob.cn/", ""));

										JSONObject o = new JSONObject();
										// A video row holds both files; fillSlide later tells
										// videos from photos by whether videoFile is set.
										o.put("type", "video");
										o.put("imageFile", imageFile);
										o.put("videoFile", videoFile);
										o.put("userObjectId", GlobalParam.userId);

										BmobClient ru = new BmobClient("https://api.bmob.cn/1/classes/imagesTable", o);
										// The client runs as a task on its own executor, and get
										// blocks this worker thread until it returns the new
										// object id.
										ru.executeOnExecutor(Executors.newCachedThreadPool());

										objectId = ru.get();

										if (ru.getStatusCode() / 100 != 2) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", ru.getMsg(), ru.getStatusCode()), Toast.LENGTH_LONG).show();
												}
											});
											proDialog.dismiss();
											return;
										}
									} catch (JSONException e) {
										e.printStackTrace();
										proDialog.dismiss();
										return;
									} catch (InterruptedException e) {
										e.printStackTrace();
										proDialog.dismiss();
										return;
									} catch (ExecutionException e) {
										e.printStackTrace();
										proDialog.dismiss();
										return;
									}

									imagesTable it = new imagesTable();
									it.setObjectId(objectId);

									BmobRelation br = new BmobRelation();
									br.add(it);

									User user = new User();
									user.setObjectId(GlobalParam.userId);
									user.setMyCollection(br);
									user.update(TaskActivity.this);

									taskstatus051901 ts = new taskstatus051901();
									// The video row joins the task's video relation, unlike the
									// photo flow, which uses the photo relation.
									ts.setParentVideoUpload(br);

									ts.update(TaskActivity.this, mTaskStatusId, new UpdateListener() {
										@Override
										public void onSuccess() {
											Toast.makeText(TaskActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
											findTaskAndPostNotification(mTaskStatusId);
											proDialog.dismiss();

											if (slideViewMap.get(mTaskStatusId) != null)
												fillSlide(slideViewMap.get(mTaskStatusId), mTaskStatusId);
										}

										@Override
										public void onFailure(int code, String msg) {
											Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
											proDialog.dismiss();
										}
									});
								}
							}.start();
						}
					}

					@Override
					public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
					}

					@Override
					public void onError(int statuscode, String msg) {
						Toast.makeText(TaskActivity.this, String.format("上传失败，错误原因：%s，错误码：%d。", msg, statuscode), Toast.LENGTH_LONG).show();
						proDialog.dismiss();
					}
				});
			} else if (requestCode == 2) {
				// 处理选择的图片
				Uri uri = data.getData();
				if (uri != null) {
					// The content Uri is turned into a file path, and the confirm screen returns
					// it as request 0, which uploads to the task chosen before the gallery opened.
					String path = ImageUtil.getPath(this, uri);

					Intent intent = new Intent();
					intent.setClass(TaskActivity.this, ImageConfirmActivity.class);
					intent.putExtra("path", path);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out); // 启动动画切换
				}
			}
			break;
		case Activity.RESULT_CANCELED: // User pressed Cancel
			break;
		}
	}

	/**
	 * Shows the 1-based page over the task count from the latest load, e.g. page 0 of 5 gives
	 * "1/5".
	 */
	private void setCurPage(int curPage) {
		mTextView.setText((curPage + 1) + "/" + pageCount);
	}

	/**
	 * Binds one task to a page: registers the slide view and loads its media, fills the texts,
	 * status icon and avatar, then wires the four buttons for a student or for a teacher. The
	 * listeners capture task, so a reused page gets new listeners every time it is rebound.
	 */
	private void updateView(final ViewHolder holder, final taskstatus051901 task) {
		slideViewMap.put(task.getObjectId(), holder.slideView);
		fillSlide(holder.slideView, task.getObjectId());

		holder.tv_task_name.setText(task.getTaskName());
		holder.tv_alias.setText(task.getAlias());
		holder.tv_task_time.setText(NewsAdapter.dealTime(task.getCreatedAt()));
		// A task counts as finished when it has a nonzero score.
		holder.iv_task_status.setImageResource((task.getScorePoints() != null && task.getScorePoints().intValue() != 0) ? R.drawable.finish : R.drawable.on_going);
		AvatarCache.loadAvatar(TaskActivity.this, holder.iv_userhead, task.getTaskUser(), 32);

		if (GlobalParam.userType.equals("s")) {
			holder.iv_upload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Index 0 opens the camera (request 0), 1 the gallery (request 2) and 2 the
					// recorder (request 1); "cancel" at index 3 has no case and only closes the
					// dialog.
					final String[] items = new String[] { "拍照", "相册", "视频", "取消" };
					new AlertDialog.Builder(TaskActivity.this).setTitle("选择任务完成方式").setIcon(android.R.drawable.ic_dialog_info)
							.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									switch (which) {
									case 0:
										// The camera is checked before the camera and recorder
										// screens are opened; if it cannot be opened an error
										// dialog is shown.
										if (getCameraInstance()) {
											intent.setClass(TaskActivity.this, CameraActivity.class);
											mTaskStatusId = task.getObjectId();
											startActivityForResult(intent, 0);
											overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
										} else {
											new AlertDialog.Builder(TaskActivity.this).setTitle("打开摄像头出错").setMessage(R.string.camera_open_error)
													.setIcon(android.R.drawable.ic_dialog_info).setNegativeButton("好的", null).show();
										}
										break;
									case 1:
										Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
										intent1.addCategory(Intent.CATEGORY_OPENABLE);
										intent1.setType("image/*");
										mTaskStatusId = task.getObjectId();
										startActivityForResult(Intent.createChooser(intent1, "选择图片"), 2);
										overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
										break;
									case 2:
										if (getCameraInstance()) {
											Intent nIntent = new Intent();
											nIntent.setClass(TaskActivity.this, MediaRecorderActivity.class);
											mTaskStatusId = task.getObjectId();
											startActivityForResult(nIntent, 1);
											overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
										} else {
											new AlertDialog.Builder(TaskActivity.this).setTitle("打开摄像头出错").setMessage(R.string.camera_open_error)
													.setIcon(android.R.drawable.ic_dialog_info).setNegativeButton("好的", null).show();
										}
										break;
									}
								}
							}).show();
				}
			});

			// A graded task shows the grade description, at index score minus one, and the
			// teacher's comment, with a placeholder when the comment is empty.
			if (setScorePoints(holder.iv_grade, task.getScorePoints())) {
				holder.iv_grade.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String teacherTextUpload = task.getTeacherTextUpload();
						if (TextUtils.isEmpty(teacherTextUpload))
							teacherTextUpload = "暂无";
						new AlertDialog.Builder(TaskActivity.this).setTitle("任务奖励").setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(GlobalParam.gradeDescriptions[task.getScorePoints().intValue() - 1] + "\r\n\r\n老师评语：\r\n" + teacherTextUpload)
								.setPositiveButton("确定", null).show();
					}
				});
			} else {
				holder.iv_grade.setImageResource(R.drawable.task_grade);
				holder.iv_grade.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no local grade, each click fetches the current score and comment;
						// once a grade exists the button is rewired to show it without another
						// query.
						BmobQuery<taskstatus051901> query = new BmobQuery<taskstatus051901>();
						query.addQueryKeys("scorePoints,teacherTextUpload");

						query.getObject(TaskActivity.this, task.getObjectId(), new GetListener<taskstatus051901>() {
							@Override
							public void onSuccess(final taskstatus051901 ts) {
								Number score = ts.getScorePoints();
								if (setScorePoints(holder.iv_grade, score)) {
									holder.iv_grade.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String teacherTextUpload = ts.getTeacherTextUpload();
											if (TextUtils.isEmpty(teacherTextUpload))
												teacherTextUpload = "暂无";
											new AlertDialog.Builder(TaskActivity.this).setTitle("任务奖励").setIcon(android.R.drawable.ic_dialog_alert)
													.setMessage(GlobalParam.gradeDescriptions[ts.getScorePoints().intValue() - 1] + "\r\n\r\n老师评语：\r\n" + teacherTextUpload)
													.setPositiveButton("确定", null).show();
										}
									});
								} else {
									Toast.makeText(TaskActivity.this, "老师还未打分哦", Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFailure(int code, String msg) {
								Toast.makeText(TaskActivity.this, String.format("评分获取失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}

			holder.iv_contents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("taskContentId", task.getTaskContentObjectId());
					intent.putExtra("taskStatusId", task.getObjectId());
					intent.setClass(TaskActivity.this, TaskContentActivity.class);
					startActivity(intent);
				}
			});

			holder.iv_repuirements.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("taskContentId", task.getTaskContentObjectId());
					intent.putExtra("taskName", task.getTaskName());
					intent.setClass(TaskActivity.this, TaskDetailActivity.class);
					startActivity(intent);
				}
			});
		} else {
			// The teacher's grading button refuses a task that already has a nonzero score, and
			// refuses when no media is linked to the task.
			holder.iv_upload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (task.getScorePoints() != null && task.getScorePoints().intValue() != 0) {
						new AlertDialog.Builder(TaskActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage("已打分，无法重复打分。").setPositiveButton("确定", null).show();
					} else {

						taskstatus051901 ts = new taskstatus051901();
						ts.setObjectId(task.getObjectId());

						BmobQuery<imagesTable> q1 = new BmobQuery<imagesTable>();
						q1.addWhereRelatedTo("parentPhotoUpload", new BmobPointer(ts));
						BmobQuery<imagesTable> q2 = new BmobQuery<imagesTable>();
						q2.addWhereRelatedTo("parentVideoUpload", new BmobPointer(ts));

						List<BmobQuery<imagesTable>> lq = new ArrayList<BmobQuery<imagesTable>>();
						lq.add(q1);
						lq.add(q2);

						BmobQuery<imagesTable> q = new BmobQuery<imagesTable>();
						q.or(lq);
						q.count(TaskActivity.this, imagesTable.class, new CountListener() {
							@Override
							public void onSuccess(int count) {
								if (count == 0) {
									new AlertDialog.Builder(TaskActivity.this).setTitle("为任务打分").setIcon(android.R.drawable.ic_dialog_alert)
											.setMessage("当前用户还没有提交任何任务内容哦").setPositiveButton("确定", null).show();
								} else {
									new AlertDialog.Builder(TaskActivity.this).setTitle("为任务打分（1-5分）：")
											.setItems(GlobalParam.gradeDescriptions, new DialogInterface.OnClickListener() {
												// The picked item index becomes the score, so item 0
												// gives 1 and item 4 gives 5; a comment dialog
												// follows, and its negative button closes it without
												// saving.
												public void onClick(DialogInterface dialog, final int which) {
													final int score = which + 1;
													final EditText inputField = new EditText(TaskActivity.this);
													inputField.setHint("请输入文字评语吧");
													new AlertDialog.Builder(TaskActivity.this).setTitle("老师评语").setIcon(android.R.drawable.ic_dialog_info)
															.setView(inputField).setPositiveButton("评分吧", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	taskstatus051901 ts = new taskstatus051901();
																	ts.setScorePoints(score);
																	ts.setTeacherTextUpload(inputField.getText().toString());

																	ts.update(TaskActivity.this, task.getObjectId(), new UpdateListener() {
																		@Override
																		public void onSuccess() {
																			// The local task is updated too once saved, so a second click
																			// on the grade button sees the score and is refused
																			// without a new query.
																			task.setTeacherTextUpload(inputField.getText().toString());
																			task.setScorePoints(score);

																			// The status button is rewired to show the comment,
																			// and on success the student gets a notification
																			// naming the task.
																			if (setScorePoints(holder.iv_repuirements, score, task)) {
																				holder.iv_repuirements.setOnClickListener(new View.OnClickListener() {
																					@Override
																					public void onClick(View v) {
																						String teacherTextUpload = task.getTeacherTextUpload();
																						if (TextUtils.isEmpty(teacherTextUpload))
																							teacherTextUpload = "暂无";
																						new AlertDialog.Builder(TaskActivity.this).setTitle("老师评语")
																								.setIcon(android.R.drawable.ic_dialog_alert).setMessage(teacherTextUpload)
																								.setPositiveButton("确定", null).show();
																					}
																				});
																			}
																			Toast.makeText(TaskActivity.this, "打好分啦", Toast.LENGTH_LONG).show();
																			String infoString = String.format("老师已经对您的任务(%s)打分啦", task.getTaskName());
																			postNotificationToUser(task.getTaskUser(), infoString, task.getAlias());
																		}

																		@Override
																		public void onFailure(int code, String msg) {
																			Toast.makeText(TaskActivity.this, String.format("打分失败，错误原因：%s，错误码：%d。", msg, code),
																					Toast.LENGTH_LONG).show();
																		}
																	});
																}
															}).setNegativeButton("重新打分", null).show();
												}
											}).show();
								}
							}

							@Override
							public void onFailure(int code, String msg) {
								Toast.makeText(TaskActivity.this, String.format("查询失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});

			// For teachers this button opens the task's submitted content.
			holder.iv_grade.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("taskContentId", task.getTaskContentObjectId());
					intent.putExtra("taskStatusId", task.getObjectId());
					intent.setClass(TaskActivity.this, TaskContentActivity.class);
					startActivity(intent);
				}
			});

			holder.iv_contents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("taskContentId", task.getTaskContentObjectId());
					intent.putExtra("taskName", task.getTaskName());
					intent.putExtra("showTaskContent", "YES");
					intent.setClass(TaskActivity.this, TaskDetailActivity.class);
					startActivity(intent);
				}
			});

			// For teachers the last button shows the grade once set, or the upload status while
			// the task is ungraded.
			if (setScorePoints(holder.iv_repuirements, task.getScorePoints(), task)) {
				holder.iv_repuirements.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String teacherTextUpload = task.getTeacherTextUpload();
						if (TextUtils.isEmpty(teacherTextUpload))
							teacherTextUpload = "暂无";
						new AlertDialog.Builder(TaskActivity.this).setTitle("我给的评语").setIcon(android.R.drawable.ic_dialog_alert).setMessage(teacherTextUpload)
								.setPositiveButton("确定", null).show();
					}
				});
			}
		}
	}

	/**
	 * Tests whether the camera can be opened by opening it and releasing it at once, so the next
	 * screen can open it; an exception or a null camera gives false.
	 */
	private boolean getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			return false;
		}

		if (c != null) {
			c.release();
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Loads the task's photos and videos, newest first and up to 1000, into slideView and wires
	 * opening and deleting them. The close icon appears only when there is media.
	 */
	private void fillSlide(final SlideView slideView, final String taskObjectId) {
		final ImageView iv_close = (ImageView) slideView.findViewById(R.id.iv_close);

		taskstatus051901 ts = new taskstatus051901();
		ts.setObjectId(taskObjectId);

		BmobQuery<imagesTable> imgQuery = new BmobQuery<imagesTable>();

		BmobQuery<imagesTable> q1 = new BmobQuery<imagesTable>();
		q1.addWhereRelatedTo("parentPhotoUpload", new BmobPointer(ts));
		BmobQuery<imagesTable> q2 = new BmobQuery<imagesTable>();
		q2.addWhereRelatedTo("parentVideoUpload", new BmobPointer(ts));

		List<BmobQuery<imagesTable>> lq = new ArrayList<BmobQuery<imagesTable>>();
		lq.add(q1);
		lq.add(q2);

		imgQuery.or(lq);
		imgQuery.setLimit(1000);
		imgQuery.order("-createdAt");

		imgQuery.findObjects(TaskActivity.this, new FindListener<imagesTable>() {
			@Override
			public void onSuccess(List<imagesTable> imagesTables) {
				if (imagesTables.size() != 0) {
					iv_close.setVisibility(View.VISIBLE);

					// items and objects are parallel: index i in both refers to the same media
					// row, and the click and delete handlers rely on this.
					final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
					final List<String> objects = new ArrayList<String>();

					for (Iterator<imagesTable> it = imagesTables.iterator(); it.hasNext();) {
						imagesTable image = it.next();

						HashMap<String, Object> item = new HashMap<String, Object>();
						// Video entries hold two keys, thumbnail and video url; photo entries hold
						// one. The handlers below tell them apart by map size.
						if (image.getVideoFile() != null) {
							item.put("thumbUrl", image.getImageFile().getFileUrl(TaskActivity.this));
							item.put("videoUrl", image.getVideoFile().getFileUrl(TaskActivity.this));
						} else {
							item.put("imageUrl", image.getImageFile().getFileUrl(TaskActivity.this));
						}
						items.add(item);
						objects.add(image.getObjectId());
					}

					slideView.setMyOnClickListener(new SlideOnClick() {
						@Override
						public void onMyclick(int position) {
							Intent intent = new Intent();

							// Guards against a slide position past the list, e.g. if the slide
							// view reports an item that is no longer loaded.
							if (position >= items.size()) {
								Toast.makeText(TaskActivity.this, "查询数据出错，请重试!", Toast.LENGTH_SHORT).show();
								return;
							}

							HashMap<String, Object> currentMap = items.get(position);

							// A photo opens the album viewer with the whole list and the chosen
							// index; a video opens the player with its url.
							if (currentMap.size() == 1) {
								intent.putExtra("items", items);
								intent.putExtra("sel", position);
								intent.setClass(TaskActivity.this, AlbumDetailPhotoActivity.class);
								startActivity(intent);
							}

							if (currentMap.size() == 2) {
								intent.putExtra("url", (String) currentMap.get("videoUrl"));
								intent.setClass(TaskActivity.this, OnlineVideoPlayer.class);
								startActivity(intent);
							}
						}
					});

					slideView.setData(items, false, 0);

					iv_close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(TaskActivity.this).setTitle("确认要删除图片或视频吗？").setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											final int pos = slideView.getCurrentItem();
											// -1 means the slide view has no current item, so
											// nothing is deleted.
											if (pos == -1) {
												return;
											}

											if (pos >= objects.size() || pos >= items.size()) {
												Toast.makeText(TaskActivity.this, "查询数据出错，请重试!", Toast.LENGTH_SHORT).show();
												return;
											}

											final String objectId = objects.get(pos);
											final HashMap<String, Object> currentMap = items.get(pos);
											BmobRelation br = new BmobRelation();
											imagesTable it = new imagesTable();
											it.setObjectId(objectId);
											br.remove(it);

											taskstatus051901 task = new taskstatus051901();
											// Removes the row from the relation it was added to:
											// the photo relation for one-key entries, the video
											// relation for two-key ones. The media row itself is
											// not deleted.
											if (currentMap.size() == 1) {
												task.setParentPhotoUpload(br);
											} else if (currentMap.size() == 2) {
												task.setParentVideoUpload(br);
											}

											task.update(TaskActivity.this, taskObjectId, new UpdateListener() {
												@Override
												public void onSuccess() {
													Toast.makeText(TaskActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
													// Both lists are shortened at the same index so they
													// stay parallel, and the close icon hides once the
													// last item is gone.
													objects.remove(pos);
													items.remove(pos);
													slideView.setData(items);
													if (items.size() == 0) {
														iv_close.setVisibility(View.GONE);
													}
												}

												@Override
												public void onFailure(int code, String msg) {
													Toast.makeText(TaskActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
												}
											});
										}
									}).setNegativeButton("取消", null).show();
						}
					});
				} else {
					iv_close.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(int code, String msg) {
				iv_close.setVisibility(View.GONE);
				Toast.makeText(TaskActivity.this, String.format("加载失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Asks the cloud function to push message to userName, sent with the current user's name as
	 * source and the type taskProgress; success and failure are both ignored.
	 */
	private void postNotificationToUser(String userName, String message, String targetUserAlias) {
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();

		try {
			BmobUser currentUser = BmobUser.getCurrentUser(TaskActivity.this);

			JSONObject params = new JSONObject().put("sourceUser", currentUser.getUsername()).put("username", userName).put("notificationType", "taskProgress")
					.put("message", message);

			ace.callEndpoint(TaskActivity.this, "pushNotificationToCertainUser", params, new CloudCodeListener() {
				@Override
				public void onSuccess(Object object) {
				}

				@Override
				public void onFailure(int code, String msg) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the task with taskStatusId in a copy of the list and sends one "task done" message per
	 * teacher, naming the current user's alias and the task. Nothing is sent if the task is no
	 * longer in the list.
	 */
	private void findTaskAndPostNotification(final String taskStatusId) {
		// Read on the worker from a copy, as the main thread may change the list meanwhile.
		final List<taskstatus051901> current = new ArrayList<taskstatus051901>(tasks);
		new Thread() {
			@Override
			public void run() {
				Iterator<taskstatus051901> iter = current.iterator();
				while (iter.hasNext()) {
					taskstatus051901 task = iter.next();
					String taskObjectId = task.getObjectId();
					if (taskObjectId.equals(taskStatusId)) {
						String taskName = task.getTaskName();
						for (String teacher : GlobalParam.teachers) {
							String infoStr = String.format("%s已经做了任务(%s)，去看看吧!", GlobalParam.alias, taskName);
							postNotificationToUser(teacher, infoStr, teacher);
						}
					}
				}

			}
		}.start();
	}

	/**
	 * Holds the views of one page so a pooled view can be rebound without further lookups.
	 */
	class ViewHolder {
		SlideView slideView;
		TextView tv_task_name;
		ImageView iv_userhead;
		ImageView iv_task_status;
		TextView tv_task_time;
		TextView tv_alias;
		ImageView iv_upload;
		ImageView iv_grade;
		ImageView iv_contents;
		ImageView iv_repuirements;
		/**
		 * Set after the first bind; instantiateItem uses it with mInit to decide whether to
		 * rebind.
		 */
		boolean updated;

		ViewHolder() {
			updated = false;
		}
	}
}
