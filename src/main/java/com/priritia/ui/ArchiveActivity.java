/*
 * Lists the rows supplied by ArchiveAdapter under a fixed title. Tapping a row opens
 * PhotoAlbumActivity with that row's 1-based position as the string extra "monthIndex".
 */
package com.priritia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.priritia.R;
import com.priritia.adapter.ArchiveAdapter;

public class ArchiveActivity extends Activity{
    private ListView mListView;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        mListView = (ListView) findViewById(R.id.archiveListView);
        ArchiveAdapter adapter = new ArchiveAdapter(this);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // List positions start at 0, but the extra is 1-based and passed as text: tapping
                // the third row (i = 2) sends "3".
                String monthIndex = String.format("%s", i + 1);
                intent.putExtra("monthIndex", monthIndex);
                intent.setClass(ArchiveActivity.this, PhotoAlbumActivity.class);
                startActivity(intent);
            }
        });

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("精彩瞬间");
    }

}
