/*
 * Binds a shared list of feed posts stored with Bmob into list rows, each showing the author,
 * text, class info, a relative time, a grid of images or video thumbnails, and delete, favourite,
 * comment and like actions. getView inflates a row or reuses one through its ViewHolder, fills it
 * from the post at that position, and attaches listeners whose Bmob callbacks change the post
 * list, the post object or the button text. The list is the one handed to the constructor and is
 * held by reference, so the caller, addItem, removeItem and the delete callback all change the
 * same list. Tapping a row or its comment button starts CommentActivity for a result with request
 * code 100, which needs the context to be an Activity.
 */
package com.priritia.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.priritia.R;
import com.priritia.bean.User;
import com.priritia.bean.imagesTable;
import com.priritia.bean.newscells051901;
import com.priritia.ui.CommentActivity;
import com.priritia.util.AvatarCache;
import com.priritia.util.CommentCountCache;
import com.priritia.util.GlobalParam;
import com.priritia.util.UserClassCache;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private List<newscells051901> newses;
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Holds the holder of the row bound last; getView sets it before each use, so it means nothing
     * outside a single getView call.
     */
    private ViewHolder holder;

    public NewsAdapter(Context context, List<newscells051901> newses) {
        this.context = context;
        this.newses = newses;
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count is read live from the shared list, so any change to that list has to be
        // followed by notifyDataSetChanged before the list view lays out again.
        return newses.size();
    }

    @Override
    public Object getItem(int position) {
        // Posts are not exposed through getItem; code that needs a post reads the list directly,
        // as NewsClickListener does.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so ids cannot tell posts apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final newscells051901 news = newses.get(position);
        System.out.println("getView " + position + " " + convertView);

        // A new row looks up each child view once and stores them in a holder set as the view's
        // tag; a recycled row gets that holder back from its tag, so every field set below must be
        // set on both paths.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.news_item, null);
            holder = new ViewHolder();
            holder.ll_news = (LinearLayout) convertView
                    .findViewById(R.id.ll_news);
            holder.tv_name = (TextView) convertView
                    .findViewById(R.id.txt_news_item_uname);
            holder.tv_content = (TextView) convertView
                    .findViewById(R.id.txt_news_item_content);
            holder.tv_class = (TextView) convertView
                    .findViewById(R.id.txt_news_item_class);
            holder.tv_time = (TextView) convertView
                    .findViewById(R.id.txt_news_item_time);
            holder.iv_userhead = (ImageView) convertView
                    .findViewById(R.id.img_news_item_head);
            holder.gv_pics = (GridView) convertView.findViewById(R.id.gv_images);
            holder.tv_fav = (TextView) convertView.findViewById(R.id.favorite_btn);
            holder.tv_comment = (TextView) convertView.findViewById(R.id.comment_btn);
            holder.tv_like = (TextView) convertView.findViewById(R.id.like_btn);
            holder.iv_close = (ImageView) convertView.findViewById(R.id.iv_close);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_content.setText(news.getContentText());
        holder.tv_name.setText(news.getAlias());

        // The class line is filled by UserClassCache from the author's user name, not from the
        // alias shown above it.
        UserClassCache.loadClassInfo(context, holder.tv_class, news.getUserName());

        holder.tv_time.setText(dealTime(news.getCreatedAt()));
        // Deletion is offered when the current user is not of type "s" and the author is a
        // classmate, or when the current user wrote the post; canDelete in NewsClickListener
        // repeats this rule, so the two must change together.
        if ((!GlobalParam.userType.equals("s") && GlobalParam.classmates.contains(news.getUserName()))
                || GlobalParam.userName.equals(news.getUserName())) {
            holder.iv_close.setVisibility(View.VISIBLE);
            holder.iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(context)
                        .setTitle("确认要删除本条新鲜事吗？")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // A fresh object carrying only isDeleted=true is updated
                                    // against the post's objectId, so the post is marked deleted
                                    // on the server instead of its record being removed.
                                    newscells051901 nc = new newscells051901();
                                    nc.setIsDeleted(true);
                                    nc.update(context, news.getObjectId(), new UpdateListener() {
                                        @Override
                                        public void onSuccess() {
                                            Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                                            // Removes this row's post itself (the position it was
                                            // bound to may have moved), then redraws the list.
                                            newses.remove(news);
                                            NewsAdapter.this.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(int i, String s) {
                                            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        )
                        .setNegativeButton("取消", null)
                        .show();
                }
            });
        } else {
            // Reused rows keep the visibility they had before, so the close button has to be
            // hidden explicitly for posts the user may not delete.
            holder.iv_close.setVisibility(View.GONE);
        }

        // 加载图像或者视频
        final List<String> imageList = news.getImageListArray();
        // A null or empty image list hides the grid at the else branch instead of leaving a
        // recycled row's old pictures in place.
        if (imageList != null && imageList.size() != 0) {
            ArrayList<HashMap<String, Object>> items = new ArrayList<>();
            for (String url : imageList) {
                HashMap<String, Object> item = new HashMap<>();
                // In a video post each list entry is a thumbnail and is paired with the post's
                // single video URL; any other post maps each entry to imageUrl.
                if (news.getCellType().equals("video")) {
                    item.put("thumbUrl", url);
                    item.put("videoUrl", news.getVideoUrl());
                } else {
                    item.put("imageUrl", url);
                }
                items.add(item);
            }
            ImageAdapter adapter = new ImageAdapter(context, holder.gv_pics, items, new ImageAdapter.ImageAdapterListener() {
                @Override
                public void loadImage(Context context, String url, ImageView iv) {
                    // Three square cells fill the screen width minus 40 px; a 1080 px wide screen
                    // gives (1080 - 20 - 20) / 3 = 346 px cells.
                    int size = (GlobalParam.screenWidth - 20 - 20) / 3;
                    iv.setMinimumHeight(size);
                    Picasso.with(context)
                            .load(url)
                            .placeholder(R.drawable.placeholder)
                            .resize(size, size)
                            .into(iv);
                }
            });

            // The grid is given its full height so it never scrolls inside the list: the first
            // cell is measured unconstrained and multiplied by the row count (count - 1) / 3 + 1,
            // and 30 px is then added for each gap between rows; with 5 images that is 2 rows and
            // 1 gap, so cellHeight * 2 + 30.
            int totalHeight = 0;
            if (adapter.getCount() != 0) {
                View listItem = adapter.getView(0, null, holder.gv_pics);
                listItem.measure(0, 0);
                totalHeight = (listItem.getMeasuredHeight()) * ((adapter.getCount() - 1) / 3 + 1);
            }
            ViewGroup.LayoutParams params = holder.gv_pics.getLayoutParams();
            params.height = totalHeight + 30 * ((adapter.getCount() - 1) / 3);
            holder.gv_pics.setLayoutParams(params);
            holder.gv_pics.setVerticalFadingEdgeEnabled(true);

            holder.gv_pics.setVisibility(View.VISIBLE);
            holder.gv_pics.setAdapter(adapter);
        } else {
            holder.gv_pics.setVisibility(View.GONE);
        }

        holder.tv_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("确定要收藏到精彩瞬间吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The image list is checked again when the user confirms, and only
                                // posts that have pictures go on to the query.
                                if (news.getImageListArray() != null && news.getImageListArray().size() != 0) {
                                    BmobQuery<imagesTable> query = new BmobQuery<imagesTable>();
                                    // Only objectIds are fetched, because the relation built below
                                    // needs just those to point at each imagesTable object linked
                                    // through the post's imageList relation.
                                    query.addQueryKeys("objectId");
                                    query.addWhereRelatedTo("imageList", new BmobPointer(news));
                                    query.findObjects(context, new FindListener<imagesTable>() {
                                        @Override
                                        public void onSuccess(List<imagesTable> list) {
                                            BmobRelation br = new BmobRelation();
                                            for (imagesTable it : list) {
                                                br.add(it);
                                            }
                                            // A User carrying only the current user's objectId and
                                            // the new relation updates that user's myCollection
                                            // field with this post's images.
                                            User user = new User();
                                            user.setObjectId(GlobalParam.userId);
                                            user.setMyCollection(br);
                                            user.update(context, new UpdateListener() {
                                                @Override
                                                public void onSuccess() {
                                                    Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onFailure(int i, String s) {
                                                    Toast.makeText(context, "收藏失败", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(int i, String s) {
                                            Toast.makeText(context, "收藏失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Toast.makeText(context, "没有可收藏的图片或视频", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        // The row and its comment button both open the comment screen, each with the position this
        // row was bound to.
        holder.ll_news.setOnClickListener(new NewsClickListener(position));
        holder.tv_comment.setOnClickListener(new NewsClickListener(position));

        // The comment count is filled into the comment button's text by CommentCountCache, keyed
        // by the post's objectId.
        CommentCountCache.loadCommentCount(context, holder.tv_comment, news.getObjectId());

        // A post with no likes list counts as 0 likes.
        List<String> likes = news.getLikes();
        if (likes == null) {
            holder.tv_like.setText("赞 (0)");
        } else {
            holder.tv_like.setText("赞 (" + likes.size() + ")");
        }
        // The button's post, so that a reply that comes after the row is reused writes no count.
        holder.tv_like.setTag(news);
        holder.tv_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final newscells051901 nc = new newscells051901();
                // addUnique asks the server to add the current alias only if it is not already in
                // likes, so repeated taps by one user do not add duplicates.
                nc.addUnique("likes", GlobalParam.alias);
                nc.update(context, news.getObjectId(), new UpdateListener() {
                    @Override
                    public void onSuccess() {
                        // The local post is updated in the same way, with the alias added only
                        // once, so the next bind of this post shows the new count without
                        // reloading the feed.
                        List<String> likes = news.getLikes();
                        if (likes == null) {
                            likes = new ArrayList<String>();
                        }
                        if (!likes.contains(GlobalParam.alias)) {
                            likes.add(GlobalParam.alias);
                        }
                        news.setLikes(likes);
                        Toast.makeText(context, "您赞了本条发布噢", Toast.LENGTH_SHORT).show();
                        if (v.getTag() == news) {
                            ((TextView) v).setText("赞 (" + likes.size() + ")");
                        }
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        // The failure toast shows the server's message and error code.
                        Toast.makeText(context, String.format("点赞失败了，错误原因：%s，错误码：%d。", s, i), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        //加载userhead图片
        AvatarCache.loadAvatar(context, holder.iv_userhead, news.getUserName(), 80);

        return convertView;
    }

    /**
     * Adds to the shared list without notifying; the caller must call notifyDataSetChanged
     * afterwards.
     */
    public void addItem(newscells051901 news){
        newses.add(news);
    }

    /**
     * Removes by index without notifying; the caller must call notifyDataSetChanged afterwards.
     */
    public void removeItem(int position){
        newses.remove(position);
    }

    /**
     * Works in whole seconds: the time string is rewritten with '/' separators before Date.parse
     * reads it. A negative gap, meaning the post time is ahead of this device's clock, shows "just
     * now". Under 60 s shows seconds, and under an hour shows whole minutes, so 150 s gives 150 /
     * 60 = 2 minutes. Anything older shows a date, with the year only when it differs from the
     * current year.
     */
    public static String dealTime(String time){
        String s;
        Date now = new Date();
        long lnow = now.getTime() / 1000;
        long ldate = Date.parse(time.replace('-', '/')) / 1000;
        if (lnow - ldate < 0) {
            s = "刚刚";
        } else if (lnow - ldate < 60){
            s = (lnow - ldate) + "秒前";
        } else if(lnow - ldate < 60 * 60){
            s = ((lnow - ldate) / 60) + "分钟前";
        } else {
            Date date = new Date(ldate * 1000);

            SimpleDateFormat sdf;
            // Both years come from local-time Date fields, so the comparison follows the device's
            // time zone.
            if (date.getYear() != now.getYear()) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            } else {
                sdf = new SimpleDateFormat("MM-dd HH:mm");
            }

            s = sdf.format(date);
        }
        return s;
    }

    /**
     * Carries the post's fields to CommentActivity as intent extras, so the comment screen can
     * show the post without querying it again.
     */
    public class NewsClickListener implements View.OnClickListener {
        private int position;

        public NewsClickListener(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            // The post is looked up by the position saved at bind time, reading the list as it
            // stands when the tap happens.
            final newscells051901 news = newses.get(position);

            Intent intent = new Intent();
            intent.setClass(context, CommentActivity.class);
            intent.putExtra("objectId", news.getObjectId());
            intent.putExtra("userName", news.getUserName());
            intent.putExtra("contentText", news.getContentText());
            intent.putExtra("cellType", news.getCellType());
            intent.putExtra("videoUrl", news.getVideoUrl());
            if (news.getImageListArray() != null) {
                // The lists are copied into ArrayLists because putStringArrayListExtra only takes
                // an ArrayList; a null list adds no extra at all.
                ArrayList<String> imageListArray = new ArrayList<>();
                imageListArray.addAll(news.getImageListArray());
                intent.putStringArrayListExtra("imageListArray", imageListArray);
            }
            if (news.getLikes() != null) {
                ArrayList<String> likes = new ArrayList<>();
                likes.addAll(news.getLikes());
                intent.putStringArrayListExtra("likes", likes);
            }
            intent.putExtra("createdAt", news.getCreatedAt());
            // An empty or null alias is replaced with fixed placeholder text, so the comment
            // screen always receives some alias.
            if (!TextUtils.isEmpty(news.getAlias())) {
                intent.putExtra("alias", news.getAlias());
            } else {
                intent.putExtra("alias", "用户名为空");
            }
            intent.putExtra("canDelete",
                    (!GlobalParam.userType.equals("s") && GlobalParam.classmates.contains(news.getUserName()))
                            || GlobalParam.userName.equals(news.getUserName()));
            // The row index is passed together with request code 100, so the screen's result can
            // refer back to this position in the list.
            intent.putExtra("index", position);

            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 100);
            activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    /**
     * One holder is created per inflated row and kept as that row's tag, so getView can reuse the
     * child views without looking them up again.
     */
    static class ViewHolder {
        public LinearLayout ll_news;
        public TextView tv_name;
        public TextView tv_content;
        public TextView tv_time;
        public ImageView iv_userhead;
        public TextView tv_class;
        public GridView gv_pics;
        public TextView tv_fav;
        public TextView tv_comment;
        public TextView tv_like;
        public ImageView iv_close;
    }
}
