/*
 * A process-wide static map keeps each user's class label so it is queried only once.
 * loadClassInfo writes a cached label straight to the TextView; otherwise it stamps the view with
 * a random id and runs a Bmob query. The query's callback caches the result and updates the view
 * only if the view still carries that id.
 */
package com.priritia.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.priritia.bean.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 本地保存所有用户所在班级，避免多次重复查询
 *
 */
public class UserClassCache {

	/**
	 * Entries are never removed; an empty string records a user who has no class, so that user is
	 * not queried again.
	 */
	private static Map<String, String> cache = new HashMap<String, String>();
	
	/**
	 * 向本地保存记录
	 * @param username
	 * @param classInfo
	 */
	public static void set(String username, String classInfo) {
		cache.put(username, classInfo);
	}

	/**
	 * 加载班级信息。如果之前加载过，从本地缓存读出；否则，进行网络查询。
	 * @param ctx
	 * @param tv
	 * @param userName
	 */
	public static void loadClassInfo(final Context ctx, final TextView tv, final String userName) {
		String classInfo = cache.get(userName);
		// null means never loaded; an empty value is shown without the "班" suffix.
		if (classInfo != null) {
			if (TextUtils.isEmpty(classInfo)) {
				tv.setText(classInfo);
			} else {
				tv.setText(classInfo + "班");
			}
		} else {
			// 查询班级
			final int id = new Random().nextInt();
			// A view reused for another user gets a new id, so a late callback for the earlier
			// user no longer matches and cannot overwrite its text.
			tv.setId(id);
			// 查询当前用户的班级
			BmobQuery<User> query = new BmobQuery<User>();
			// Only the currentClassID column is fetched.
			query.addQueryKeys("currentClassID");
			query.addWhereEqualTo("username", userName);
			query.findObjects(ctx, new FindListener<User>() {
				@Override
				public void onSuccess(List<User> object) {
					// Zero or several matches cache nothing, so the next call queries again.
					if (object.size() == 1) {
						User u = object.get(0);
						// The first five characters are dropped: an ID of "ABCDE12" caches "12"
						// and shows "12班". An ID of five characters or fewer, or none, caches "".
						String classID = u.getCurrentClassID();
						// A user without a class, or whose id holds no class name, shows none.
						String classInfo = classID == null || classID.length() < 5 ? "" : classID.substring(5);
						set(userName, classInfo);
						if (tv.getId() == id) {
							tv.setText(TextUtils.isEmpty(classInfo) ? classInfo : classInfo + "班");
						}
					}
				}
				
				@Override
				public void onError(int code, String msg) { }
			});
		}
		
	}
}
