package com.pririria.app.ZeroCard.profile;

import java.util.ArrayList;

/**
 * Rewards may be null when the group has none.
 */
public class RewardGroup {
	public int groupId;
	public String groupName;
	public String groupImage;
	public String groupDesc;
	public ArrayList<Reward> rewards;
}
