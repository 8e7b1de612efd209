/*
 * Popup holding the forum list: setContentView() inflates the forum_options layout, keeps its
 * expandable list and progress bar, and sets the layout as the popup content.
 */
package com.fenrivo.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.fenrivo.app.R;

public class ForumsPopupWindow extends PopupWindow {
	
	private Context context;
	private LinearLayout body;
	private ExpandableListView listView;
	private ProgressBar progressBar;

	public ForumsPopupWindow(Context context) {
		super(context);
		
		this.init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		this.body = null;
		this.listView = null;
		this.progressBar = null;
	}
	
	/**
	 * Must run before the getters are useful; until then body, listView and progressBar stay null
	 * as set in init.
	 */
	public void setContentView() {
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.body = (LinearLayout) inflater.inflate(R.layout.forum_options, null);
		this.listView = (ExpandableListView) this.body.findViewById(R.id.forums_ListView);
		this.progressBar = (ProgressBar) this.body.findViewById(R.id.forums_progressBar);
		
		this.setContentView(this.body);
	}
	
	public LinearLayout getBody() {
		return this.body;
	}
	
	public ExpandableListView getListView() {
		return this.listView;
	}
	
	public ProgressBar getProgressBar() {
		return this.progressBar;
	}

}
