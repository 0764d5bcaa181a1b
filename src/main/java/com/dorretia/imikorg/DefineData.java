/*
 * Collects the app's shared settings: preference keys, display texts, length limits, timing values
 * and IDs that differ between release and development. Each mode-dependent getter returns its
 * first value when releaseMode() is Boolean.TRUE and its second otherwise, so that one method
 * switches every such ID together. The enums pair each constant with a string or integer read
 * through rawValue(). isValidEmail checks an address against a fixed pattern.
 */
package com.dorretia.imikorg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefineData {

    // 公開モード（リリースビルドなら true、開発ビルドなら false）
    static Boolean releaseMode() {

        // リリースビルド
        return true;
    }

    // スクリーンショットを撮るモード
    static Boolean screenshotMode() {
        return false;
    }

    // Preference
    static final String agreeRuleCompleted = "agreeRuleCompleted";
    /**
     * These strings are the keys under which preference flags are stored; renaming one leaves
     * flags saved under the old key unreachable.
     */
    static final String initSettingCompleted = "initSettingCompleted";

    // アプリ関連
    static final String appDescription = "誰も読んだことのない「意味が分かると怖い話」が満載です。";
    static final String appName = "あかいど～意味怖・完全オリジナル～";
    static final String appName1 = "あかいど";
    /**
     * releaseMode() returns true, so this getter and the other mode getters take their release
     * branch. The == check against Boolean.TRUE holds because boxing the literal true yields that
     * same cached instance.
     */
    static String appId(){
        // リリースモード
        if(releaseMode() == Boolean.TRUE) {
            return "YOUR_APP_ID";
        }
        // 開発モード
        return "YOUR_DEV_APP_ID";
    }

    // Zucks フレームID
    static String zucksFrameIdBanner1(){
        // リリースモード
        if(releaseMode() == Boolean.TRUE) {
            return "YOUR_ZUCKS_FRAME_ID_BANNER1";
        }

        // 開発モード
        return "YOUR_DEV_ZUCKS_FRAME_ID_BANNER";
    }

    /**
     * Both banner getters return the same development ID, so in development the two banners share
     * one frame, while release gives each its own.
     */
    static String zucksFrameIdBanner2(){
        // リリースモード
        if(releaseMode() == Boolean.TRUE) {
            return "YOUR_ZUCKS_FRAME_ID_BANNER2";
        }

        // 開発モード
        return "YOUR_DEV_ZUCKS_FRAME_ID_BANNER";
    }

    static String zucksFrameIdDoubleBanner(){
        // リリースモード
        if(releaseMode() == Boolean.TRUE) {
            return "YOUR_ZUCKS_FRAME_ID_DOUBLE_BANNER";
        }

        // 開発モード
        return "YOUR_DEV_ZUCKS_FRAME_ID_DOUBLE_BANNER";
    }

    static String zucksFrameIdRectangleBanner(){
        // リリースモード
        if(releaseMode() == Boolean.TRUE) {
            return "YOUR_ZUCKS_FRAME_ID_RECTANGLE_BANNER";
        }

        // 開発モード
        return "YOUR_DEV_ZUCKS_FRAME_ID_RECTANGLE_BANNER";
    }

    static String zucksFrameIdNativeInfeed(){
        // リリースモード
        if(releaseMode() == Boolean.TRUE) {
            return "YOUR_ZUCKS_FRAME_ID_NATIVE_INFEED";
        }

        // 開発モード
        return "YOUR_DEV_ZUCKS_FRAME_ID_NATIVE_INFEED";
    }

    static final String appPushMessage = "閲覧注意！新着のお話をチェックしてみよう……";
    static final String appPushTicker = "あかいど　新着のお話をチェックしてみよう……";
    static final String mailAddress = "support@contact.example";
    static final String maioMediaId = "YOUR_MAIO_MEDIA_ID";
    static final String serverError = "サーバーからの応答がありません。\n申し訳ありませんが、時間をおいてお試しください。";
    static final String developerPageUrl = "https://play.google.com/store/apps/developer?id=Example+Developer";
    /**
     * Built once when DefineData is first loaded, from ApiData's domain and directory joined by
     * slashes and ending in the rules page path; later changes to what ApiData returns do not
     * reach this field.
     */
    static final String ruleUrl = ApiData.apiDomain() + "/" + ApiData.apiDirectory() + "/sp/index.html";
    static final Integer zucksAdIndexNativeInfeed = 5;
    static final String zucksAdIdNativeInfeed = "ADXXXXXXXX";

    // 全体設定
    static final Double serverTimeout = 30.0;
    static final Float defaultFontSize = 17.0f;
    static final Float defaultAutoPlaySpeed = 1.0f;
    static final Integer baseReviewCount = 10;
    static final Integer downloadItemCount = 200;
    static final Integer downloadItemCommentCount = 10;
    /**
     * Story and answer have both bounds, 50 to 4000 and 10 to 1000; title, comment, user ID and
     * user name have only a maximum.
     */
    static final Integer maxTitleCount = 24;
    static final Integer maxStoryCount = 4000;
    static final Integer minStoryCount = 50;
    static final Integer maxAnswerCount = 1000;
    static final Integer minAnswerCount = 10;
    static final Integer maxCommentCount = 200;
    static final Integer maxUserIdCount = 10;
    static final Integer maxUserNameCount = 12;
    static final Double locationDistanceFilter = 1000.0;
    /**
     * Written as 60*60*24*14, which is 1,209,600, the number of seconds in fourteen days.
     */
    static final Double chatViewLimitTime = 60.0*60.0*24.0*14.0;

    // 新着更新時刻
    static Integer newTitleUnlockHour() {
        // リリースモード
        if(releaseMode() == Boolean.TRUE) {
            return 16;
        }
        // 開発モード
        return 19;
    }
    /**
     * Read together with newTitleUnlockHour: release gives 16:00 and development 19:41.
     */
    static Integer newTitleUnlockMinute() {
        // リリースモード
        if(releaseMode() == Boolean.TRUE) {
            return 0;
        }
        // 開発モード
        return 41;
    }

    // 列挙定義
    public enum ConstString
    {
        /**
         * Each constant carries display text returned by rawValue(); DefaultUserName is the
         * fallback name the contribution preview shows when an item has no user name.
         */
        Latest("新着一覧"),
        Ranking("ランキング"),
        Contribution("投稿"),
        ContributionForm("投稿フォーム"),
        ContributionPreview("投稿プレビュー"),
        MyPage("マイページ"),
        Rule("利用規約"),
        Config("設定"),
        DefaultUserName("匿名"),
        DefaultUserInheritId("引き継ぎたいユーザーID"),
        DefaultTitle("無題"),
        DefaultStory("本文を入力してください"),
        DefaultAnswer("解説を入力してください"),
        ContributionMessage("ご投稿ありがとうございます。厳正な審査を行うため、公開までお時間をいただく場合がございますので、あらかじめご了承くださいませ。なお、当作品が必ずしも公開されるとは限りません。"),
        LocalNotificationBody1("閲覧注意！新着のお話をチェックしてみよう……");

        private final String constString;
        private ConstString(String str) {
            this.constString = str;
        }
        public String rawValue() {
            return this.constString;
        }
    }

    public enum StoryBoardNameType
    {
        /**
         * Each raw value equals the constant's own name, so rawValue() and name() return the same
         * string here.
         */
        Main("Main"),
        Latest("Latest"),
        LatestAll("LatestAll"),
        LatestUnread("LatestUnread"),
        Ranking("Ranking"),
        RankingTitle("RankingTitle"),
        RankingUser("RankingUser"),
        UserTitle("UserTitle"),
        Contribution("Contribution"),
        ContributionForm("ContributionForm"),
        ContributionPreview("ContributionPreview"),
        MyPage("MyPage"),
        MyPageBookTitle("MyPageBookTitle"),
        MyPageBookUser("MyPageBookUser"),
        MyPageMyTitle("MyPageMyTitle"),
        Detail("Detail"),
        Rule("Rule"),
        Config("Config");

        private final String storyBoardNameType;
        private StoryBoardNameType(String str) {
            this.storyBoardNameType = str;
        }
        public String rawValue() {
            return this.storyBoardNameType;
        }
    }

    public enum StoryBoardId
    {
        /**
         * None maps to an empty string, and the rest append ViewController to the name, except
         * MyPageBookTitle and MyPageBookUser, whose IDs spell out Bookmark, so the IDs cannot be
         * derived from the constant names.
         */
        None(""),
        Main("MainViewController"),
        Latest("LatestViewController"),
        LatestAll("LatestAllViewController"),
        LatestUnread("LatestUnreadViewController"),
        Ranking("RankingViewController"),
        RankingTitle("RankingTitleViewController"),
        RankingUser("RankingUserViewController"),
        UserTitle("UserTitleViewController"),
        Contribution("ContributionViewController"),
        ContributionForm("ContributionFormViewController"),
        ContributionPreview("ContributionPreviewViewController"),
        MyPage("MyPageViewController"),
        MyPageBookTitle("MyPageBookmarkTitleViewController"),
        MyPageBookUser("MyPageBookmarkUserViewController"),
        MyPageMyTitle("MyPageMyTitleViewController"),
        Detail("DetailViewController"),
        Rule("RuleViewController"),
        Config("ConfigViewController");

        private final String storyBoardId;
        private StoryBoardId(String str) {
            this.storyBoardId = str;
        }
        public String rawValue() {
            return this.storyBoardId;
        }
    }

    public enum ApiStatusCode
    {
        /**
         * ApiStatusCode and HTTPStatusCode hold the same values, with None as 0 for no status.
         * rawValue() returns a boxed Integer, and values such as 200 lie outside the cache of
         * small Integers, so compare them with equals() or after unboxing, not with ==.
         */
        Ok(200),
        BadRequest(400),
        AuthenticationFailed(401),
        SystemError(500),
        None(0);

        private final Integer apiStatusCode;
        private ApiStatusCode(Integer code) {
            this.apiStatusCode = code;
        }
        public Integer rawValue() {
            return this.apiStatusCode;
        }
    }

    public enum HTTPStatusCode
    {
        Ok(200),
        BadRequest(400),
        AuthenticationFailed(401),
        SystemError(500),
        None(0);

        private final Integer hTTPStatusCode;
        private HTTPStatusCode(Integer code) {
            this.hTTPStatusCode = code;
        }
        public Integer rawValue() {
            return this.hTTPStatusCode;
        }
    }

    public enum HTTPRequestType
    {
        /**
         * The raw values are the standard upper-case HTTP method names.
         */
        Get("GET"),
        Post("POST"),
        Put("PUT"),
        Delete("DELETE");

        private final String hTTPRequestType;
        private HTTPRequestType(String str) {
            this.hTTPRequestType = str;
        }
        public String rawValue() {
            return this.hTTPRequestType;
        }
    }

    public enum DeviceType
    {
        /**
         * Raw values 0 to 6 equal the ordinals, but they are stored explicitly, so reordering the
         * constants would keep rawValue() stable while ordinal() shifts.
         */
        none(0),
        iPhone4(1),
        iPhone5(2),
        iPhone6(3),
        iPhone6Plus(4),
        iPhoneX(5),
        iPad(6);

        private final Integer deviceType;
        private DeviceType(Integer value) {
            this.deviceType = value;
        }
        public Integer rawValue() {
            return this.deviceType;
        }
    }

    public enum DeviceOSType
    {
        /**
         * Numbering starts at 1, so for both constants rawValue() is one more than ordinal().
         */
        iOS(1),
        Android(2);

        private final Integer deviceOSType;
        private DeviceOSType(Integer value) {
            this.deviceOSType = value;
        }
        public Integer rawValue() {
            return this.deviceOSType;
        }
    }

    /**
     * This is an instance method, so callers need a DefineData object, and it compiles the pattern
     * again on every call.
     */
    Boolean isValidEmail(String strEmailAddress) {

        Pattern mailPattern = Pattern.compile("^(([0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+(\\.[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+)*)|(\"[^\"]*\"))@[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+(\\.[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+)*$");
        Matcher matcher = mailPattern.matcher(strEmailAddress);
        // The ^ and $ anchors tie the match to the start and end of the input, so find() does not
        // accept an address that only sits inside longer text.
        return matcher.find();
    }


}
