/*
 * Holds one comment as a serializable record, turning a text status into a numeric CommentStatus
 * value when it is built. The like and report calls each post a form-encoded body with the API
 * key, the comment number and the title id through an UploadTask. The listener for each call then
 * broadcasts the outcome through NotificationCenter. A true "result" posts the call's completion
 * notice, and a null response or a body that cannot be read posts the shared error notice.
 */
package com.dorretia.imikorg;

import java.io.Serializable;

import org.json.JSONObject;

public class ItemComment implements Serializable {
	private static final long serialVersionUID = 1L;

	public String comNumber;
	public String comTitleId;
	public Integer comUserNumber;
	public String comUserId;
	public String comUserName;
	public Boolean comAnonymous;
	public String comComment;
	public Integer comLikeCount;
	public Integer comReportCount;
	public String comTime;
	public Integer comStatus;
	/**
	 * Each constant carries the Integer kept in comStatus; rawValue is what the constructor
	 * assigns and what the list adapter compares against to decide how a row is drawn.
	 */
	public enum CommentStatus {
		CommentOk(0), CommentNg(1), CommentHl(2);
		
		private final Integer commentStatus;
		
		private CommentStatus(Integer status) {
			commentStatus = status;
		}
		public Integer rawValue() {
			return commentStatus;
		}
	}
	
	ItemComment(String comnumber, String title_id, Integer user_number, String userid, String username, Boolean anonymous, String comment, Integer like_count, Integer report_count, String time, String status) {
		this.comNumber = comnumber;
		this.comTitleId = title_id;
		this.comUserNumber = user_number;
		this.comUserId = userid;
		this.comUserName = username;
		this.comAnonymous = anonymous;
		this.comComment = comment;
		this.comLikeCount = like_count;
		this.comReportCount = report_count;
		this.comTime = time;
		// Any status other than "OK" or "NG" keeps the needs-check state. status must be non-null
		// because equals is called on it.
		this.comStatus = CommentStatus.CommentHl.rawValue();  // デフォルトは、要チェック状態
		
		// 0:OK, 1:NG, 2:HL
		if (status.equals("OK")) {
			this.comStatus = CommentStatus.CommentOk.rawValue();  // OK
		}
		else if (status.equals("NG")) {
			this.comStatus = CommentStatus.CommentNg.rawValue();  // NG
		}
		else if (status.equals("HL")) {
			this.comStatus = CommentStatus.CommentHl.rawValue();  // 要チェック
		}
	}
	
	/**
	 * Copies every field by reference, so afterwards both objects point at the same String and
	 * Integer instances; since those types are immutable, later reassignment on one object does
	 * not affect the other.
	 */
	void shallowCopy(ItemComment tmpItem) {
		comNumber = tmpItem.comNumber;
		comTitleId = tmpItem.comTitleId;
		comUserNumber = tmpItem.comUserNumber;
		comUserId = tmpItem.comUserId;
		comUserName = tmpItem.comUserName;
		comAnonymous = tmpItem.comAnonymous;
		comComment = tmpItem.comComment;
		comLikeCount = tmpItem.comLikeCount;
		comReportCount = tmpItem.comReportCount;
		comTime = tmpItem.comTime;
		comStatus = tmpItem.comStatus;
	}
	
	// コメントのいいねを送信
	void apiSendItemCommentLike(String urlString) {
		// Body is form-style key=value pairs joined by '&', e.g. comNumber "7" and comTitleId "A1"
		// give "...&number=7&title_id=A1"; the values are concatenated as they are.
		String postData = "request_code=" + ApiData.apiKey();
		postData += "&number=" + comNumber;
		postData += "&title_id=" + comTitleId;
		
		// コメントに「いいね」の送信
		UploadTask task = new UploadTask();
		task.setListener(completeSendItemCommentLike());
		task.execute(urlString, postData);
	}
	
	/**
	 * A response whose "result" is false posts nothing at all. A missing "result" key or non-JSON
	 * text makes the JSON calls throw, and that is caught and reported as showError.
	 */
	private UploadTask.Listener completeSendItemCommentLike() {
		return new UploadTask.Listener() {
			public void onSuccess(String response) {
				if (response != null) {
					try {
						JSONObject obj = new JSONObject(response);
						Boolean result = obj.getBoolean("result");
						if (result) {
							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeSendItemCommentLike(), "value", true);
						}
					}
					catch (Exception e) {
						NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null, null);
					}
				}
				else {
					NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null, null);
				}
			}
		};
	}	
	
	// コメントの通報を送信
	void apiSendItemCommentReport(String urlString) {
		// Same body and flow as the like request; only the listener and the notification it posts
		// on success differ.
		String postData = "request_code=" + ApiData.apiKey();
		postData += "&number=" + comNumber;
		postData += "&title_id=" + comTitleId;
		
		// コメントの「通報」の送信
		UploadTask task = new UploadTask();
		task.setListener(completeSendItemCommentReport());
		task.execute(urlString, postData);
	}
	
	private UploadTask.Listener completeSendItemCommentReport() {
		return new UploadTask.Listener() {
			public void onSuccess(String response) {
				if (response != null) {
					try {
						JSONObject obj = new JSONObject(response);
						Boolean result = obj.getBoolean("result");
						if (result) {
							NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeSendItemCommentReport(), "value", true);
						}
					}
					catch (Exception e) {
						NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null, null);
					}
				}
				else {
					NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null, null);
				}
			}
		};
	}
}
