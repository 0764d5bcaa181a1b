/*
 * Keeps the app's theme lists in static fields and keeps them in step with the server and with
 * on-device storage. Each api* method builds a form-style parameter string: the request code, plus
 * a paging cursor and download_count for every list except ranking. It hands that string and a
 * path to an UploadTask. The task's listener parses the JSON reply, appends the parsed items,
 * refreshes same-title entries in the other lists, adds ad and placeholder entries for some lists,
 * and posts a NotificationCenter event. Only the contribution and bookmark lists are written
 * through SaveData. The static fields stay null until an ItemManager is constructed, so
 * construction must come first.
 */
package com.dorretia.imikorg;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so every instance reads and writes the same lists, and constructing a
 * second instance replaces all of them with fresh or reloaded lists.
 */
public final class ItemManager {
    
    // 最新テーマデータ
    static ArrayList<Item> latestItems;
    /**
     * Paging cursor for the latest list: the title id and itemTime of the list's last entry after
     * the previous reply. It is empty after construction and after clearLatestItems.
     */
    static String latestLastId;
    static String latestLastTime;
    /**
     * Unread latest list. Its listener appends only titles that SaveData.loadRead reports as
     * unread, plus up to two inserted entries flagged itemRecomFlag.
     */
    static ArrayList<Item> latestUnreadItems;
    /**
     * Cursor pair for the unread list, kept the same way as latestLastId and latestLastTime, so
     * the two lists page independently.
     */
    static String latestUnreadLastId;
    static String latestUnreadLastTime;
    
    // ランキングテーマデータ
    static ArrayList<Item> rankingItems;
    
    // コントリビューション用テーマデータ
    static ArrayList<Item> contributionItems;
    
    // ユーザテーマデータ
    static ArrayList<Item> userItems;
    /**
     * Cursor pair for the user list; the user and my lists each keep their own, so paging one
     * never moves the other.
     */
    static String userLastId;
    static String userLastTime;
    
    // ブックマークテーマデータ
    static ArrayList<Item> bookmarkItems;

    // マイテーマデータ
    static ArrayList<Item> myItems;
    /**
     * Cursor for the my list; myItems, myLastId and myLastTime are reset together by clearMyItems
     * and by the constructor.
     */
    static String myLastId;
    static String myLastTime;
    
    // イニシャライザ
    ItemManager() {
        
        // 最新テーマデータ
        latestItems = new ArrayList<Item>();
        // Empty strings mean no page has been loaded yet. The request builders send last_id=0 for
        // them, and the listeners treat an empty id as the first update.
        latestLastId = "";
        latestLastTime = "";
        latestUnreadItems = new ArrayList<Item>();
        latestUnreadLastId = "";
        latestUnreadLastTime = "";
        
        // ランキングテーマデータ
        rankingItems = new ArrayList<Item>();
        
        // コントリビューション用テーマデータ
        if (SaveData.sharedInstance().loadContributionItems(MyContext.getInstance().applicationContext) != null) {
            // Reuses the stored contribution list when SaveData returns one, so entries saved by
            // the contribution methods below are reloaded when the manager is constructed.
            contributionItems = SaveData.sharedInstance().loadContributionItems(MyContext.getInstance().applicationContext);
        } else {
            // When nothing is stored, the manager starts from an empty list, so the add, delete
            // and sort calls always have a list to work on.
            contributionItems = new ArrayList<Item>();
        }
        
        // ユーザテーマデータ
        userItems = new ArrayList<Item>();
        userLastId = "";
        userLastTime = "";
        
        // ブックマークテーマデータ
        if (SaveData.sharedInstance().loadBookmarkItems(MyContext.getInstance().applicationContext) != null) {
            // Bookmarks are restored the same way. The per-title bookmark flags written through
            // saveBookmarkTitleIndex are stored separately and are not read here.
            bookmarkItems = SaveData.sharedInstance().loadBookmarkItems(MyContext.getInstance().applicationContext);
        } else {
            bookmarkItems = new ArrayList<Item>();
        }
        
        // マイテーマデータ
        myItems = new ArrayList<Item>();
        myLastId = "";
        myLastTime = "";
    }
    
    // クリア:最新テーマデータ
    void clearLatestItems() {
        // Also resets the cursor, so the next apiGetLatestItemTitleList call requests from
        // last_id=0 and its reply is posted with firstUpdateFlag true.
        latestItems.clear();
        latestLastId = "";
        latestLastTime = "";
    }
    
    // クリア:最新未読テーマデータ
    void clearLatestUnreadItems() {
        // Resetting the unread cursor makes the next unread reply report firstUpdateFlag true and
        // restarts paging from last_id=0.
        latestUnreadItems.clear();
        latestUnreadLastId = "";
        latestUnreadLastTime = "";
    }
    
    // クリア:ランキングテーマデータ
    void clearRankingItems() {
        // Ranking has no cursor. Clearing only empties the in-memory list, and the next ranking
        // reply appends to it.
        rankingItems.clear();
    }
    
    // クリア:コントリビューション用テーマデータ
    void clearContributionItems() {
        // Only the in-memory list is emptied; SaveData keeps the last saved contribution list
        // until one of the save calls below runs.
        contributionItems.clear();
    }
    
    /**
     * Removes entries whose itemStatus equals ItemHl's raw value, stamps the current AppManager
     * user id on the entries that remain, and saves the result so it outlives this in-memory copy.
     */
    void clearContributionItemsForInherit() {
        
        // ItemHl状態のテーマを消去
        for (int i = contributionItems.size() - 1; i >= 0; i--) {
            // Iterating from the end keeps indexes valid while removing. With entries [a, hl, hl],
            // the loop removes index 2 and then index 1 and skips nothing. A forward loop using
            // remove(i) would move the second hl to index 1 after i had passed it.
            if (contributionItems.get(i).itemStatus.equals(Item.ItemStatus.ItemHl.rawValue())) {
                contributionItems.remove(i);
            }
        }
        
        // ユーザIDの引継ぎ
        for (int i = 0; i < contributionItems.size(); i++) {
            // Runs after the removals, so only kept entries are rewritten. The id is read from
            // AppManager.sharedManager().user at call time.
            contributionItems.get(i).itemUserId = AppManager.sharedManager().user.userId;
        }
        
        // Saved even when nothing was removed, because the user id was rewritten on every
        // remaining entry.
        SaveData.sharedInstance().saveContributionItems(MyContext.getInstance().applicationContext, contributionItems);
    }
    
    // クリア:ユーザテーマデータ
    void clearUserItems() {
        // Resetting userLastId makes the next user-list fetch start at last_id=0. The user whose
        // list is fetched is passed on each call and is not stored here.
        userItems.clear();
        userLastId = "";
        userLastTime = "";
    }
    
    // クリア:ブックマークテーマデータ
    void clearBookmarkItems() {
        // Empties only the in-memory bookmarks; neither the saved list nor the per-title bookmark
        // flags are touched.
        bookmarkItems.clear();
    }
    
    // 追加:ブックマークテーマデータ
    void addBookmarkItem(Item addItem) {
        
        // 追加
        bookmarkItems.add(0, addItem);
        
        // 保存
        SaveData.sharedInstance().saveBookmarkItems(MyContext.getInstance().applicationContext, bookmarkItems);
        
        // ブックマーク状態も更新
        if(!SaveData.sharedInstance().loadBookmarkTitleIndex(MyContext.getInstance().applicationContext, addItem.itemTitleId)) {
            // The new item was put at index 0, so the saved list runs newest-first. The title flag
            // is written only when it is not already set. bookmarkItems gets no duplicate check,
            // so adding a title twice stores two entries, and deleteBookmarkItem removes only the
            // first of them.
            SaveData.sharedInstance().saveBookmarkTitleIndex(MyContext.getInstance().applicationContext, true, addItem.itemTitleId);
        }
    }
    
    // 削除:ブックマークテーマデータ
    void deleteBookmarkItem(Item delItem) {
        
        // インデックス取得
        Boolean delItemFlag = false;
        // delItemFlag tells a match at index 0 apart from no match at all, since delItemIndex
        // starts at 0 in both cases.
        int delItemIndex = 0;
        // Matches by itemTitleId rather than by object identity, so any Item carrying the same
        // title id deletes the stored one; the break keeps only the first match.
        for (int i = 0; i < bookmarkItems.size(); i++) {
            if (bookmarkItems.get(i).itemTitleId.equals(delItem.itemTitleId)) {
                delItemFlag = true;
                delItemIndex = i;
                break;
            }
        }
        
        // 削除
        if (delItemFlag) {
            if (delItemIndex < bookmarkItems.size()) {
                
                // 削除
                bookmarkItems.remove(delItemIndex);
                
                // 保存
                SaveData.sharedInstance().saveBookmarkItems(MyContext.getInstance().applicationContext, bookmarkItems);
                
                // ブックマーク状態も更新
                if (SaveData.sharedInstance().loadBookmarkTitleIndex(MyContext.getInstance().applicationContext, delItem.itemTitleId)){
                    // The flag is cleared only when it is set. A title absent from bookmarkItems
                    // leaves the list and the flag unchanged, and nothing is saved.
                    SaveData.sharedInstance().saveBookmarkTitleIndex(MyContext.getInstance().applicationContext, false, delItem.itemTitleId);

                }
            }
        }
    }
    
    // クリア:マイテーマデータ
    void clearMyItems() {
        // Clears the my list and its cursor; the user list and its cursor are left as they are.
        myItems.clear();
        myLastId = "";
        myLastTime = "";
    }
    
    // 追加:コントリビューション用テーマデータ
    void addContributionItem(Item addItem) {
        
        // 追加
        contributionItems.add(0, addItem);
        
        // 保存
        SaveData.sharedInstance().saveContributionItems(MyContext.getInstance().applicationContext, contributionItems);
    }
    
    // 削除:コントリビューション用テーマデータ
    void deleteContributionItem(Item delItem) {
        
        // インデックス取得
        Boolean delItemFlag = false;
        // Same lookup as deleteBookmarkItem: the first entry with an equal itemTitleId, with
        // delItemFlag telling a match at 0 apart from no match.
        int delItemIndex = 0;
        for (int i = 0; i < contributionItems.size(); i++) {
            if (contributionItems.get(i).itemTitleId.equals(delItem.itemTitleId)) {
                delItemFlag = true;
                delItemIndex = i;
                break;
            }
        }
        
        // 削除
        if (delItemFlag) {
            // The list is saved only after an actual removal; with no match, neither memory nor
            // storage changes.
            if (delItemIndex < contributionItems.size()) {
                
                // 削除
                contributionItems.remove(delItemIndex);
                
                // 保存
                SaveData.sharedInstance().saveContributionItems(MyContext.getInstance().applicationContext, contributionItems);
            }
        }
    }
    
    // 更新:コントリビューション用テーマデータ
    void updateContributionItem() {
        // Persists the current list as it is. The listeners call this after refreshing
        // contribution entries from a reply, because those refreshes do not save anything
        // themselves.
        SaveData.sharedInstance().saveContributionItems(MyContext.getInstance().applicationContext, contributionItems);
    }
    
    /**
     * Reorders contributionItems with ItemTimeComparator and then saves, so the stored order
     * matches the in-memory order; the ordering rule itself lives in the comparator.
     */
    void sortAndUpdateContributionItem() {
        
        // ソートと保存
        Collections.sort(contributionItems, new ItemTimeComparator());
        SaveData.sharedInstance().saveContributionItems(MyContext.getInstance().applicationContext, contributionItems);
    }

    // 最新のテーマ一覧取得
    void apiGetLatestItemTitleList(String filePath, final Boolean moreFlag) {
        
        // リクエスト作成
        String myParam = "request_code=" + ApiData.apiKey();
        // An empty cursor sends last_id=0; otherwise the title id of the list's last entry after
        // the previous reply is sent. Example: after a reply whose last item had title id 57, the
        // next request carries last_id=57.
        if (latestLastId.length() == 0 ||
                latestLastId.equals("") ||
                latestLastId.isEmpty()) {
            myParam += "&last_id=" + "0";
        } else {
            myParam += "&last_id=" + latestLastId;
        }
        // An empty time is still sent as a last_time key with no value, so the parameter is
        // present in both cases.
        if (latestLastTime.length() == 0 ||
                latestLastTime.equals("") ||
                latestLastTime.isEmpty()) {
            myParam += "&last_time=" + "";
        } else {
            myParam += "&last_time=" + latestLastTime;
        }
        // moreFlag picks the requested page size: DefineData.downloadItemCount when true, 0 when
        // false.
        if (moreFlag) {
            myParam += "&download_count=" + DefineData.downloadItemCount;

        } else {
            myParam += "&download_count=" + 0;
        }
        
        // 通信
        UploadTask task = new UploadTask();
        // Apart from the constructor and clearLatestItems, latestItems changes only in this
        // listener, and every response that parses appends its items.
        task.setListener(completeGetLatestItemTitleList());
        task.execute(filePath, myParam);
    }
    
    /**
     * Builds the latest-list listener. Its onSuccess does all list work for a latest reply; a null
     * response, or any exception while parsing, posts showError instead of the completion notice.
     */
    private UploadTask.Listener completeGetLatestItemTitleList() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                
                // 返り値チェック
                if(response != null) {
                    // Everything from parsing to the completion notice sits in one try block. A
                    // missing key or wrong type throws and jumps to the showError post. Any items
                    // already appended stay in latestItems, and the cursor keeps its old value,
                    // because the cursor is set only after the loop.
                    try {
                        
                        // JSONパース
                        JSONObject responseObject = new JSONObject(response);
                        Boolean result = responseObject.getBoolean("result");
                        // getJSONArray throws when output is missing or is not an array, and this
                        // happens before any list is touched, so such a reply changes nothing.
                        JSONArray outputArray = responseObject.getJSONArray("output");
                        
                        // 追記カウント
                        Integer appendCount = 0;
                        
                        // 現状データチェック
                        if (latestItems.size() > 0) {
                            // A trailing entry with an empty itemTitleId is the placeholder a
                            // previous reply appended. Removing it first lets this page continue
                            // right after the last real or ad entry.
                            if (latestItems.get(latestItems.size() - 1).itemTitleId.equals("")) {
                                latestItems.remove(latestItems.size() - 1);
                            }
                        }
                        
                        // コントリビューション更新フラグ
                        Boolean contributionUpdateFlag = false;
                        
                        // 配列設定
                        for (int i = 0; i < outputArray.length(); i++) {
                            
                            // JSONからテーマに変換
                            JSONObject itemObject = outputArray.getJSONObject(i);
                            // The first argument is 0 here; only the ranking listener passes a
                            // JSON ranking value. The last argument is the stored read state for
                            // this title id.
                            Item addItem = new Item(
                                    0,
                                    itemObject.getString("title_id"),
                                    itemObject.getString("title"),
                                    "",
                                    "",
                                    itemObject.getString("user_id"),
                                    itemObject.getString("user_name"),
                                    itemObject.getInt("review_count1"),
                                    itemObject.getInt("review_count2"),
                                    itemObject.getInt("review_count3"),
                                    itemObject.getInt("review_count4"),
                                    itemObject.getInt("review_count5"),
                                    itemObject.getInt("read_count"),
                                    itemObject.getString("publish_time"),
                                    itemObject.getString("status"),
                                    itemObject.getString("new_flag"),
                                    SaveData.sharedInstance().loadRead(MyContext.getInstance().applicationContext, itemObject.getString("title_id")));
                            
                            // 最新未読テーマデータ更新
                            for (int j = 0; j < latestUnreadItems.size(); j++) {
                                // Each other list is searched by title id, and its first match is
                                // refreshed with shallowCopy from the new item. latestItems itself
                                // is not searched, so a title that arrives again gets a second
                                // entry there.
                                Item compareItem = latestUnreadItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }
                            
                            // ランキングテーマデータ更新
                            for (int j = 0; j < rankingItems.size(); j++) {
                                Item compareItem = rankingItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }
                            
                            // コントリビューション用データ更新
                            for (int j = 0; j < contributionItems.size(); j++) {
                                // A hit in the contribution list sets the flag, so that list is
                                // saved once after the loop rather than once per item.
                                Item compareItem = contributionItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    contributionUpdateFlag = true;
                                    break;
                                }
                            }
                            
                            // ユーザテーマデータ更新
                            for (int j = 0; j < userItems.size(); j++) {
                                Item compareItem = userItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }

                            // ブックマークテーマデータ更新
                            for (int j = 0; j < bookmarkItems.size(); j++) {
                                // Bookmark entries are refreshed in memory only; this listener
                                // saves the contribution list but not bookmarkItems.
                                Item compareItem = bookmarkItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }
                            
                            // マイテーマデータ更新
                            for (int j = 0; j < myItems.size(); j++) {
                                Item compareItem = myItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }
                            
                            // 最新テーマデータ更新
                            latestItems.add(addItem);
                            
                            // 追記
                            appendCount++;
                        }
                        
                        // コントリビューション更新
                        if (contributionUpdateFlag) {
                            updateContributionItem();
                        }
                        
                        // 表示更新
                        Boolean firstUpdateFlag = false;
                        // Read before the cursor is updated below, so it is true when latestLastId
                        // was still empty as this reply arrived, as after construction or
                        // clearLatestItems.
                        if (latestLastId.equals("")) {
                            firstUpdateFlag = true;
                        }
                        
                        // IDと時間設定
                        if (latestItems.size() > 0) {
                            // The cursor is taken from the list's tail before this page's ads and
                            // placeholder are added. On an empty page it falls back to whatever
                            // entry already ends the list; an empty list leaves the cursor
                            // unchanged.
                            Item lastItem = latestItems.get(latestItems.size() - 1);
                            latestLastId = lastItem.itemTitleId;
                            latestLastTime = lastItem.itemTime;
                        }
                        
                        // 広告枠設定
                        if (!DefineData.screenshotMode()) {
                            Integer insertAdsCount = 0;
                            // endIndex widens the loop by one step per expected ad. With N as the
                            // ad interval constant, appendCount / (N - 1) ads fit among the new
                            // items. N must be greater than 1; an N of 1 divides by zero, and the
                            // catch turns that into the error notification.
                            Integer endIndex = latestItems.size() + appendCount / (DefineData.zucksAdIndexNativeInfeed - 1);
                            // Only the entries appended by this reply are scanned, so earlier
                            // pages keep the ads they already received.
                            Integer startIndex = latestItems.size() - appendCount;
                            Integer rangeCount = 0;
                            // Example with N = 5, an empty list and 10 new items: endIndex = 10 +
                            // 10 / 4 = 12 and startIndex = 0. i = 0..3 count to 4. At i = 4 an ad
                            // goes to index 4, and at i = 8 a second ad goes to index 9. The list
                            // ends as four items, ad, four items, ad, two items: 12 entries.
                            for (int i = startIndex; i < endIndex; i++) {
                                // Does nothing once the shifted positions pass the end of the page.
                                if (i + insertAdsCount < endIndex) {
                                    if (rangeCount < DefineData.zucksAdIndexNativeInfeed - 1) {
                                        rangeCount++;
                                    } else {
                                        // rangeCount restarts at 1 rather than 0, so the item the
                                        // ad pushed forward counts as the first of the next run of
                                        // N - 1.
                                        rangeCount = 1;
                                        insertAdsCount++;
                                        // Ad entries carry the ad id constant as their title id
                                        // and zero counts. The cursor was set before this point,
                                        // so it is never taken from one of them.
                                        Item adsItem = new Item(0, DefineData.zucksAdIdNativeInfeed, "", "","", "", "",0,0,0,0,0,0, "", "OK", "N", false);
                                        // Adds insertAdsCount - 1 because each earlier ad on this
                                        // page shifted the remaining items one place to the right.
                                        latestItems.add(i + insertAdsCount - 1, adsItem);
                                    }
                                }
                            }
                        }
                        
                        // 空データ設定
                        if (result) {
                            // The placeholder is added when result is true and the counts pass
                            // this test. With downloadItemCount 20, a page of 20 items or of 3
                            // items qualifies, while an empty page does not unless
                            // downloadItemCount is 0.
                            if (DefineData.downloadItemCount == appendCount || appendCount != 0) {
                                // Its empty title id is what the next reply looks for and strips
                                // before appending.
                                Item emptyItem = new Item(0, "", "", "","", "", "",0,0,0,0,0,0, "", "OK", "N", false);
                                latestItems.add(emptyItem);
                            }
                        }
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.completeGetLatestItemTitleList(),
                                "value",
                                firstUpdateFlag);
                        
                    } catch (Exception e) {
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.showError(),
                                null,
                                null);
                    }
                    
                } else {
                    
                    // 通知
                    NotificationCenter.sharedDefault().postBoolean(
                            MyContext.getInstance().applicationContext,
                            NotificationData.showError(),
                            null,
                            null);
                }
            }
        };
    }

    // 最新未読のテーマ一覧取得
    void apiGetLatestUnreadItemTitleList(String filePath, final Boolean moreFlag) {
        
        // リクエスト作成
        String myParam = "request_code=" + ApiData.apiKey();
        // Same cursor rules as the latest request, but using the unread list's own cursor.
        if (latestUnreadLastId.length() == 0 ||
                latestUnreadLastId.equals("") ||
                latestUnreadLastId.isEmpty()) {
            myParam += "&last_id=" + "0";
        } else {
            myParam += "&last_id=" + latestUnreadLastId;
        }
        if (latestUnreadLastTime.length() == 0 ||
                latestUnreadLastTime.equals("") ||
                latestUnreadLastTime.isEmpty()) {
            myParam += "&last_time=" + "";
        } else {
            myParam += "&last_time=" + latestUnreadLastTime;
        }
        // Whatever this flag sends, the listener keeps at most DefineData.downloadItemCount unread
        // items from one reply.
        if (moreFlag) {
            myParam += "&download_count=" + DefineData.downloadItemCount;
        } else {
            myParam += "&download_count=" + 0;
        }
        
        // 通信
        UploadTask task = new UploadTask();
        // Unlike the latest listener, this one drops titles already read and may insert up to two
        // recommended entries.
        task.setListener(completeGetLatestUnreadItemTitleList());
        task.execute(filePath, myParam);
    }
    
    /**
     * Builds the unread-list listener. It parses a page, keeps at most
     * DefineData.downloadItemCount unread titles, and refreshes matching entries in the other
     * lists. It then inserts up to two unread titles from the end of the page as recommendations,
     * sets the cursor, adds ads and the placeholder, and posts the completion notice.
     */
    private UploadTask.Listener completeGetLatestUnreadItemTitleList() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                
                // 返り値チェック
                if(response != null) {
                    try {
                        
                        // JSONパース
                        JSONObject responseObject = new JSONObject(response);
                        // result may be forced to true further down when the page holds more
                        // entries than the kept quota.
                        Boolean result = responseObject.getBoolean("result");
                        JSONArray outputArray = responseObject.getJSONArray("output");
                        
                        // 追記カウント
                        Integer appendCount = 0;
                        
                        // 現状データチェック
                        if (latestUnreadItems.size() > 0) {
                            // As in the latest listener, a trailing empty-title entry left by the
                            // previous page is removed first.
                            if (latestUnreadItems.get(latestUnreadItems.size() - 1).itemTitleId.equals("")) {
                                latestUnreadItems.remove(latestUnreadItems.size() - 1);
                            }
                        }
                        
                        // コントリビューション更新フラグ
                        Boolean contributionUpdateFlag = false;
                        
                        // 配列設定
                        Boolean downloadFullFlag = false;
                        // recomFirst and readedIndex record where the first item with itemNewFlag
                        // false falls among the unread items kept so far; recommendations are
                        // later inserted at that position.
                        Boolean recomFirst = false;
                        int readedIndex = 0;
                        // lastItemTitleId holds the title id of the item that filled the quota;
                        // once downloadFullFlag is set, no further items are appended.
                        String lastItemTitleId = "";
                        for (int i = 0; i < outputArray.length(); i++) {
                            
                            // JSONからテーマに変換
                            JSONObject itemObject = outputArray.getJSONObject(i);
                            Item addItem = new Item(
                                    0,
                                    itemObject.getString("title_id"),
                                    itemObject.getString("title"),
                                    "",
                                    "",
                                    itemObject.getString("user_id"),
                                    itemObject.getString("user_name"),
                                    itemObject.getInt("review_count1"),
                                    itemObject.getInt("review_count2"),
                                    itemObject.getInt("review_count3"),
                                    itemObject.getInt("review_count4"),
                                    itemObject.getInt("review_count5"),
                                    itemObject.getInt("read_count"),
                                    itemObject.getString("publish_time"),
                                    itemObject.getString("status"),
                                    itemObject.getString("new_flag"),
                                    SaveData.sharedInstance().loadRead(MyContext.getInstance().applicationContext, itemObject.getString("title_id")));
                            
                            // 既読インデックス設定
                            if(!recomFirst) {
                                // readedIndex takes the count before this item could be appended,
                                // that is, the number of unread items kept ahead of it. Example: A
                                // with itemNewFlag true and unread, then B with itemNewFlag false,
                                // gives readedIndex 1, since only A was kept, whether or not B is
                                // read.
                                if(!addItem.itemNewFlag) {
                                    recomFirst = true;
                                    readedIndex = appendCount;
                                }
                            }
                            
                            // 最新テーマデータ更新
                            for (int j = 0; j < latestItems.size(); j++) {
                                // In this loop latestItems and the other lists are refreshed,
                                // while latestUnreadItems is only appended to further down, not
                                // searched; an unread title already present from an earlier page
                                // is appended again.
                                Item compareItem = latestItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }
                            
                            // ランキングテーマデータ更新
                            for (int j = 0; j < rankingItems.size(); j++) {
                                Item compareItem = rankingItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }
                            
                            // コントリビューション用データ更新
                            for (int j = 0; j < contributionItems.size(); j++) {
                                Item compareItem = contributionItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    contributionUpdateFlag = true;
                                    break;
                                }
                            }
                            
                            // ユーザテーマデータ更新
                            for (int j = 0; j < userItems.size(); j++) {
                                Item compareItem = userItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }

                            // ブックマークテーマデータ更新
                            for (int j = 0; j < bookmarkItems.size(); j++) {
                                Item compareItem = bookmarkItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }

                            // マイテーマデータ更新
                            for (int j = 0; j < myItems.size(); j++) {
                                Item compareItem = myItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopy(addItem);
                                    break;
                                }
                            }
                            
                            // 最新未読テーマデータ更新
                            if (!downloadFullFlag) {
                                // A read item still counts toward recomFirst above and still
                                // refreshes the other lists, but it is not kept here.
                                if (!SaveData.sharedInstance().loadRead(MyContext.getInstance().applicationContext, addItem.itemTitleId)) {
                                    latestUnreadItems.add(addItem);

                                    // 追記カウント
                                    appendCount++;
                                }
                                // The quota check runs after each item, kept or not. Once
                                // appendCount reaches downloadItemCount, the current title id is
                                // remembered, and the next item goes straight to the else branch.
                                if(appendCount >= DefineData.downloadItemCount) {
                                    lastItemTitleId = addItem.itemTitleId;
                                    downloadFullFlag = true;
                                }
                            } else {
                                // The first item after the quota ends the loop. If it differs from
                                // the item that filled the quota, result becomes true, which leads
                                // to a placeholder below. Entries after it are not parsed at all.
                                if (lastItemTitleId != addItem.itemTitleId) {
                                    result = true;
                                }
                                break;
                            }
                        }
                        
                        // コントリビューション更新
                        if (contributionUpdateFlag) {
                            updateContributionItem();
                        }
                        
                        // 表示更新
                        Boolean firstUpdateFlag = false;
                        // Checked before the cursor moves, as in the latest listener.
                        if (latestUnreadLastId.equals("")) {
                            firstUpdateFlag = true;
                        }
                        
                        // おすすめ情報をセット
                        if(latestUnreadItems.size() <= DefineData.downloadItemCount) {
                            // Recommendations are added only when the unread list holds at most
                            // downloadItemCount entries, counting any kept from earlier pages;
                            // addCount limits them to two per reply.
                            Integer addCount = 0;
                            // Walks the page from its end, so candidates are the last entries of
                            // the output, including ones past the quota that the first loop did
                            // not keep.
                            for (int j = outputArray.length() - 1; j >=0; j--) {

                                JSONObject itemObject = outputArray.getJSONObject(j);

                                // The Item is rebuilt from the JSON, so a recommended entry is a
                                // separate object from the one built for the same title in the
                                // first loop.
                                Item addItem = new Item(
                                        0,
                                        itemObject.getString("title_id"),
                                        itemObject.getString("title"),
                                        "",
                                        "",
                                        itemObject.getString("user_id"),
                                        itemObject.getString("user_name"),
                                        itemObject.getInt("review_count1"),
                                        itemObject.getInt("review_count2"),
                                        itemObject.getInt("review_count3"),
                                        itemObject.getInt("review_count4"),
                                        itemObject.getInt("review_count5"),
                                        itemObject.getInt("read_count"),
                                        itemObject.getString("publish_time"),
                                        itemObject.getString("status"),
                                        itemObject.getString("new_flag"),
                                        SaveData.sharedInstance().loadRead(MyContext.getInstance().applicationContext, itemObject.getString("title_id")));

                                // 未読テーマをおすすめとして挿入
                                if (!SaveData.sharedInstance().loadRead(MyContext.getInstance().applicationContext, addItem.itemTitleId)) {
                                    // An insertion needs the list to be longer than readedIndex;
                                    // otherwise the candidate is passed over and the walk
                                    // continues with the previous output entry.
                                    if (latestUnreadItems.size() > readedIndex) {

                                        // 重複してたら抜ける
                                        Boolean jumpFlag = false;
                                        // A candidate already in the unread list is refreshed, and
                                        // it ends the whole walk, not just this candidate, because
                                        // the break below leaves the outer loop.
                                        for (int k = 0; k < latestUnreadItems.size(); k++) {
                                            Item compareItem = latestUnreadItems.get(k);
                                            if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                                compareItem.shallowCopy(addItem);
                                                jumpFlag = true;
                                                break;
                                            }
                                        }
                                        if (jumpFlag) {
                                            break;
                                        }
                                        addItem.itemRecomFlag = true;
                                        // Example with downloadItemCount 3, an empty list, and
                                        // page A (itemNewFlag true, unread), B (itemNewFlag false,
                                        // read), then C, D and E (unread). The first loop keeps A,
                                        // C and D, sets readedIndex to 1, and stops at E with
                                        // result true. Walking back, E is inserted at 1, giving A,
                                        // E, C, D. D is then found in the list, which ends the
                                        // walk.
                                        latestUnreadItems.add(readedIndex, addItem);
                                        // readedIndex moves past the inserted entry, so a second
                                        // recommendation, taken from an earlier output position,
                                        // lands right after the first.
                                        readedIndex++;

                                        // 追記カウント
                                        addCount++;
                                        // Recommendations are not added to appendCount, so the ad
                                        // window and the placeholder test below see only the items
                                        // kept by the first loop.
                                        if (addCount >= 2) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // IDと時間設定
                        if (latestUnreadItems.size() > 0) {
                            // The cursor is the list's last entry after recommendations are
                            // inserted. They go in before the tail, so in the example above the
                            // cursor becomes D.
                            Item lastItem = latestUnreadItems.get(latestUnreadItems.size() - 1);
                            latestUnreadLastId = lastItem.itemTitleId;
                            latestUnreadLastTime = lastItem.itemTime;
                        }
                        
                        // 広告枠設定
                        if (!DefineData.screenshotMode()) {
                            Integer insertAdsCount = 0;
                            // Same ad spacing as the latest list. startIndex counts back only
                            // appendCount entries, so in the example it is 4 - 3 = 1, and the
                            // window covers E, C and D rather than the kept items A, C and D.
                            Integer endIndex = latestUnreadItems.size() + appendCount / (DefineData.zucksAdIndexNativeInfeed - 1);
                            Integer startIndex = latestUnreadItems.size() - appendCount;
                            Integer rangeCount = 0;
                            for (int i = startIndex; i < endIndex; i++) {
                                if (i + insertAdsCount < endIndex) {
                                    if (rangeCount < DefineData.zucksAdIndexNativeInfeed - 1) {
                                        rangeCount++;
                                    } else {
                                        rangeCount = 1;
                                        insertAdsCount++;
                                        Item adsItem = new Item(0, DefineData.zucksAdIdNativeInfeed, "", "","", "", "",0,0,0,0,0,0, "", "OK", "N", false);
                                        latestUnreadItems.add(i + insertAdsCount - 1, adsItem);
                                    }
                                }
                            }
                        }
                        
                        // 空データ設定
                        if (result) {
                            // result here is either the server's value or the true forced by the
                            // quota branch. A page that kept no unread items gets no placeholder
                            // unless downloadItemCount is 0.
                            if (DefineData.downloadItemCount == appendCount || appendCount != 0) {
                                Item emptyItem = new Item(0, "", "", "","", "", "",0,0,0,0,0,0, "", "OK", "N", false);
                                latestUnreadItems.add(emptyItem);
                            }
                        }
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.completeGetLatestUnreadItemTitleList(),
                                "value",
                                firstUpdateFlag);
                        
                    } catch (Exception e) {
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.showError(),
                                null,
                                null);
                    }
                    
                } else {
                    
                    // 通知
                    NotificationCenter.sharedDefault().postBoolean(
                            MyContext.getInstance().applicationContext,
                            NotificationData.showError(),
                            null,
                            null);
                }
            }
        };
    }

    // ランキングテーマ一覧取得
    void apiGetRankingItemTitleList(String filePath, final Boolean moreFlag) {
        
        // リクエスト作成
        String myParam = "request_code=" + ApiData.apiKey();
        
        // 通信
        UploadTask task = new UploadTask();
        // The request carries only the request code, with no cursor and no download_count.
        task.setListener(completeGetRankingItemTitleList());
        task.execute(filePath, myParam);
    }
    
    /**
     * Builds the ranking listener. It appends the page, refreshes same-title entries elsewhere
     * with shallowCopyForNew, inserts ads, and posts the completion notice with no value. It sets
     * no cursor and adds no placeholder.
     */
    private UploadTask.Listener completeGetRankingItemTitleList() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                
                // 返り値チェック
                if(response != null) {
                    try {
                        
                        // JSONパース
                        JSONObject responseObject = new JSONObject(response);
                        // The value is not kept, but the call still requires a boolean result key;
                        // without one it throws, and the reply ends in showError.
                        responseObject.getBoolean("result");
                        JSONArray outputArray = responseObject.getJSONArray("output");
                        
                        // 追記カウント
                        Integer appendCount = 0;
                        
                        // 現状データチェック
                        if (rankingItems.size() > 0) {
                            // Strips a trailing empty-title entry if one is present, as the other
                            // listeners do; this listener never appends one itself.
                            if (rankingItems.get(rankingItems.size() - 1).itemTitleId.equals("")) {
                                rankingItems.remove(rankingItems.size() - 1);
                            }
                        }
                        
                        // コントリビューション更新フラグ
                        Boolean contributionUpdateFlag = false;
                        
                        // 配列設定
                        for (int i = 0; i < outputArray.length(); i++) {
                            
                            // JSONからテーマに変換
                            JSONObject itemObject = outputArray.getJSONObject(i);
                            // Only here does the first constructor argument come from the JSON
                            // ranking field; the other listeners pass 0.
                            Item addItem = new Item(
                                    itemObject.getInt("ranking"),
                                    itemObject.getString("title_id"),
                                    itemObject.getString("title"),
                                    "",
                                    "",
                                    itemObject.getString("user_id"),
                                    itemObject.getString("user_name"),
                                    itemObject.getInt("review_count1"),
                                    itemObject.getInt("review_count2"),
                                    itemObject.getInt("review_count3"),
                                    itemObject.getInt("review_count4"),
                                    itemObject.getInt("review_count5"),
                                    itemObject.getInt("read_count"),
                                    itemObject.getString("publish_time"),
                                    itemObject.getString("status"),
                                    itemObject.getString("new_flag"),
                                    SaveData.sharedInstance().loadRead(MyContext.getInstance().applicationContext, itemObject.getString("title_id")));
                            
                            // 最新テーマデータ更新
                            for (int j = 0; j < latestItems.size(); j++) {
                                // The other lists are refreshed with shallowCopyForNew rather than
                                // the shallowCopy used by the latest and unread listeners; both
                                // methods are defined on Item.
                                Item compareItem = latestItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // 最新未読テーマデータ更新
                            for (int j = 0; j < latestUnreadItems.size(); j++) {
                                Item compareItem = latestUnreadItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // コントリビューション用データ更新
                            for (int j = 0; j < contributionItems.size(); j++) {
                                Item compareItem = contributionItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    contributionUpdateFlag = true;
                                    break;
                                }
                            }
                            
                            // ユーザテーマデータ更新
                            for (int j = 0; j < userItems.size(); j++) {
                                Item compareItem = userItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }

                            // ブックマークテーマデータ更新
                            for (int j = 0; j < bookmarkItems.size(); j++) {
                                Item compareItem = bookmarkItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }

                            // マイテーマデータ更新
                            for (int j = 0; j < myItems.size(); j++) {
                                Item compareItem = myItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // ランキングテーマデータ更新
                            rankingItems.add(addItem);
                            
                            // 追記
                            appendCount++;
                        }
                        
                        // コントリビューション更新
                        if (contributionUpdateFlag) {
                            updateContributionItem();
                        }
                        
                        // 広告枠設定
                        if (!DefineData.screenshotMode()) {
                            Integer insertAdsCount = 0;
                            // With no cursor involved, each ranking reply's ads cover only its own
                            // appended entries. A second reply without clearRankingItems appends
                            // after the first page.
                            Integer endIndex = rankingItems.size() + appendCount / (DefineData.zucksAdIndexNativeInfeed - 1);
                            Integer startIndex = rankingItems.size() - appendCount;
                            Integer rangeCount = 0;
                            for (int i = startIndex; i < endIndex; i++) {
                                if (i + insertAdsCount < endIndex) {
                                    if (rangeCount < DefineData.zucksAdIndexNativeInfeed - 1) {
                                        rangeCount++;
                                    } else {
                                        rangeCount = 1;
                                        insertAdsCount++;
                                        Item adsItem = new Item(0, DefineData.zucksAdIdNativeInfeed, "", "","", "", "",0,0,0,0,0,0, "", "OK", "N", false);
                                        // Offset by insertAdsCount - 1 as in the other lists, so
                                        // each ad follows N - 1 items.
                                        rankingItems.add(i + insertAdsCount - 1, adsItem);
                                    }
                                }
                            }
                        }
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.completeGetRankingItemTitleList(),
                                null,
                                null);
                        
                    } catch (Exception e) {
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.showError(),
                                null,
                                null);
                    }
                    
                } else {
                    
                    // 通知
                    NotificationCenter.sharedDefault().postBoolean(
                            MyContext.getInstance().applicationContext,
                            NotificationData.showError(),
                            null,
                            null);
                }
            }
        };
    }

    // ユーザのテーマ一覧取得
    void apiGetUserItemTitleList(String filePath, final Boolean moreFlag, String userId) {
        
        // リクエスト作成
        String myParam = "request_code=" + ApiData.apiKey();
        // The user list uses its own cursor. Changing userId between calls without clearUserItems
        // keeps the old cursor, which is then sent together with the new user_id.
        if (userLastId.length() == 0 ||
                userLastId.equals("") ||
                userLastId.isEmpty()) {
            myParam += "&last_id=" + "0";
        } else {
            myParam += "&last_id=" + userLastId;
        }
        if (userLastTime.length() == 0 ||
                userLastTime.equals("") ||
                userLastTime.isEmpty()) {
            myParam += "&last_time=" + "";
        } else {
            myParam += "&last_time=" + userLastTime;
        }
        myParam += "&user_id=" + userId;
        if (moreFlag) {
            myParam += "&download_count=" + DefineData.downloadItemCount;
        } else {
            myParam += "&download_count=" + 0;
        }
        
        // 通信
        UploadTask task = new UploadTask();
        // The listener does not know userId; it appends whatever the reply holds to userItems.
        task.setListener(completeGetUserItemTitleList());
        task.execute(filePath, myParam);
    }
    
    /**
     * Builds the user-list listener: the same flow as the latest one, with cursor and placeholder,
     * but without ad entries and using shallowCopyForNew for the other lists.
     */
    private UploadTask.Listener completeGetUserItemTitleList() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                
                // 返り値チェック
                if(response != null) {
                    try {
                        
                        // JSONパース
                        JSONObject responseObject = new JSONObject(response);
                        Boolean result = responseObject.getBoolean("result");
                        JSONArray outputArray = responseObject.getJSONArray("output");

                        // 追記カウント
                        Integer appendCount = 0;

                        // 現状データチェック
                        if (userItems.size() > 0) {
                            // Removes the previous page's placeholder before appending, so the
                            // cursor below is read from a real entry.
                            if (userItems.get(userItems.size() - 1).itemTitleId.equals("")) {
                                userItems.remove(userItems.size() - 1);
                            }
                        }
                        
                        // コントリビューション更新フラグ
                        Boolean contributionUpdateFlag = false;
                        
                        // 配列設定
                        for (int i = 0; i < outputArray.length(); i++) {
                            
                            // JSONからテーマに変換
                            JSONObject itemObject = outputArray.getJSONObject(i);
                            Item addItem = new Item(
                                    0,
                                    itemObject.getString("title_id"),
                                    itemObject.getString("title"),
                                    "",
                                    "",
                                    itemObject.getString("user_id"),
                                    itemObject.getString("user_name"),
                                    itemObject.getInt("review_count1"),
                                    itemObject.getInt("review_count2"),
                                    itemObject.getInt("review_count3"),
                                    itemObject.getInt("review_count4"),
                                    itemObject.getInt("review_count5"),
                                    itemObject.getInt("read_count"),
                                    itemObject.getString("publish_time"),
                                    itemObject.getString("status"),
                                    itemObject.getString("new_flag"),
                                    SaveData.sharedInstance().loadRead(MyContext.getInstance().applicationContext, itemObject.getString("title_id")));
                            
                            // 最新テーマデータ更新
                            for (int j = 0; j < latestItems.size(); j++) {
                                // A title from the user list refreshes entries in the latest,
                                // unread, ranking, contribution, bookmark and my lists; userItems
                                // itself is appended to, not searched.
                                Item compareItem = latestItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // 最新未読テーマデータ更新
                            for (int j = 0; j < latestUnreadItems.size(); j++) {
                                Item compareItem = latestUnreadItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // ランキングテーマデータ更新
                            for (int j = 0; j < rankingItems.size(); j++) {
                                Item compareItem = rankingItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // コントリビューション用データ更新
                            for (int j = 0; j < contributionItems.size(); j++) {
                                Item compareItem = contributionItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    contributionUpdateFlag = true;
                                    break;
                                }
                            }

                            // ブックマークテーマデータ更新
                            for (int j = 0; j < bookmarkItems.size(); j++) {
                                Item compareItem = bookmarkItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }

                            // マイテーマデータ更新
                            for (int j = 0; j < myItems.size(); j++) {
                                Item compareItem = myItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // ユーザテーマデータ更新
                            userItems.add(addItem);
                            
                            // 追記
                            appendCount++;
                        }
                        
                        // コントリビューション更新
                        if (contributionUpdateFlag) {
                            // Saves the contribution list at most once per reply, and only when
                            // one of its entries matched.
                            updateContributionItem();
                        }
                        
                        // 表示更新
                        Boolean firstUpdateFlag = false;
                        // True only when userLastId was empty before this reply, as after
                        // construction or clearUserItems.
                        if (userLastId.equals("")) {
                            firstUpdateFlag = true;
                        }
                        
                        // IDと時間設定
                        if (userItems.size() > 0) {
                            // With no ads, the tail is the last real item. On an empty page, the
                            // cursor stays at the previous page's last item, since that page's
                            // placeholder was removed above.
                            Item lastItem = userItems.get(userItems.size() - 1);
                            userLastId = lastItem.itemTitleId;
                            userLastTime = lastItem.itemTime;
                        }

                        // 空データ設定
                        if (result) {
                            // Same placeholder rule as the latest list: a page with items adds one
                            // when result is true.
                            if (DefineData.downloadItemCount == appendCount || appendCount != 0) {
                                Item emptyItem = new Item(0, "", "", "","", "", "",0,0,0,0,0,0, "", "OK", "N", false);
                                userItems.add(emptyItem);
                            }
                        }
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.completeGetUserItemTitleList(),
                                "value",
                                firstUpdateFlag);
                        
                    } catch (Exception e) {
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.showError(),
                                null,
                                null);
                    }
                    
                } else {
                    
                    // 通知
                    NotificationCenter.sharedDefault().postBoolean(
                            MyContext.getInstance().applicationContext,
                            NotificationData.showError(),
                            null,
                            null);
                }
            }
        };
    }

    // マイテーマ一覧取得
    void apiGetMyItemTitleList(String filePath, final Boolean moreFlag, String userId) {
        
        // リクエスト作成
        String myParam = "request_code=" + ApiData.apiKey();
        // Cursor for the my list, independent of the user-list cursor even though both requests
        // send user_id.
        if (myLastId.length() == 0 ||
                myLastId.equals("") ||
                myLastId.isEmpty()) {
            myParam += "&last_id=" + "0";
        } else {
            myParam += "&last_id=" + myLastId;
        }
        if (myLastTime.length() == 0 ||
                myLastTime.equals("") ||
                myLastTime.isEmpty()) {
            myParam += "&last_time=" + "";
        } else {
            myParam += "&last_time=" + myLastTime;
        }
        myParam += "&user_id=" + userId;
        if (moreFlag) {
            myParam += "&download_count=" + DefineData.downloadItemCount;
        } else {
            myParam += "&download_count=" + 0;
        }
        
        // 通信
        UploadTask task = new UploadTask();
        // The reply goes to myItems, and completion is posted as completeGetMyTitleList.
        task.setListener(completeGetMyTitleList());
        task.execute(filePath, myParam);
    }
    
    /**
     * Builds the my-list listener: the same steps as the user listener, with userItems among the
     * refreshed lists and myItems as the list appended to.
     */
    private UploadTask.Listener completeGetMyTitleList() {
        return new UploadTask.Listener() {
            @Override
            public void onSuccess(String response) {
                
                // 返り値チェック
                if(response != null) {
                    try {
                        
                        // JSONパース
                        JSONObject responseObject = new JSONObject(response);
                        Boolean result = responseObject.getBoolean("result");
                        JSONArray outputArray = responseObject.getJSONArray("output");
                        
                        // 追記カウント
                        Integer appendCount = 0;
                        
                        // 現状データチェック
                        if (myItems.size() > 0) {
                            // Strips the previous page's placeholder before this page is appended.
                            if (myItems.get(myItems.size() - 1).itemTitleId.equals("")) {
                                myItems.remove(myItems.size() - 1);
                            }
                        }
                        
                        // コントリビューション更新フラグ
                        Boolean contributionUpdateFlag = false;
                        
                        // 配列設定
                        for (int i = 0; i < outputArray.length(); i++) {
                            
                            // JSONからテーマに変換
                            JSONObject itemObject = outputArray.getJSONObject(i);
                            Item addItem = new Item(
                                    0,
                                    itemObject.getString("title_id"),
                                    itemObject.getString("title"),
                                    "",
                                    "",
                                    itemObject.getString("user_id"),
                                    itemObject.getString("user_name"),
                                    itemObject.getInt("review_count1"),
                                    itemObject.getInt("review_count2"),
                                    itemObject.getInt("review_count3"),
                                    itemObject.getInt("review_count4"),
                                    itemObject.getInt("review_count5"),
                                    itemObject.getInt("read_count"),
                                    itemObject.getString("publish_time"),
                                    itemObject.getString("status"),
                                    itemObject.getString("new_flag"),
                                    SaveData.sharedInstance().loadRead(MyContext.getInstance().applicationContext, itemObject.getString("title_id")));
                            
                            // 最新テーマデータ更新
                            for (int j = 0; j < latestItems.size(); j++) {
                                // Latest, unread, ranking, contribution, bookmark and user entries
                                // for the same title are refreshed with shallowCopyForNew.
                                Item compareItem = latestItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // 最新未読テーマデータ更新
                            for (int j = 0; j < latestUnreadItems.size(); j++) {
                                Item compareItem = latestUnreadItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // ランキングテーマデータ更新
                            for (int j = 0; j < rankingItems.size(); j++) {
                                Item compareItem = rankingItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // コントリビューション用データ更新
                            for (int j = 0; j < contributionItems.size(); j++) {
                                Item compareItem = contributionItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    contributionUpdateFlag = true;
                                    break;
                                }
                            }

                            // ブックマークテーマデータ更新
                            for (int j = 0; j < bookmarkItems.size(); j++) {
                                Item compareItem = bookmarkItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }
                            
                            // ユーザテーマデータ更新
                            for (int j = 0; j < userItems.size(); j++) {
                                Item compareItem = userItems.get(j);
                                if (compareItem.itemTitleId.equals(itemObject.getString("title_id"))) {
                                    compareItem.shallowCopyForNew(addItem);
                                    break;
                                }
                            }

                            // マイテーマデータ更新
                            myItems.add(addItem);
                            
                            // 追記
                            appendCount++;
                        }
                        
                        // コントリビューション更新
                        if (contributionUpdateFlag) {
                            // Persists contribution entries refreshed by this page.
                            updateContributionItem();
                        }
                        
                        // 表示更新
                        Boolean firstUpdateFlag = false;
                        // A first update when myLastId is empty, as after construction or
                        // clearMyItems.
                        if (myLastId.equals("")) {
                            firstUpdateFlag = true;
                        }
                        
                        // IDと時間設定
                        if (myItems.size() > 0) {
                            // The cursor comes from the tail before the placeholder is added; the
                            // next reply removes that placeholder before appending.
                            Item lastItem = myItems.get(myItems.size() - 1);
                            myLastId = lastItem.itemTitleId;
                            myLastTime = lastItem.itemTime;
                        }
                        
                        // 空データ設定
                        if (result) {
                            // An empty page with result true adds no placeholder unless
                            // downloadItemCount is 0, while a page with items adds one.
                            if (DefineData.downloadItemCount == appendCount || appendCount != 0) {
                                Item emptyItem = new Item(0, "", "", "","", "", "",0,0,0,0,0,0, "", "OK", "N", false);
                                myItems.add(emptyItem);
                            }
                        }
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.completeGetMyTitleList(),
                                "value",
                                firstUpdateFlag);
                        
                    } catch (Exception e) {
                        
                        // 通知
                        NotificationCenter.sharedDefault().postBoolean(
                                MyContext.getInstance().applicationContext,
                                NotificationData.showError(),
                                null,
                                null);
                    }
                    
                } else {
                    
                    // 通知
                    NotificationCenter.sharedDefault().postBoolean(
                            MyContext.getInstance().applicationContext,
                            NotificationData.showError(),
                            null,
                            null);
                }
            }
        };
    }

}
