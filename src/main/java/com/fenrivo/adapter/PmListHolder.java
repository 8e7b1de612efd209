/*
 * Holds the child views of one inflated list_pm row, so PmListAdapter.getView looks them up once
 * and reuses them through the row's tag when the view is recycled.
 */
package com.fenrivo.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.views.PmListItem;

class PmListHolder {

	PmListItem pmItem;
	RelativeLayout remindItemBody;
	LinearLayout loadNullBody,pagesInfoBody,searchHeadBody;
	TextView rmdTitle,rmdDate;
	ImageView rmdNewIcon;
	TextView zzdTitle,zzdDate;
	TextView lnMessage;
	TextView piLabel;
	TextView shLabel;
}
