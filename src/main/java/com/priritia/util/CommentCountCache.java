/*
 * Shows a news item's comment count as 评论 (n) in a TextView. The count comes from a static cache,
 * filled only through set, or else from counting commentsTable rows in the item's comments
 * relation on Bmob. A counted value is shown but not cached, so each uncached load queries again.
 */
package com.priritia.util;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.CountListener;

import com.priritia.bean.commentsTable;
import com.priritia.bean.newscells051901;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CommentCountCache {

    private static Map<String, Integer> cache = new HashMap<>();

    public static void set(String newsId, Integer commentCount) {
        cache.put(newsId, commentCount);
    }

    public static void loadCommentCount(final Context context, final TextView tv,
                                        final String newsId) {
        Integer commentCount;

        commentCount = cache.get(newsId);

        if (commentCount != null) {
            tv.setText("评论 (" + commentCount + ")");
        } else {
            final int id = new Random().nextInt();
            // This replaces the view's id with a random one that marks the request; a later
            // uncached load on the same view changes it, and this reply is then dropped.
            tv.setId(id);

            //查询该新闻下的评论
            newscells051901 n = new newscells051901();
            // Only the objectId is needed to point at the news row.
            n.setObjectId(newsId);

            BmobQuery<commentsTable> query = new BmobQuery<>();
            query.addWhereRelatedTo("comments", new BmobPointer(n));
            query.count(context, commentsTable.class, new CountListener() {
                @Override
                public void onSuccess(int i) {
                    if (tv.getId() == id) {
                        tv.setText("评论 (" + i + ")");
                    }
                }

                @Override
                public void onFailure(int i, String s) {
                    // Failures show a long toast with the server's message and code, and the view
                    // keeps its text.
                    Toast.makeText(context,
                            String.format("获取评论条数失败，错误原因：%s，错误码：%d。", s, i),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
