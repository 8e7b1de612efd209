/*
 * Supplies the data side of a two-level expandable list: each TreeNode in treeNodes becomes a
 * group, whose object is its parent field, and its children list gives that group's rows.
 * Subclasses supply the views. UpdateTreeNode swaps in the whole list and does not itself call
 * notifyDataSetChanged, so callers must notify the list before the new counts are read.
 */
package com.fenrivo.adapter;

import android.widget.BaseExpandableListAdapter;

import com.fenrivo.bean.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：版块分类列表的基础适配器，组是分类（parent），子项是版块（children）
 */
public abstract class BasicForumsAdapter extends BaseExpandableListAdapter {

	/** 子项目的高度，单位dp */
	public static int itemHeight = 48;

	protected List<TreeNode> treeNodes = new ArrayList<TreeNode>();

	/**
	 * 更新分类数据，null则清空
	 */
	public void UpdateTreeNode(List<TreeNode> nodes) {
		treeNodes = (nodes != null) ? nodes : new ArrayList<TreeNode>();
	}

	@Override
	public int getGroupCount() {
		return treeNodes.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Assumes every node's children list is non-null; a null list throws here and in getChild.
		return treeNodes.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return treeNodes.get(groupPosition).parent;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return treeNodes.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds reports false; child ids also repeat
		// across groups, e.g. child 0 of every group has id 0.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
