/*
 * Builds each row of a ranking list of users from User objects and persisted state. Rank, name and
 * star rating come from the user. Read dimming and the bookmark icon are looked up in SaveData by
 * user id. It follows the title adapter's row logic without ad rows, new icons or lock overlays.
 * Taps on the bookmark or cell image go to the listener with the row position as tag, so
 * setListener must run before rows can be tapped.
 */
package com.dorretia.imikorg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

public class RankingUserListAdapter extends ArrayAdapter<User> {
    SharedPreferences pref = null;
    Context mContext = null;
    RankingUserListAdapterListener listener;

    private LayoutInflater mInflater;
    /**
     * Static and shared by every instance. It is not used by this adapter's getView.
     */
    static final BaseObject mBaseObject = new BaseObject();

    public RankingUserListAdapter(Context context, ArrayList<User> users) {
        // Resource id 0 is passed because getView inflates the row layout itself.
        super(context, 0, users);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    class ViewWrapperNormal {
        public final ImageView cellImage;
        public final ImageView iconImage;
        public final ImageView rankingImage;
        public final TextView rankingText;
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
            username = (TextView)base.findViewById(R.id.username);
            ratingText = (TextView)base.findViewById(R.id.rating_text);
            bookmark = (ImageButton)base.findViewById(R.id.bookmark);
            bgRatingImage = (ImageView)base.findViewById(R.id.bg_rating);
            ratingImage = (ImageView)base.findViewById(R.id.rating);
            overlayView = (FrameLayout)base.findViewById(R.id.overlay_area);
        }
    }

    // リスナを設定
    public void setListener(RankingUserListAdapterListener _listener){
        this.listener = _listener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewWrapperNormal normal;

        Bitmap ratingBitmap;

        User user = getItem(position);
        // A fresh row is inflated on every call instead of reusing convertView, so no field needs
        // resetting from a previous user.
        convertView = mInflater.inflate(R.layout.ranking_user_table_view_cell, null);
        normal = new ViewWrapperNormal(convertView);

        // 順位
        normal.rankingText.setText(String.valueOf(user.userNumber));
        // Ranks 1 to 3 get gold, silver and bronze. Any other number, including 0, gets orange.
        if (user.userNumber == 1) {
            normal.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.gold));
        } else if (user.userNumber == 2) {
            normal.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.silver));
        } else if (user.userNumber == 3) {
            normal.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.bronze));
        } else {
            normal.rankingImage.setColorFilter(getContext().getResources().getColor(R.color.orange));
        }


        // All three tests mean "name is not empty". An empty name is replaced by the default user
        // name constant.
        if (user.userName.length() != 0 && !user.userName.equals("") && !user.userName.isEmpty()) {
            // An empty signed-in id never matches, so users with an empty id are not marked with "
            // (あなた)".
            if(AppManager.sharedManager().user.userId.length() != 0 && user.userId.equals(AppManager.sharedManager().user.userId)) {
                normal.username.setText(user.userName+" (あなた)");
            } else {
                normal.username.setText(user.userName);
            }
        } else {
            if(AppManager.sharedManager().user.userId.length() != 0 && user.userId.equals(AppManager.sharedManager().user.userId)) {
                normal.username.setText(DefineData.ConstString.DefaultUserName.rawValue()+" (あなた)");
            } else {
                normal.username.setText(DefineData.ConstString.DefaultUserName.rawValue());
            }
        }


        //rating番号を表示
        normal.ratingText.setText(String.format("%.2f", user.userStarRating));
        //ratingのbitmapをプログラムで作成

        InputStream is = null;
        int w;
        final Bitmap bmpin;

        // Formatted with Locale.US so parseFloat sees a dot whatever the device locale. The text
        // shown above uses the device locale.
        Float ratingFloat = Float.parseFloat(String.format(Locale.US, "%.2f", user.userStarRating));

        // Ratings from too few reviews, or a rating of zero or below, hide all three rating views.
        if (user.userTotalReviewCount >= DefineData.baseReviewCount && user.userStarRating > 0.0f) {
            try{
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = false;
                is = mContext.getResources().openRawResource(R.drawable.rating_s);
                bmpin = (BitmapFactory.decodeStream(is, null, opts));

                // Crops the five-star image in proportion to the rating. An 80 px image with
                // rating 4.25 keeps 68 px. A rating above 5 would exceed the image width.
                w = (int)((float)bmpin.getWidth() * ratingFloat / 5.0);
                ratingBitmap = Bitmap.createBitmap(bmpin, 0, 0, w, bmpin.getHeight(), null, true);

                ViewGroup.LayoutParams lp = normal.ratingImage.getLayoutParams();
                // Scales by layout width over an 86 px reference. Layout width 43 gives 0.5, so a
                // 68 px crop shows 34 wide.
                float scale = lp.width / 86.0f;
                lp.width = (int) ((float)ratingBitmap.getWidth() * scale);
                normal.ratingImage.setImageBitmap(ratingBitmap);
                is.close();
                // 正常に閉じた場合はfinallyで再度閉じない
                is = null;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Non-null here only when an exception skipped the normal close.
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

        // Uses the same read lookup as titles, keyed by user id instead of title id. Read users
        // get 0.3 alpha and light grey text.
        if (SaveData.sharedInstance().loadRead(mContext, user.userId)) {
            normal.cellImage.setAlpha(0.3f);
            normal.username.setTextColor(Color.LTGRAY);
        } else {
            normal.cellImage.setAlpha(0.6f);
            normal.username.setTextColor(Color.WHITE);
        }

        // ブックマークかどうかの判断
        if (SaveData.sharedInstance().loadBookmarkUserIndex(mContext, user.userId)) {
            normal.bookmark.setImageResource(R.drawable.bt_bookmark1_s_on);
        } else {
            normal.bookmark.setImageResource(R.drawable.bt_bookmark1_s_off);
        }
        // The position tag lets both handlers report which row was tapped without capturing
        // position.
        normal.bookmark.setTag(position);
        normal.bookmark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                listener.onClickBookmarkUser(arg0.getTag());
            }
        });

        normal.cellImage.setTag(position);
        normal.cellImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                listener.onClickUser(arg0.getTag());
            }
        });

        return convertView;

    }

    // クリックイベント通知用のinterface
    public interface RankingUserListAdapterListener {
        /**
         * The tag is the row position set in getView.
         */
        public void onClickBookmarkUser(Object tag);
        public void onClickUser(Object tag);
    }
}
