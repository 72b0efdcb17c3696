/*
 * Pairs a total count with one list of GiftInfo entries.
 */
package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;

public class GiftList {
	public int total;
	public ArrayList<GiftInfo> gifts;
}
