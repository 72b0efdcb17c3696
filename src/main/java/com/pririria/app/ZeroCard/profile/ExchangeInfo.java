package com.pririria.app.ZeroCard.profile;

/**
 * State and errorCode are numeric ints, while points and message stay raw strings.
 */
public class ExchangeInfo {
	public int state;
	public int errorCode;
	public String points;
	public String message;
}
