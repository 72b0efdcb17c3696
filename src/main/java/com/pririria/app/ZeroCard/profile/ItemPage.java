package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;

/**
 * Page and pageSize carry no base or range check here.
 */
public class ItemPage {
	
	public int page;
	public int pageSize;
	public ArrayList<TaskItem> items;
		
}
