/*
 * Supplies the action strings that pair a broadcast with the receivers registered on an
 * IntentFilter for the same string. Each method returns a constant equal to its own name, so every
 * action here is distinct. RankingFragment uses several of them: it registers for one of the
 * complete actions, starts a request, and reacts when that action is delivered. Keeping the
 * strings behind methods gives senders and receivers a single spelling to share.
 */
package com.dorretia.imikorg;

public class NotificationData {

    /**
     * Delivery depends on an exact string match, so changing a returned value without changing
     * every sender and filter that uses it silently stops delivery.
     */
    public static String completeGetLatestItemTitleList() {
        return "completeGetLatestItemTitleList";
    }
    public static String completeGetLatestUnreadItemTitleList() {
        return "completeGetLatestUnreadItemTitleList";
    }

    public static String completeSendDeviceToken() {
        return "completeSendDeviceToken";
    }

    /**
     * RankingFragment registers for this action before it asks for the title ranking, then reloads
     * its lists when the action arrives.
     */
    public static String completeGetRankingItemTitleList() {
        return "completeGetRankingItemTitleList";
    }
    public static String completeGetItemRankingCommentList() {
        return "completeGetItemRankingCommentList";
    }
    /**
     * After asking an Item for its story, RankingFragment waits for this action and then opens the
     * detail screen.
     */
    public static String completeGetItemStory() {
        return "completeGetItemStory";
    }

    public static String completeGetUserInfo() {
        return "completeGetUserInfo";
    }
    public static String completeRegisterUserInfo() {
        return "completeRegisterUserInfo";
    }
    public static String completeInheritUserInfo() {
        return "completeInheritUserInfo";
    }

    public static String completeGetContributionItemTitleList() {
        return "completeGetContributionItemTitleList";
    }
    public static String completeSendItemContribution() {
        return "completeSendItemContribution";
    }

    public static String completeSendItemReview() {
        return "completeSendItemReview";
    }

    public static String completeGetBookmarkTitleList() {
        return "completeGetBookmarkTitleList";
    }
    public static String completeGetBookmarkUserList() {
        return "completeGetBookmarkUserList";
    }

    public static String completeGetMyTitleList() {
        return "completeGetMyTitleList";
    }
    public static String completeGetItemLatestCommentList() {
        return "completeGetItemLatestCommentList";
    }
    public static String completeSendItemComment() {
        return "completeSendItemComment";
    }
    public static String completeSendItemCommentLike() {
        return "completeSendItemCommentLike";
    }
    public static String completeSendItemCommentReport() {
        return "completeSendItemCommentReport";
    }

    public static String completeSendUserAnonymousComment() {
        return "completeSendUserAnonymousComment";
    }
    public static String completeSendUserName() {
        return "completeSendUserName";
    }

    /**
     * RankingFragment waits for this action after requesting a user's titles, then opens the user
     * title screen.
     */
    public static String completeGetUserItemTitleList() {
        return "completeGetUserItemTitleList";
    }
    /**
     * RankingFragment listens for this action after requesting the user ranking and redraws the
     * author tab when it arrives.
     */
    public static String completeGetRankingUserNameList() {
        return "completeGetRankingUserNameList";
    }
    public static String completeDidFinishedMovieAd() {
        return "completeDidFinishedMovieAd";
    }
    public static String completeSendItemRead() {
        return "completeSendItemRead";
    }
    
    /**
     * These strings follow the same rule as the ones above: the value is the method name, so no
     * two methods return the same action.
     */
    public static String refreshDetailViewController() {
        return "refreshDetailViewController";
    }
    public static String refreshLatestViewController() {
        return "refreshLatestViewController";
    }
    public static String refreshLatestAllViewController() {
        return "refreshLatestAllViewController";
    }
    public static String refreshLatestUnreadViewController() {
        return "refreshLatestUnreadViewController";
    }
    public static String refreshRankingViewController() {
        return "refreshRankingViewController";
    }
    public static String refreshRankingTitleViewController() {
        return "refreshRankingTitleViewController";
    }
    public static String refreshRankingUserViewController() {
        return "refreshRankingUserViewController";
    }
    public static String refreshUserTitleViewController() {
        return "refreshUserTitleViewController";
    }
    public static String refreshContributionViewController() {
        return "refreshContributionViewController";
    }
    public static String refreshContributionFormViewController() {
        return "refreshContributionFormViewController";
    }
    public static String refreshMyPageViewController() {
        return "refreshMyPageViewController";
    }
    public static String refreshMyPageBookmarkTitleViewController() {
        return "refreshMyPageBookmarkTitleViewController";
    }
    public static String refreshMyPageBookmarkUserViewController() {
        return "refreshMyPageBookmarkUserViewController";
    }
    public static String refreshMyPageMyTitleViewController() {
        return "refreshMyPageMyTitleViewController";
    }
    
    /**
     * The error actions are plain strings like the rest, with no extras implied by the name alone.
     */
    public static String showError() {
        return "showError";
    }
    public static String showServerError() {
        return "showServerError";
    }
}
