/*
 * Holds an ImageView together with an int ori and a long id.
 */
package jp.drarino.DrarinoCamera;

import android.widget.ImageView;

class ViewHolder
{
	ImageView imageView;
	int ori;
	long id;
}
