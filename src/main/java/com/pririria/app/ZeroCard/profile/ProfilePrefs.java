/*
 * Converts profile choice codes to and from list positions, and keeps a few profile values in one
 * private SharedPreferences file. The label arrays supply the text for each list; the to*Index
 * methods turn a stored code into a position in the matching array, and the to*Code methods turn a
 * chosen position back into a code. Each converter returns -1 for any input it does not list,
 * which matches the -1 defaults of the int fields. The get/set pairs each read or write a single
 * key, and each setter commits before returning, so the matching getter sees the new value on its
 * next read.
 */
package com.pririria.app.ZeroCard.profile;

import android.content.Context;
import android.content.SharedPreferences;

public class ProfilePrefs {
	// constants for array of string, e.g. genderLabels, maritalLabels
	public static final String[] genderLabels = {
		"男", "女"
	};
	/**
	 * Positions line up with what toMaritalIndex and toStatusIndex return, so codes 0, 1 and 2
	 * select the first, second and third labels.
	 */
	public static final String[] maritalLabels = {
		"未婚", "已婚", "離婚"
	};
	/**
	 * Read by position; toEducationIndex turns code 1 into position 0, so code 3 selects the third
	 * label.
	 */
	public static final String[] educationLabels = {
		"博士", "碩士", "大學", "專科", "高中", "國中或以下"
	};
	/**
	 * Eleven labels at positions 0 to 10, matching industry codes 1 to 11 through toIndustryIndex;
	 * code 10 lands on position 9.
	 */
	public static final String[] industryLabels = {
		"資訊科技業", "製造業", "金融業", "餐飲業", "文教業", "大眾傳播", "政府機關", "醫療", "法律服務", "學生", "待業中"
	};
	/**
	 * Five labels; toJobTypeIndex maps codes 11 to 15 onto positions 0 to 4, so code 13 selects
	 * the third label.
	 */
	public static final String[] jobTypeLabels = {
		"經理級或以上", "職員(非管理職)", "技術人員", "作業人員", "其他"
	};
	/**
	 * Seven bands at positions 0 to 6, matching codes 1 to 7 through toIncomeIndex and
	 * toSalaryCode.
	 */
	public static final String[] incomeRangeLabels = {
		"20,000以下", "20,001 ~ 30,000", "30,001 ~ 40,000", "40,001 ~ 50,000", "50,001 ~ 70,000", "70,001 ~ 100,000", "100,001以上" 
	}; 
	
	public String pushFreq;
	public String birthYear;
	public String residence;
	public String birthDay;
	public String phone;
	public int	  exchangeZc;
	public int	  gender = -1; // 1=male, 2=female
	public String birthMonth;
	public String receiveName;
	public String email;
	public String picLink;
	/**
	 * maritalStatus, education, industry, jobType and incomeRange hold codes, not list positions;
	 * their -1 default is also what every to*Index method returns for -1, so an unset field stays
	 * -1 after conversion.
	 */
	public int	  maritalStatus = -1;
	public int 	  education 	= -1;
	public String receivePhone;
	public int	  industry 		= -1;
	public int	  jobType		= -1;
	public String receiveAddress;
	public int	  incomeRange	= -1;
	public String activeTheme;
	public String inviteCode;
	public String bonus;
	public String name;
	
	/**
	 * Starts at -1, while getLoginDay falls back to 1 when nothing is stored.
	 */
	public int loginDay = -1;
	
	// gender, 1=male, 2=female
	// male: 1->0, female: 2->1
	public static int toGenderIndex(Context context, int code) {
		// Codes other than 1 and 2, including 0 and -1, keep the -1 start value, so the result
		// must be checked before it is used as an index into genderLabels.
		int selectIndex = -1;

		switch (code) {
		case 1:
			selectIndex = 0;
			break;
		case 2:
			selectIndex = 1;
			break;
		}
		return selectIndex;
	}

	// maritalStatus, 0=single, 1=married, 2=divorced
	// the value is passed through unchanged
	public static int toMaritalIndex(Context context, int code) {
		// Anything outside 0 to 2 falls through to -1; for example code 3 returns -1 and code 2
		// returns 2.
		int selectIndex = -1;

		switch (code) {
		case 0:
			selectIndex = 0;
			break;
		case 1:
			selectIndex = 1;
			break;
		case 2:
			selectIndex = 2;
			break;
		}
		return selectIndex;
	}
	
	// marital, 0=single, 1=married, 2=divorced
	public static int toStatusIndex(Context context, int code) {
		// Gives the same result as toMaritalIndex for every input: 0, 1 and 2 return themselves
		// and anything else returns -1.
		int selectIndex = -1;

		switch (code) {
		case 0:
			selectIndex = 0;
			break;
		case 1:
			selectIndex = 1;
			break;
		case 2:
			selectIndex = 2;
			break;
		}
		return selectIndex;
	}
	
	// education, index 0..6 -> code 1..7
	public static int toEducationCode(Context context, int selectIndex){
		// Each listed index maps to index plus one; index 4 gives code 5, while 7 or -1 give -1.
		int educationCode = -1;
		
		switch(selectIndex){
		case 0:
			educationCode = 1;
			break;
		case 1:
			educationCode = 2;
			break;
		case 2:
			educationCode = 3;
			break;
		case 3:
			educationCode = 4;
			break;
		case 4:
			educationCode = 5;
			break;
		case 5:
			educationCode = 6;
			break;
		case 6:
			educationCode = 7;
			break;
		}
		return educationCode;
	}
	
	// education, code 1..7 -> index 0..6
	public static int toEducationIndex(Context context, int code) {
		// Undoes toEducationCode on codes 1 to 7, so toEducationIndex(toEducationCode(i)) returns
		// i for every i from 0 to 6.
		int selectIndex = -1;

		switch (code) {
		case 1:
			selectIndex = 0;
			break;
		case 2:
			selectIndex = 1;
			break;
		case 3:
			selectIndex = 2;
			break;
		case 4:
			selectIndex = 3;
			break;
		case 5:
			selectIndex = 4;
			break;
		case 6:
			selectIndex = 5;
			break;
		case 7:
			selectIndex = 6;
			break;
		}
		return selectIndex;
	}

    // industry
	// IT(1): 1->0, 		Manufacture(2): 2->1, 		Finance(3): 3->2, 
	// Restaurant(4): 4->3, Culture(5): 		  5->4, 	MassMedia(6): 6->5,
	// Government(7): 7->6, Medical(8): 		  8->7, 	Legal(9): 9->8,
	// Student(10): 10->9, 	Unemployed(11): 	 11->10
	public static int toIndustryCode(Context context, int selectIndex){
		// Each listed index maps to index plus one; an unlisted index such as 11 keeps -1, which
		// toIndustryIndex turns back into -1.
		int industryCode = -1;
		
		switch(selectIndex){
		case 0:
			industryCode = 1;
			break;
		case 1:
			industryCode = 2;
			break;
		case 2:
			industryCode = 3;
			break;
		case 3:
			industryCode = 4;
			break;
		case 4:
			industryCode = 5;
			break;
		case 5:
			industryCode = 6;
			break;
		case 6:
			industryCode = 7;
			break;
		case 7:
			industryCode = 8;
			break;
		case 8:
			industryCode = 9;
			break;
		case 9:
			industryCode = 10;
			break;
		case 10:
			industryCode = 11;
			break;
		}
		return industryCode;
	}
	
	// industry
	// IT(1): 1->0, 		Manufacture(2): 2->1, 		Finance(3): 3->2, 
	// Restaurant(4): 4->3, Culture(5): 		  5->4, 	MassMedia(6): 6->5,
	// Government(7): 7->6, Medical(8): 		  8->7, 	Legal(9): 9->8,
	// Student(10): 10->9, 	Unemployed(11): 	 11->10
	public static int toIndustryIndex(Context context, int code) {
		// The round trip with toIndustryCode holds for positions 0 to 10; code 0 is not listed and
		// gives -1.
		int selectIndex = -1;

		switch (code) {
		case 1:
			selectIndex = 0;
			break;
		case 2:
			selectIndex = 1;
			break;
		case 3:
			selectIndex = 2;
			break;
		case 4:
			selectIndex = 3;
			break;
		case 5:
			selectIndex = 4;
			break;
		case 6:
			selectIndex = 5;
			break;
		case 7:
			selectIndex = 6;
			break;
		case 8:
			selectIndex = 7;
			break;
		case 9:
			selectIndex = 8;
			break;
		case 10:
			selectIndex = 9;
			break;
		case 11:
			selectIndex = 10;
			break;
		}
		return selectIndex;
	}
	// jobType, index 0..4 -> code 11..15
	public static int toJobTypeCode(Context context, int selectIndex){
		// Codes start at 11 rather than 1, so the code is index plus 11 for the five listed
		// indexes; index 2 gives 13.
		int jobTypeCode = -1;
		
		switch(selectIndex){
		case 0:
			jobTypeCode = 11;
			break;
		case 1:
			jobTypeCode = 12;
			break;
		case 2:
			jobTypeCode = 13;
			break;
		case 3:
			jobTypeCode = 14;
			break;
		case 4:
			jobTypeCode = 15;
			break;
		}
		return jobTypeCode;
	}
	// jobType, code 11..15 -> index 0..4
	public static int toJobTypeIndex(Context context, int code) {
		// Only 11 to 15 are accepted; code 1, which the education, industry and income converters
		// accept, gives -1 here.
		int selectIndex = -1;

		switch (code) {
		case 11:
			selectIndex = 0;
			break;
		case 12:
			selectIndex = 1;
			break;
		case 13:
			selectIndex = 2;
			break;
		case 14:
			selectIndex = 3;
			break;
		case 15:
			selectIndex = 4;
			break;
		}
		return selectIndex;
	}
	
	// incomeRange, index 0..6 -> code 1..7
	public static int toSalaryCode(Context context, int selectIndex){
		// Same shape as toEducationCode: index 6 gives 7, index 7 gives -1.
		int salaryCode = -1;
		
		switch(selectIndex){
		case 0:
			salaryCode = 1;
			break;
		case 1:
			salaryCode = 2;
			break;
		case 2:
			salaryCode = 3;
			break;
		case 3:
			salaryCode = 4;
			break;
		case 4:
			salaryCode = 5;
			break;
		case 5:
			salaryCode = 6;
			break;
		case 6:
			salaryCode = 7;
			break;
		}
		return salaryCode;
	}
	// incomeRange, code 1..7 -> index 0..6
	public static int toIncomeIndex(Context context, int code) {
		// Code 7 gives 6, the last position of incomeRangeLabels; 0 or 8 give -1.
		int selectIndex = -1;

		switch (code) {
		case 1:
			selectIndex = 0;
			break;
		case 2:
			selectIndex = 1;
			break;
		case 3:
			selectIndex = 2;
			break;
		case 4:
			selectIndex = 3;
			break;
		case 5:
			selectIndex = 4;
			break;
		case 6:
			selectIndex = 5;
			break;
		case 7:
			selectIndex = 6;
			break;
		}
		return selectIndex;
	}

	//name
	public static String getName(Context context) {
		
		// Every accessor opens the same file in MODE_PRIVATE; the file name must
		// stay identical in all of them.
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		// An absent key yields the empty string rather than null, so a name that was never set
		// reads the same as one set to an empty string.
		final String keyString = "name";
		return settings.getString(keyString, "");
	}

	public static void setName(Context context, String name) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "name";
		// commit writes synchronously before returning, so this call blocks the calling thread;
		// its boolean result is not read.
		editor.putString(keyString, name).commit();
	}
	
	//photo
	public static String getPhoto(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "photo";
		// Returns whatever setPhoto last wrote under the photo key, with no check of its form.
		return settings.getString(keyString, "");
	}

	public static void setPhoto(Context context, String photo) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "photo";
		// Each setter opens its own editor and commits one key, so writing several profile values
		// means several separate commits.
		editor.putString(keyString, photo).commit();
	}
	
	//select Id
	public static String getReceiveId(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "receiveId";
		// The stored receive* values are separate from the receiveName, receivePhone and
		// receiveAddress instance fields; these static methods neither read nor write those
		// fields.
		return settings.getString(keyString, "");
	}

	public static void setReceiveId(Context context, String id) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "receiveId";
		// Passing null is treated by SharedPreferences like removing the key, so the next
		// getReceiveId returns the empty default.
		editor.putString(keyString, id).commit();
	}
	
	//select Name
	public static String getReceiveName(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "receiveName";
		return settings.getString(keyString, "");
	}

	public static void setReceiveName(Context context, String name) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "receiveName";
		// Writes the same receiveName key that getReceiveName reads; both methods must keep the
		// exact spelling.
		editor.putString(keyString, name).commit();
	}
	
	//select Phone
	public static String getReceivePhone(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "receivePhone";
		return settings.getString(keyString, "");
	}

	public static void setReceivePhone(Context context, String phone) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "receivePhone";
		editor.putString(keyString, phone).commit();
	}
	
	//select address
	public static String getReceiveAddress(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "receiveAddress";
		return settings.getString(keyString, "");
	}

	public static void setReceiveAddress(Context context, String address) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "receiveAddress";
		editor.putString(keyString, address).commit();
	}
	
	//bonus
	public static String getBonus(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "bonus";
		// Bonus is kept and returned as a string, matching the bonus field; no number parsing
		// happens here.
		return settings.getString(keyString, "");
	}

	public static void setBonus(Context context, String bonus) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "bonus";
		editor.putString(keyString, bonus).commit();
	}
	
	//零換幣
	public static boolean getExchangeZc(Context context) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "exchangeZC";
		// Stored as a boolean under exchangeZC with capital ZC; keys are case-sensitive, and
		// reading this key with getString or getInt would throw ClassCastException.
		return settings.getBoolean(keyString, false);
	}

	public static void setExchangeZc(Context context, boolean chose) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "exchangeZC";
		// The stored boolean is separate from the int exchangeZc instance field, which this static
		// method cannot reach.
		editor.putBoolean(keyString, chose).commit();
	}
	
	public static int getLoginDay(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "loginDay";
		// Falls back to 1, not 0 or -1, when no count has been stored yet.
		return settings.getInt(keyString, 1);
	}

	public static void setLoginDay(Context context, int loginDay) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "loginDay";
		editor.putInt(keyString, loginDay).commit();
	}
	
	public static String getLastLoginDay(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		final String keyString = "lastLoginDay";
		// Kept as a string under lastLoginDay, a different key and type from the int loginDay, so
		// neither setter overwrites the other.
		return settings.getString(keyString, "");
	}

	public static void setLastLoginDay(Context context, String lastLoginTime) {
		SharedPreferences settings = context.getSharedPreferences("ProfileTypeSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String keyString = "lastLoginDay";
		editor.putString(keyString, lastLoginTime).commit();
	}

	// gender, index 0->1, 1->2
	public static int toOptionCode(Context context, int optionIndex) {

		// Position 0 gives 1 and position 1 gives 2, undoing toGenderIndex; any other position
		// gives -1.
		int scheduleCode = -1;
		switch (optionIndex) {
		case 0:
			scheduleCode = 1;
			break;
		case 1:
			scheduleCode = 2;
			break;
		}
		return scheduleCode;
	}

}
