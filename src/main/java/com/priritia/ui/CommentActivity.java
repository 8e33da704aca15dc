/*
 * Shows one news post, built from intent extras, above its comment list, and lets the user comment
 * on it or, when allowed, delete it. Sending a comment first creates a commentsTable row through
 * BmobClient and then adds that row to the post's comments relation. Only if both succeed does it
 * push a notification, save a messages record and reload the list. Tapping a comment points
 * targetUserId at that commenter, and each successful send points it back at the post's author.
 * The changed flag and the adapter's isChanged decide what the back button reports.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.priritia.R;
import com.priritia.adapter.CommentAdapter;
import com.priritia.adapter.ImageAdapter;
import com.priritia.bean.commentsTable;
import com.priritia.bean.messages;
import com.priritia.bean.newscells051901;
import com.priritia.util.AvatarCache;
import com.priritia.util.BmobClient;
import com.priritia.util.GlobalParam;
import com.priritia.util.UserClassCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {
	private Button btn_back;
	private Button btn_comment;
	private EditText et_comment_content;
	private TextView tv_title;

	private TextView tv_name;
	private ImageView iv_userhead;
	private TextView tv_content;
	private GridView gv_pics;
	private TextView tv_time;
	private TextView tv_class;
	private TextView tv_likes;
	private ImageView iv_close;

	private ListView commentslistView;
	private List<commentsTable> comments;	// 评论数据
	private CommentAdapter adapter;

	private String mNewsObjectId;
	/**
	 * The user the next comment is addressed to. It starts as the post author's user name,
	 * switches to a commenter when that comment is tapped, and resets after each successful send.
	 */
	private String targetUserId;
	private boolean changed = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		final Intent intent = getIntent();
		mNewsObjectId = intent.getStringExtra("objectId");
		targetUserId = intent.getStringExtra("userName");

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("加载中...");

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// Result code 1 tells the caller the comments changed. Otherwise no result is set, so
			// the caller receives RESULT_CANCELED.
			if (changed || (adapter != null && adapter.isChanged())) {
				setResult(1);
			}
			finish();
			}
		});

		et_comment_content = (EditText) findViewById(R.id.et_comment_content);

		btn_comment = (Button) findViewById(R.id.btn_comment);
		btn_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_comment_content.length() == 0) {
					Toast.makeText(CommentActivity.this, "亲，说点什么呗～", Toast.LENGTH_LONG).show();
				} else {
					final ProgressDialog proDialog = ProgressDialog.show(CommentActivity.this, "正在发送", "请稍等");
					try {
						final String content = et_comment_content.getText().toString();
						JSONObject o = new JSONObject();
						o.put("commentOwnerObjectId", GlobalParam.userId);
						o.put("commentContent", content);
						o.put("commentUserName", GlobalParam.userName);
						o.put("commentUserAlias", GlobalParam.alias);

						// The comment row is created first through the REST endpoint, because its
						// new objectId is needed below to link it to the post.
						BmobClient client = new BmobClient("https://api.bmob.cn/1/classes/commentsTable", o);
						final String objectId = client.create();
						// Integer division accepts any 2xx code: 201 / 100 = 2 passes, while 404 /
						// 100 = 4 shows the error and stops.
						if (client.getStatusCode() / 100 != 2) {
							Toast.makeText(CommentActivity.this,
									String.format("评论失败，错误原因：%s，错误码：%d。", client.getMsg(), client.getStatusCode()),
									Toast.LENGTH_LONG).show();
							proDialog.dismiss();
							return;
						}

						commentsTable ct = new commentsTable();
						final String targetUserAlias = ct.getCommentUserAlias();
						ct.setObjectId(objectId);
						BmobRelation br = new BmobRelation();
						br.add(ct);

						// Only the comments relation is set on this object, and update targets the
						// post by mNewsObjectId, which adds the new comment to the post.
						newscells051901 nc = new newscells051901();
						nc.setComments(br);
						nc.update(CommentActivity.this, mNewsObjectId, new UpdateListener() {
							@Override
							public void onSuccess() {
								// 向用户发送推送
								if (!targetUserId.equals(BmobUser.getCurrentUser(CommentActivity.this).getUsername())) {
									postNotificationToUser(targetUserId, content, targetUserAlias);
								}

								Toast.makeText(CommentActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
								et_comment_content.setText("");

								// peekDecorView can return null, so the keyboard is hidden only
								// when there is a view whose window token can be used.
								View view = getWindow().peekDecorView();
								if (view != null) {
									InputMethodManager inputmanger = (InputMethodManager) getSystemService(
											INPUT_METHOD_SERVICE);
									inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}

								proDialog.dismiss();

								// 添加message
								if (!targetUserId.equals(GlobalParam.userName)) {
									messages msg = new messages();
									msg.setMessageEventObjectId(mNewsObjectId);
									msg.setMessageType("comment");
									msg.setSourceUserId(GlobalParam.userName);
									msg.setTargetUserId(targetUserId);
									msg.setMessageContent(content);
									msg.save(CommentActivity.this);
								}
								// A reply goes to its commenter once; the next comment is to the author again.
								targetUserId = getIntent().getStringExtra("userName");

								loadComments();
								changed = true;
							}

							@Override
							public void onFailure(int i, String s) {
								Toast.makeText(CommentActivity.this,
										String.format("评论失败，错误原因：%s，错误码：%d。", s, i),
										Toast.LENGTH_LONG).show();
								proDialog.dismiss();
							}
						});
					} catch (JSONException e) {
						// On a JSON error nothing is sent, and the dialog is dismissed so it does
						// not stay on screen.
						e.printStackTrace();
						proDialog.dismiss();
						return;
					}
				}
			}
		});

		tv_name = (TextView) findViewById(R.id.txt_news_item_uname);
		tv_content = (TextView) findViewById(R.id.txt_news_item_content);
		tv_class = (TextView) findViewById(R.id.txt_news_item_class);
		tv_time = (TextView) findViewById(R.id.txt_news_item_time);
		iv_userhead = (ImageView) findViewById(R.id.img_news_item_head);
		gv_pics = (GridView) findViewById(R.id.gv_images);
		tv_likes = (TextView) findViewById(R.id.tv_likes);
		iv_close = (ImageView) findViewById(R.id.iv_close);

		if (intent.getBooleanExtra("canDelete", false)) {
			iv_close.setVisibility(View.VISIBLE);
			iv_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new AlertDialog.Builder(CommentActivity.this)
						.setTitle("确认要删除本条新鲜事吗？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
							// Deleting only sets isDeleted on the post; the record and its
							// comments stay on the server.
							final newscells051901 nc = new newscells051901();
							nc.setIsDeleted(true);
							nc.update(CommentActivity.this, mNewsObjectId, new UpdateListener() {
								@Override
								public void onSuccess() {
									Toast.makeText(CommentActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent();
									intent.setClass(CommentActivity.this, NewsActivity.class);
									// Sends the caller's list position (default -1) back with
									// RESULT_OK so the caller can tell which post was removed.
									intent.putExtra("index", getIntent().getIntExtra("index", -1));
									setResult(RESULT_OK, intent);
									finish();
								}

								@Override
								public void onFailure(int i, String s) {
									Toast.makeText(CommentActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
									return;
								}
							});
							}
						})
						.setNegativeButton("取消", null)
						.show();
					}
				});
		}

		tv_content.setText(intent.getStringExtra("contentText"));
		tv_name.setText(intent.getStringExtra("alias"));
		UserClassCache.loadClassInfo(this, tv_class, intent.getStringExtra("userName"));
		tv_time.setText(intent.getStringExtra("createdAt"));

		List<String> imageList = intent.getStringArrayListExtra("imageListArray");
		if (imageList == null || imageList.size() == 0) {
			gv_pics.setVisibility(View.GONE);

		} else {
			ArrayList<HashMap<String, Object>> items = new ArrayList<>();
			for (final String url : imageList) {
				HashMap<String, Object> item = new HashMap<>();
				// For a video cell, every URL becomes a thumbnail and each item gets the same
				// videoUrl. Video items therefore hold two entries and image items one.
				if (getIntent().getStringExtra("cellType").equals("video")) {
					item.put("thumbUrl", url);
					item.put("videoUrl", getIntent().getStringExtra("videoUrl"));

				} else {
					item.put("imageUrl", url);
				}
				items.add(item);
			}

			ImageAdapter adapter = new ImageAdapter(this, gv_pics, items, new ImageAdapter.ImageAdapterListener() {
				@Override
				public void loadImage(Context context, String url, ImageView iv) {
					// Fits three square cells per row after taking 40 pixels off the screen width:
					// a 1080-pixel-wide screen gives (1080 - 40) / 3 = 346.
					int size = (GlobalParam.screenWidth -20 -20)/3;
					iv.setMinimumHeight(size);
					Picasso.with(context)
							.load(url)
							.placeholder(R.drawable.placeholder)
							.resize(size, size)
							.into(iv);
				}
			});

			// Sizes the grid to show every row at once, measuring only the first cell. Rows =
			// (count - 1) / 3 + 1, so 4 images give 3 / 3 + 1 = 2 rows.
			int totalHeight = 0;
			if (adapter.getCount() != 0) {
				View listItem = adapter.getView(0, null, gv_pics);
				listItem.measure(0, 0);
				totalHeight = listItem.getMeasuredHeight() * ((adapter.getCount() - 1) / 3 + 1);
			}

			ViewGroup.LayoutParams params = gv_pics.getLayoutParams();
			// Adds 30 pixels for each gap between rows: 4 images give (4 - 1) / 3 = 1 gap, and 3
			// images give none.
			params.height = totalHeight + (adapter.getCount() - 1) / 3 * (30);
			gv_pics.setLayoutParams(params);
			gv_pics.setVerticalFadingEdgeEnabled(true);
			gv_pics.setVisibility(View.VISIBLE);
			gv_pics.setAdapter(adapter);
		}

		List<String> likes = intent.getStringArrayListExtra("likes");
		if (likes == null || likes.size() == 0) {
			tv_likes.setVisibility(View.GONE);

		} else {
			// Joins the names with "、" and adds a suffix, so ["A", "B"] becomes "A、B 赞过". While
			// the text is still empty, the next name is taken without a separator.
			String text = new String();
			for (String who : likes) {
				if (!TextUtils.isEmpty(text)) {
					text = text + "、" + who;
				} else {
					text = who;
				}
			}
			text = text + " 赞过";
			tv_likes.setText(text);
			tv_likes.setVisibility(View.VISIBLE);
		}

		String userName = intent.getStringExtra("userName");
		AvatarCache.loadAvatar(this, iv_userhead, userName, 80);

		commentslistView = (ListView) findViewById(R.id.lv_comments);
		commentslistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Fills the box with a reply prefix naming that commenter and puts the cursor
				// after it. Because of this prefix, postNotificationToUser sends the text
				// unchanged.
				commentsTable ct = comments.get(i);
				String content = "回复" + ct.getCommentUserAlias() + "：";
				et_comment_content.setText(content);
				et_comment_content.setSelection(content.length());

				// The next comment goes to this commenter until a successful send resets the
				// target.
				targetUserId = ct.getCommentUserName();
			}
		});

		loadComments();
	}

	/**
	 * Clears the adapter before querying. While the load is in flight the back button relies only
	 * on changed, and a failed load leaves the list empty.
	 */
	public void loadComments() {
		adapter = null;
		commentslistView.setAdapter(null);

		newscells051901 nc = new newscells051901();
		nc.setObjectId(mNewsObjectId);

		BmobQuery<commentsTable> query = new BmobQuery<>();
		// Fetches only the fields the list needs, newest first, up to 1000 comments.
		query.addQueryKeys("commentOwnerObjectId,commentContent,commentUserName,commentUserAlias,createdAt");
		query.order("-createdAt");
		query.setLimit(1000);
		// Limits results to comments in this post's comments relation; the post is found through a
		// pointer object that carries only its objectId.
		query.addWhereRelatedTo("comments", new BmobPointer(nc));
		query.findObjects(this, new FindListener<commentsTable>() {
			@Override
			public void onSuccess(List<commentsTable> object) {
				comments = object;
				adapter = new CommentAdapter(CommentActivity.this, comments);
				commentslistView.setAdapter(adapter);
				tv_title.setText("评论详情");

				// 让ListView适应Item的高度
				int totalHeight = 0;
				// Measures every row and adds the dividers so the list shows all comments without
				// scrolling: three 100-pixel rows with 2-pixel dividers give 300 + 2 × 2 = 304.
				for (int i = 0; i < adapter.getCount(); i++) {
					View listItem = adapter.getView(i, null, commentslistView);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}

				ViewGroup.LayoutParams params = commentslistView.getLayoutParams();
				params.height = totalHeight + commentslistView.getDividerHeight() * (adapter.getCount() - 1);
				commentslistView.setLayoutParams(params);
				commentslistView.setVerticalFadingEdgeEnabled(true);
			}

			@Override
			public void onError(int code, String msg) {
				tv_title.setText("加载失败");
				Toast.makeText(CommentActivity.this,
						String.format("加载失败，错误原因：%s，错误码：%d。", msg, code),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Calls the cloud function pushNotificationToCertainUser with the sender, the target user, the
	 * type "comment" and the text. Text that contains the reply prefix anywhere is sent as is;
	 * other text gets the sender's alias in front. Success and failure are both ignored.
	 */
	private void postNotificationToUser(String userName, String message, String targetUserAlias) {
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		try {
			BmobUser currentUser = BmobUser.getCurrentUser(CommentActivity.this);
			String finalMessage;
			if (message.contains("回复")) {
				finalMessage = message;
			} else {
				finalMessage = String.format("%s回复我:%s", GlobalParam.alias, message);
			}
			JSONObject params = new JSONObject()
					.put("sourceUser", currentUser.getUsername())
					.put("username", userName)
					.put("notificationType", "comment")
					.put("message", finalMessage);
			ace.callEndpoint(CommentActivity.this, "pushNotificationToCertainUser", params, new CloudCodeListener() {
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
