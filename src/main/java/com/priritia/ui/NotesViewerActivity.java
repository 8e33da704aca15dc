/*
 * Shows three level buttons that open NotesListActivity with level "1", "2" or "3", passing on the
 * "post" flag this screen was started with. Each button first checks the class name from
 * GlobalParam.currentClassInfo. An empty name shows a toast and opens nothing. A name without that
 * level's marker (小, 中 or 大) asks for confirmation first. A matching name opens the list at once.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.priritia.R;
import com.priritia.util.GlobalParam;

public class NotesViewerActivity extends Activity {
	private TextView tv_title;
	private String className;
	private Button level1;
	private Button level2;
	private Button level3;
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notes_viewer);
		// 选择不同的级别发送到下一个界面
		// 根据GlobalParam中的班级名判断所属年级，不属于所选年级时给出提醒
		className = GlobalParam.currentClassInfo;
		tv_title = (TextView) findViewById(R.id.tv_title);
		Intent intent = getIntent();
		// A missing extra gives false, which makes this a viewing screen. The value is copied into
		// every intent started below, so NotesListActivity knows whether a click posts or opens
		// the task.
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

		level1 = (Button) findViewById(R.id.level1_button);
		level1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TextUtils.isEmpty is true for both null and "", so contains below is reached
				// only with a real name.
				if (TextUtils.isEmpty(className)) {
					// 未获取到班级信息，给出提醒
					Toast.makeText(NotesViewerActivity.this,
							"未能获取到您的班级信息，请重试或尝试修复班级信息", Toast.LENGTH_SHORT).show();
				} else {
					// For example, a class name containing 中 fails this check, so level 1 asks
					// first; 返回 closes the dialog and stays on this screen.
					if (!className.contains("小")) {
						new AlertDialog.Builder(NotesViewerActivity.this)
								.setTitle("年级问题")
								.setMessage("您的账号不属于当前年级，是否继续查看？")
								.setPositiveButton("是的",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// A positive answer opens the list exactly as the
												// matching branch below does.
												Intent intent = new Intent();
												intent.putExtra("level", "1");// 小班级别
												intent.putExtra("post", post);
												intent.setClass(
														NotesViewerActivity.this,
														NotesListActivity.class);
												startActivity(intent);
											}
										}).setNegativeButton("返回", null).show();
					} else {
						// 班级属于当前年级，直接进入
						Intent intent = new Intent();
						intent.putExtra("level", "1");// 小班级别
						intent.putExtra("post", post);
						intent.setClass(NotesViewerActivity.this,
								NotesListActivity.class);
						startActivity(intent);
					}
				}
			}
		});
		level2 = (Button) findViewById(R.id.level2_button);
		level2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(className)) {
					// 未获取到班级信息，给出提醒
					Toast.makeText(NotesViewerActivity.this,
							"未能获取到您的班级信息，请重试或尝试修复班级信息", Toast.LENGTH_SHORT).show();
				} else {
					// Same flow as level 1, with the marker 中 and level "2".
					if (!className.contains("中")) {
						new AlertDialog.Builder(NotesViewerActivity.this)
								.setTitle("年级问题")
								.setMessage("您的账号不属于当前年级，是否继续查看？")
								.setPositiveButton("是的",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent();
												intent.putExtra("level", "2");// 中班级别
												intent.putExtra("post", post);
												intent.setClass(
														NotesViewerActivity.this,
														NotesListActivity.class);
												startActivity(intent);
											}
										}).setNegativeButton("返回", null).show();
					} else {
						// 班级属于当前年级，直接进入
						Intent intent = new Intent();
						intent.putExtra("level", "2");// 中班级别
						intent.putExtra("post", post);
						intent.setClass(NotesViewerActivity.this,
								NotesListActivity.class);
						startActivity(intent);
					}
				}
			}
		});
		level3 = (Button) findViewById(R.id.level3_button);
		level3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(className)) {
					// 未获取到班级信息，给出提醒
					Toast.makeText(NotesViewerActivity.this,
							"未能获取到您的班级信息，请重试或尝试修复班级信息", Toast.LENGTH_SHORT).show();
				} else {
					// Same flow as level 1, with the marker 大 and level "3".
					if (!className.contains("大")) {
						new AlertDialog.Builder(NotesViewerActivity.this)
								.setTitle("年级问题")
								.setMessage("您的账号不属于当前年级，是否继续查看？")
								.setPositiveButton("是的",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent();
												intent.putExtra("level", "3");// 大班级别
												intent.putExtra("post", post);
												intent.setClass(
														NotesViewerActivity.this,
														NotesListActivity.class);
												startActivity(intent);
											}
										}).setNegativeButton("返回", null).show();
					} else {
						// 班级属于当前年级，直接进入
						Intent intent = new Intent();
						intent.putExtra("level", "3");// 大班级别
						intent.putExtra("post", post);
						intent.setClass(NotesViewerActivity.this,
								NotesListActivity.class);
						startActivity(intent);
					}
				}
			}
		});

	}

}
