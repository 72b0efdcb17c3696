/*
 * Groups TaskItem entries with a total and three point values held as strings.
 */
package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;

public class ItemGroup {
	public int total;
	public String currentPoints;
	public String allPoints;
	public String redeemedPoints;
	public ArrayList<TaskItem> items;
}
