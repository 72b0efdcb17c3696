package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a questionnaire task (type 9): field_order, field_type (1 to 3 text, 4 single
 * choice, 5 multi choice), the label shown (keyword), field_requ (1 required, 2 required with an
 * SMS code) and the options of a choice (tags).
 */
public class FilterState {
	/**
	 * 00 is an int literal equal to 0, so order and type start at 0.
	 */
	public int order = 00;
	public int type = 00;
	
	public String keyword = ""; 
	public int required = 1;
	public List<String> tags = new ArrayList<String>(); 
	
}
