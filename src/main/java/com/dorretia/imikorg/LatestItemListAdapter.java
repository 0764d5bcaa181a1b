/*
 * Builds list rows for a feed of Item objects, deciding per position whether to show a tappable
 * loading row, a native ad row filled in asynchronously, or an item row. An item row's icon, name,
 * lock overlay, star bar, read shading and bookmark image come from the item and from stored
 * state. Taps are not handled here: each row tags its buttons with its position and forwards
 * clicks to the LatestItemListAdapterListener given to setListener, so that listener must be set
 * before rows are tapped. The lock overlay drawn on an item row also decides the flag passed to
 * the item and bookmark callbacks.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.zucks.nativead.NativeAd;
import net.zucks.nativead.NativeAdClient;
import net.zucks.nativead.NativeAdListener;

/**
 * Adapter with three row kinds chosen by itemTitleId: an empty id gives a loading row,
 * DefineData.zucksAdIdNativeInfeed gives an ad row, and any other id gives a normal item row.
 * Every call inflates a new view; convertView is not reused.
 */
public class LatestItemListAdapter extends ArrayAdapter<Item> {
    /**
     * Obtained once from the context in the constructor and used to inflate every row.
     */
    private LayoutInflater mInflater;
    LatestItemListAdapterListener listener;

    /**
     * Static, so one BaseObject is shared by every adapter instance; here it only answers
     * isUnlockNewTitle.
     */
    static final BaseObject mBaseObject = new BaseObject();

    /**
     * Opened in the constructor on a private preferences file named after the package.
     */
    SharedPreferences pref = null;
    Context mContext = null;

    // Interface
    public interface LatestItemListAdapterListener {
        /**
         * Sender is the row position stored as the view tag, and the Boolean is true when that
         * row's lock overlay was visible when the row was bound.
         */
        void onClickBookmark(Object sender, Boolean isAdButton);
        void onClickItem(Object sender, Boolean isAdButton);
        void onClickLoading(Object sender);
    }

    public void setListener(LatestItemListAdapterListener listener) {
        this.listener = listener;
    }

    // Constructors
    public LatestItemListAdapter(Context context, ArrayList<Item> listItems) {
        // Resource id 0 is passed because getView inflates its own layouts for every row kind.
        super(context, 0, listItems);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewWrapperNormal wrapper;
        View view = null;
        Float rating;
        final ViewWrapperLoading wrapper_loading;
        final ViewWrapperAd wrapper_ad;

        final Item item;
        item = getItem(position);

        // 空読み込み
        if (item.itemTitleId.equals("")) {
            // Inflated with a null parent, so the root's layout attributes are not resolved
            // against the list.
            view = mInflater.inflate(R.layout.table_view_loading_cell, null);

            wrapper_loading = new ViewWrapperLoading(view);

            // 画像セット
            wrapper_loading.cellImage.setAlpha(0.6f);
            // The position tag is what onClickLoading receives, so the listener knows which
            // placeholder was tapped.
            wrapper_loading.cellImage.setTag(position);
            wrapper_loading.cellImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickLoading(v.getTag());
                    // After the listener is told, the flipper switches to its second child, so the
                    // row changes as soon as it is tapped; nothing here switches it back.
                    wrapper_loading.loadingViewFlipper.setDisplayedChild(1);
                }
            });
        }
        // Zucks広告読み込み
        else if (item.itemTitleId.equals(DefineData.zucksAdIdNativeInfeed)) {
            view = mInflater.inflate(R.layout.ad_latest_table_view_cell, null);

            wrapper_ad = new ViewWrapperAd(view);

            // 画像セット
            wrapper_ad.cellImage.setAlpha(0.6f);

            // These callbacks run after load() has returned and fill in the row that getView
            // already handed back. Because rows are never reused, each bind of an ad position
            // starts a new request.
            NativeAdListener adListener = new NativeAdListener() {

                @Override
                public void onLoadAd(final NativeAd nativeAd) {
                    // 広告の取得に成功した場合に呼び出されます
                    // nativeAd に取得した広告の情報が含まれています
                    wrapper_ad.title.setText(nativeAd.title);

                    wrapper_ad.username.setText(nativeAd.productName);

                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ad's landing URL opens in whichever app handles ACTION_VIEW for
                            // it.
                            Uri url = Uri.parse(nativeAd.landingUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            mContext.startActivity(intent);
                        }
                    };
                    wrapper_ad.cellImage.setOnClickListener(clickListener);
                    wrapper_ad.bookmark.setOnClickListener(clickListener);
                }

                // On failure, or when no ad is available, nothing is set, so the row keeps its
                // layout defaults and has no click handlers.
                @Override
                public void onFailure(final Exception exception) {
                    // 広告の取得に失敗した場合に呼び出されます
                    // exception には例外の情報が渡されます
                }

                @Override
                public void onNotExistAd() {
                    // 配信する広告がなかった場合に呼び出されます
                }
            };


			/* 広告プレートの生成 */
            new NativeAdClient(mContext,
                    DefineData.zucksFrameIdNativeInfeed(), adListener).load();

        }
        // 通常のセル
        else {
            view = mInflater.inflate(R.layout.latest_table_view_cell, null);

            wrapper = new ViewWrapperNormal(view);

            // アイコン
            if (item.itemRecomFlag) {
                // Recommended takes priority over new, so an item with both flags shows only the
                // recommended icon. INVISIBLE keeps the icon's space so the text does not shift.
                wrapper.iconImage.setImageResource(R.drawable.icon_recom);
                wrapper.iconImage.setVisibility(View.VISIBLE);
            } else if (item.itemNewFlag) {
                wrapper.iconImage.setImageResource(R.drawable.icon_new);
                wrapper.iconImage.setVisibility(View.VISIBLE);
            } else {
                wrapper.iconImage.setVisibility(View.INVISIBLE);
            }

            // タイトルをセット
            wrapper.title.setText(item.itemTitle);

            // 名前をセットしているが、自身の作品であれば「(あなた)」をつける
            if (item.itemUserName.length() == 0 || item.itemUserName.equals("") || item.itemUserName.isEmpty()) {
                // An empty name falls back to the default name. In both branches the suffix is
                // added only when a user id is present and matches the item's owner id.
                if (AppManager.sharedManager().user.userId.length() != 0 && item.itemUserId.equals(AppManager.sharedManager().user.userId)) {
                    wrapper.username.setText(DefineData.ConstString.DefaultUserName.rawValue() + " (あなた)");
                } else {
                    wrapper.username.setText(DefineData.ConstString.DefaultUserName.rawValue());
                }
            } else {
                if (AppManager.sharedManager().user.userId.length() != 0 && item.itemUserId.equals(AppManager.sharedManager().user.userId)) {
                    wrapper.username.setText(item.itemUserName + " (あなた)");
                } else {
                    wrapper.username.setText(item.itemUserName);
                }
            }

            // 自身の作品、解放済みの新着はオーバーレイを非表示にする
            if (AppManager.sharedManager().user.userId.length() != 0 && item.itemUserId.equals(AppManager.sharedManager().user.userId)) {
                // The overlay's visibility is the lock state, and the current user's own item is
                // always unlocked whatever its flags.
                wrapper.overlayView.setVisibility(View.INVISIBLE);
            } else if (item.itemNewFlag) {
                // A new item that passes isUnlockNewTitle on its itemTime is recorded as unlocked,
                // so on later binds the stored check below keeps it unlocked even if the time test
                // fails.
                if (mBaseObject.isUnlockNewTitle(item.itemTime)) {
                    SaveData.sharedInstance().saveUnlockNewTitleIndex(MyContext.getInstance().applicationContext, true, item.itemTitleId);
                    wrapper.overlayView.setVisibility(View.INVISIBLE);
                } else if (SaveData.sharedInstance().loadUnlockNewTitleIndex(MyContext.getInstance().applicationContext, item.itemTitleId)) {
                    wrapper.overlayView.setVisibility(View.INVISIBLE);
                } else {
                    wrapper.overlayView.setVisibility(View.VISIBLE);
                }
            } else {
                // An item no longer flagged new drops its stored unlock record and is never
                // locked.
                SaveData.sharedInstance().removeUnlockNewTitleIndex(MyContext.getInstance().applicationContext, item.itemTitleId);
                wrapper.overlayView.setVisibility(View.INVISIBLE);
            }

            // 評価を取得
            wrapper.ratingText.setText(String.format("%.2f", item.itemStarRating));
            // Parsed with Locale.US so the decimal separator is always a dot, as Float.parseFloat
            // requires; the text set above uses the default locale and may show a comma. Rounding
            // to two places makes the bar match the printed value, e.g. 3.456 becomes 3.46.
            rating = Float.parseFloat(String.format(Locale.US, "%.2f", item.itemStarRating));

            // レビュー件数が [基準件数] 未満の場合は、星を非表示にする
            // Stars appear only with enough reviews and a positive rating. A rating of 0 would
            // crop the bitmap to width 0, which createBitmap rejects.
            if (item.itemTotalReviewCount >= DefineData.baseReviewCount && item.itemStarRating > 0) {
                InputStream in = null;
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = false;
                    in = mContext.getResources().openRawResource(R.drawable.rating_s);
                    Bitmap originalBitmap = BitmapFactory.decodeStream(in, null, opt);

                    int originalWidth = originalBitmap.getWidth();
                    // The star strip is cut from the left to the rating's share of five: with a
                    // 100-pixel-wide image and a rating of 3.50, (int)(100 * 3.50 / 5.0) gives 70
                    // pixels.
                    originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, (int)(originalWidth * rating / 5.0), originalBitmap.getHeight(), null, true);

                    ViewGroup.LayoutParams params = wrapper.ratingImage.getLayoutParams();
                    // The cropped width is multiplied by the layout width divided by 86: a layout
                    // width of 172 gives a scale of 2.0, so a 70-pixel crop sets the width to 140.
                    Float scale = params.width / 86.0f;
                    params.width = (int)(originalBitmap.getWidth() * scale);

                    wrapper.ratingImage.setImageBitmap(originalBitmap);
                    in.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(in != null){
                            // Closes the resource stream on every path, including when decoding or
                            // cropping throws something other than IOException.
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                wrapper.bgRatingImage.setVisibility(View.VISIBLE);
                wrapper.ratingImage.setVisibility(View.VISIBLE);
                wrapper.ratingText.setVisibility(View.VISIBLE);
            } else {
                wrapper.bgRatingImage.setVisibility(View.INVISIBLE);
                wrapper.ratingImage.setVisibility(View.INVISIBLE);
                wrapper.ratingText.setVisibility(View.INVISIBLE);
            }

            // 既読のものだけ、アルファ値を変える
            Boolean loadRead = SaveData.sharedInstance().loadRead(mContext, item.itemTitleId);
            // Read rows are dimmed further, with alpha 0.3 and gray text; every other row is reset
            // to alpha 0.6 and white text.
            if (loadRead) {
                wrapper.cellImage.setAlpha(0.3f);
                wrapper.title.setTextColor(mContext.getResources().getColor(R.color.gray));
                wrapper.username.setTextColor(mContext.getResources().getColor(R.color.gray));
            } else {
                wrapper.cellImage.setAlpha(0.6f);
                wrapper.title.setTextColor(Color.WHITE);
                wrapper.username.setTextColor(Color.WHITE);
            }

            // ブックマーク状態に応じて画像を切り替える
            Boolean loadBookmarkTitleIndex = SaveData.sharedInstance().loadBookmarkTitleIndex(mContext, item.itemTitleId);
            if (loadBookmarkTitleIndex) {
                wrapper.bookmark.setImageResource(R.drawable.bt_bookmark2_s_on);
            } else {
                wrapper.bookmark.setImageResource(R.drawable.bt_bookmark2_s_off);
            }

            // タグをつける
            wrapper.bookmark.setTag(position);
            // Both buttons carry the position, so the callbacks receive it as sender.
            wrapper.cellImage.setTag(position);

            // ロック中かどうかをリスナーに渡す
            if (wrapper.overlayView.getVisibility() == View.VISIBLE) {
                // The lock flag is fixed when the listener is attached, so it reflects the overlay
                // at bind time and not any later change.
                wrapper.bookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClickBookmark(v.getTag(), true);
                    }
                });
            } else {
                wrapper.bookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClickBookmark(v.getTag(), false);
                    }
                });
            }
            // イベント登録
            if (wrapper.overlayView.getVisibility() == View.VISIBLE) {
                wrapper.cellImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClickItem(v.getTag(), true);
                    }
                });
            } else {
                wrapper.cellImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClickItem(v.getTag(), false);
                    }
                });
            }
        }
        // Every branch assigns view, so a freshly inflated row is always returned.
        return view;
    }

    // Wrapper
    class ViewWrapperLoading {
        public final ImageView cellImage;
        public final ViewFlipper loadingViewFlipper;
        public final ProgressBar progressBar;

        ViewWrapperLoading(View view) {
            this.cellImage = (ImageView) view.findViewById(R.id.cell_image);
            this.loadingViewFlipper = (ViewFlipper) view.findViewById(R.id.loadingViewFlipper);
            this.progressBar = (ProgressBar) view.findViewById(R.id.loading);
        }
    }

    /**
     * Holds the ad layout's controls; once an ad loads, its bookmark button becomes a second tap
     * target that opens the ad's landing page.
     */
    class ViewWrapperAd {
        public final ImageView cellImage;
        public final TextView  title;
        public final TextView  username;
        public final ImageButton bookmark;

        ViewWrapperAd(View view) {
            this.cellImage = (ImageView)   view.findViewById(R.id.cell_image);
            this.title     = (TextView) view.findViewById(R.id.title);
            this.username  = (TextView) view.findViewById(R.id.username);
            this.bookmark  = (ImageButton) view.findViewById(R.id.bookmark);
        }
    }

    /**
     * Holds the item layout's controls; the overlay's visibility is read as the lock flag when the
     * click handlers are attached.
     */
    class ViewWrapperNormal {
        public final ImageView cellImage;
        public final ImageView   iconImage;
        public final TextView  title;
        public final TextView  username;
        public final TextView ratingText;
        public final ImageButton bookmark;
        public final ImageView bgRatingImage;
        public final ImageView ratingImage;
        public final FrameLayout overlayView;

        ViewWrapperNormal(View view) {
            // Load each control.
            this.cellImage     = (ImageView)   view.findViewById(R.id.cell_image);
            this.iconImage     = (ImageView)   view.findViewById(R.id.bg_icon);
            this.title         = (TextView)    view.findViewById(R.id.title);
            this.username      = (TextView)    view.findViewById(R.id.username);
            this.ratingText    = (TextView)    view.findViewById(R.id.rating_text);
            this.bookmark      = (ImageButton) view.findViewById(R.id.bookmark);
            this.bgRatingImage = (ImageView)   view.findViewById(R.id.bg_rating);
            this.ratingImage   = (ImageView)   view.findViewById(R.id.rating);
            this.overlayView   = (FrameLayout) view.findViewById(R.id.overlay_area);
        }
    }
}
