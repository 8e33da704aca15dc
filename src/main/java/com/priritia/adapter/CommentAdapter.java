/*
 * Shows a list of comments. Each row has the author alias, the text, a time formatted by
 * NewsAdapter.dealTime and an avatar loaded through AvatarCache. A comment whose user name equals
 * the signed-in user's shows a close icon. Tapping it asks for confirmation and deletes the record
 * on the server; on success the comment is removed from the shared list, the list view's height is
 * recomputed from its rows and the rows are refreshed. The changed flag records that a deletion
 * happened, so the caller can check isChanged afterwards.
 */
package com.priritia.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.listener.DeleteListener;

import com.priritia.R;
import com.priritia.bean.commentsTable;
import com.priritia.util.AvatarCache;
import com.priritia.util.GlobalParam;

import java.util.List;

public class CommentAdapter extends BaseAdapter{

	/**
	 * The caller's list object itself is kept, so removals made here are seen by whoever passed it
	 * in.
	 */
	private List<commentsTable> comments;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Held as a field and reassigned on every getView; the listeners below capture the comment,
	 * not this holder.
	 */
	private ViewHolder holder;
	/**
	 * Becomes true after the first successful delete and is never reset.
	 */
	private boolean changed = false;

	public CommentAdapter( Context context,List<commentsTable> comments){
		this.context = context;
		this.comments = comments;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Final, so the delete callbacks below act on this row's comment even if the row is later
		// rebound.
		final commentsTable comment = comments.get(position);
		System.out.println("getView " + position + " " + convertView);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_item, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_comment_item_uname);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_comment_item_content);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_comment_item_time);
			holder.iv_userhead = (ImageView) convertView.findViewById(R.id.iv_comment_item_head);
			holder.iv_close = (ImageView) convertView.findViewById(R.id.iv_close);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_content.setText(comment.getCommentContent());
		holder.tv_name.setText(comment.getCommentUserAlias());
		holder.tv_time.setText(NewsAdapter.dealTime(comment.getCreatedAt()));
		
		// Only the author sees the close icon; for others it is GONE, so the row leaves no space
		// for it.
		if (comment.getCommentUserName().equals(GlobalParam.userName)) {
			holder.iv_close.setVisibility(View.VISIBLE);
			holder.iv_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("确认要删除本条评论吗？").setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									commentsTable ct= new commentsTable();
									// Sends the deletion by object id through a fresh instance;
									// onSuccess or onFailure runs later, when the server answers.
									ct.delete(context, comment.getObjectId(), new DeleteListener() {
										@Override
										public void onSuccess() {
											Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
											// Removes this row's comment itself: the index it was
											// bound at may have moved since.
											comments.remove(comment);
											// The list is sized to show all of its rows, so its
											// height is the sum of each row, inflated afresh and
											// measured, plus the dividers between rows; for
											// example, three rows of 60 px with 1 px dividers give
											// 60*3 + 1*2 = 182.
											int totalHeight = 0;
									        for (int i = 0; i < CommentAdapter.this.getCount(); i++) {
								                View listItem = CommentAdapter.this.getView(i, null, parent);
								            	listItem.measure(0, 0); 
								            	totalHeight += listItem.getMeasuredHeight(); 
								            }
									        ViewGroup.LayoutParams params = parent.getLayoutParams();
									        // The parent must be a ListView here, or the cast
									        // fails.
									        params.height = totalHeight + (((ListView)parent).getDividerHeight() * (
									        		Math.max(CommentAdapter.this.getCount() - 1, 0)));
									        parent.setLayoutParams(params);
									        // Redraws the rows from the shortened list.
									        notifyDataSetChanged();
									        changed = true;
										}
										@Override
										public void onFailure(int i, String str) {
											Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
										}
									});							
								}
							}).setNegativeButton("取消", null).show();
				}
			});
		}else {
			holder.iv_close.setVisibility(View.GONE);
		}
		// The avatar is requested by user name, at size 80, on every bind.
		AvatarCache.loadAvatar(context, holder.iv_userhead, comment.getCommentUserName(), 80);
		return convertView;
	}
	
	/**
	 * Tells the caller whether any comment was deleted through this adapter.
	 */
	public boolean isChanged() {
		return changed;
	}

	private static class ViewHolder{
		public ImageView iv_userhead;
		public ImageView iv_close;
		public TextView tv_name;
		public TextView tv_content;
		public TextView tv_time;
	}
	
}
