/*
 * Holds one menu row's icon resource id and title for MenuAdapter.
 */
package com.solrevio.widget;

public class MenuItem {
	public int icon;
	public String title;
	
	public MenuItem(int icon, String title)
	{
		this.icon = icon;
		this.title = title;
	}
}
