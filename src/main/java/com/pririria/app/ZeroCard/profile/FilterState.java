package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;
import java.util.List;

public class FilterState {
	/**
	 * 00 is an int literal equal to 0, so both age bounds start at 0.
	 */
	public int minAge = 00;
	public int maxAge = 00;
	
	public String keyword = ""; 
	public int sortType = 1;
	public List<String> tags = new ArrayList<String>(); 
	
}
