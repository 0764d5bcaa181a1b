/*
 * Models one app user with five per-star review counts, a derived total and average rating, and a
 * status code, and syncs it with a server. Each api method builds a key=value body that starts
 * with request_code from ApiData. It hands that body and the URL to a new UploadTask, with a
 * listener from the matching complete method. Each listener parses the JSON reply, then either
 * updates fields and saves through SaveData, or posts an outcome through NotificationCenter. The
 * register, device-token, name and anonymous-comment calls read or write AppManager's shared user,
 * while get-info and inherit update this instance through User.this. Total and rating are
 * recomputed with the same formula in three places, so all three must change together.
 */
package com.dorretia.imikorg;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class User implements Serializable {

	/**
	 * Status values are stored in userStatus as plain Integers through rawValue. The server's
	 * spellings AC, DC and ST map to 0, 1 and 2 in the constructor and in the get-info and inherit
	 * listeners.
	 */
	public enum UserStatus {
		UserAc(0),
		UserDc(1),
		UserSt(2);

		private final Integer userStatus;

		UserStatus(Integer value) {
			this.userStatus = value;
		}

		public Integer rawValue() {
			return this.userStatus;
		}
	};

	/**
	 * Fixing the identifier stops Java serialization from deriving a new one each time the class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	public Integer userNumber;
	public String userId;
	public String deviceToken;
	public String uuid;
	public String userName;
	/**
	 * The five fields count reviews that gave one through five stars, in that order, and the count
	 * in field n weighs n in the average.
	 */
	public Integer userReviewCount1;
	public Integer userReviewCount2;
	public Integer userReviewCount3;
	public Integer userReviewCount4;
	public Integer userReviewCount5;
	/**
	 * The total and the rating are derived from the five counts, and nothing recomputes them when
	 * a count field is assigned directly.
	 */
	public Integer userTotalReviewCount;
	public Float userStarRating;
	/**
	 * Holds a UserStatus rawValue (0, 1 or 2), not the enum constant itself.
	 */
	public Integer userStatus;

	/**
	 * Fields start as empty strings and zero counts rather than null, so code such as the list
	 * adapter can call length() and equals on them.
	 */
	User() {

		userNumber = 0;
		userId = "";
		deviceToken = "";
		uuid = "";
		userName = "";
		userReviewCount1 = 0;
		userReviewCount2 = 0;
		userReviewCount3 = 0;
		userReviewCount4 = 0;
		userReviewCount5 = 0;
		userTotalReviewCount = 0;
		userStarRating= 0.0F;
		userStatus = UserStatus.UserAc.rawValue();
	}

	/**
	 * All five counts must be non-null because they are unboxed for the sum. aStatus must be
	 * non-null because equals is called on it.
	 */
	User(Integer aUserNumber,String aUserId,String aDeviceToken,
		 String aUuid,String aUserName,Integer aUserReviewCount1,
		 Integer aUserReviewCount2,Integer aUserReviewCount3,
		 Integer aUserReviewCount4,Integer aUserReviewCount5,
		 String aStatus) {
		userNumber = aUserNumber;
		userId = aUserId;
		deviceToken = aDeviceToken;
		uuid = aUuid;
		userName = aUserName;
		this.userReviewCount1 = aUserReviewCount1;
		this.userReviewCount2 = aUserReviewCount2;
		this.userReviewCount3 = aUserReviewCount3;
		this.userReviewCount4 = aUserReviewCount4;
		this.userReviewCount5 = aUserReviewCount5;

		userStarRating = 0.0F;
		// Example: counts 1,0,0,2,2 give a total of 5 and a rating of (1+0+0+8+10)/5 = 3.8. With
		// at least one review the result lies between 1.0 and 5.0.
		this.userTotalReviewCount = this.userReviewCount1 +
									this.userReviewCount2 +
									this.userReviewCount3 +
									this.userReviewCount4 +
									this.userReviewCount5;
		// Guards the division. With no reviews the rating stays 0, which the list adapter reads as
		// nothing to show.
		if (this.userTotalReviewCount > 0) {
			userStarRating = (1.0f * this.userReviewCount1 +
					2.0f * this.userReviewCount2 +
					3.0f * this.userReviewCount3 +
					4.0f * this.userReviewCount4 +
					5.0f * this.userReviewCount5) / this.userTotalReviewCount;
		} else {
			userStarRating = 0.0f;
		}

		// AC is the default, and any other string keeps it, so "XX" yields 0.
		userStatus = UserStatus.UserAc.rawValue();

		if (aStatus.equals("AC")) {
			userStatus = UserStatus.UserAc.rawValue();
		} else if (aStatus.equals("DC")) {
			userStatus = UserStatus.UserDc.rawValue();
		} else if (aStatus.equals("ST")) {
			userStatus = UserStatus.UserSt.rawValue();
		}

	}

	/**
	 * Copies each field reference from toCopy. Strings and boxed numbers are immutable, so sharing
	 * them cannot carry later changes from one object to the other.
	 */
	void shallowCopy(User toCopy) {
		this.userNumber = toCopy.userNumber;
		this.userId = toCopy.userId;
		this.deviceToken = toCopy.deviceToken;
		this.uuid = toCopy.uuid;
		this.userName = toCopy.userName;
		this.userReviewCount1 = toCopy.userReviewCount1;
		this.userReviewCount2 = toCopy.userReviewCount2;
		this.userReviewCount3 = toCopy.userReviewCount3;
		this.userReviewCount4 = toCopy.userReviewCount4;
		this.userReviewCount5 = toCopy.userReviewCount5;
		this.userTotalReviewCount = toCopy.userTotalReviewCount;
		this.userStarRating = toCopy.userStarRating;
		this.userStatus = toCopy.userStatus;
	}

	/**
	 * Registers this device by sending the shared user's uuid and a fixed device_type of Android.
	 * The completion listener stores the returned id.
	 */
	void apiRegisterUserInfo(String strURL) {

		String strPostData = "request_code=" + ApiData.apiKey();

		strPostData += "&uuid=" + AppManager.sharedManager().user.uuid;
		strPostData += "&device_type=Android";

		UploadTask uploadTask = new UploadTask();
		uploadTask.setListener(completeRegisterUserInfo());
		uploadTask.execute(strURL, strPostData);
	}

	private UploadTask.Listener completeRegisterUserInfo() {
		return new UploadTask.Listener() {
			@Override
			public void onSuccess(String result) {

				try {

					String strUserId = "";

					if (result != null) {
						JSONObject json = new JSONObject(result);
						strUserId = json.getString("user_id");

						// An empty user_id leaves the shared user's id as it was. A missing key
						// makes getString throw, and the catch then drops the reply with no
						// notification.
						if (strUserId.length() == 0 || strUserId.equals("") || strUserId.isEmpty()) {
						} else {
							AppManager.sharedManager().user.userId = strUserId;

							// Saves the shared user only after it has received a non-empty id.
							SaveData.sharedInstance().saveUser(MyContext.getInstance().applicationContext, AppManager.sharedManager().user);
						}
					} else {
					}

				} catch (Exception e) {
				}

			}
		};
	}

	/**
	 * Sends AppManager's current device token for the shared user. The completion listener copies
	 * that token into user.deviceToken only after the server answers result true, so the field
	 * holds the last token the server accepted.
	 */
	void apiSendDeviceToken(String strURL) {

		String strPostData = "request_code=" + ApiData.apiKey();

		strPostData += "&uuid=" + AppManager.sharedManager().user.uuid;
		strPostData += "&user_id=" + AppManager.sharedManager().user.userId;
		strPostData += "&device_type=Android";
		strPostData += "&device_token=" + AppManager.sharedManager().deviceToken;

		UploadTask uploadTask = new UploadTask();
		uploadTask.setListener(completeSendDeviceToken());
		uploadTask.execute(strURL, strPostData);
	}

	private UploadTask.Listener completeSendDeviceToken() {
		return new UploadTask.Listener() {
			@Override
			public void onSuccess(String result) {

				try {

					Boolean isSucess = false;

					if (result != null) {
						JSONObject json = new JSONObject(result);
						isSucess = json.getBoolean("result");

						if (isSucess == true) {

							AppManager.sharedManager().user.deviceToken = AppManager.sharedManager().deviceToken;

							SaveData.sharedInstance().saveUser(MyContext.getInstance().applicationContext, AppManager.sharedManager().user);
						}
					}

				} catch (Exception e) {
				}

			}
		};
	}

	/**
	 * Fetches the record for this instance's own userId. The reply overwrites this object, not the
	 * shared user, and the outcome is posted as completeGetUserInfo.
	 */
	void apiGetUserInfo(String strURL) {

		String strPostData = "request_code=" + ApiData.apiKey();

		strPostData += "&user_id=" + this.userId;

		UploadTask uploadTask = new UploadTask();
		uploadTask.setListener(completeGetUserInfo());
		uploadTask.execute(strURL, strPostData);
	}

	private UploadTask.Listener completeGetUserInfo() {

		return new UploadTask.Listener() {
			@Override
			public void onSuccess(String result) {

				try {

					Boolean isSucess = false;

					String strUserId = "";
					String strUserName = "";
					String strDeviceToken = "";
					String strUUID = "";
					Integer reviewCount1 = 0;
					Integer reviewCount2 = 0;
					Integer reviewCount3 = 0;
					Integer reviewCount4 = 0;
					Integer reviewCount5 = 0;
					String strStatus = "";
					Integer status = UserStatus.UserAc.rawValue();


					// Values go into locals first. getString and getInt throw on any missing key,
					// so fields are assigned only after the whole reply has parsed. A partial
					// reply leaves the object untouched and reaches the showError branch in the
					// catch.
					if (result != null) {

						JSONObject json = new JSONObject(result);
						isSucess = json.getBoolean("result");

						strUserId = json.getString("user_id");
						strUserName = json.getString("user_name");
						strDeviceToken = json.getString("device_token");
						strUUID = json.getString("uuid");

						reviewCount1 = json.getInt("review_count1");
						reviewCount2 = json.getInt("review_count2");
						reviewCount3 = json.getInt("review_count3");
						reviewCount4 = json.getInt("review_count4");
						reviewCount5 = json.getInt("review_count5");

						strStatus = json.getString("status");

						if (strStatus.equals("AC")) {
							status = UserStatus.UserAc.rawValue();
						} else if (strStatus.equals("DC")) {
							status = UserStatus.UserDc.rawValue();
						} else if (strStatus.equals("ST")) {
							status = UserStatus.UserSt.rawValue();
						}

						// An empty user_id means no user was found. False is posted and every
						// field stays as it was.
						if (strUserId.length() == 0 || strUserId.equals("") || strUserId.isEmpty()) {
							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeGetUserInfo(), "value", false);
						} else {
							User.this.userId = strUserId;
							User.this.userName = strUserName;
							User.this.deviceToken = strDeviceToken;
							User.this.uuid = strUUID;

							User.this.userReviewCount1 = reviewCount1;
							User.this.userReviewCount2 = reviewCount2;
							User.this.userReviewCount3 = reviewCount3;
							User.this.userReviewCount4 = reviewCount4;
							User.this.userReviewCount5 = reviewCount5;

							User.this.userStarRating = 0.0f;
							User.this.userTotalReviewCount = User.this.userReviewCount1 +
															 User.this.userReviewCount2 +
															 User.this.userReviewCount3 +
															 User.this.userReviewCount4 +
															 User.this.userReviewCount5;
							if (User.this.userTotalReviewCount > 0) {
								User.this.userStarRating = (1.0f * User.this.userReviewCount1 +
										2.0f * User.this.userReviewCount2 +
										3.0f * User.this.userReviewCount3 +
										4.0f * User.this.userReviewCount4 +
										5.0f * User.this.userReviewCount5) / User.this.userTotalReviewCount;
							} else {
								User.this.userStarRating = 0.0f;
							}

							User.this.userStatus = status;

							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeGetUserInfo(), "value", true);
						}
					} else {
						// A null result is reported as showError, separate from the true or false
						// outcome of a parsed reply.
						NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null,null);
					}

				} catch (Exception e) {
					NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null,null);
				}
			}
		};
	}

	/**
	 * Sends a new name for the shared user. The local userName is not changed here, and the reply
	 * only produces a completeSendUserName notification with its result flag.
	 */
	void apiSendUserName(String strURL,String aUserName) {

		String strPostData = "request_code=" + ApiData.apiKey();
		strPostData += "&user_id=" + AppManager.sharedManager().user.userId;

		// the name is free text, so escape it for the form body
		String strEncodedUserName = String.valueOf(aUserName);
		try {
			// Every Java platform must support UTF-8, so this catch is not expected to run. If it
			// did, the name would be sent unencoded.
			strEncodedUserName = URLEncoder.encode(strEncodedUserName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		strPostData += "&user_name=" + strEncodedUserName;

		UploadTask uploadTask = new UploadTask();
		uploadTask.setListener(completeSendUserName());
		uploadTask.execute(strURL, strPostData);
	}

	private UploadTask.Listener completeSendUserName() {
		return new UploadTask.Listener() {
			@Override
			public void onSuccess(String result) {

				try {

					Boolean isSucess = false;

					if (result != null) {
						JSONObject json = new JSONObject(result);
						isSucess = json.getBoolean("result");
						if (isSucess == true) {
							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeSendUserName(), "value", true);
						} else {
							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeSendUserName(), "value", false);
						}
					} else {
						NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null,null);
					}

				} catch (Exception e) {
					NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null,null);
				}

			}
		};
	}

	/**
	 * anonymousComment must be non-null, because comparing a Boolean with true unboxes it. The
	 * flag is sent as Y or N.
	 */
	void apiSendUserAnonymousComment(String strURL, Boolean anonymousComment) {

		String strPostData = "request_code=" + ApiData.apiKey();
		strPostData += "&user_id=" + AppManager.sharedManager().user.userId;

		if (anonymousComment == true) {
			strPostData += "&anonymous_comment=Y";
		} else {
			strPostData += "&anonymous_comment=N";
		}

		UploadTask uploadTask = new UploadTask();
		uploadTask.setListener(completeSendUserAnonymousComment());
		uploadTask.execute(strURL, strPostData);
	}

	private UploadTask.Listener completeSendUserAnonymousComment() {
		return new UploadTask.Listener() {
			@Override
			public void onSuccess(String result) {

				try {

					Boolean isSucess = false;

					if (result != null) {
						JSONObject json = new JSONObject(result);
						isSucess = json.getBoolean("result");
						if (isSucess == true) {
							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeSendUserAnonymousComment(), "value", true);
						} else {
							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeSendUserAnonymousComment(), "value", false);
						}
					} else {
						NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null,null);
					}

				} catch (Exception e) {
					NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null,null);
				}

			}
		};
	}

	/**
	 * Looks up the account with the given userId and copies its id, name, counts and status into
	 * this instance. Unlike get-info, it keeps this object's deviceToken and uuid.
	 */
	void apiInheritUserInfo(String strURL,String userId) {

		String strPostData = "request_code=" + ApiData.apiKey();

		strPostData += "&user_id=" + userId;

		UploadTask uploadTask = new UploadTask();
		uploadTask.setListener(completeInheritUserInfo());
		uploadTask.execute(strURL, strPostData);
	}

	private UploadTask.Listener completeInheritUserInfo() {

		return new UploadTask.Listener() {
			@Override
			public void onSuccess(String result) {
				try {

					Boolean isSucess = false;

					String strUserId = "";
					String strUserName = "";
					Integer reviewCount1 = 0;
					Integer reviewCount2 = 0;
					Integer reviewCount3 = 0;
					Integer reviewCount4 = 0;
					Integer reviewCount5 = 0;
					String strStatus = "";
					Integer status = UserStatus.UserAc.rawValue();


					if (result != null) {

						JSONObject json = new JSONObject(result);
						isSucess = json.getBoolean("result");

						strUserId = json.getString("user_id");
						strUserName = json.getString("user_name");

						reviewCount1 = json.getInt("review_count1");
						reviewCount2 = json.getInt("review_count2");
						reviewCount3 = json.getInt("review_count3");
						reviewCount4 = json.getInt("review_count4");
						reviewCount5 = json.getInt("review_count5");

						strStatus = json.getString("status");

						if (strStatus.equals("AC")) {
							status = UserStatus.UserAc.rawValue();
						} else if (strStatus.equals("DC")) {
							status = UserStatus.UserDc.rawValue();
						} else if (strStatus.equals("ST")) {
							status = UserStatus.UserSt.rawValue();
						}

						// An empty user_id means the lookup failed. False is posted as
						// completeInheritUserInfo and the fields stay as they were.
						if (strUserId.length() == 0 || strUserId.equals("") || strUserId.isEmpty()) {
							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeInheritUserInfo(), "value", false);
						} else {
							User.this.userId = strUserId;
							User.this.userName = strUserName;

							User.this.userReviewCount1 = reviewCount1;
							User.this.userReviewCount2 = reviewCount2;
							User.this.userReviewCount3 = reviewCount3;
							User.this.userReviewCount4 = reviewCount4;
							User.this.userReviewCount5 = reviewCount5;

							User.this.userStarRating = 0.0f;
							User.this.userTotalReviewCount = User.this.userReviewCount1 +
									User.this.userReviewCount2 +
									User.this.userReviewCount3 +
									User.this.userReviewCount4 +
									User.this.userReviewCount5;
							if (User.this.userTotalReviewCount > 0) {
								// Uses the same weighted average as the constructor, e.g. counts
								// 0,0,1,0,1 give (3+5)/2 = 4.0.
								User.this.userStarRating = (1.0f * User.this.userReviewCount1 +
										2.0f * User.this.userReviewCount2 +
										3.0f * User.this.userReviewCount3 +
										4.0f * User.this.userReviewCount4 +
										5.0f * User.this.userReviewCount5) / User.this.userTotalReviewCount;
							} else {
								User.this.userStarRating = 0.0f;
							}

							User.this.userStatus = status;

							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeInheritUserInfo(), "value", true);
						}
					} else {
						NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null,null);
					}

				} catch (Exception e) {
					NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null,null);
				}

			}
		};
	}
}
