/*
 * A switch preference that, each time its row view is bound, finds the first Switch inside the
 * widget frame and restyles its thumb, track and text appearance with this app's resources.
 */
package jp.drarino.DrarinoCamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

public class CustomSwitchPreference extends SwitchPreference {

	public CustomSwitchPreference(Context context) {
		super(context);
	}
	
	public CustomSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomSwitchPreference(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		ViewGroup viewGroup = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		for (int i = 0, size = viewGroup.getChildCount(); i < size; ++i) {
	        View v = viewGroup.getChildAt(i);
	        if (v instanceof Switch) {
	        	Switch switchView = (Switch) v;
	        	
	        	// The thumb, track and text-appearance setters exist only above API level 15, so
	        	// on older devices the stock switch look stays.
	        	if (Build.VERSION.SDK_INT > 15) {
	        		switchView.setThumbResource(R.drawable.apptheme_switch_inner_holo_dark);
	        		switchView.setTrackResource(R.drawable.apptheme_switch_track_holo_dark);
	        		switchView.setSwitchTextAppearance(getContext(), R.style.SwitchTextAppearance);
	        	}
	        	// Only the first Switch found is styled; the rest of the frame is not searched.
	        	break;
	       }
	    }
	}
}
