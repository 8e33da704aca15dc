/*
 * Full-screen slide viewer for the list of media maps passed in the "items" extra, opened at the
 * "sel" position with the indicator style from "mode". SlideView shows the list, and its tap
 * callback opens OnlineVideoPlayer for entries that hold a video URL; other entries are only
 * viewed. The back button just finishes the activity.
 */
package com.priritia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.priritia.R;
import com.priritia.thirdparty.slideview.SlideOnClick;
import com.priritia.thirdparty.slideview.SlideView;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumDetailPhotoActivity extends Activity {
    private Button btn_back;
    private TextView tv_title;

    private SlideView slideView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_album_detail_photo);

        tv_title = (TextView)findViewById(R.id.tv_title);
        tv_title.setText("照片浏览");

        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        // Declared final so the tap listener can index into it. The cast is unchecked, so each
        // element must really be a HashMap with String keys.
        final ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)
                intent.getSerializableExtra("items");
        // Without a "sel" extra the slides start at position 0, and without "mode" the point
        // indicator is used.
        int sel = intent.getIntExtra("sel", 0);

        slideView = (SlideView)findViewById(R.id.slide_view);

        int mode = intent.getIntExtra("mode", SlideView.POINT_INDICATOR);
        slideView.setIndicatorMode(mode);

        slideView.setMyOnClickListener(new SlideOnClick() {
            @Override
            public void onMyclick(int position) {
                Intent intent = new Intent();
                HashMap<String, Object> currentMap = items.get(position);
                // Entries with exactly two keys count as video: video cells built in
                // CommentActivity carry thumbUrl and videoUrl, and image cells carry only
                // imageUrl. Taps on images therefore do nothing here.
                if (currentMap.size() == 2) {
                    // 视频
                    String currentUrl = (String)currentMap.get("videoUrl");
                    intent.putExtra("url", currentUrl);
                    intent.setClass(AlbumDetailPhotoActivity.this, OnlineVideoPlayer.class);
                    startActivity(intent);
                }
            }
        });

        slideView.setData(items,
                false,
                sel
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks for a garbage collection once the viewer is gone; the runtime may treat this only
        // as a hint.
        System.gc();
    }
}
