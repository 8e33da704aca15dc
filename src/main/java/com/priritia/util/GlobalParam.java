/*
 * Holds app-wide state as public static fields that any code can read and write. It also has the
 * Bmob keys used in REST request headers, and helpers for screen size in pixels and dip-to-pixel
 * conversion.
 */
package com.priritia.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import cn.bmob.v3.BmobUser;

import java.util.List;

public class GlobalParam {

    //设备尺寸参数
    public static int screenWidth;
    public static int screenHeight;

    public static String currentClassID;

    public static List<String> classmates;

    public static List<String> teachers;

    public static BmobUser user;

    public static String userDataObjectId;

    //人员身份类型
    public static String userType;

    public static String userName;

    public static String userId;

    public static String region;

    public static String unitName="空";

    /**
     * BmobClient sends these two as its application-id and REST-key headers.
     */
    public static final String BMOB_KEY          = "YOUR_BMOB_APPLICATION_ID";
    public static final String BMOB_REST_KEY     = "YOUR_BMOB_REST_API_KEY";

    //本地缓存当前用户的别名信息
    public static String alias;

    public static String currentClassInfo;

    public static String classObjectID;
    public static List<String> publicPosters;
    public static List<String> postedTaskObjectIds;

    /**
     * The index is the score minus one: entry 0 holds the 1-point text and entry 4 the 5-point
     * text.
     */
    final public static String[] gradeDescriptions = {"需要加点油啦，1分","做得不错，继续努力呀，2分","做得挺好哦，继续加油哦，3分","做得非常好，继续保持呐，4分","完美的作品！5分"};
    public static int getScreenWidth(Activity c) {
        DisplayMetrics dm = new DisplayMetrics();
        c.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The default display's size in pixels, read through the activity's window manager.
        return dm.widthPixels;
    }

    public static int getScreenHeight(Activity c) {
        DisplayMetrics dm = new DisplayMetrics();
        c.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static int dipToPX(Context context, float dip) {
        // Scales by display density and truncates, e.g. 10.5 dip at density 1.5 gives 15.75,
        // returned as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

}
