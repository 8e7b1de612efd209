/*
 * Cached child views of a list row, avoiding repeated view lookups.
 */
package com.fenrivo.adapter;

import android.widget.Button;
import android.widget.TextView;

import com.fenrivo.views.RoundedCornerImageView;

class ViewHolder{
	RoundedCornerImageView avatar;
	TextView nickname;
	Button del;
}
