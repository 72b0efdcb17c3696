package com.pririria.app.ZeroCard.profile;

/**
 * Timestamps are longs, and their unit must match whatever the caller compares them with.
 */
public class Reward {
	
	public String rewardId;
	public String title;
	public String quantity;
	public String description;
	public String point;
	public int sent;
	public long sentTs;
	public long txnTs;
	public int status;
	
}
