/*
 * Cached label view for one row of a tag list.
 */
package com.fenrivo.adapter;

import android.widget.TextView;

class forumHolder{
	TextView labelText;//合集中的标签
}
