/*
 * Shows the unit's news feed. Each onResume queries the posts linked through the unit's newsCells
 * relation, skips those flagged deleted, orders them newest first with a limit of 1000, and
 * refills the list that the adapter holds. A title-bar button opens MessageActivity.
 * onActivityResult handles request code 100 from a post's comment screen, either by dropping one
 * row locally or by reloading.
 */
package com.priritia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.priritia.R;
import com.priritia.adapter.NewsAdapter;
import com.priritia.bean.newscells051901;
import com.priritia.bean.userDataTable;
import com.priritia.util.GlobalParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 新鲜事：本园newsCells关系中未删除的动态，按发布时间倒序
 */
public class NewsActivity extends Activity {
	private ListView mListView;
	private TextView tv_title;
	private Button msg_btn;

	// NewsAdapter keeps this list by reference, so reloading refills it in place.
	private List<newscells051901> newses = new ArrayList<newscells051901>();
	private NewsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("新鲜事");

		msg_btn = (Button) findViewById(R.id.msg_btn);
		msg_btn.setVisibility(View.VISIBLE);
		msg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(NewsActivity.this, MessageActivity.class);
				startActivity(intent);
			}
		});

		mListView = (ListView) findViewById(R.id.lv_newses);
		// The adapter receives the same list instance that loadNews clears and refills.
		adapter = new NewsAdapter(this, newses);
		mListView.setAdapter(adapter);
	}

	// 回到新鲜事时重新加载，刚发布的动态随即显示
	@Override
	protected void onResume() {
		super.onResume();
		loadNews();
	}

	private void loadNews() {
		userDataTable udt = new userDataTable();
		udt.setObjectId(GlobalParam.userDataObjectId);

		BmobQuery<newscells051901> query = new BmobQuery<newscells051901>();
		query.addWhereRelatedTo("newsCells", new BmobPointer(udt));
		// 删除的动态只是标记了isDeleted
		query.addWhereNotEqualTo("isDeleted", true);
		query.order("-createdAt");
		// Caps the result at 1000 rows; older posts beyond that are not loaded.
		query.setLimit(1000);
		query.findObjects(this, new FindListener<newscells051901>() {
			@Override
			public void onSuccess(List<newscells051901> list) {
				// The list is cleared even when the result is empty, so stale rows disappear.
				newses.clear();
				newses.addAll(list);
				adapter.notifyDataSetChanged();

				if (list.size() == 0) {
					Toast.makeText(NewsActivity.this, "还没有新鲜事哦", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(int code, String msg) {
				Toast.makeText(NewsActivity.this, String.format("加载失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
			}
		});
	}

	// 评论页返回：RESULT_OK表示该动态已删除，1表示评论有变化
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				// index is the post's position in the adapter; -1, the value when the extra is
				// absent, removes nothing.
				int index = data.getIntExtra("index", -1);
				if (index != -1) {
					adapter.removeItem(index);
					adapter.notifyDataSetChanged();
				}
			} else if (resultCode == 1) {
				// A changed comment count needs fresh rows from the server, so the whole feed is
				// reloaded.
				loadNews();
			}
		}
	}
}
