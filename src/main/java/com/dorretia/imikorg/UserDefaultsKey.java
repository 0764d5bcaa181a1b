/*
 * Fixed string keys, one per kind of stored data, so every caller spells each key the same way.
 */
package com.dorretia.imikorg;

class UserDefaultsKey {
	static final String User= "user";
	static final String Config= "config";
	static final String Read= "read";
	static final String BookmarkUser= "bookUser";
	static final String BookmarkTitle= "bookTitle";
	static final String Review= "review";
	static final String CommentLike= "comLike";
	static final String CommentReport= "comReport";
	static final String Contribution= "contribution";
	static final String UnlockNew= "unlockNew";
}
