/*
 * Supplies the buttons of a pop-up menu whose number and content depend on the user type given at
 * construction. Type "t" gets three entries and any other type gets two. Position 0 is always the
 * post entry, position 1 depends on the type, and position 2 (only for "t") is the task entry.
 * Each row is inflated from a grid or a list layout, as chosen at construction, and its views are
 * cached in a ViewHolder tag so recycled rows skip the lookups.
 */
package com.priritia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priritia.R;

public class AddButtonAdapter extends BaseAdapter {
  static class ViewHolder {
    TextView textView;
    ImageView imageView;
  }
  
  private LayoutInflater layoutInflater;
  private Context mContext;
  /**
   * Chooses the grid or list item layout when a row is first inflated; it is fixed for the
   * adapter's life.
   */
  private boolean isGrid;
  /**
   * Compared with "t", "s" and "admin"; it must not be null, since getCount calls equals on it.
   */
  private String userType;

  public AddButtonAdapter(Context context , boolean isGrid, String usertype) {
    layoutInflater = LayoutInflater.from(context);
    this.mContext = context;
    this.isGrid = isGrid;
    this.userType = usertype;
  }

  @Override
  public int getCount() {
	  //目前只有老师帖子发布了发任务按钮
    return userType.equals("t") ? 3 : 2;
  }

  /**
   * The item and its id are both just the position, so rows are told apart only by index.
   */
  @Override public Object getItem(int i) {
    return i;
  }

  @Override public long getItemId(int i) {
    return i;
  }

  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    ViewHolder holder;
    if (view == null) {
      if (isGrid) {
        view = layoutInflater.inflate(R.layout.simple_grid_item, viewGroup, false);
      } else {
        view = layoutInflater.inflate(R.layout.simple_list_item, viewGroup, false);
      }
      holder = new ViewHolder();
      holder.textView = (TextView) view.findViewById(R.id.text_view);
      holder.imageView = (ImageView) view.findViewById(R.id.image_view);
      
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    // Background colour is set on every bind, so a recycled view takes its new position's colour.
    switch (i) {
	      case 0:
	          holder.imageView.setBackgroundColor(viewGroup.getResources().getColor(R.color.coral));
	    	  break;
	      case 1:
	    	  // Position 1 gets a different shade for "admin" than for other user types.
	    	  if (userType.equals("admin")) {
	    		  holder.imageView.setBackgroundColor(viewGroup.getResources().getColor(R.color.inset));
			} else {
				holder.imageView.setBackgroundColor(viewGroup.getResources().getColor(R.color.green));
			}
	          break;
	      case 2:
	    	  holder.imageView.setBackgroundColor(viewGroup.getResources().getColor(R.color.pupple));
	    	  break;
    }
    
    Context context = viewGroup.getContext();
    switch (i) {
      case 0:
        holder.textView.setText(context.getString(R.string.popview_item_text_1));
        holder.imageView.setImageResource(R.drawable.post);
        break;
      case 1:
    	// For a type other than "s", "t" or "admin", neither text nor image is set, so a recycled
    	// row keeps what it last showed.
    	if (userType.equals("s")) {
    	  holder.textView.setText(context.getString(R.string.popview_item_text_4));
    	  holder.imageView.setImageResource(R.drawable.video_recorder);
    	}else if (userType.equals("t")){
    	  holder.textView.setText(context.getString(R.string.popview_item_text_2));
    	  holder.imageView.setImageResource(R.drawable.show_notes);
    	}else if (userType.equals("admin")){
      	  holder.textView.setText(context.getString(R.string.popview_item_text_5));
      	  holder.imageView.setImageResource(R.drawable.show_notes);
      	}
        break;
      case 2:
    	holder.textView.setText(context.getString(R.string.popview_item_text_3));
    	holder.imageView.setImageResource(R.drawable.post_tasks);
        break;
      // Not reached while getCount returns at most three, because positions run only from 0 to 2.
      default:
        holder.textView.setText(context.getString(R.string.popview_item_text_4));
        holder.imageView.setImageResource(R.drawable.video_recorder);
        break;
    }
    return view;
  }
}
