/*
 * Shows a checkbox list of the installed activities that can receive a shared JPEG with text, so
 * the user can pick which ones to use. The adapter queries the package manager once, scores each
 * activity by its class name, and sorts by score and then by label. Each row's checkbox reads and
 * writes a boolean in the "export" preferences, keyed by the activity's class name.
 */
package jp.drarino.DrarinoCamera;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ShareSettingsActivity extends ListActivity {

	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pref);

		// Holds one boolean per activity class name, written only when a checkbox is clicked; the
		// adapter reads it for every row.
		pref = getSharedPreferences("export", Context.MODE_PRIVATE);

		ListAdapter adapter = new ShareAdapter(this);
		setListAdapter(adapter);
	}

	class ShareAdapter extends ArrayAdapter<ResolveInfo> {

		public ShareAdapter(Context context) {
			super(context, 0);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, "#DrarinoCamera");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getExternalCacheDir()));
			intent.setType("image/jpeg");
			final PackageManager pm = getPackageManager();
			List<ResolveInfo> lract = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			Pattern pattern = Pattern.compile("mail|twitter|tweet|instagram|facebook", Pattern.CASE_INSENSITIVE);
			for (ResolveInfo ri : lract) {
				// A class name containing "Tweet" or "Mail" in any case scores 256, others 0; the
				// score overwrites match, which the comparator and getView then read.
				int m = 0;
				if (pattern.matcher(ri.activityInfo.name).find()) {
					m += 256;
				}
				ri.match = m;
			}
			addAll(lract);
			sort(new Comparator<ResolveInfo> () {

				public int compare(ResolveInfo lhs, ResolveInfo rhs) {
					// Higher scores sort first; ties fall back to a case-sensitive label
					// comparison, so "Zeta" precedes "alpha".
					int r = rhs.match - lhs.match;
					if (r == 0) {
						r = lhs.loadLabel(pm).toString().compareTo(rhs.loadLabel(pm).toString());
					}
					return r;
				}

			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The checkbox is added only when a row is inflated, so reused rows keep their
				// single checkbox.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.preference, null);
				CheckBox cb = new CheckBox(getContext());
				cb.setId(R.id.checkbox);
				((ViewGroup)convertView.findViewById(android.R.id.widget_frame)).addView(cb);
			}
			final PackageManager pm = getPackageManager();
			final ResolveInfo ri = getItem(position);
			((TextView)convertView.findViewById(android.R.id.title)).setText(ri.loadLabel(pm));
			((ImageView)convertView.findViewById(android.R.id.icon)).setImageDrawable(ri.loadIcon(pm));
			CheckBox c = (CheckBox) convertView.findViewById(R.id.checkbox);
			// A stored choice wins; otherwise the box starts checked only when bit 0x100 (the 256
			// score) is set.
			c.setChecked(pref.getBoolean(ri.activityInfo.name, (ri.match & 0x100) != 0));
			// The listener is replaced on every bind so a reused row saves under its current
			// activity's key.
			c.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					pref.edit().putBoolean(ri.activityInfo.name, ((CheckBox)v).isChecked()).commit();
				}

			});

			return (convertView);
		}

	}
}
