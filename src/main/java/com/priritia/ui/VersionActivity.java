/*
 * Shows the installed app's versionName under a title bar whose back button closes the screen.
 */
package com.priritia.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.priritia.R;

/**
 * 版本信息：显示应用的版本名
 */
public class VersionActivity extends Activity {
    private TextView tv_title;
    private Button btn_back;
    private TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_version);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("版本信息");

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_version = (TextView) findViewById(R.id.text_view);
        try {
            // The lookup uses the app's own package name with flags 0, since only versionName is
            // needed. If it fails, the error is only logged and the view keeps the text from its
            // layout.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tv_version.setText("当前版本：" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
