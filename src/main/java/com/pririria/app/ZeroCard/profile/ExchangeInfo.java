package com.pririria.app.ZeroCard.profile;

/**
 * Code and type are numeric ints, while value stays a raw string.
 */
public class ExchangeInfo {
	public int code;
	public int type;
	public String label;
	public String value;
}
