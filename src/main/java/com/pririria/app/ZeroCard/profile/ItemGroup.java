package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;

/**
 * Items may be null when the group has none.
 */
public class ItemGroup {
	public int groupId;
	public String groupName;
	public String groupImage;
	public String groupDesc;
	public ArrayList<TaskItem> items;
}
