/*
 * Ranks the current class's students by the sum of scorePoints over their task-status records that
 * are not marked deleted, and lists them highest first. onCreate builds the student list from
 * GlobalParam.classmates, minus teachers and public posters, and seeds each score with 0.
 * loadScores then queries the records related through the unit's taskStatus relation, adds up
 * points per user, sorts the shared students list and only then attaches the adapter. The students
 * and scores collections are shared by the query callback, the comparator and the adapter, so the
 * adapter must not be set before both are final.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.priritia.R;
import com.priritia.bean.taskstatus051901;
import com.priritia.bean.userDataTable;
import com.priritia.util.AliasCache;
import com.priritia.util.GlobalParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 德育分数排名：本班学生按所有任务的得分总和从高到低排列
 */
public class ScoreRankActivity extends Activity {
    private TextView tv_title;
    private Button btn_back;
    private ListView mListView;

    // 学生用户名，按总分排好序
    private List<String> students = new ArrayList<String>();
    /**
     * Running total per student username. Every name in students starts at 0, so a student with no
     * scored tasks still appears, with 0.
     */
    private Map<String, Integer> scores = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_score_rank);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("德育分数排名");

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (ListView) findViewById(R.id.list_rank);

        // 班级成员中去掉老师和公开账号即为学生
        for (String userName : GlobalParam.classmates) {
            // Before sorting, students follows the order of GlobalParam.classmates; a name listed
            // twice there would be added twice but share one scores entry.
            if (!GlobalParam.teachers.contains(userName) && !GlobalParam.publicPosters.contains(userName)) {
                students.add(userName);
                scores.put(userName, 0);
            }
        }

        loadScores();
    }

    private void loadScores() {
        final ProgressDialog proDialog = ProgressDialog.show(this, "正在加载", "请稍等");

        userDataTable udt = new userDataTable();
        // Only the objectId is set, because this object serves only as the parent of the relation
        // queried below.
        udt.setObjectId(GlobalParam.userDataObjectId);

        BmobQuery<taskstatus051901> query = new BmobQuery<taskstatus051901>();
        // Only the two fields used for totals are fetched.
        query.addQueryKeys("taskUser,scorePoints");
        // Limits the results to the students, so records of teachers and public accounts never
        // enter the totals.
        query.addWhereContainedIn("taskUser", students);
        query.addWhereNotEqualTo("isDeleted", true);
        query.addWhereRelatedTo("taskStatus", new BmobPointer(udt));
        // A single call returns at most 1000 records.
        query.setLimit(1000);
        query.findObjects(this, new FindListener<taskstatus051901>() {
            @Override
            public void onSuccess(List<taskstatus051901> list) {
                for (taskstatus051901 task : list) {
                    Integer score = scores.get(task.getTaskUser());
                    // 未打分的任务scorePoints为空，不计分
                    if (task.getScorePoints() != null) {
                        // Example: a student starts at 0, and records worth 5 and 3 give a total
                        // of 8. intValue drops any fraction of the stored number.
                        scores.put(task.getTaskUser(), score + task.getScorePoints().intValue());
                    }
                }

                // 总分高的在前
                Collections.sort(students, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        // Sorts in place the list the adapter reads. Collections.sort is stable,
                        // so students with equal totals keep their order from before the sort.
                        return scores.get(b) - scores.get(a);
                    }
                });

                // The adapter is created only once totals and order are final, so no
                // notifyDataSetChanged is needed.
                mListView.setAdapter(new CustomListAdapter(ScoreRankActivity.this));
                proDialog.dismiss();
            }

            @Override
            public void onError(int code, String msg) {
                // On error no adapter is set, so the list stays empty.
                proDialog.dismiss();
                Toast.makeText(ScoreRankActivity.this, String.format("加载失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rows read students and scores directly, and position is the rank, so position 0 holds the
     * highest total.
     */
    class CustomListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public CustomListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int position) {
            return students.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return students.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused; a row is inflated only when none is passed in.
                convertView = mInflater.inflate(R.layout.list_score_rank, null);
            }
            TextView tv_name = (TextView) convertView.findViewById(R.id.txt_user_name);
            TextView tv_score = (TextView) convertView.findViewById(R.id.txt_score);

            String userName = students.get(position);
            // The name view is filled through AliasCache.loadAlias from the username. The score
            // text is the total followed by 分, for example 8 becomes "8分".
            AliasCache.loadAlias(ScoreRankActivity.this, tv_name, userName);
            tv_score.setText(scores.get(userName) + "分");
            return convertView;
        }
    }
}
