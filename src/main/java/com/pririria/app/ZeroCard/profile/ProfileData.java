/*
 * Holds one task's flat fields plus one reference to each TaskRouter holder type; object fields
 * start null and numbers start at zero, and nothing here checks which of them are filled.
 */
package com.pririria.app.ZeroCard.profile;

public class ProfileData {
	public int errorCode;
	public int status;
	public int type;
	public long endTs;
	public String point;
	public String join;
	public String taskId;
	public String taskKey;
	public String pictureLink;
	public String body;
	public String name;
	public String places;
	public String stateDesc;
	
	public TaskRouter.NameEntry 		nameEntry;
	public TaskRouter.OptionInfo 		optionInfo;
	public TaskRouter.AddressInfo 		addressInfo;
	public TaskRouter.ScheduleInfo 		scheduleInfo;
	public TaskRouter.ContactInfo 		contactInfo;
	public TaskRouter.PlaceInfo 		placeInfo;
	public TaskRouter.LocationInfo 		locationInfo;
	public TaskRouter.ShareInfo 		shareInfo;
	public TaskRouter.LinkInfo 			linkInfo;
	public TaskRouter.ActivityInfo2 	activityInfo;
	public TaskRouter.ResultItem 		resultItem;
	
}
