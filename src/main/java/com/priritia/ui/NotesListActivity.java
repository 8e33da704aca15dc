/*
 * Lists the tasks of one level from the Bmob "tasks" table. It then either opens the chosen task
 * or, when the caller set the "post" extra, publishes it to the user's current class. onCreate
 * runs the query, and its success callback fills two parallel lists (names and object ids) and
 * wires up the list view, so no row is clickable until the query returns. In post mode a click
 * checks the level against the class name, asks for the class and counts whether this user already
 * posted the task. Only then does it call postTask, which calls the "postTaskToClass" endpoint,
 * records the id in GlobalParam and notifies classmates through postNotificationToCurrentClass.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;

import com.priritia.R;
import com.priritia.bean.User;
import com.priritia.bean.tasks;
import com.priritia.util.GlobalParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotesListActivity extends Activity {
	private TextView tv_title;
	// 列表中相应的名字
	private List<String> nameSource;
	// 点击每行发送给下一个页面的taskContent的ObjectId
	private List<String> targetObjectId;
	private Button btn_back;
	private ListView mNotesList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notes_list);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTextSize(14.0f);
		Intent intent = getIntent();
		// 是否需要发布功能，如果为true则表示应由跳转过来的页面传来发布请求
		final boolean post = intent.getBooleanExtra("post", false);
		if (post) {
			tv_title.setText("发布任务");
		} else {
			tv_title.setText("查看教案");
		}
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mNotesList = (ListView) findViewById(R.id.list_notes);
		// Both lists start empty and are filled only in the query callback; they must stay
		// index-aligned so that entry i of each describes the same task.
		nameSource = new ArrayList<String>();
		targetObjectId = new ArrayList<String>();
		// level is both the value matched in the tasks table and the string compared with "1", "2"
		// and "3" in the click handler below; NotesViewerActivity sends exactly these three
		// values.
		final String level = intent.getStringExtra("level");
		BmobQuery<tasks> bQuery = new BmobQuery<tasks>();// 查询任务表
		bQuery.addWhereEqualTo("level", level);
		// Without a leading minus Bmob sorts ascending, so the oldest task comes first and the
		// list keeps that order.
		bQuery.order("createdAt");// 按创建时间排序
		bQuery.findObjects(NotesListActivity.this, new FindListener<tasks>() {
			@Override
			public void onSuccess(final List<tasks> list) {
				// Inserting at index i into lists that start empty simply appends, so row p of the
				// list view, nameSource.get(p), targetObjectId.get(p) and list.get(p) all refer to
				// the same task. An empty result leaves an empty list whose click listener never
				// fires.
				for (int i = 0; i < list.size(); i++) {
					tasks task = list.get(i);
					nameSource.add(i, task.getTaskname());
					targetObjectId.add(i, task.getObjectId());
				}
				// getData hands the adapter nameSource itself, so it shows the names that were
				// just added.
				mNotesList
						.setAdapter(new ArrayAdapter<String>(
								NotesListActivity.this,
								android.R.layout.simple_expandable_list_item_1,
								getData()));
				mNotesList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> adapterView,
									View view, int position, long id) {
								// 如果发布标志为true则将本页面作为任务发布页面，否则进入具体的任务页面
								// 发布由老师端发起,故级别为1必须是小班,级别2必须是中班,级别3必须是大班
								if (post) {
									// 获取当前用户所属班级
									String currentClassName = GlobalParam.currentClassInfo;
									// Level and class must agree: "1" needs a class name
									// containing 小, "2" needs 中 and "3" needs 大. A mismatch only
									// shows a dialog whose button just closes it. A matching
									// class, or any other level value, falls through to the class
									// choice.
									if (level.equals("1")
											&& !currentClassName.contains("小")) {
										new AlertDialog.Builder(NotesListActivity.this)
												.setTitle("任务发布问题")
												.setMessage("您的账号不能发布当前年级的任务")
												.setPositiveButton(
														"好的",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).show();
									} else if (level.equals("2")
											&& !currentClassName.contains("中")) {
										new AlertDialog.Builder(NotesListActivity.this)
												.setTitle("任务发布问题")
												.setMessage("您的账号不能发布当前年级的任务")
												.setPositiveButton(
														"好的",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).show();
									} else if (level.equals("3")
											&& !currentClassName.contains("大")) {
										new AlertDialog.Builder(NotesListActivity.this)
												.setTitle("任务发布问题")
												.setMessage("您的账号不能发布当前年级的任务")
												.setPositiveButton(
														"好的",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).show();
									} else {
										// 年级有效，则进行班级选择
										final String[] classes = {
												GlobalParam.currentClassInfo,
												"取消" };
										// The task is taken from the query result by the clicked
										// position, which matches the row order set up above.
										final tasks task = list.get(position);
										new AlertDialog.Builder(
												NotesListActivity.this)
												.setTitle("请选择发布的班级")
												.setIcon(
														android.R.drawable.ic_dialog_info)
												.setItems(
														classes,
														new DialogInterface.OnClickListener() {

															public void onClick(
																	DialogInterface dialogInterface,
																	int i) {
																// classes has two entries, so index 1 is the cancel
																// item and index 0 is the current class. Choosing
																// the class goes on to the duplicate check, and
																// cancel does nothing.
																if (i == classes.length - 1) {
																	// 这里是取消，什么都不用做
																} else {
																	// 这里是确认发布：
																	// 1.首先将当前任务的objectId作为关键字在该用户的postedTaskObjectIds中进行查询，如果已经存在该条目，则提醒
																	// 该任务已经发布过了，是否再次发布？用户可取消，可确定。
																	// 2.如果不存在记录，直接通过云端程序将该任务发布到当前班级
																	final User user = new User();
																	BmobUser currentUser = BmobUser
																			.getCurrentUser(NotesListActivity.this);
																	user.setObjectId(currentUser
																			.getObjectId());
																	// The count filters on the user's own objectId plus
																	// postedTaskObjectIds containing this task id. It is
																	// 0 when this user never posted the task and
																	// non-zero after a previous post.
																	BmobQuery<User> query = new BmobQuery<User>();
																	query.addWhereEqualTo(
																			"objectId",
																			currentUser
																					.getObjectId());
																	query.addWhereContains(
																			"postedTaskObjectIds",
																			task.getObjectId());
																	query.count(
																			NotesListActivity.this,
																			User.class,
																			new CountListener() {
																				@Override
																				public void onSuccess(
																						int cnt) {
																					// A previous post asks for confirmation: 确定 posts
																					// again and 取消 closes the dialog without posting. A
																					// first post goes straight to postTask.
																					if (cnt != 0) {
																						// 该任务已经发布过
																						new AlertDialog.Builder(
																								NotesListActivity.this)
																								.setIcon(
																										android.R.drawable.ic_dialog_alert)
																								.setTitle(
																										"已经存在，是否继续发布任务？")
																								.setPositiveButton(
																										"确定",
																										new DialogInterface.OnClickListener() {

																											@Override
																											public void onClick(
																													DialogInterface dialogInterface,
																													int i) {
																												postTask(
																														task,
																														user);
																											}
																										})
																								.setNegativeButton(
																										"取消",
																										null)
																								.show();
																					} else {
																						postTask(
																								task,
																								user);
																					}
																				}

																				// When the count fails, nothing is posted and the
																				// user is told.
																				@Override
																				public void onFailure(
																						int i,
																						String s) {
																					Toast.makeText(NotesListActivity.this, "查询出错", Toast.LENGTH_LONG)
																							.show();
																				}
																			});
																}
															}
														}).show();
									}
								} else {
									// 不是发布，那就走常规逻辑查看
									Intent intent = new Intent();
									// Both extras are read from the parallel lists at the same
									// position, so the detail page receives the id and the name of
									// one task.
									intent.putExtra("taskContentId",
											targetObjectId.get(position));// 目标任务ID
									intent.putExtra("taskName",
											nameSource.get(position));// 当前的任务名称
									intent.setClass(NotesListActivity.this,
											TaskDetailActivity.class);
									startActivity(intent);
								}
							}
						});
			}

			@Override
			public void onError(int i, String s) {
				Toast.makeText(NotesListActivity.this, "查询出错", Toast.LENGTH_LONG)
						.show();
			}
		});

	}

	private List<String> getData() {
		return nameSource;
	}

	/***
	 * 将某个具体的任务发布到当前班级
	 * 
	 * @param task
	 *            任务对象
	 * @param user
	 *            发布者
	 */
	public void postTask(final tasks task, User user) {
		// The dialog stays up until the endpoint answers, and both onSuccess and onFailure dismiss
		// it before showing their own dialog.
		final ProgressDialog proDialog = ProgressDialog.show(
				NotesListActivity.this, "正在发布任务到班级", "请耐心等待");
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		try {
			// The endpoint gets four values: the target class and the poster's userData entry,
			// both from GlobalParam, plus the task's id and name.
			JSONObject params = new JSONObject().put("classID",
					GlobalParam.currentClassID)// 目标班级Id
					.put("unitID", GlobalParam.userDataObjectId)// 当前用户的userData表条目Id
					.put("taskID", task.getObjectId())// 目标任务Id
					.put("taskName", task.getTaskname());// 目标任务名称
			ace.callEndpoint(NotesListActivity.this, "postTaskToClass", params,
					new CloudCodeListener() {

						@Override
						public void onSuccess(Object object) {
							proDialog.dismiss();
							// The endpoint reply is read as a JSON string. Only "exit" equal to
							// "1" counts as success. A reply that does not parse is a failure,
							// with its error dialog.
							String result = (String) object;
							try {
								if (new JSONObject(result).getString("exit")
										.equals("1")) {
									// The local list of posted ids is created on first use and
									// gains each task id at most once, even when the same task is
									// posted again.
									if (GlobalParam.postedTaskObjectIds == null) {
										GlobalParam.postedTaskObjectIds = new ArrayList<String>();
									}
									if (!GlobalParam.postedTaskObjectIds
											.contains(task.getObjectId())) {
										GlobalParam.postedTaskObjectIds
												.add(task.getObjectId());
									}
									// 发送消息到任务接受者
									postNotificationToCurrentClass(
											GlobalParam.classmates,
											task.getTaskname(),
											GlobalParam.alias);
									new AlertDialog.Builder(
											NotesListActivity.this)
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle("发布任务")
											.setMessage("已经成功向当前班级发布任务")
											.setNegativeButton("好的", null).show();
								} else {
									new AlertDialog.Builder(
											NotesListActivity.this)
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle("发布任务")
											.setMessage("向当前班级发布任务出错了，请重试!")
											.setNegativeButton("好的", null).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								onFailure(-1, e.toString());
							}
						}

						@Override
						public void onFailure(int code, String msg) {
							proDialog.dismiss();
							new AlertDialog.Builder(NotesListActivity.this)
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setTitle("发布任务")
									.setMessage("向当前班级发布任务出错了，请重试!")
									.setNegativeButton("好的", null).show();
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 将任务发布信息发送到具体班级用户
	 * 
	 * @param classMates
	 *            当前班级的学生名单
	 * @param taskName
	 *            当前发布的任务名
	 */
	private void postNotificationToCurrentClass(final List<String> classMates,
			String taskName, String posterAlias) {
		// 需要从用户名单中去除老师和公众
		classMates.removeAll(GlobalParam.teachers);// 剔除老师
		// removeAll changes the list passed in, and postTask passes GlobalParam.classmates, so
		// teachers and public accounts are removed from that shared list itself.
		classMates.removeAll(GlobalParam.publicPosters);// 剔除公开账号
		// With posterAlias "A" and taskName "T" this yields "A给您布置了任务(T),去看看吧!", the same text for
		// every recipient.
		final String message = String.format("%s给您布置了任务(%s),去看看吧!", posterAlias,
				taskName);
		// One background thread makes one endpoint call per remaining classmate, in list order.
		// Both callbacks are empty, so a failed push is neither retried nor shown.
		new Thread() {
			public void run() {
				for (String cUser : classMates) {
					AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
					// A JSONException for one classmate skips only that recipient, and the loop
					// goes on with the next.
					try {
						JSONObject params = new JSONObject()
								.put("notificationType", "postTask")
								.put("sourceUser", GlobalParam.userName)
								.put("username", cUser)
								.put("message", message);
						ace.callEndpoint(NotesListActivity.this,
								"pushNotificationToCertainUser", params,
								new CloudCodeListener() {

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
			}
		}.start();
	}

}
