/*
 * Maps numeric task ids to the class that handles them, and defines the holder types that
 * ProfileData carries, one field for each. getTaskClass reads the id in a single switch and keeps
 * ZeroCardMenu.class for any id it does not list, such as 0, 4 or 6. The nested classes have only
 * public fields and no methods, so whoever fills them decides which fields are set.
 */
package com.pririria.app.ZeroCard.profile;

import com.pririria.app.ZeroCard.Task.TaskTask1;
import com.pririria.app.ZeroCard.Task.TaskTask101;
import com.pririria.app.ZeroCard.Task.TaskTask2a3_FbPost;
import com.pririria.app.ZeroCard.Task.TaskTask5;
import com.pririria.app.ZeroCard.Task.TaskTask7;
import com.pririria.app.ZeroCard.Task.TaskTask701;
import com.pririria.app.ZeroCard.Task.TaskTask9;
import com.pririria.app.ZeroCard.ZeroCardMenu;

public class TaskRouter {
	public static class ResultItem{
		public String privacyPririria;
		public String privacy3rd;
		public String fieldJson;
		public String privacy3rdLink;
		public String fieldHtml;
	} 
	
	public static class ActivityInfo2 {
		public String videoId;
		public String videoName;
		public String postContent;
		public String postLink;
	}
	
	public static class NameEntry {
		public String inviteCode;
		public String inviteCodeName;
	}
	
	public static class OptionInfo {
		public String appLink;
		public String appName;
		public String packageName;
	}
	
	/**
	 * Declares the same three fields as OptionInfo but is a separate type; ScheduleInfo adds an
	 * int day to the same set.
	 */
	public static class AddressInfo {
		public String appLink;
		public String appName;
		public String packageName;
	}

	public static class ScheduleInfo {
		public String appLink;
		public String appName;
		public int day;
		public String packageName;
	}
	
	public static class ContactInfo {
		public String postContent;
		public String postLink;
		public String postTitle;
	}
	
	public static class PlaceInfo {
		public String placeId;
		public String placeName;
		public String placeText;
		/**
		 * Both coordinates share one declaration and start at 0.0 until assigned.
		 */
		public double longitude, latitude;
	}
	
	/**
	 * Holds every PlaceInfo field plus placeImageUrl, radius and forceCheck, but does not extend
	 * PlaceInfo, so neither can be passed where the other is expected.
	 */
	public static class LocationInfo {
		public String placeId;
		public String placeImageUrl;
		public String placeName;
		public String placeText;
		public double longitude, latitude;
		public double radius;
		public int forceCheck;
	}
	
	public static class ShareInfo{
		public String postName;
		public String postId;
		public String postContent;
	}
	
	public static class LinkInfo{
		public String videoName;
		public String videoId;
	}
	
	public static Class<?> getTaskClass(int taskId) {
		Class<?> target = ZeroCardMenu.class; // fallback
		
		switch(taskId) {
		case 1:
			target = TaskTask1.class;	
			break;
		// Three ids share one class; getTaskClass(301) returns TaskTask2a3_FbPost, the same as for
		// 2 and 3.
		case 2: case 3: case 301:
			target = TaskTask2a3_FbPost.class;
			break;
		case 5:
			target = TaskTask5.class;
			break;
		case 7:
			target = TaskTask7.class;
			break;
		case 9:
			target = TaskTask9.class;
			break;
		case 101:
			target = TaskTask101.class;
			break;
		case 701:
			target = TaskTask701.class;
			break;
		}
		
		return target;
	}
	
	
}
