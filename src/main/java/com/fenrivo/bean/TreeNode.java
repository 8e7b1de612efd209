/*
 * A tree node with an untyped parent reference and a list of children; it contains no logic.
 */
package com.fenrivo.bean;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	
	public Object parent;
	public List<Object> children = new ArrayList<Object>();

}
