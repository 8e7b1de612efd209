/*
 * Holds the views of one list_thread row, found once per inflated view: six bodies, of which
 * getView shows one per bind, and their labels and fields.
 */
package com.fenrivo.adapter;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ThreadsHolder {
	LinearLayout itemBody;
	LinearLayout zaozhidaoBody;
	LinearLayout baoliaoBody;
	LinearLayout loadNullBody;
	LinearLayout pagesInfoBody;
	LinearLayout searchHeadBody;
	TextView lnMessage;
	TextView piLabel;
	TextView shLabel;
	TextView icon;
	TextView title;
	RelativeLayout bottom;
	TextView hits;
	TextView replies;
	TextView date;
	TextView zzdTitle;
	TextView zzdDate;
}
