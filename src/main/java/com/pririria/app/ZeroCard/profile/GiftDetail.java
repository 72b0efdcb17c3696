package com.pririria.app.ZeroCard.profile;

/**
 * One gift exchange (/pnt/query_detail) with its gift.
 */
public class GiftDetail {
	public String txnId;
	public String taxId;
	public String name;
	public String address;
	public String tel;
	public String lineId;
	public String email;
	public String pt;
	public String qty;
	public String txnStr;
	/** In seconds. */
	public long txnTs;
	public long sentTs;
	/** 0 while not sent. */
	public int sent;
	public String giftId;
	public String giftName;
	public String giftPic;
	public String giftBody;
	public String giftPt;
}
