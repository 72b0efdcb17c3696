package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;

/**
 * Rewards may be null when the group has none.
 */
public class RewardGroup {
	public int total;
	public String currentPoints;
	public String allPoints;
	public String redeemedPoints;
	public ArrayList<Reward> rewards;
}
