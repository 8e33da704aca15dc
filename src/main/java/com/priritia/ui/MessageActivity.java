/*
 * Shows the signed-in user's message center, loaded once from Bmob when the activity is created.
 * The query returns messages addressed to GlobalParam.userName plus every "notify" message, newest
 * first. The newest createdAt is saved per user in SharedPreferences, and the list goes into msgs,
 * which the adapter reads. Tapping a comment message fetches the post it refers to and opens
 * CommentActivity with the post's fields. Tapping any other type shows its content in a dialog.
 * msgs stays null until the query succeeds, and the adapter is only attached at that point.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import com.priritia.R;
import com.priritia.bean.messages;
import com.priritia.bean.newscells051901;
import com.priritia.util.GlobalParam;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends Activity {

    private ListView mListView;

    /**
     * Filled by the findObjects callback in onCreate and shared by the click listener and
     * CustomListAdapter, both of which index it by list position.
     */
    private List<messages> msgs;

    private TextView tv_title;
    private Button btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        setContentView(R.layout.activity_message);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("消息中心"); // 设置标题

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);

        // finish() closes this screen and returns to whatever activity started it.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (ListView) findViewById(R.id.lv_messages);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes msgs directly, matching the adapter, whose item ids
                // are also positions.
                final messages msg = msgs.get(position);
                // This guard catches a null or empty type before the later branches call equals on
                // it, so such a message only raises a toast.
                if (TextUtils.isEmpty(msg.getMessageType())) { // 数据异常
                    Toast.makeText(MessageActivity.this, "数据获取出错，请重试!", Toast.LENGTH_SHORT).show();
                }else if(msg.getMessageType().equals("comment")){ // 回复了您的日志，跳转至对应的日志
                    // 根据msg.getMessageEventObjectId()获取日志newscells051901对象
                    BmobQuery<newscells051901> bmobQuery = new BmobQuery<>();
                    // Limits the fetched columns to the ones copied into the intent below, so any
                    // new field read from result needs its key added here.
                    bmobQuery.addQueryKeys("userName,contentText,cellType,videoUrl,imageListArray,createdAt,alias,likes");
                    // The message's event object id is the post's objectId; onFailure is empty, so
                    // a failed fetch leaves the tap with no visible effect.
                    bmobQuery.getObject(MessageActivity.this, msg.getMessageEventObjectId(), new GetListener<newscells051901>() {
                        @Override
                        public void onSuccess(newscells051901 result) {
                            // 获取到日志对象后，启动CommentActivity显示日志以及评论
                            Intent intent = new Intent();
                            intent.setClass(MessageActivity.this, CommentActivity.class);
                            intent.putExtra("objectId", result.getObjectId());
                            intent.putExtra("userName", result.getUserName());
                            intent.putExtra("contentText", result.getContentText());
                            intent.putExtra("cellType", result.getCellType());
                            intent.putExtra("videoUrl", result.getVideoUrl());
                            // putStringArrayListExtra needs an ArrayList, so each list is copied
                            // into one; a null list leaves its extra out entirely.
                            if (result.getImageListArray() != null) {
                                ArrayList<String> images = new ArrayList<>();
                                images.addAll(result.getImageListArray());
                                intent.putStringArrayListExtra("imageListArray", images);
                            }
                            if (result.getLikes() != null) {
                                ArrayList<String> likes = new ArrayList<>();
                                likes.addAll(result.getLikes());
                                intent.putStringArrayListExtra("likes", likes);
                            }
                            intent.putExtra("createdAt", result.getCreatedAt());
                            intent.putExtra("alias", result.getAlias());

                            // 当此日志是登录用户发布的以及{登录用户为老师，此日志是登录用户所带班级的学生发布的}，才显示删除日志选项
                            boolean canDelete = (!GlobalParam.userType.equals("s") && GlobalParam.classmates.contains(result.getUserName()))
                                    || (GlobalParam.userType.equals("s") && GlobalParam.userName.equals(result.getUserName()));
                            intent.putExtra("canDelete", canDelete);
                            startActivity(intent);
                            // Called right after startActivity so that the slide-in animation
                            // replaces the default transition for this switch.
                            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }

                        @Override
                        public void onFailure(int code, String info) {
                            // Do nothing...
                        }

                    });
                }else{ // 其它类型消息（私信、提醒、通知），弹框显示即可
                    // Maps the type to a dialog title using the same labels as getView; "comment"
                    // never reaches here because the earlier branch handles it.
                    String messageTypeName = null;
                    String messageType = msg.getMessageType();
                    if(messageType.equals("pm")){
                        messageTypeName = "私信：来自" + msg.getSourceUserId();
                    }else if(messageType.equals("alert")){
                        messageTypeName = "提醒";
                    }else if(messageType.equals("notify")){
                        messageTypeName = "系统通知";
                    }else{
                        messageTypeName = "其他消息";
                    }

                    // 消息详细内容弹框显示
                    new AlertDialog.Builder(MessageActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(messageTypeName)
                            .setMessage(msg.getMessageContent()).setPositiveButton("确定", null).show();
                }
            }
        });

        // 查询“targetUserId=GlobalParam.userName”OR“messageType='notify'”的消息
        BmobQuery<messages> q1 = new BmobQuery<>();
        // q1 selects messages whose targetUserId is the signed-in user, and q2 selects notify
        // messages regardless of target; q.or combines them so either match is returned.
        q1.addWhereEqualTo("targetUserId", GlobalParam.userName);

        BmobQuery<messages> q2 = new BmobQuery<>();
        q2.addWhereEqualTo("messageType", "notify");

        List<BmobQuery<messages>> ql = new ArrayList<>();
        ql.add(q1);
        ql.add(q2);

        BmobQuery<messages> q = new BmobQuery<>();
        q.or(ql);
        // Newest first, so list.get(0) in onSuccess is the latest message and its createdAt is
        // what gets stored.
        q.order("-createdAt");

        q.findObjects(this, new FindListener<messages>() {

            @Override
            public void onSuccess(List<messages> list) {
                // 记录最新消息的创建时间
                if(list.size() != 0){
                    SharedPreferences sp = getSharedPreferences("Message", MODE_PRIVATE);
                    // commit writes synchronously on the callback thread and returns only after
                    // the value is stored.
                    sp.edit().putString(GlobalParam.userId + "-LastMsgTime", list.get(0).getCreatedAt()).commit();
                }

                // msgs must be assigned before setAdapter, because the ListView calls getCount and
                // getView on the new adapter, and both read msgs.
                msgs = list;
                mListView.setAdapter(new CustomListAdapter(MessageActivity.this));
            }

            @Override
            public void onError(int code, String msg) {
                // Formats the Bmob error text and numeric code into a short toast; msgs stays null
                // and no adapter is set.
                Toast.makeText(MessageActivity.this,
                        String.format("加载失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * 自定义ListView适配器
     *
     */
    class CustomListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
        /**
         * Kept only to build mInflater; the resources and colors in getView come from the
         * enclosing activity.
         */
        private Context mContext = null;

        public CustomListAdapter(Context context) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(this.mContext);// 生成布局对象
        }

        @Override
        public Object getItem(int position) {
            return msgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, which matches how onItemClick looks messages up in msgs.
            return position;
        }

        @Override
        public int getCount() {
            return msgs.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;// 声明ViewHolder成员变量

            // A new row is inflated once and its child views are cached in the tag; recycled rows
            // reuse that holder instead of searching the layout again.
            if (convertView == null) {
                // 加载布局资源
                convertView = mInflater.inflate(R.layout.message_row, null);
                holder = new ViewHolder();
                holder.iv_message_type = (ImageView) convertView.findViewById(R.id.iv_message_type);
                holder.tv_message_type = (TextView) convertView.findViewById(R.id.tv_message_type);
                holder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
                convertView.setTag(holder);// 设置额外的存储数据
            } else {
                holder = (ViewHolder) convertView.getTag();// 取出存储的数据mItemViewHolder
            }

            messages msg = msgs.get(position);
            String messageTypeName = null;
            String messageType = msg.getMessageType();
            // "comment".equals(messageType) is null-safe, so a null type falls through to the
            // final else branch. Each branch sets both icon and tint because a recycled row still
            // carries the previous row's settings.
            if ("comment".equals(messageType)) {
                holder.iv_message_type.setImageResource(R.drawable.comment_1);
                // 按消息类型为图标背景着色
                holder.iv_message_type.getBackground().setColorFilter(getResources().getColor(R.color.pupple), PorterDuff.Mode.MULTIPLY);
                messageTypeName = "评论：来自" + msg.getSourceUserId();
            }else if ("pm".equals(messageType)) {
                holder.iv_message_type.setImageResource(R.drawable.pm);
                holder.iv_message_type.getBackground().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.MULTIPLY);
                messageTypeName = "私信：来自" + msg.getSourceUserId();
            } else if ("alert".equals(messageType)) {
                holder.iv_message_type.setImageResource(R.drawable.alert);
                holder.iv_message_type.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
                messageTypeName = "提醒";
            } else if ("notify".equals(messageType)) {
                holder.iv_message_type.setImageResource(R.drawable.notification);
                holder.iv_message_type.getBackground().setColorFilter(getResources().getColor(R.color.greenyellow), PorterDuff.Mode.MULTIPLY);
                messageTypeName = "系统通知";
            } else {
                // A recycled row drops the icon and tint of the type it showed before.
                holder.iv_message_type.setImageDrawable(null);
                holder.iv_message_type.getBackground().clearColorFilter();
                messageTypeName = "其他消息";
            }

            // Both texts are set for every row so that recycled views never show stale content.
            holder.tv_message.setText(msg.getMessageContent());
            holder.tv_message_type.setText(messageTypeName);

            return convertView;
        }

    }

    /**
     * Caches a row's three child views so that getView can fill a recycled row without calling
     * findViewById.
     */
    class ViewHolder {
        ImageView iv_message_type;
        TextView tv_message;
        TextView tv_message_type;
    }
}
