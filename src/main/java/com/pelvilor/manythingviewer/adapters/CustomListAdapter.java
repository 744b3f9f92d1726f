/*
 * Binds a fixed array of strings to list rows, one label per row. A row layout is inflated only
 * when the list passes no recycled view, and its child views are cached in a ViewHolder stored as
 * the view's tag. Styling is applied once at inflation: the font, plus, when
 * AppUtils.isAccountInstaller() is true, a grey background, dark grey text and a black arrow.
 * Recycled rows therefore keep their styling and only get new text.
 */
package com.pelvilor.manythingviewer.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class CustomListAdapter extends BaseAdapter {
	
	Executor executor = Executors.newFixedThreadPool(5);
	
	private final Activity activity; private final LayoutInflater inflater;
	private final String[] items;
	/**
	 * Loaded once per adapter from the application's assets and shared by every row this adapter
	 * inflates.
	 */
	private final Typeface typeface =  Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(),
			"fonts/MuseoSans300/MuseoSans300.otf"); 
	
	public CustomListAdapter(Activity parentActivity, String[] itemsArray){
		items = itemsArray;
		activity = parentActivity;
		inflater = LayoutInflater.from(activity);
	}
	
	
	@Override
	public final int getCount() {
		// The row count follows the array directly, so an array of length 0 gives an empty list.
		return items.length;
	}
	
	@Override
	public final Object getItem(int position) {
		return items[position];
	}
	
	@Override
	public final long getItemId(int position) {
		// Positions double as ids because the array never changes inside this adapter.
		return position;
	}
	
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		
		// A null convertView means the list has no row to reuse, so the layout is built and the
		// holder is filled and attached here.
		if(convertView==null)
		{
			convertView = inflater.inflate(R.layout.layout_custom_list_item, null);
			
			holder = new ViewHolder();
			
			holder.background = (RelativeLayout)convertView.findViewById(R.id.background);
			holder.textView = (TextView)convertView.findViewById(R.id.textView1);
			holder.textView.setTypeface(typeface);
			
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			if(AppUtils.isAccountInstaller()){
				holder.background.setBackgroundColor(activity.getResources().getColor(R.color.pelvilor_grey_background));
				holder.textView.setTextColor(activity.getResources().getColor(R.color.pelvilor_dark_grey));
				holder.imageView.setImageResource(R.drawable.black_arrow);
			}
			
			convertView.setTag(holder);
		}
		else
		{
			// A reused view is assumed to come from this method, so its tag is a ViewHolder and
			// its styling is already set.
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		//dynamically set the value for item label text
		holder.textView.setText(items[position]);
		
        
		return convertView;

	}


	static final class ViewHolder
	{
		ImageView imageView;
		TextView textView;
		RelativeLayout background;
	}
}
