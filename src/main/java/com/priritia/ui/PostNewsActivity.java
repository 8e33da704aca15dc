/*
 * Lets the user write a news post with text and up to nine pictures, taken with the camera or
 * picked from storage, and saves it through the Bmob backend. Picked pictures collect as URI
 * strings in imageList, and onActivityResult rebuilds a three-column thumbnail grid from them.
 * Submitting calls postNews, which either saves the text alone or first compresses and batch
 * uploads the pictures, creates one imagesTable record per file, and then creates the news record
 * with a relation to those records. Once the user's data record links the new post,
 * PushNotificationWithOwnPost sends a cloud code notification to classmates and, for non-teacher
 * posters, to teachers.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadBatchListener;

import com.priritia.R;
import com.priritia.adapter.ImageAdapter;
import com.priritia.bean.User;
import com.priritia.bean.imagesTable;
import com.priritia.bean.newscells051901;
import com.priritia.bean.userDataTable;
import com.priritia.util.BmobClient;
import com.priritia.util.GlobalParam;
import com.priritia.util.ImageUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostNewsActivity extends Activity {

	private Button btn_back;
	private TextView tv_title;
	private TextView editText;
	private Button submitButton;
	private ImageButton cameraButton;
	private ImageButton albumButton;
	private GridView gvPics;

	/**
	 * URI strings of the pictures chosen so far, each either a camera result or a file URI built
	 * from a gallery pick; onActivityResult stops adding at nine, and postNews sizes its
	 * compressed path array from this list.
	 */
	private List<String> imageList = new ArrayList<String>();

	/**
	 * Number of files handed to the current batch upload; onSuccess compares the returned file
	 * count against it before doing any saving.
	 */
	private int mUploadCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_post_news);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("发布动态");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		editText = (TextView) findViewById(R.id.editText);
		submitButton = (Button) findViewById(R.id.button_submit);

		// Empty text is refused even when pictures are attached, so a post always carries some
		// text.
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editText.length() == 0) {
					Toast.makeText(PostNewsActivity.this, "亲，说点什么呗～",
							Toast.LENGTH_LONG).show();
				} else {
					// For a teacher account the dialog lists only GlobalParam.currentClassInfo,
					// and tapping that item runs the same postNews call; which is not used.
					if ("t".equals(GlobalParam.userType)) {
						new AlertDialog.Builder(PostNewsActivity.this)
								.setTitle("选择发送的班级：")
								.setItems(
										new String[] { GlobalParam.currentClassInfo },
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												postNews();
											}
										}).show();
					} else {
						postNews();
					}
				}
			}
		});

		cameraButton = (ImageButton) findViewById(R.id.button_camera);

		cameraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden before leaving the screen so it does not remain open over
				// the camera activity.
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(getCurrentFocus()
						.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// The camera is probed here rather than in CameraActivity, so an unavailable
				// camera shows an error dialog instead of opening the capture screen.
				boolean cameraOpen = getCameraInstance();

				if (cameraOpen) {
					Intent intent = new Intent();
					intent.setClass(PostNewsActivity.this, CameraActivity.class);
					// Request code 0 marks a camera result; onActivityResult reads it back as the
					// "uri" extra.
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);

				} else {

					new AlertDialog.Builder(PostNewsActivity.this)
							.setTitle("打开摄像头出错")
							.setMessage(R.string.camera_open_error)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("好的", null).show();
				}
			}
		});

		albumButton = (ImageButton) findViewById(R.id.button_album);

		albumButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(getCurrentFocus()
						.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				{
					// Request code 1 is the gallery chooser; any request code other than 0 is
					// handled as a content URI in onActivityResult.
					startActivityForResult(
							Intent.createChooser(intent, "选择图片"), 1);
				}
			}
		});

		gvPics = (GridView) findViewById(R.id.gridview_pics);
	}

	/**
	 * Reports whether the camera can be opened right now by opening it and releasing it at once;
	 * Camera.open returns null when no back camera exists and throws when the camera is busy, and
	 * both cases give false.
	 */
	private boolean getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) { // Camera is not available (in use or does not
								// exist)
		}

		if (c == null) {
			return false;
		} else {
			// Releasing here is required, because a camera left open would make the later open in
			// CameraActivity fail.
			c.release();
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		String uriStr = null;
		Uri uri = null;
		switch (resultCode) {

		// 如果返回码是可以用的
		case RESULT_OK:
			switch (requestCode) {
			case 0:
				uriStr = data.getStringExtra("uri");
				// Pictures beyond the ninth are dropped silently; the grid is still rebuilt and
				// still shows nine.
				if (imageList.size() < 9) {
					imageList.add(uriStr);
				}
				break;
			default:
				uri = data.getData();
				if (uri != null) {
					if (imageList.size() < 9) {

						// The gallery URI is turned into a file path and then into a file URI, so
						// that postNews can later call Uri.getPath on it and hand a real file path
						// to the compressor.
						String photoPath = ImageUtil.getPath(this, uri);
						File cameraFile = new File(photoPath);
						uri = Uri.fromFile(cameraFile);
						imageList.add(uri.toString());
					}
				}
				break;

			}

			break;

		default:
			break;
		}

		if (imageList != null && imageList.size() != 0) {
			// Each grid item is a map holding the picture URI under "imageUrl", which is the form
			// ImageAdapter is given.
			ArrayList<HashMap<String, Object>> gridViewList = new ArrayList<HashMap<String, Object>>();
			for (String uriStr2 : imageList) {
				HashMap<String, Object> imageItem = new HashMap<String, Object>();
				imageItem.put("imageUrl", uriStr2);
				gridViewList.add(imageItem);
			}
			gvPics.setVisibility(View.VISIBLE);

			ImageAdapter adapter = new ImageAdapter(this, gvPics, gridViewList,
					new ImageAdapter.ImageAdapterListener() {

						@Override
						public void loadImage(Context mContext,
								String imageUrl, ImageView imageView) {
							// Three square thumbnails share the screen width minus 20 on each
							// side; for a 720 pixel screen this is (720 - 40) / 3 = 226 with
							// integer division.
							int itemWidth = (GlobalParam.screenWidth - 20 - 20) / 3;
							imageView.setMinimumHeight(itemWidth);

							/** load the picked image as a square thumbnail. */
							Picasso.with(mContext).load(imageUrl)
									.placeholder(R.drawable.placeholder)
									.resize(itemWidth, itemWidth)
									.into(imageView);
						}

					});

			// A GridView cannot size itself inside scrolling content, so its height is computed as
			// the measured height of the first item times the row count; four pictures give (4 -
			// 1) / 3 + 1 = 2 rows.
			int totalHeight = 0;
			if (adapter.getCount() != 0) {
				View listItem = adapter.getView(0, null, gvPics);
				listItem.measure(0, 0);
				totalHeight = listItem.getMeasuredHeight()
						* ((adapter.getCount() - 1) / 3 + 1);
			}

			ViewGroup.LayoutParams params = gvPics.getLayoutParams();
			// Adds 30 pixels for each gap between rows; four pictures give 30 * ((4 - 1) / 3) =
			// 30, nine pictures give 60.
			params.height = totalHeight + 30 * ((adapter.getCount() - 1) / 3);
			gvPics.setLayoutParams(params);

			gvPics.setVerticalFadingEdgeEnabled(true);
			gvPics.setVisibility(View.VISIBLE);
			gvPics.setAdapter(adapter);
		} else {
			// With no pictures the grid is hidden, so it takes no space under the text box.
			gvPics.setVisibility(View.GONE);

		}
	}

	/**
	 * Saves the post, showing a progress dialog that each exit path below dismisses; with pictures
	 * it first asks for an upload quality, and without pictures it creates the news record
	 * straight away.
	 */
	protected void postNews() {
		final ProgressDialog proDialog = ProgressDialog.show(
				PostNewsActivity.this, "正在发布", "请稍等");
		if (imageList.size() != 0) {
			// Holds the compressed copy of each picture, index for index with imageList; these
			// temporary files are deleted once the upload succeeds.
			final String[] filePaths = new String[imageList.size()];

			new AlertDialog.Builder(PostNewsActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("上传照片画质选择!")
					.setPositiveButton("低画质",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Quality 70 is passed to ImageUtil.compressImage for every
									// picture, and the path it returns replaces the original as
									// the upload source.
									for (int i = 0; i < imageList.size(); i++) {

										filePaths[i] = ImageUtil.compressImage(
												Uri.parse(imageList.get(i))
														.getPath(), 70);
									}

									mUploadCount = imageList.size();
									// The progress dialog stays open while the batch upload runs;
									// only the onSuccess and onError callbacks close it.
									Bmob.uploadBatch(PostNewsActivity.this,
											filePaths,
											new UploadBatchListener() {

												@Override
												public void onSuccess(
														List<BmobFile> files,
														List<String> urls) {
													// 1、files-上传完成后的BmobFile集合，是为了方便大家对其上传后的数据进行操作，例如你可以将该文件保存到表中
													// 2、urls-上传文件的完整url地址

													if (files.size() == mUploadCount) {
														// The compressed copies are no longer needed after
														// upload, so they are removed before any records are
														// written.
														for (String filePath : filePaths) {
															File file = new File(
																	filePath);
															if (file != null) {
																file.delete();
															}
														}

														List<BmobClient> rus = new ArrayList<BmobClient>();
														// Each uploaded file becomes one imagesTable record
														// of type "photo" that points back to the user;
														// createNoBlocking starts all these saves together,
														// and their results are collected in the loop below.
														for (BmobFile file : files) {
															JSONObject imageFile;
															try {
																imageFile = new JSONObject();
																imageFile.put(
																		"__type",
																		"File");
																imageFile.put(
																		"group",
																		file.getGroup());
																imageFile.put(
																		"filename",
																		file.getFilename());
																// The stored url keeps only the path part, because
																// the file host prefix is removed before saving.
																imageFile
																		.put("url",
																				file.getFileUrl(
																						PostNewsActivity.this)
																						.replace(
																								"http://file.bmob.cn/",
																								""));
																JSONObject imgtable = new JSONObject();
																imgtable.put(
																		"type",
																		"photo");
																imgtable.put(
																		"imageFile",
																		imageFile);
																imgtable.put(
																		"userObjectId",
																		GlobalParam.userId);
																BmobClient ru = new BmobClient(
																		"https://api.bmob.cn/1/classes/imagesTable",
																		imgtable)
																		.createNoBlocking();
																rus.add(ru);

															} catch (JSONException e) {
																e.printStackTrace();
																proDialog
																		.dismiss();
																return;
															}

														}

														String text = editText
																.getText()
																.toString();
														try {
															JSONObject newsCell = new JSONObject();
															newsCell.put(
																	"contentText",
																	text);
															newsCell.put(
																	"userName",
																	GlobalParam.userName);
															newsCell.put(
																	"cellType",
																	"regular");
															newsCell.put(
																	"alias",
																	GlobalParam.alias);

															// Inside this block imageList names this local
															// JSONArray of pointers and hides the field of
															// picked URIs.
															JSONArray imageList = new JSONArray();
															BmobRelation imgbr = new BmobRelation();
															for (BmobClient ru : rus) {
																try {
																	// get waits for one image record save and yields its
																	// objectId, which is then used both as a pointer in
																	// the news record and as a member of the user's
																	// collection relation.
																	String objectId = ru
																			.get();

																	// The status check compares the hundreds digit with 2.
																	// So 200 or 201 gives 2 and passes, while 404
																	// gives 4 and aborts the post with a toast. The
																	// first failing image record stops the loop before
																	// the news cell is created.
																	if ((ru.getStatusCode() / 100) != 2) {
																		Toast.makeText(
																				PostNewsActivity.this,
																				String.format(
																						"保存失败，错误原因：%s，错误码：%d。",
																						ru.getMsg(),
																						ru.getStatusCode()),
																				Toast.LENGTH_LONG)
																				.show();
																		proDialog
																				.dismiss();
																		return;
																	}
																	JSONObject addPointer = new JSONObject();
																	addPointer
																			.put("__type",
																					"Pointer");
																	addPointer
																			.put("className",
																					"imagesTable");
																	addPointer
																			.put("objectId",
																					objectId);

																	imageList
																			.put(addPointer);

																	imagesTable it = new imagesTable();
																	it.setObjectId(objectId);
																	imgbr.add(it);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																	proDialog
																			.dismiss();
																	return;
																} catch (ExecutionException e) {
																	e.printStackTrace();
																	proDialog
																			.dismiss();
																	return;
																}
															}
															// The news record links its pictures through an
															// AddRelation operation over the pointers gathered
															// above, and imageListArray separately keeps the
															// full upload URLs in upload order.
															JSONObject addRelation = new JSONObject();
															addRelation
																	.put("__op",
																			"AddRelation");
															addRelation
																	.put("objects",
																			imageList);
															newsCell.put(
																	"imageList",
																	addRelation);

															JSONArray imageListArray = new JSONArray();

															for (String url : urls) {
																imageListArray
																		.put(url);
															}

															newsCell.put(
																	"imageListArray",
																	imageListArray);

															BmobClient ru = new BmobClient(
																	"https://api.bmob.cn/1/classes/newscells051901",
																	newsCell);
															// create returns the new objectId, and the status
															// code read afterwards decides whether that id is
															// used.
															String objectId = ru
																	.create();

															if ((ru.getStatusCode() / 100) != 2) {
																Toast.makeText(
																		PostNewsActivity.this,
																		String.format(
																				"保存失败，错误原因：%s，错误码：%d。",
																				ru.getMsg(),
																				ru.getStatusCode()),
																		Toast.LENGTH_LONG)
																		.show();
																proDialog
																		.dismiss();
																return;
															}

															User user = new User();
															user.setObjectId(GlobalParam.userId);
															// The new image records are added to the user's
															// myCollection relation; this update has no
															// listener, so its outcome does not affect the flow
															// below.
															user.setMyCollection(imgbr);
															user.update(PostNewsActivity.this);

															newscells051901 nc = new newscells051901();
															nc.setObjectId(objectId);
															BmobRelation ncbr = new BmobRelation();
															ncbr.add(nc);

															// The post is linked to the user's data record by
															// GlobalParam.userDataObjectId; only after this
															// update succeeds are notifications sent and the
															// screen closed.
															userDataTable udt = new userDataTable();
															udt.setNewsCells(ncbr);
															udt.update(
																	PostNewsActivity.this,
																	GlobalParam.userDataObjectId,
																	new UpdateListener() {
																		@Override
																		public void onSuccess() {
																			PushNotificationWithOwnPost(
																					GlobalParam.userType,
																					GlobalParam.alias,
																					GlobalParam.classmates);
																			Toast.makeText(
																					PostNewsActivity.this,
																					"发消息成功",
																					Toast.LENGTH_SHORT)
																					.show();
																			proDialog
																					.dismiss();
																			// Finishing returns to the previous screen only on
																			// full success; every failure path leaves the screen
																			// open with the text and pictures still in place.
																			PostNewsActivity.this
																					.finish();
																		}

																		@Override
																		public void onFailure(
																				int code,
																				String msg) {
																			Toast.makeText(
																					PostNewsActivity.this,
																					String.format(
																							"发消息失败，错误原因：%s，错误码：%d。",
																							msg,
																							code),
																					Toast.LENGTH_LONG)
																					.show();
																			proDialog
																					.dismiss();
																		}
																	});
														} catch (JSONException e) {
															e.printStackTrace();
															proDialog
																	.dismiss();
															return;
														}
													}
												}

												@Override
												public void onError(int code,
														String msg) {
													// An upload error stops the post before any record
													// is created, and the compressed copies are not
													// deleted on this path.
													Toast.makeText(
															PostNewsActivity.this,
															String.format(
																	"图片上传失败，错误原因：%s，错误码：%d。",
																	msg, code),
															Toast.LENGTH_LONG)
															.show();
													proDialog.dismiss();
												}

												@Override
												public void onProgress(
														int curIndex,
														int curPercent,
														int total,
														int totalPercent) {
												}

											});

								}
							})
					.setNegativeButton("高画质",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									for (int i = 0; i < imageList.size(); i++) {

										// Same steps as the low quality path, with only the
										// compression value 90 in place of 70.
										filePaths[i] = ImageUtil.compressImage(
												Uri.parse(imageList.get(i))
														.getPath(), 90);
									}

									mUploadCount = imageList.size();
									Bmob.uploadBatch(PostNewsActivity.this,
											filePaths,
											new UploadBatchListener() {

												@Override
												public void onSuccess(
														List<BmobFile> files,
														List<String> urls) {
													// 1、files-上传完成后的BmobFile集合，是为了方便大家对其上传后的数据进行操作，例如你可以将该文件保存到表中
													// 2、urls-上传文件的完整url地址

													if (files.size() == mUploadCount) {
														for (String filePath : filePaths) {
															File file = new File(
																	filePath);
															if (file != null) {
																file.delete();
															}
														}

														List<BmobClient> rus = new ArrayList<BmobClient>();
														for (BmobFile file : files) {
															JSONObject imageFile;
															try {
																imageFile = new JSONObject();
																imageFile.put(
																		"__type",
																		"File");
																imageFile.put(
																		"group",
																		file.getGroup());
																imageFile.put(
																		"filename",
																		file.getFilename());
																imageFile
																		.put("url",
																				file.getFileUrl(
																						PostNewsActivity.this)
																						.replace(
																								"http://file.bmob.cn/",
																								""));
																JSONObject imgtable = new JSONObject();
																imgtable.put(
																		"type",
																		"photo");
																imgtable.put(
																		"imageFile",
																		imageFile);
																imgtable.put(
																		"userObjectId",
																		GlobalParam.userId);
																BmobClient ru = new BmobClient(
																		"https://api.bmob.cn/1/classes/imagesTable",
																		imgtable)
																		.createNoBlocking();
																rus.add(ru);

															} catch (JSONException e) {
																e.printStackTrace();
																proDialog
																		.dismiss();
																return;
															}

														}

														String text = editText
																.getText()
																.toString();
														try {
															JSONObject newsCell = new JSONObject();
															newsCell.put(
																	"contentText",
																	text);
															newsCell.put(
																	"userName",
																	GlobalParam.userName);
															newsCell.put(
																	"cellType",
																	"regular");
															newsCell.put(
																	"alias",
																	GlobalParam.alias);

															// This local JSONArray again hides the imageList
															// field for the rest of the block.
															JSONArray imageList = new JSONArray();
															BmobRelation imgbr = new BmobRelation();
															for (BmobClient ru : rus) {
																try {
																	String objectId = ru
																			.get();

																	// A failed image record stops the post here, before
																	// the news record exists, and the image records
																	// saved before it remain.
																	if ((ru.getStatusCode() / 100) != 2) {
																		Toast.makeText(
																				PostNewsActivity.this,
																				String.format(
																						"保存失败，错误原因：%s，错误码：%d。",
																						ru.getMsg(),
																						ru.getStatusCode()),
																				Toast.LENGTH_LONG)
																				.show();
																		proDialog
																				.dismiss();
																		return;
																	}
																	JSONObject addPointer = new JSONObject();
																	addPointer
																			.put("__type",
																					"Pointer");
																	addPointer
																			.put("className",
																					"imagesTable");
																	addPointer
																			.put("objectId",
																					objectId);

																	imageList
																			.put(addPointer);

																	imagesTable it = new imagesTable();
																	it.setObjectId(objectId);
																	imgbr.add(it);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																	proDialog
																			.dismiss();
																	return;
																} catch (ExecutionException e) {
																	e.printStackTrace();
																	proDialog
																			.dismiss();
																	return;
																}
															}
															JSONObject addRelation = new JSONObject();
															addRelation
																	.put("__op",
																			"AddRelation");
															addRelation
																	.put("objects",
																			imageList);
															newsCell.put(
																	"imageList",
																	addRelation);

															JSONArray imageListArray = new JSONArray();

															for (String url : urls) {
																imageListArray
																		.put(url);
															}

															newsCell.put(
																	"imageListArray",
																	imageListArray);

															// The news record is created only after every image
															// record has been confirmed, so each pointer in it
															// refers to a saved record.
															BmobClient ru = new BmobClient(
																	"https://api.bmob.cn/1/classes/newscells051901",
																	newsCell);
															String objectId = ru
																	.create();

															if ((ru.getStatusCode() / 100) != 2) {
																Toast.makeText(
																		PostNewsActivity.this,
																		String.format(
																				"保存失败，错误原因：%s，错误码：%d。",
																				ru.getMsg(),
																				ru.getStatusCode()),
																		Toast.LENGTH_LONG)
																		.show();
																proDialog
																		.dismiss();
																return;
															}

															User user = new User();
															user.setObjectId(GlobalParam.userId);
															user.setMyCollection(imgbr);
															// The update of the user's collection is started
															// without waiting for its result, as in the low
															// quality path.
															user.update(PostNewsActivity.this);

															newscells051901 nc = new newscells051901();
															nc.setObjectId(objectId);
															BmobRelation ncbr = new BmobRelation();
															ncbr.add(nc);

															userDataTable udt = new userDataTable();
															udt.setNewsCells(ncbr);
															// The same data record update as in the low quality
															// branch; its callbacks decide the final toast and
															// whether the screen closes.
															udt.update(
																	PostNewsActivity.this,
																	GlobalParam.userDataObjectId,
																	new UpdateListener() {
																		@Override
																		public void onSuccess() {
																			PushNotificationWithOwnPost(
																					GlobalParam.userType,
																					GlobalParam.alias,
																					GlobalParam.classmates);
																			Toast.makeText(
																					PostNewsActivity.this,
																					"发消息成功",
																					Toast.LENGTH_SHORT)
																					.show();
																			proDialog
																					.dismiss();
																			PostNewsActivity.this
																					.finish();
																		}

																		@Override
																		public void onFailure(
																				int code,
																				String msg) {
																			Toast.makeText(
																					PostNewsActivity.this,
																					String.format(
																							"发消息失败，错误原因：%s，错误码：%d。",
																							msg,
																							code),
																					Toast.LENGTH_LONG)
																					.show();
																			proDialog
																					.dismiss();

																		}
																	});
														} catch (JSONException e) {
															e.printStackTrace();
															proDialog
																	.dismiss();
															return;
														}
													}
												}

												@Override
												public void onError(int code,
														String msg) {
													Toast.makeText(
															PostNewsActivity.this,
															String.format(
																	"图片上传失败，错误原因：%s，错误码：%d。",
																	msg, code),
															Toast.LENGTH_LONG)
															.show();
													proDialog.dismiss();
												}

												@Override
												public void onProgress(
														int curIndex,
														int curPercent,
														int total,
														int totalPercent) {
												}

											});

								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Dismissing the quality dialog with back cancels the post, so the
						// progress dialog shown behind it must be closed here too.
						public void onCancel(DialogInterface dialog) {
							proDialog.dismiss();
						}
					}).show();

		} else {

			// Without pictures the news record carries only the text and user fields, with no
			// imageList relation or imageListArray.
			final String text = editText.getText().toString();
			try {
				JSONObject newsCell = new JSONObject();
				newsCell.put("contentText", text);
				newsCell.put("userName", GlobalParam.userName);
				newsCell.put("cellType", "regular");
				newsCell.put("alias", GlobalParam.alias);

				BmobClient ru = new BmobClient(
						"https://api.bmob.cn/1/classes/newscells051901",
						newsCell);
				// The returned objectId is used only if the status check below passes.
				String objectId = ru.create();

				if ((ru.getStatusCode() / 100) != 2) {
					Toast.makeText(
							this,
							String.format("保存失败，错误原因：%s，错误码：%d。", ru.getMsg(),
									ru.getStatusCode()), Toast.LENGTH_LONG)
							.show();
					proDialog.dismiss();
					return;
				}
				// A relation holding just the new post's id is added to the user's data record, as
				// in the picture branches.
				newscells051901 nc = new newscells051901();
				nc.setObjectId(objectId);
				BmobRelation ncbr = new BmobRelation();
				ncbr.add(nc);
				userDataTable udt = new userDataTable();
				udt.setNewsCells(ncbr);
				udt.update(PostNewsActivity.this,
						GlobalParam.userDataObjectId, new UpdateListener() {
							@Override
							public void onSuccess() {
								PushNotificationWithOwnPost(
										GlobalParam.userType,
										GlobalParam.alias,
										GlobalParam.classmates);
								Toast.makeText(PostNewsActivity.this, "发消息成功",
										Toast.LENGTH_SHORT).show();
								// Here finish is called before the progress dialog is dismissed,
								// the reverse of the order in the picture branches.
								finish();
								proDialog.dismiss();
							}

							@Override
							public void onFailure(int code, String msg) {
								Toast.makeText(
										PostNewsActivity.this,
										String.format("发消息失败，错误原因：%s，错误码：%d。",
												msg, code), Toast.LENGTH_LONG)
										.show();
								proDialog.dismiss();
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
				proDialog.dismiss();
				return;
			}

		}

	}

	/**
	 * Builds one message and sends it through postNotificationToUser to each recipient; a teacher
	 * sends to every name in classmates, and anyone else sends to classmates and teachers.
	 */
	private void PushNotificationWithOwnPost(final String userType,
			final String alias, final List<String> classmates) {
		String infoString;
		if (userType.equals("t")) {
			// When the alias already contains the teacher title, the title is not added a second
			// time.
			if (alias.contains("老师")) {
				infoString = String.format("%s 发布了一条新鲜事，去看看吧!", alias);
			} else {
				infoString = String.format("%s 老师发布了一条新鲜事，去看看吧!", alias);
			}
			// The teacher branch does not skip the poster's own name.
			for (String st : classmates) {
				postNotificationToUser(st, infoString);
			}

		} else {
			infoString = String.format("%s发布了一条新鲜事，去看看吧!", alias);

			// skip the poster's own account
			for (String st : classmates) {
				if (!TextUtils.equals(st, GlobalParam.userName)) {
					postNotificationToUser(st, infoString);
				}
			}
			// Teachers get the same message as classmates, minus the poster's own name.
			for (String te : GlobalParam.teachers) {
				if (!TextUtils.equals(te, GlobalParam.userName)) {
					postNotificationToUser(te, infoString);
				}
			}
		}
	}

	/**
	 * Calls the cloud function pushNotificationToCertainUser with the sender, the target user
	 * name, the type "newsPost" and the message text. The callbacks are empty, so a failed push is
	 * not reported and does not affect the post.
	 */
	private void postNotificationToUser(String userName, String message) {
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		JSONObject params;
		try {
			params = new JSONObject().put("sourceUser", GlobalParam.userName)
					.put("username", userName)
					.put("notificationType", "newsPost")
					.put("message", message);
			ace.callEndpoint(this, "pushNotificationToCertainUser", params,
					new CloudCodeListener() {

						@Override
						public void onSuccess(Object object) {

						}

						@Override
						public void onFailure(int code, String msg) {

						}

					});
		} catch (JSONException e1) {
			// A JSON error here skips only this one recipient; the loop in
			// PushNotificationWithOwnPost goes on with the next name.
			e1.printStackTrace();
		}

	}
}
