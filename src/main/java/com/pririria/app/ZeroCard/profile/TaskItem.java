package com.pririria.app.ZeroCard.profile;

/**
 * One task of the task list (/cpa/list_task) or of the done-task record (/cpa/list_dtasks).
 */
public class TaskItem {
	public String taskId;
	public String name;
	public String pt;
	public int type;
	public int state;
	/** Places in all; -1 means no limit. */
	public int places;
	public int join;
	/** When the task was done, in seconds. */
	public long execTs;
}
