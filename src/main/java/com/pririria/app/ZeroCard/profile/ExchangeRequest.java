package com.pririria.app.ZeroCard.profile;

/**
 * What /cpa/redeem_gift sends: the gift, how many, and the recipient.
 */
public class ExchangeRequest {
	public String giftId;
	public int qty;
	public String name;
	public String address;
	public String phone;
	public String taxId;
	public String lineId;
	public String email;
}
