/*
 * Keeps three shared user lists for the app: a working list merged from server data, a ranking
 * list filled from the ranking API, and a bookmark list that is persisted through SaveData. The
 * constructor resets the working and ranking lists and loads saved bookmarks. Adding or deleting a
 * bookmark updates the list in memory, writes the whole list back, and flips the per-user bookmark
 * flag. The ranking request runs an UploadTask whose listener parses the JSON array, merges each
 * user into the working and bookmark lists, and appends it to the ranking list. It then posts
 * either a completion notification or an error notification.
 */
package com.dorretia.imikorg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserManager  {

    /**
     * Static, so every UserManager shares these lists, and building a new UserManager replaces all
     * three.
     */
    static ArrayList<User> workUsers;
    static ArrayList<User> rankingUsers;
    /**
     * Kept newest first, because addBookmarkUser inserts at index 0; its order is what gets saved.
     */
    static ArrayList<User> bookmarkUsers;

    /**
     * Saved bookmarks are used when the load returns non-null; otherwise the list starts empty.
     */
    UserManager() {
        // 作業ユーザリスト
        workUsers = new ArrayList<>();

        // ランキングユーザリスト
        rankingUsers = new ArrayList<>();

        // ブックマークユーザリスト
        if (SaveData.sharedInstance().loadBookmarkUsers(MyContext.getInstance().applicationContext) != null) {
            bookmarkUsers = SaveData.sharedInstance().loadBookmarkUsers(MyContext.getInstance().applicationContext);
        }
        else {
            bookmarkUsers = new ArrayList<>();
        }
    }

    // 作業ユーザリストを空にする
    void clearWorkUsers() {
        workUsers.clear();
    }

    // ランキングユーザリストを空にする
    void clearRankingUsers() {
        rankingUsers.clear();
    }

        // ブックマークユーザリストを空にする
    void clearBookmarkUsers() {
        bookmarkUsers.clear();
    }


    //ユーザーブックマーク情報を追加する
    void addBookmarkUser(User fromUser) {
        // The new user goes to the front before the save, so the saved order is most-recent-first.
        bookmarkUsers.add(0, fromUser);

        // 保存する
        SaveData.sharedInstance().saveBookmarkUsers(MyContext.getInstance().applicationContext, bookmarkUsers);

        // ユーザーブックマークインデックスも必須で保存
        if(!SaveData.sharedInstance().loadBookmarkUserIndex(MyContext.getInstance().applicationContext, fromUser.userId))
        {
            // The per-user flag is what callers such as UserTitleActivity read to decide between
            // add and delete. It is written only when not already set.
            SaveData.sharedInstance().saveBookmarkUserIndex(MyContext.getInstance().applicationContext, true, fromUser.userId);
        }
    }

    //ユーザーブックマーク情報を削除する
    void deleteBookmarkUser(User fromUser) {
        // userIdが一致する要素を探して削除する

        int targetIndex = 0;
        // Only the first entry whose userId matches is removed; if no entry matches, nothing is
        // saved and the flag is left unchanged.
        Boolean isFound = false;
        for (int index = 0; index < bookmarkUsers.size(); index++) {
            com.dorretia.imikorg.User wkUser = bookmarkUsers.get(index);
            if (wkUser.userId.equals(fromUser.userId)) {
                // 候補を発見した
                targetIndex = index;
                isFound = true;
                break;
            }
        }

        if (isFound) {
            if (targetIndex < bookmarkUsers.size()) {
                bookmarkUsers.remove(targetIndex);

                // 保存する
                SaveData.sharedInstance().saveBookmarkUsers(MyContext.getInstance().applicationContext, bookmarkUsers);

                // ユーザーブックマークインデックスも必須で保存(ここでの処理は Indexが Trueの場合のみ)
                if(SaveData.sharedInstance().loadBookmarkUserIndex(MyContext.getInstance().applicationContext, fromUser.userId))
                {
                    // The flag is cleared only if it was set, mirroring the guard in
                    // addBookmarkUser.
                    SaveData.sharedInstance().saveBookmarkUserIndex(MyContext.getInstance().applicationContext, false, fromUser.userId);
                }
            }
        }
    }

    // ユーザーのランキング情報を取得する
    void apiGetRankingUserNameList(String apiAddress) {
        // 順位の高い順にユーザーの情報をサーバーから取得する
        String param = "request_code=" + ApiData.apiKey();

        // UploadTaskを実行する
        UploadTask uploadTask = new UploadTask();
        // The listener is attached before execute so the response is never missed; results arrive
        // through onSuccess rather than a return value.
        uploadTask.setListener(completeGetRankingUserNameList());
        uploadTask.execute(apiAddress, param);
    }

    /**
     * Builds the callback that turns the ranking JSON into User objects and reports the outcome
     * through NotificationCenter.
     */
    private UploadTask.Listener completeGetRankingUserNameList() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                // A null response means the request failed, so the error notification is posted
                // instead (see the else branch).
                if (null != response) {
                    try {
                        // Parsing or a missing key throws into the catch below. Users handled
                        // before the failing element stay in the lists, but only the error
                        // notification is sent.
                        JSONArray jsonArray = new JSONArray(response);

                        //jsonArray.length()を使用すれば配列の長さが分かるので
                        //for文を使用して最後まで走査していく
                        for (int i = 0; i < jsonArray.length(); i++) {
                            //配列はO始まりである
                            //配列の中身を取得
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            //中身はjsonObjectである
                            User wkUser = new User(
                                    jsonObject.getInt("ranking"),
                                    jsonObject.getString("user_id"),
                                    jsonObject.getString("device_token"),
                                    jsonObject.getString("uuid"),
                                    jsonObject.getString("user_name"),
                                    jsonObject.getInt("review_count1"),
                                    jsonObject.getInt("review_count2"),
                                    jsonObject.getInt("review_count3"),
                                    jsonObject.getInt("review_count4"),
                                    jsonObject.getInt("review_count5"),
                                    jsonObject.getString("status")
                            );
                            Boolean isFound = false;

                            // Merges by userId: a matching working user is updated in place with
                            // shallowCopy, so other references to that object see the new values.
                            // For example, if the working list holds user "a" and the response has
                            // "a" and "b", "a" is updated and "b" is appended.
                            for (int index = 0; index < workUsers.size(); index++) {
                                com.dorretia.imikorg.User updateUser = workUsers.get(index);

                                // 更新対象のユーザ比較
                                if (updateUser.userId.equals(jsonObject.getString("user_id"))) {
                                    // 更新対象を引数更新のものにする
                                    updateUser.shallowCopy(wkUser);
                                    isFound = true;
                                    break;
                                }
                            }
                            // 未発見の場合は追加
                            if (!isFound) {
                                // A new user is appended once, so the working list never gains a
                                // second entry for an id it already holds.
                                workUsers.add(wkUser);
                            }
                            // ブックマークの更新対応を行う
                            for (int index = 0; index < bookmarkUsers.size(); index++) {
                                // Bookmark entries are refreshed in place but never added here, so
                                // the ranking does not change which users are bookmarked. The new
                                // object is then always appended to rankingUsers, which this
                                // callback never clears; callers use clearRankingUsers before a
                                // fresh request.
                                com.dorretia.imikorg.User updateUser = bookmarkUsers.get(index);

                                // 更新対象のユーザ比較
                                if (updateUser.userId.equals(jsonObject.getString("user_id"))) {
                                    // 更新対象を引数更新のものにする
                                    updateUser.shallowCopy(wkUser);
                                    break;
                                }
                            }
                            // ランキングの更新対応を行う
                            rankingUsers.add(wkUser);
                        }

                        // Delegateにも情報を渡す
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.completeGetRankingUserNameList(), null, null);
                    } catch (Exception e) {
                        // Delegateにもエラーを渡す
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null, null);
                    }
                } else {
                    // The same error notification as the catch, so listeners need only one failure
                    // path.
                    NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext, NotificationData.showError(), null, null);
                }
            }
        };
    }

}
