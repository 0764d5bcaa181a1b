/*
 * Builds each row of a ranking list of titles, choosing between an advertisement row and a normal
 * title row by comparing the item's title id with the in-feed ad id. A normal row is filled from
 * the Item and from persisted state in SaveData: the read state dims the row, the bookmark state
 * picks the icon and a stored unlock flag affects the lock overlay. The star bar is a bitmap
 * cropped to the rating. An ad row returns at once and is filled in later by the ad client's
 * callback. Taps on the cell image or bookmark are forwarded to the listener, which setListener
 * must supply before any row can be tapped.
 */
package com.dorretia.imikorg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.zucks.nativead.NativeAd;
import net.zucks.nativead.NativeAdClient;
import net.zucks.nativead.NativeAdListener;

public class RankingItemListAdapter extends ArrayAdapter<Item> {
    SharedPreferences pref = null;
    Context mContext = null;
    /**
     * Receives row taps. The click handlers call it without a null check.
     */
    RankingItemListAdapterListener listener;

    private LayoutInflater mInflater;
    /**
     * Static, so every adapter instance shares it. Here it is used only to test whether a new
     * title's time allows unlocking.
     */
    static final BaseObject mBaseObject = new BaseObject();

    /**
     * Resource id 0 is passed because getView inflates its own layouts and never relies on
     * ArrayAdapter's default view creation.
     */
    public RankingItemListAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Looks up the views of a normal title row once, right after inflation, so getView can fill
     * them by field.
     */
    class ViewWrapperNormal {
        public final ImageView cellImage;
        public final ImageView iconImage;
        public final ImageView rankingImage;
        public final TextView rankingText;
        public final TextView title;
        public final TextView username;
        public final TextView ratingText;
        public final ImageButton bookmark;
        public final ImageView bgRatingImage;
        public final ImageView ratingImage;
        public final FrameLayout overlayView;

        ViewWrapperNormal(View base) {
            cellImage = (ImageView)base.findViewById(R.id.cell_image);
            iconImage = (ImageView)base.findViewById(R.id.bg_icon);
            rankingImage = (ImageView)base.findViewById(R.id.bg_rank1);
            rankingText = (TextView)base.findViewById(R.id.ranking_text);
            title = (TextView)base.findViewById(R.id.title);
            username = (TextView)base.findViewById(R.id.username);
            ratingText = (TextView)base.findViewById(R.id.rating_text);
            bookmark = (ImageButton)base.findViewById(R.id.bookmark);
            bgRatingImage = (ImageView)base.findViewById(R.id.bg_rating);
            ratingImage = (ImageView)base.findViewById(R.id.rating);
            overlayView = (FrameLayout)base.findViewById(R.id.overlay_area);
        }
    }

    /**
     * Views of an ad row, a subset of the normal row with no rating, new icon or lock overlay.
     */
    class ViewWrapperAd {
        public final ImageView cellImage;
        public final ImageView rankingImage;
        public final TextView rankingText;
        public final TextView title;
        public final TextView username;
        public final ImageButton bookmark;

        ViewWrapperAd(View base) {
            cellImage = (ImageView)base.findViewById(R.id.cell_image);
            rankingImage = (ImageView)base.findViewById(R.id.bg_rank1);
            rankingText = (TextView)base.findViewById(R.id.ranking_text);
            title = (TextView)base.findViewById(R.id.title);
            username = (TextView)base.findViewById(R.id.username);
            bookmark = (ImageButton)base.findViewById(R.id.bookmark);
        }
    }

    // リスナを設定
    public void setListener(RankingItemListAdapterListener _listener){
        this.listener = _listener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewWrapperNormal normal;
        final ViewWrapperAd ad;

        Bitmap ratingBitmap;

        Item item = getItem(position);
        // Items carrying the in-feed ad id as their title id are placeholders for an ad row, not
        // real titles.
        if (item.itemTitleId.equals(DefineData.zucksAdIdNativeInfeed)) {
            convertView = mInflater.inflate(R.layout.ad_ranking_table_view_cell, null);
            ad = new ViewWrapperAd(convertView);
            ad.cellImage.setAlpha(0.6f);

            // The ad loads asynchronously, so the row is returned with its layout defaults and
            // filled only when onLoadAd runs. The callback reaches the row through the final ad
            // wrapper.
            NativeAdClient client = new NativeAdClient(mContext, DefineData.zucksFrameIdNativeInfeed(),
                    new NativeAdListener() {
                        @Override
                        public void onLoadAd(final NativeAd nativeAd) {
                            // Ad rows show an orange "PR" badge where real rows show their rank.
                            ad.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.orange));
                            ad.rankingText.setText("PR");
                            ad.title.setText(nativeAd.title);
                            ad.username.setText(nativeAd.productName);
                            View.OnClickListener clickListener = new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Both the image and the bookmark button open the ad's landing
                                    // URL with ACTION_VIEW, so bookmarking does not apply to ads.
                                    Uri uri = Uri.parse(nativeAd.landingUrl);
                                    Intent onClickIntent = new Intent(Intent.ACTION_VIEW , uri);
                                    mContext.startActivity(onClickIntent);
                                }
                            };
                            ad.cellImage.setOnClickListener(clickListener);
                            ad.bookmark.setOnClickListener(clickListener);
                        }

                        // When no ad exists or loading fails, the row stays as inflated, with no
                        // text or click handler.
                        @Override
                        public void onNotExistAd() {

                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    }
            );
            // Starts the request. The row may already be on screen when the callbacks fire.
            client.load();
        } else {

            convertView = mInflater.inflate(R.layout.ranking_table_view_cell, null);
            normal = new ViewWrapperNormal(convertView);

            if (item.itemNewFlag) {
                // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or
                // not they are new.
                normal.iconImage.setImageResource(R.drawable.icon_new);
                normal.iconImage.setVisibility(View.VISIBLE);

            } else {

                normal.iconImage.setVisibility(View.INVISIBLE);
            }
            // 順位
            normal.rankingText.setText(String.valueOf(item.itemNumber));
            // Ranks 1, 2 and 3 get gold, silver and bronze. Every other number, including 0 or a
            // negative, falls through to orange.
            if (item.itemNumber == 1) {
                normal.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.gold));
            } else if (item.itemNumber == 2) {
                normal.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.silver));
            } else if (item.itemNumber == 3) {
                normal.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.bronze));
            } else {
                normal.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.orange));
            }


            normal.title.setText(item.itemTitle);
            // The three tests all mean "name is not empty". An empty name falls back to the
            // default user name constant.
            if (item.itemUserName.length() != 0 && !item.itemUserName.equals("") && !item.itemUserName.isEmpty()) {
                // An empty signed-in user id never counts as a match, so items with an empty user
                // id are not marked as yours. For example, signed-in id "u1" and item user "u1"
                // with name "Ann" shows "Ann (あなた)".
                if(AppManager.sharedManager().user.userId.length() != 0 && item.itemUserId.equals(AppManager.sharedManager().user.userId)) {
                    normal.username.setText(item.itemUserName+" (あなた)");
                } else {
                    normal.username.setText(item.itemUserName);
                }
            } else {
                if(AppManager.sharedManager().user.userId.length() != 0 && item.itemUserId.equals(AppManager.sharedManager().user.userId)) {
                    normal.username.setText(DefineData.ConstString.DefaultUserName.rawValue()+" (あなた)");
                } else {
                    normal.username.setText(DefineData.ConstString.DefaultUserName.rawValue());
                }
            }

            // ロックアイコンの表示判定
            if (AppManager.sharedManager().user.userId.length() != 0 && item.itemUserId.equals(AppManager.sharedManager().user.userId)) {
                // 自分自身の場合はロックアイコンを非表示
                normal.overlayView.setVisibility(View.INVISIBLE);
            } else if (item.itemNewFlag) {
                // Rendering a new title has a side effect. Once the item time passes the unlock
                // test, the unlock is saved, so the title stays unlocked in the next branch even
                // if the test later fails.
                if (mBaseObject.isUnlockNewTitle(item.itemTime)) {
                    // ロック解除
                    SaveData.sharedInstance().saveUnlockNewTitleIndex(MyContext.getInstance().applicationContext, true, item.itemTitleId);
                    normal.overlayView.setVisibility(View.INVISIBLE);
                } else if (SaveData.sharedInstance().loadUnlockNewTitleIndex(MyContext.getInstance().applicationContext, item.itemTitleId)) {
                    // 解禁済み
                    normal.overlayView.setVisibility(View.INVISIBLE);
                } else {
                    // ロックアイコン表示
                    normal.overlayView.setVisibility(View.VISIBLE);
                }
            } else {
                // newアイコンの場合以外は解除状態にする
                SaveData.sharedInstance().removeUnlockNewTitleIndex(MyContext.getInstance().applicationContext, item.itemTitleId);
                // A title that is no longer new has its stored unlock flag removed and is always
                // shown unlocked. If it were flagged new again, the lock decision would start
                // over.
                normal.overlayView.setVisibility(View.INVISIBLE);
            }

            //rating番号を表示
            normal.ratingText.setText(String.format("%.2f", item.itemStarRating));
            //ratingのbitmapをプログラムで作成

            InputStream is = null;
            // Width in pixels of the cropped star bitmap, derived from the rating below.
            int w;
            final Bitmap bmpin;

            // Rounded to two decimals with Locale.US so parseFloat always sees a dot. The
            // displayed text above uses the device locale and may use a comma.
            Float ratingFloat = Float.parseFloat(String.format(Locale.US, "%.2f", item.itemStarRating));

            // The bar and number appear only once the review count reaches the base count and the
            // rating is above zero. Otherwise all three rating views are hidden but keep their
            // space.
            if (item.itemTotalReviewCount >= DefineData.baseReviewCount && item.itemStarRating > 0.0f) {


                try{
                    final BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = false;
                    is = mContext.getResources().openRawResource(R.drawable.rating_s);
                    bmpin = (BitmapFactory.decodeStream(is, null, opts));

                    // Keeps the left part of the full five-star image in proportion to the rating.
                    // For example, a 100 px image and rating 3.5 gives w = 70. A rating above 5
                    // would ask for more than the image width, which createBitmap rejects.
                    w = (int) ((float) bmpin.getWidth() * ratingFloat / 5.0);
                    ratingBitmap = Bitmap.createBitmap(bmpin, 0, 0, w, bmpin.getHeight(), null, true);

                    ViewGroup.LayoutParams lp = normal.ratingImage.getLayoutParams();
                    // 86 is the reference pixel width the layout width is scaled against. Layout
                    // width 172 gives scale 2, so a 70 px crop is shown 140 wide. Because the row
                    // is freshly inflated each call, lp.width starts from the layout value and
                    // does not shrink cumulatively.
                    float scale = lp.width / 86.0f;
                    lp.width = (int) ((float) ratingBitmap.getWidth() * scale);
                    normal.ratingImage.setImageBitmap(ratingBitmap);
                    is.close();
                    // 正常に閉じた場合はfinallyで再度閉じない
                    is = null;

                } catch (FileNotFoundException e) {
                    // Errors are only logged. The rating views are still made visible below.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Only reached with a non-null stream when an exception skipped the close
                        // in the try block.
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                normal.bgRatingImage.setVisibility(View.VISIBLE);
                normal.ratingImage.setVisibility(View.VISIBLE);
                normal.ratingText.setVisibility(View.VISIBLE);
            } else {
                normal.bgRatingImage.setVisibility(View.INVISIBLE);
                normal.ratingImage.setVisibility(View.INVISIBLE);
                normal.ratingText.setVisibility(View.INVISIBLE);

            }

            // 読了済みかどうかの判断
            if (SaveData.sharedInstance().loadRead(mContext, item.itemTitleId)) {
                // Read titles are dimmed to 0.3 with grey text, unread ones use 0.6 with white
                // text.
                normal.cellImage.setAlpha(0.3f);
                normal.title.setTextColor(mContext.getResources().getColor(R.color.gray));
                normal.username.setTextColor(mContext.getResources().getColor(R.color.gray));
            } else {
                normal.cellImage.setAlpha(0.6f);
                normal.title.setTextColor(Color.WHITE);
                normal.username.setTextColor(Color.WHITE);
            }

            // ブックマークかどうかの判断
            if (SaveData.sharedInstance().loadBookmarkTitleIndex(mContext, item.itemTitleId)) {
                // The bookmark icon reflects the stored bookmark for this title id.
                normal.bookmark.setImageResource(R.drawable.bt_bookmark2_s_on);
            } else {
                normal.bookmark.setImageResource(R.drawable.bt_bookmark2_s_off);
            }
            // The row position is stored as a boxed Integer tag, and the handlers read it back
            // through getTag rather than capturing position.
            normal.bookmark.setTag(position);
            normal.cellImage.setTag(position);

            // Whether the lock overlay ended up visible decides the lockOverlay flag. The listener
            // decides what a tap on a locked row does.
            if (normal.overlayView.getVisibility() == View.VISIBLE) {
                normal.bookmark.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        listener.onClickBookmark(arg0.getTag(), true);
                    }
                });

                normal.cellImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        listener.onClickItem(arg0.getTag(), true);
                    }
                });
            } else {
                normal.bookmark.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        listener.onClickBookmark(arg0.getTag(), false);
                    }
                });

                normal.cellImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        listener.onClickItem(arg0.getTag(), false);
                    }
                });
            }

        }
        // For ad rows this returns before the ad has loaded.
        return convertView;
    }

    // クリックイベント通知用のinterface
    public interface RankingItemListAdapterListener {
        /**
         * The tag is the row position set in getView. lockOverlay is true when the lock overlay
         * was visible.
         */
        public void onClickBookmark(Object tag, Boolean lockOverlay);
        public void onClickItem(Object tag, Boolean lockOverlay);
    }
}
