/*
 * Holds one gift's fields and copies them into and out of an Android Bundle under fixed string
 * keys, so a gift can be handed on and rebuilt field by field.
 */
package com.pririria.app.ZeroCard.profile;

import android.os.Bundle;

public class GiftInfo {
	public String giftId;
	public String giftPictureLink;
	public String giftHtml;
	public String giftName;
	public int quantity;
	public long endTs;
	public String point;
	public int giftType;
	
	/**
	 * The key strings here must match readFromBundle exactly; a key renamed on one side only would
	 * read back as null or 0.
	 */
	public void writeToBundle(Bundle outBundle){
		outBundle.putString("giftId", giftId);
		outBundle.putString("giftPictureLink", giftPictureLink);
		outBundle.putString("giftHtml", giftHtml);
		outBundle.putString("giftName", giftName);
		outBundle.putInt("quantity", quantity);
		outBundle.putLong("endTs", endTs);
		outBundle.putString("point", point);
		outBundle.putInt("giftType", giftType);
	}
	
	/**
	 * Missing keys give null for the strings and 0 for quantity, endTs and giftType; returning
	 * this lets a call such as new GiftInfo().readFromBundle(b) build and fill a gift in one
	 * expression.
	 */
	public GiftInfo readFromBundle(Bundle inBundle){
		giftId			= inBundle.getString("giftId");
		giftPictureLink = inBundle.getString("giftPictureLink");
		giftHtml		= inBundle.getString("giftHtml");
		giftName		= inBundle.getString("giftName");
		quantity		= inBundle.getInt("quantity");
		endTs			= inBundle.getLong("endTs");
		point			= inBundle.getString("point");
		giftType		= inBundle.getInt("giftType");
		
		return this;
	}
}
