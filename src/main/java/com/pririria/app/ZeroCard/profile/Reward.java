package com.pririria.app.ZeroCard.profile;

/**
 * Timestamps are longs, and their unit must match whatever the caller compares them with.
 */
public class Reward {
	
	public String rewardId;
	public String title;
	public String link;
	public String description;
	public String imageUrl;
	public int count;
	public long startTs;
	public long expireTs;
	public int status;
	
}
