package com.pririria.app.ZeroCard.api;

/**
 * The mark after a questionnaire question, from its field_requ value.
 */
public class QuestionLabel {
	/**
	 * 1 and 2 add a required mark. Any other value, 0 included, adds nothing.
	 */
	public static String suffix(int required) {
		switch (required) {
		case 1:
			return "（必填）";
		case 2:
			return "（必填，需驗證）";
		default:
			return "";
		}
	}
}
