package com.dorretia.imikorg;

/**
 * The backend's endpoints, one method each.
 */
public class ApiUrl {

    /**
     * Reads ApiData on every call, so a changed domain or directory reaches all endpoints at once.
     * The name must carry no leading slash, or the path gets a double one.
     */
    private static String url(String name) {
        return ApiData.apiDomain() + "/" + ApiData.apiDirectory() + "/" + name;
    }

    // ユーザー
    static String registerUserInfo() {
        // The endpoint name is the method's own name here and in every method below, so a new
        // endpoint needs only one more method of this form.
        return url("registerUserInfo");
    }
    static String getUserInfo() {
        return url("getUserInfo");
    }
    static String sendUserName() {
        return url("sendUserName");
    }
    static String sendUserAnonymousComment() {
        return url("sendUserAnonymousComment");
    }

    // テーマ一覧
    static String getLatestItemTitleList() {
        return url("getLatestItemTitleList");
    }
    static String getLatestUnreadItemTitleList() {
        return url("getLatestUnreadItemTitleList");
    }
    static String getRankingItemTitleList() {
        return url("getRankingItemTitleList");
    }
    static String getRankingUserNameList() {
        return url("getRankingUserNameList");
    }
    static String getUserItemTitleList() {
        return url("getUserItemTitleList");
    }

    // テーマ
    static String getItemStory() {
        return url("getItemStory");
    }
    static String sendItemRead() {
        return url("sendItemRead");
    }
    static String sendItemReview() {
        return url("sendItemReview");
    }
    static String sendItemContribution() {
        return url("sendItemContribution");
    }

    // コメント
    static String getItemLatestCommentList() {
        return url("getItemLatestCommentList");
    }
    static String getItemRankingCommentList() {
        return url("getItemRankingCommentList");
    }
    static String sendItemComment() {
        return url("sendItemComment");
    }
    static String sendItemCommentLike() {
        return url("sendItemCommentLike");
    }
    static String sendItemCommentReport() {
        return url("sendItemCommentReport");
    }
}
