/*
 * Holds one question-frame record (title, story, answer, poster, five per-star review counts,
 * flags) together with its comment lists, and exchanges it with the server through UploadTask.
 * Each api method builds a form-style parameter string that starts with the API key as
 * request_code and hands it, with the URI, to a new UploadTask whose listener comes from the
 * matching private factory. That listener parses the JSON reply, writes results back into this
 * same instance, and reports through NotificationCenter, posting showError on a null reply or any
 * exception. Comment paging shares itemComments, itemCommentLastId and itemCommentLastTime, and
 * marks "more to load" with a trailing placeholder comment whose number is empty; each page
 * handler removes that placeholder before appending. Ranking comments are first fetched into
 * itemRankingComments, and updateGetItemRankingCommentList then reveals them in itemComments one
 * page at a time.
 */
package com.dorretia.imikorg;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable, and every data field is public, so screens and the async listeners below read and
 * write the fields directly rather than through accessors.
 */
public class Item implements Serializable {

    /**
     * 質問枠のステータス
     */
    public enum ItemStatus {
        /**
         * Only the raw Integer values 0 to 3 are stored, in itemStatus, never the enum itself; the
         * string constructor maps "OK", "NG" and "HL" onto the first three, and ItemUp is not
         * produced anywhere in this class.
         */
        ItemOk      (0),
        ItemNg      (1),
        ItemHl      (2),
        ItemUp      (3);
        //------------------------------
        private final Integer  itemStatus;

        /**
         * Binds each constant to its raw value, which rawValue returns for storage in itemStatus.
         */
        ItemStatus(Integer status) { this.itemStatus = status; }

        public Integer rawValue() { return itemStatus; }
    }

    /**
     * Java serialization compares this value when reading an instance back, so a stored instance
     * written under a different value is rejected.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 質問枠のデータ
     */
    public Integer itemNumber;                    // 質問枠の番号
    public String itemTitleId;                   // 質問枠のID
    public String itemTitle;                     // 質問枠のタイトル
    public String itemStory;                     // 質問枠のストーリー
    public String itemAnswer;                    // 質問枠の答え
    public String itemUserId;                    // 投稿者のユーザーID
    public String itemUserName;                  // 投稿者のユーザー名
    public Integer itemReviewCount1;              // 質問枠のレビュー（★１）
    public Integer itemReviewCount2;              // 質問枠のレビュー（★２）
    public Integer itemReviewCount3;              // 質問枠のレビュー（★３）
    public Integer itemReviewCount4;              // 質問枠のレビュー（★４）
    public Integer itemReviewCount5;              // 質問枠のレビュー（★５）
    public Integer itemReadCount;                 // 質問枠の閲覧数
    public String itemTime;                      // 質問枠の投稿時間
    /**
     * Holds an ItemStatus rawValue (0 to 3), not an ItemStatus, so comparisons must go through
     * rawValue().
     */
    public Integer itemStatus;                    // 質問枠のステータス
    public Boolean itemNewFlag;                   // 質問枠の新着フラグ
    public Boolean itemRecomFlag;                 // 質問枠の注目フラグ
    public Boolean itemReadFlag;                  // 質問枠の既読フラグ
    /**
     * Set to the weighted star mean only by the full constructor; the copy methods carry it over
     * as is and never recompute it from the counts.
     */
    public Float itemStarRating;                 // 質問枠の評価（レビューがなければ０）
    /**
     * Sum of the five star counts, used as the divisor of the star mean; zero means no reviews.
     */
    public Integer itemTotalReviewCount;          // 質問枠の総レビュー数
    /**
     * Shown comments; during paging the last element may be a placeholder whose comNumber is
     * empty, which every page handler strips before adding more.
     */
    public ArrayList<ItemComment> itemComments;   // 質問枠のコメントを保存する
    /**
     * Taken from the last real comment after each page and sent as last_id on the next request;
     * empty means start from the first page.
     */
    public String itemCommentLastId;             // 質問枠の最終コメントID
    public String itemCommentLastTime;           // 質問枠の最終コメント時間
    /**
     * Full list of fetched ranking comments; in ranking mode itemComments holds a leading slice of
     * it, which updateGetItemRankingCommentList extends page by page.
     */
    public ArrayList<ItemComment> itemRankingComments;  // 質問枠の人気コメントを保存する

    /**
     * 質問枠のデータ構造（デフォルトコンストラクタ）
     */
    Item() {
        // パラメータを初期化する
        this.itemNumber     = 0;
        // Strings start empty rather than null because the copy methods and the api methods call
        // length() and equals() on them.
        this.itemTitleId    = "";
        this.itemTitle      = "";
        this.itemStory      = "";
        this.itemAnswer     = "";
        this.itemUserId     = "";
        this.itemUserName   = "";
        this.itemReviewCount1 = 0;
        this.itemReviewCount2 = 0;
        this.itemReviewCount3 = 0;
        this.itemReviewCount4 = 0;
        this.itemReviewCount5 = 0;
        this.itemReadCount  = 0;
        this.itemTime       = "";
        // Status defaults to the raw value of ItemHl, 2, which is also what the string constructor
        // falls back to.
        this.itemStatus     = ItemStatus.ItemHl.rawValue();
        this.itemNewFlag    = false;
        this.itemRecomFlag  = false;
        this.itemReadFlag   = false;
        this.itemStarRating = 0.0f;
        // All five counts are zero here, so the total is 0 and the star rating stays 0.0, matching
        // the no-review case of the full constructor.
        this.itemTotalReviewCount = itemReviewCount1+ itemReviewCount2+ itemReviewCount3+ itemReviewCount4+ itemReviewCount5;
        this.itemComments   = new ArrayList<ItemComment>();
        this.itemCommentLastId = "";
        this.itemCommentLastTime = "";
        this.itemRankingComments = new ArrayList<ItemComment>();
    }

    /**
     * 質問枠のデータ構造（コンストラクタ）
     * @param number    質問枠の番号
     * @param titleId   質問枠のID
     * @param title     質問枠のタイトル
     * @param story     質問枠のストーリー
     * @param answer    質問枠の答え
     * @param userId    投稿者のユーザーID
     * @param userName  投稿者のユーザー名
     * @param review1   質問枠のレビュー（★１）
     * @param review2   質問枠のレビュー（★２）
     * @param review3   質問枠のレビュー（★３）
     * @param review4   質問枠のレビュー（★４）
     * @param review5   質問枠のレビュー（★５）
     * @param readCount 質問枠の閲覧数
     * @param time      質問枠の投稿時間
     * @param status    質問枠のステータス
     * @param newFlag   質問枠の新着フラグ
     * @param readFlag  質問枠の既読フラグ
     */
    Item(Integer number, String titleId, String title, String story, String answer, String userId, String userName,
                Integer review1, Integer review2, Integer review3, Integer review4, Integer review5,
                Integer readCount, String time, String status, String newFlag, Boolean readFlag) {
        // パラメータを設定する
        this.itemNumber     = number;
        // Values are stored as given; the Integer counts are unboxed later in the total, so a null
        // count throws a NullPointerException there.
        this.itemTitleId    = titleId;
        this.itemTitle      = title;
        this.itemStory      = story;
        this.itemAnswer     = answer;
        this.itemUserId     = userId;
        this.itemUserName   = userName;
        this.itemReviewCount1 = review1;
        this.itemReviewCount2 = review2;
        this.itemReviewCount3 = review3;
        this.itemReviewCount4 = review4;
        this.itemReviewCount5 = review5;
        this.itemReadCount  = readCount;
        this.itemTime       = time;
        // Starts at 2 and is overwritten only for the exact strings "OK" (0), "NG" (1) and "HL"
        // (2); any other string keeps 2, and a null status throws at equals().
        this.itemStatus     = ItemStatus.ItemHl.rawValue();
        if (status.equals("OK")) {
            this.itemStatus = ItemStatus.ItemOk.rawValue();
        } else if (status.equals("NG")) {
            this.itemStatus = ItemStatus.ItemNg.rawValue();
        } else if (status.equals("HL")) {
            this.itemStatus = ItemStatus.ItemHl.rawValue();
        }
        // Only "Y" sets the new flag; "N" and any other value leave it false.
        this.itemNewFlag = false;
        if (newFlag.equals("Y")) {
            this.itemNewFlag = true;
        } else if (newFlag.equals("N")) {
            this.itemNewFlag = false;
        }
        // The attention flag has no parameter here; it starts false and can later only be raised
        // by the copy methods.
        this.itemRecomFlag  = false;
        this.itemReadFlag   = readFlag;
        this.itemStarRating = 0.0f;
        this.itemTotalReviewCount = this.itemReviewCount1 + this.itemReviewCount2 + this.itemReviewCount3 + this.itemReviewCount4 + this.itemReviewCount5;
        // The zero check avoids computing 0/0, which in float arithmetic yields NaN instead of a
        // rating.
        if (this.itemTotalReviewCount > 0) {
            // Weighted mean of the star counts: with counts 1, 0, 0, 2, 1 the total is 4 and the
            // weighted sum 1*1 + 4*2 + 5*1 = 14, giving 14 / 4 = 3.5.
            this.itemStarRating = (this.itemReviewCount1 * 1.0f + this.itemReviewCount2 * 2.0f + this.itemReviewCount3 * 3.0f
                    + this.itemReviewCount4 * 4.0f + this.itemReviewCount5 * 5.0f) / this.itemTotalReviewCount;
        } else {
            this.itemStarRating = 0.0f;
        }
        this.itemComments   = new ArrayList<ItemComment>();
        this.itemCommentLastId = "";
        this.itemCommentLastTime = "";
        this.itemRankingComments = new ArrayList<ItemComment>();
    }

    /**
     * 詳細データをコピーする（浅いコピー）
     * @param item  コピーするオブジェクト
     */
    void shallowCopy(Item item) {
        // Copies every detail field from item except itemNumber, so this instance keeps its own
        // position number while taking the newer server data.
        this.itemTitleId    = item.itemTitleId;
        this.itemTitle      = item.itemTitle;
        // Story and answer are only taken from item when this instance's own value is empty, so
        // text already downloaded by apiGetItemStory is not replaced by an empty list entry.
        if ((this.itemStory.length() == 0) || (this.itemStory.equals("")) || (this.itemStory.isEmpty())) {
            this.itemStory = item.itemStory;
        }
        if ((this.itemAnswer.length() == 0) || (this.itemAnswer.equals("")) || (this.itemAnswer.isEmpty())) {
            this.itemAnswer = item.itemAnswer;
        }
        this.itemUserId     = item.itemUserId;
        this.itemUserName   = item.itemUserName;
        this.itemReviewCount1 = item.itemReviewCount1;
        this.itemReviewCount2 = item.itemReviewCount2;
        this.itemReviewCount3 = item.itemReviewCount3;
        this.itemReviewCount4 = item.itemReviewCount4;
        this.itemReviewCount5 = item.itemReviewCount5;
        // The total and the star rating are copied rather than recomputed, so they stay consistent
        // with the copied counts only if item's were.
        this.itemTotalReviewCount = item.itemTotalReviewCount;
        this.itemReadCount  = item.itemReadCount;
        this.itemTime       = item.itemTime;
        this.itemStatus     = item.itemStatus;
        this.itemNewFlag    = item.itemNewFlag;
        // The attention flag is only ever raised here, never cleared: if item's flag is false this
        // instance keeps whatever it had.
        if (item.itemRecomFlag) {
            this.itemRecomFlag = item.itemRecomFlag;
        }
        this.itemReadFlag   = item.itemReadFlag;
        this.itemStarRating = item.itemStarRating;
        // The lists are assigned by reference, so afterwards both objects share the same ArrayList
        // instances and a clear or add through either one is seen by both.
        this.itemComments = item.itemComments;
        this.itemCommentLastId = item.itemCommentLastId;
        this.itemCommentLastTime = item.itemCommentLastTime;
        this.itemRankingComments = item.itemRankingComments;
    }

    /**
     * 詳細データをコピーする（浅いコピー、新着フラグは双方で維持する）
     * @param item  コピーするオブジェクト
     */
    void shallowCopyForNew(Item item) {
        // Same copy as shallowCopy, including the shared comment lists and the sticky attention
        // flag, except that the new flag is merged in both directions.
        this.itemTitleId    = item.itemTitleId;
        this.itemTitle      = item.itemTitle;
        if ((this.itemStory.length() == 0) || (this.itemStory.equals("")) || (this.itemStory.isEmpty())) {
            this.itemStory = item.itemStory;
        }
        if ((this.itemAnswer.length() == 0) || (this.itemAnswer.equals("")) || (this.itemAnswer.isEmpty())) {
            this.itemAnswer = item.itemAnswer;
        }
        this.itemUserId     = item.itemUserId;
        this.itemUserName   = item.itemUserName;
        this.itemReviewCount1 = item.itemReviewCount1;
        this.itemReviewCount2 = item.itemReviewCount2;
        this.itemReviewCount3 = item.itemReviewCount3;
        this.itemReviewCount4 = item.itemReviewCount4;
        this.itemReviewCount5 = item.itemReviewCount5;
        this.itemTotalReviewCount = item.itemTotalReviewCount;
        this.itemReadCount  = item.itemReadCount;
        this.itemTime       = item.itemTime;
        this.itemStatus     = item.itemStatus;
        // Merge of the new flag: if item's flag is true it is copied here, and if only this one is
        // true it is written back into item, so both end true when either was true; two false
        // flags stay false.
        if (item.itemNewFlag) {
            this.itemNewFlag = item.itemNewFlag;
        } else if (this.itemNewFlag){
            item.itemNewFlag = this.itemNewFlag;
        }
        if (item.itemRecomFlag) {
            this.itemRecomFlag = item.itemRecomFlag;
        }
        this.itemReadFlag   = item.itemReadFlag;
        this.itemStarRating = item.itemStarRating;
        this.itemComments = item.itemComments;
        this.itemCommentLastId = item.itemCommentLastId;
        this.itemCommentLastTime = item.itemCommentLastTime;
        this.itemRankingComments = item.itemRankingComments;
    }

    /**
     * 質問枠が持つコメントリストをクリアする
     */
    void clearCommentList() {
        // Resets the paging cursor too, so the next latest or ranking download sends last_id=0 and
        // an empty last_time and starts again from the first page.
        this.itemComments.clear();
        this.itemCommentLastId = "";
        this.itemCommentLastTime = "";
    }

    /**
     * 質問枠が持つ人気コメントリストをクリアする
     */
    void clearRankingCommentList() {
        // Only the ranking list is cleared; itemComments and the cursor fields keep their
        // contents, so clearCommentList is needed as well to restart ranking paging.
        this.itemRankingComments.clear();
    }

    /**
     * 質問枠のストーリーをダウンロードする
     * @param uri       リクエストURI
     */
    void apiGetItemStory(String uri) {
        // パラメータを設定する
        String urlParam = "request_code=" + ApiData.apiKey();
        // The title ID is appended without URL encoding, unlike the free text sent by the comment
        // and contribution uploads.
        urlParam += "&title_id="+this.itemTitleId;
        // ストーリーを取得する
        UploadTask uploadTask = new UploadTask();
        uploadTask.setListener(completeGetItemStory());
        // The request runs through UploadTask, and the reply reaches the listener's onSuccess,
        // which may run after this method has returned; callers learn the outcome from the posted
        // notification, not from a return value.
        uploadTask.execute(uri, urlParam);
    }
    /**
     * Stores the downloaded story and answer into this instance and then posts
     * completeGetItemStory; a missing key makes getString throw, which ends in showError instead.
     */
    private UploadTask.Listener completeGetItemStory() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                // The do-while(false) block gives the null check a break that skips the parsing
                // without nesting the rest in an else.
                do {
                    // エラーが発生したらダイアログ表示
                    if (response == null) {
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                        break;
                    }
                    // データを取得する
                    try {
                        // JSONデータを解析する
                        JSONObject jsonRoot = new JSONObject(response);
                        //-------------------------------------------------------
                        // ストーリーと答えを保存する
                        String titleId = jsonRoot.getString("title_id");
                        // An empty title_id in the reply leaves story and answer unchanged, yet
                        // completion is still posted, so listeners cannot tell this case apart
                        // from a successful update.
                        if ((titleId.length() != 0) && (!titleId.equals("")) && (!titleId.isEmpty())) {
                            itemStory = jsonRoot.getString("story");
                            itemAnswer = jsonRoot.getString("answer");
                        }
                        // ダウンロード完了を通知する
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.completeGetItemStory(), null, null);
                    } catch (Exception ex) {
                        // エラーが発生したらダイアログ表示
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                    }
                } while(false);
            }
        };
    }

    /**
     * 質問枠のコメントの最新リストをダウンロード
     * @param uri       リクエストURI
     */
    void apiGetItemLatestCommentList(String uri) {
        // パラメータを設定する
        String urlParam = "request_code=" + ApiData.apiKey();
        urlParam += "&title_id="+this.itemTitleId;
        // The cursor falls back to last_id=0 and an empty last_time when no page has been loaded;
        // for example a fresh item sends
        // request_code=K&title_id=T&last_id=0&last_time=&download_count=N.
        if ((this.itemCommentLastId.length() != 0) && (!this.itemCommentLastId.equals("")) && (!this.itemCommentLastId.isEmpty())) {
            urlParam += "&last_id="+this.itemCommentLastId;
        } else {
            urlParam += "&last_id="+"0";
        }
        if ((this.itemCommentLastTime.length() != 0) && (!this.itemCommentLastTime.equals("")) && (!this.itemCommentLastTime.isEmpty())) {
            urlParam += "&last_time="+this.itemCommentLastTime;
        } else {
            urlParam += "&last_time="+"";
        }
        // The page size sent to the server is the same DefineData.downloadItemCommentCount that
        // the handler uses to decide on the placeholder.
        urlParam += "&download_count="+DefineData.downloadItemCommentCount;
        // コメントを取得する
        UploadTask uploadTask = new UploadTask();
        uploadTask.setListener(completeGetItemLatestCommentList());
        uploadTask.execute(uri, urlParam);
    }
    /**
     * Appends one page of comments to itemComments, moves the paging cursor to the last received
     * comment, re-adds the placeholder when more may follow, and posts completion with value true.
     */
    private UploadTask.Listener completeGetItemLatestCommentList() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                do {
                    // エラーが発生したらダイアログ表示
                    if (response == null) {
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                        break;
                    }
                    // データを取得する
                    try {
                        // JSONデータを解析する
                        JSONObject jsonRoot = new JSONObject(response);
                        //-------------------------------------------------------
                        // コメントを取得する
                        Boolean result = jsonRoot.getBoolean("result");
                        // The output array is read before result is checked, so a reply without
                        // output goes to showError even when result is false.
                        JSONArray jsonOutputs = jsonRoot.getJSONArray("output");
                        // リストの最後の暫定コメントを削除する
                        if ((itemComments.size() > 0) && (itemComments.get(itemComments.size()-1).comNumber.equals(""))) {
                            itemComments.remove(itemComments.size() - 1);
                        }
                        //-----------
                        // 取得したコメント数を取得する
                        Integer downloadCount = 0;
                        // Every entry needs all eleven keys; one missing key throws a
                        // JSONException, which skips the rest of the page and posts showError,
                        // leaving the comments added so far in the list.
                        for(int j=0; j<jsonOutputs.length(); j++) {
                            JSONObject jsonOutput = jsonOutputs.getJSONObject(j);
                            ItemComment comment = new ItemComment(
                                    jsonOutput.getString("number"),
                                    jsonOutput.getString("title_id"),
                                    jsonOutput.getInt("user_number"),
                                    jsonOutput.getString("user_id"),
                                    jsonOutput.getString("user_name"),
                                    jsonOutput.getBoolean("anonymous_comment"),
                                    jsonOutput.getString("comment"),
                                    jsonOutput.getInt("like_count"),
                                    jsonOutput.getInt("report_count"),
                                    jsonOutput.getString("create_time"),
                                    jsonOutput.getString("status"));
                            // コメントを格納する
                            itemComments.add(comment);
                            downloadCount += 1;
                        }
                        // 最後のコメントIDと時間を保存する
                        if (itemComments.size() > 0) {
                            // The placeholder is not in the list at this point, so the cursor
                            // comes from a real comment; when nothing was ever received the cursor
                            // keeps its previous value.
                            ItemComment comment = itemComments.get(itemComments.size() - 1);
                            itemCommentLastId = comment.comNumber;
                            itemCommentLastTime = comment.comTime;
                        }
                        //-----------
                        // コメントを取得できた場合、リストの最後に追加読み込み用の暫定コメントを追加する
                        if (result) {
                            // A placeholder is added whenever this page brought any comment or
                            // exactly a full page: with a page size of 20, receiving 5 still adds
                            // it, the next request returns 0, and only then does the list end
                            // without one.
                            if ((DefineData.downloadItemCommentCount == downloadCount) || (downloadCount != 0)) {
                                // The empty first argument is the empty comNumber that all
                                // placeholder checks in this class test for.
                                ItemComment comment = new ItemComment("", "", 0, "", "", false, "", 0, 0, "", "OK");
                                itemComments.add(comment);
                            }
                        }
                        // ダウンロード完了を通知する
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.completeGetItemLatestCommentList(), "value", true);
                    } catch (Exception ex) {
                        // エラーが発生したらダイアログ表示
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                    }
                } while(false);
            }
        };
    }

    /**
     * 人気コメントをコメントセットへ反映する
     */
    void updateGetItemRankingCommentList() {
        // 最後に追加した暫定コメントを削除する
        if ((itemComments.size() > 0) && (itemComments.get(itemComments.size() - 1).comNumber.equals(""))) {
            // Works only on lists already in memory, with no request; the placeholder is removed
            // first so that comCount counts real comments only.
            itemComments.remove(itemComments.size() - 1);
        }

        // 人気コメントリストから、コメントリストへ変更を反映する
        Integer comCount = itemComments.size();
        // Copying starts at index comCount, which relies on itemComments holding the first entries
        // of itemRankingComments in the same order.
        Integer downloadCount = 0;
        for (int j=comCount; j<itemRankingComments.size(); j++) {
            ItemComment comment = itemRankingComments.get(j);
            // The check comes before the add, so at most one page is moved per call. Example with
            // a page of 20 and 45 ranking comments: 20 shown becomes 40 plus a placeholder, and
            // the next call adds the last 5 with no placeholder.
            if (downloadCount >= DefineData.downloadItemCommentCount) break;
            itemComments.add(comment);
            downloadCount += 1;
        }
        // 最後のコメントIDと時間を保存する
        if (itemComments.size() > 0) {
            // The cursor is updated here as well, although ranking pages are revealed from memory
            // and not requested with it.
            ItemComment comment = itemComments.get(itemComments.size() - 1);
            itemCommentLastId = comment.comNumber;
            itemCommentLastTime = comment.comTime;
        }
        // 未反映の人気コメントが残っている場合、リストの最後に追加読み込み用の暫定コメントを追加する
        if (itemComments.size() < itemRankingComments.size()) {
            // Only while ranking comments remain undisplayed does the list end with a placeholder,
            // which is what offers the next page.
            if ((DefineData.downloadItemCommentCount == downloadCount) || (downloadCount != 0)) {
                ItemComment comment = new ItemComment("", "", 0, "", "", false, "", 0, 0, "", "OK");
                itemComments.add(comment);
            }
        }
        // 反映完了を通知する
        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                , NotificationData.completeGetItemRankingCommentList(), null, null);
    }
    /**
     * 質問枠のコメントの人気リストをダウンロード
     * @param uri           リクエストURI
     */
    void apiGetItemRankingCommentList(String uri) {
        // パラメータを設定する
        String urlParam = "request_code=" + ApiData.apiKey();
        // Sends the same cursor and page-size parameters as the latest-comment request, built from
        // the same shared fields.
        urlParam += "&title_id="+this.itemTitleId;
        if ((this.itemCommentLastId.length() != 0) && (!this.itemCommentLastId.equals("")) && (!this.itemCommentLastId.isEmpty())) {
            urlParam += "&last_id="+this.itemCommentLastId;
        } else {
            urlParam += "&last_id="+"0";
        }
        if ((this.itemCommentLastTime.length() != 0) && (!this.itemCommentLastTime.equals("")) && (!this.itemCommentLastTime.isEmpty())) {
            urlParam += "&last_time="+this.itemCommentLastTime;
        } else {
            urlParam += "&last_time="+"";
        }
        urlParam += "&download_count="+DefineData.downloadItemCommentCount;
        // 人気コメントを取得する
        UploadTask uploadTask = new UploadTask();
        uploadTask.setListener(completeGetItemRankingCommentList());
        uploadTask.execute(uri, urlParam);
    }
    /**
     * Stores every received comment in itemRankingComments but shows only up to one page of them
     * in itemComments; when result is false nothing is changed and no notification at all is
     * posted.
     */
    private UploadTask.Listener completeGetItemRankingCommentList() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                do {
                    // エラーが発生したらダイアログ表示
                    if (response == null) {
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                        break;
                    }
                    // データを取得する
                    try {
                        // JSONデータを解析する
                        JSONObject jsonRoot = new JSONObject(response);
                        //-------------------------------------------------------
                        // コメントを取得する
                        Boolean result = jsonRoot.getBoolean("result");
                        if (result) {
                            JSONArray jsonOutputs = jsonRoot.getJSONArray("output");
                            // リストの最後の暫定コメントを削除する
                            if ((itemComments.size() > 0) && (itemComments.get(itemComments.size()-1).comNumber.equals(""))) {
                                // The placeholder is removed before new comments are added, as in
                                // the latest-comment handler.
                                itemComments.remove(itemComments.size() - 1);
                            }
                            //-----------
                            // 取得したコメント数を取得する
                            Integer downloadCount = 0;
                            for(int j=0; j<jsonOutputs.length(); j++) {
                                JSONObject jsonOutput = jsonOutputs.getJSONObject(j);
                                ItemComment comment = new ItemComment(
                                        jsonOutput.getString("number"),
                                        jsonOutput.getString("title_id"),
                                        jsonOutput.getInt("user_number"),
                                        jsonOutput.getString("user_id"),
                                        jsonOutput.getString("user_name"),
                                        jsonOutput.getBoolean("anonymous_comment"),
                                        jsonOutput.getString("comment"),
                                        jsonOutput.getInt("like_count"),
                                        jsonOutput.getInt("report_count"),
                                        jsonOutput.getString("create_time"),
                                        jsonOutput.getString("status"));
                                // 表示コメントへ格納する
                                if (itemComments.size() < DefineData.downloadItemCommentCount) {
                                    // The limit applies to the total size of itemComments, not to
                                    // this reply alone, so once a page is shown further ranking
                                    // comments go only into itemRankingComments.
                                    itemComments.add(comment);
                                    downloadCount += 1;
                                }
                                // 人気コメントへ格納する
                                itemRankingComments.add(comment);
                            }
                            // 最後のコメントIDと時間を保存する
                            if (itemComments.size() > 0) {
                                // The cursor points at the last shown comment, not the last
                                // ranking comment received.
                                ItemComment comment = itemComments.get(itemComments.size() - 1);
                                itemCommentLastId = comment.comNumber;
                                itemCommentLastTime = comment.comTime;
                            }
                            //-----------
                            // 未表示の人気コメントが残っている場合、リストの最後に追加読み込み用の暫定コメントを追加する
                            if (itemComments.size() < itemRankingComments.size()) {
                                // When a placeholder is added, completion is posted twice, first
                                // with value true here and then with value false below; without a
                                // placeholder only the false post is made.
                                if ((DefineData.downloadItemCommentCount == downloadCount) || (downloadCount != 0)) {
                                    ItemComment comment = new ItemComment("", "", 0, "", "", false, "", 0, 0, "", "OK");
                                    itemComments.add(comment);
                                    // ダウンロード完了を通知する（未表示の人気コメントが残っている場合）
                                    NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                            , NotificationData.completeGetItemRankingCommentList(), "value", true);
                                }
                            }
                            // ダウンロード完了を通知する
                            NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                    , NotificationData.completeGetItemRankingCommentList(), "value", false);
                        }
                    } catch (Exception ex) {
                        // エラーが発生したらダイアログ表示
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                    }
                } while(false);
            }
        };
    }

    /**
     * Free text is escaped for the form body, as User.apiSendUserName does.
     */
    private static String encodeParam(String text) {
        // Encodes text as application/x-www-form-urlencoded UTF-8, so spaces become '+' and
        // reserved characters are percent-escaped, e.g. "a b&c" becomes "a+b%26c".
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this fallback, which returns
            // the text unencoded, is not reached in practice.
            return text;
        }
    }

    /**
     * 質問枠へコメントを送信する
     * @param uri           リクエストURI
     * @param comment       送信するコメント
     */
    void apiSendItemComment(String uri, String comment) {
        // パラメータを設定する
        String urlParam = "request_code=" + ApiData.apiKey();
        urlParam += "&title_id="+this.itemTitleId;
        // The comment text is encoded so that characters such as '&' or '=' in it cannot split or
        // add form parameters.
        urlParam += "&comment="+encodeParam(comment);
        // The sender is the signed-in user from AppManager, not this item's poster in itemUserId.
        urlParam += "&user_id="+AppManager.sharedManager().user.userId;
        urlParam += "&device_type="+"Android";
        // コメントを送信する
        UploadTask uploadTask = new UploadTask();
        uploadTask.setListener(completeSendItemComment());
        uploadTask.execute(uri, urlParam);
    }
    /**
     * Reports the server's result as the boolean value of completeSendItemComment; the local
     * comment lists are not changed, so a sent comment appears only after a later download.
     */
    private UploadTask.Listener completeSendItemComment() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                do {
                    // エラーが発生したらダイアログ表示
                    if (response == null) {
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                        break;
                    }
                    // データを取得する
                    try {
                        // JSONデータを解析する
                        JSONObject jsonRoot = new JSONObject(response);
                        // 結果を取得する
                        Boolean result = jsonRoot.getBoolean("result");
                        if (result) {
                            // 送信完了を通知する（結果がtrueの場合）
                            NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                    , NotificationData.completeSendItemComment(), "value", true);
                        } else {
                            // 送信完了を通知する（結果がfalseの場合）
                            NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                    , NotificationData.completeSendItemComment(), "value", false);
                        }
                    } catch (Exception ex) {
                        // エラーが発生したらダイアログ表示
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                    }
                } while(false);
            }
        };
    }

    /**
     * 質問枠の質問・理由を読んだ｜閲覧履歴のアップロード
     * @param uri           リクエストURI
     */
    void apiSendItemRead(String uri) {
        // パラメータを設定する
        String urlParam = "request_code=" + ApiData.apiKey();
        urlParam += "&title_id="+this.itemTitleId;
        // 質問枠の既読をサーバーへ送信する
        UploadTask uploadTask = new UploadTask();
        uploadTask.setListener(completeSendItemRead());
        uploadTask.execute(uri, urlParam);
    }
    /**
     * Marks the item read locally only when the server confirms; on a false result the read flag
     * keeps its previous value.
     */
    private UploadTask.Listener completeSendItemRead() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                do {
                    // エラーが発生したらダイアログ表示
                    if (response == null) {
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                        break;
                    }
                    // データを取得する
                    try {
                        // JSONデータを解析する
                        JSONObject jsonRoot = new JSONObject(response);
                        // 結果を取得する
                        Boolean result = jsonRoot.getBoolean("result");
                        // Setting the flag before posting lets listeners that react to the
                        // notification already see the item as read.
                        if (result) {
                            // 未読/既読のフラグを変更する
                            itemReadFlag = true;
                            // 送信完了を通知する（結果がtrueの場合）
                            NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                    , NotificationData.completeSendItemRead(), "value", true);
                        } else {
                            // 送信完了を通知する（結果がfalseの場合）
                            NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                    , NotificationData.completeSendItemRead(), "value", false);
                        }
                    } catch (Exception ex) {
                        // エラーが発生したらダイアログ表示
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                    }
                } while(false);
            }
        };
    }

    /**
     * 質問枠のレビュー(星の数)をサーバーへ送信する
     * @param uri       リクエストURI
     * @param newReview 質問枠のレビュー（新評価）
     * @param oldReview 質問枠のレビュー（旧評価）
     */
    void apiSendItemReview(String uri, Integer newReview, Integer oldReview) {
        // パラメータを設定する
        String urlParam = "request_code=" + ApiData.apiKey();
        urlParam += "&title_id="+this.itemTitleId;
        // The user ID sent is the reviewing user's, as for a comment.
        urlParam += "&user_id="+AppManager.sharedManager().user.userId;
        // Both ratings are concatenated as they are, so a null Integer is sent as the text "null";
        // the local counts, total and star rating are not updated by this upload.
        urlParam += "&new_review="+newReview;
        urlParam += "&old_review="+oldReview;
        // 質問枠のレビューをサーバーへ送信する
        UploadTask uploadTask = new UploadTask();
        uploadTask.setListener(completeSendItemReview());
        uploadTask.execute(uri, urlParam);
    }
    /**
     * Posts completeSendItemReview with no value whether the result is true or false; only a
     * missing result key or an unparsable reply leads to showError.
     */
    private UploadTask.Listener completeSendItemReview() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                do {
                    // エラーが発生したらダイアログ表示
                    if (response == null) {
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                        break;
                    }
                    // データを取得する
                    try {
                        // JSONデータを解析する
                        JSONObject jsonRoot = new JSONObject(response);
                        // 結果を取得する（結果に関わらず完了を通知する）
                        Boolean result = jsonRoot.getBoolean("result");
                        // 送信完了を通知する
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.completeSendItemReview(), null, null);

                    } catch (Exception ex) {
                        // エラーが発生したらダイアログ表示
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                    }
                } while(false);
            }
        };
    }

    /**
     * 質問枠の質問と理由を投稿する
     * @param uri       リクエストURI
     */
    void apiSendItemContribution(String uri) {
        // パラメータを設定する
        String urlParam = "request_code=" + ApiData.apiKey();
        // The poster is taken from this item's itemUserId, not from AppManager as in the comment
        // upload, and no title_id is sent; the server returns the new one.
        urlParam += "&user_id="+this.itemUserId;
        // Title, story and answer are free text and so go through encodeParam.
        urlParam += "&title="+encodeParam(this.itemTitle);
        urlParam += "&story="+encodeParam(this.itemStory);
        urlParam += "&answer="+encodeParam(this.itemAnswer);
        // 質問枠を投稿する
        UploadTask uploadTask = new UploadTask();
        uploadTask.setListener(completeSendItemContribution());
        uploadTask.execute(uri, urlParam);
    }
    /**
     * Both branches post the returned title_id as a string, so listeners get the same notification
     * for a true and a false result; a reply without title_id throws and posts showError instead.
     */
    private UploadTask.Listener completeSendItemContribution() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                do {
                    // エラーが発生したらダイアログ表示
                    if (response == null) {
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                        break;
                    }
                    // データを取得する
                    try {
                        // JSONデータを解析する
                        JSONObject jsonRoot = new JSONObject(response);
                        // 結果を取得する
                        Boolean result = jsonRoot.getBoolean("result");
                        if (result) {
                            // 投稿完了を通知する（結果がtrueの場合）
                            NotificationCenter.sharedDefault().postString(MyContext.getInstance().applicationContext
                                    , NotificationData.completeSendItemContribution(), "value", jsonRoot.getString("title_id"));
                        } else {
                            // 投稿完了を通知する（結果がfalseの場合）
                            NotificationCenter.sharedDefault().postString(MyContext.getInstance().applicationContext
                                    , NotificationData.completeSendItemContribution(), "value", jsonRoot.getString("title_id"));
                        }
                    } catch (Exception ex) {
                        // エラーが発生したらダイアログ表示
                        NotificationCenter.sharedDefault().postBoolean(MyContext.getInstance().applicationContext
                                , NotificationData.showError(), null, null);
                    }
                } while(false);
            }
        };
    }

}
