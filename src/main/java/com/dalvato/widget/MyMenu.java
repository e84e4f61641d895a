/*
 * Holder pairing a platform Menu with a group id; setGroupId overwrites the id, which then holds
 * until the next call.
 */
package com.dalvato.widget;

import android.view.Menu;

/**
 * The options menu of a ListMyActivity as its MyActivity children see it: the host sets, before
 * handing it to each child, the group id (the child's mActivityId) under which the child's items
 * go, so that the host can show or hide them per child.
 */
public class MyMenu {

	protected Menu mMenu;
	protected int mGroupId;

	public MyMenu(Menu a_Menu) {
		mMenu = a_Menu;
	}

	public void setGroupId(int a_GroupId) {
		mGroupId = a_GroupId;
	}
}
