/*
 * A preference row with a title, a summary and a delete icon. Tapping the icon while the row is
 * enabled passes this preference to the registered listener. The row is inflated from
 * preference_with_right_icon, which must define the title and icon ids from the androidx.media R
 * class and the summary id from the app's R.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media.R;

public class PreferenceWithDeleteImage extends Preference implements View.OnClickListener{
    private OnPreferenceDeleteClickListener iOnPreferenceDeleteClickListener = null;
    /**
     * Caller-supplied data carried with the row, for example to identify the item in the delete
     * callback.
     */
    private Object iTag = null;
	
	public PreferenceWithDeleteImage(Context context){
		super(context);
	}
	
	public interface OnPreferenceDeleteClickListener{
		void onPreferenceDeleteClick(Preference preference);
	}
	
	public void setOnPreferenceDeleteClickListener(OnPreferenceDeleteClickListener listener){
		iOnPreferenceDeleteClickListener = listener;
	}
	
	public void onClick(View view){
		// The check on the icon id means clicks from any other view are ignored, and nothing fires
		// while the row is disabled.
		if (isEnabled() && (view.getId() == R.id.icon) && (iOnPreferenceDeleteClickListener != null)){
			iOnPreferenceDeleteClickListener.onPreferenceDeleteClick(this);
		}
	}
	
	@Override
	protected View onCreateView(ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false, so the parent only supplies layout parameters; the content is
		// filled in later by onBindView.
		return inflater.inflate(getLayoutResource(), parent, false);
	}
	
	@Override
	protected void onBindView(View view){
		// A disabled row is drawn with gray text and the ic_delete_disabled icon instead of black
		// text and ic_delete.
		boolean enabled = isEnabled();
		CharSequence title = getTitle(), summary = getSummary();
		((TextView)view.findViewById(R.id.title)).setText(title);
		((TextView)view.findViewById(R.id.title)).setTextColor(enabled ? Color.BLACK : Color.GRAY);
		((TextView)view.findViewById(R.id.title)).setVisibility((title == null) || (title.length() == 0) ? View.GONE : View.VISIBLE);
		((TextView)view.findViewById(com.briravex.contacteventsnotifier.R.id.summary)).setText(summary);
		((TextView)view.findViewById(com.briravex.contacteventsnotifier.R.id.summary)).setTextColor(!enabled ? Color.GRAY : Color.BLACK);
		((TextView)view.findViewById(com.briravex.contacteventsnotifier.R.id.summary)).setVisibility((summary == null) || (summary.length() == 0) ? View.GONE : View.VISIBLE);
		((ImageView)view.findViewById(R.id.icon)).setImageResource(enabled ? com.briravex.contacteventsnotifier.R.drawable.ic_delete : com.briravex.contacteventsnotifier.R.drawable.ic_delete_disabled);
		((ImageView)view.findViewById(R.id.icon)).setOnClickListener(this);
	}
	
	public Object getTag(){
		return iTag;
	}
	
	public void setTag(Object tag){
		iTag = tag;
	}
	
	@Override
	public int getLayoutResource(){
		return com.briravex.contacteventsnotifier.R.layout.preference_with_right_icon;
	}
}
