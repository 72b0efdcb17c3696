package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;

/**
 * One answer of /cpa/list_task: its err code, the number of tasks in all, and this page's tasks.
 */
public class ItemPage {
	
	public int errorCode;
	public int total;
	public ArrayList<TaskItem> items;
		
}
