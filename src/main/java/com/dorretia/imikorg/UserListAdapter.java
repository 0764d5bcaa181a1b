/*
 * Renders User objects as list rows showing a name, a cropped star bar, a read state and a
 * bookmark state, and forwards taps to a UserListAdapterListener. getView inflates a cell for each
 * row and finds its child views through ViewWrapperNormal. It reads each user's read and bookmark
 * flags from SaveData using the adapter's Context. Tappable views carry their row position as a
 * tag, which the listener receives as sender. setListener must be called before any tap, because
 * the click handlers call the listener without a null check.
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

public class UserListAdapter extends ArrayAdapter<User> {
	private LayoutInflater mInflater;

	static final BaseObject mBaseObject = new BaseObject();

	UserListAdapterListener listener;

	SharedPreferences pref = null;
	Context mContext = null;

	public interface UserListAdapterListener {
		void onClickUser(Object sender);
		void onClickBookmarkUser(Object sender);
	}

	/**
	 * Passes 0 as the layout resource because getView inflates its own row layout instead of using
	 * ArrayAdapter's default view.
	 */
	public UserListAdapter(Context context, ArrayList<User> users) {
		super(context, 0, users);

		mContext = context;

		mInflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

		pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}

	public void setListener(UserListAdapterListener listener ) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		User user = getItem(position);

		View v = mInflater.inflate(R.layout.user_table_view_cell, null);

		ViewWrapperNormal wrapper = new ViewWrapperNormal(v);

		//////////////////
		// Set username //
		//////////////////
		if (user.userName.length() == 0 || user.userName.equals("") || user.userName.isEmpty()) {
			// Requires a non-empty own id. Otherwise, while the signed-in user has no id yet,
			// every row whose userId is also empty would be marked as the current user.
			if (AppManager.sharedManager().user.userId.length() != 0 && user.userId.equals(AppManager.sharedManager().user.userId)) {
				// A user without a name shows the default name, still followed by the own-row
				// suffix.
				wrapper.username.setText(DefineData.ConstString.DefaultUserName.rawValue() + " " + "(あなた)");
			} else {
				wrapper.username.setText(DefineData.ConstString.DefaultUserName.rawValue());
			}
		} else {
			if (AppManager.sharedManager().user.userId.length() != 0 && user.userId.equals(AppManager.sharedManager().user.userId)) {
				wrapper.username.setText(user.userName + " " + "(あなた)");
			} else {
				wrapper.username.setText(user.userName);
			}
		}

		////////////////
		// Set rating //
		////////////////
		wrapper.ratingText.setText(String.format("%.2f", user.userStarRating));

		// Locale.US makes the decimal separator a dot, which parseFloat accepts, whereas the text
		// shown above uses the default locale. Rounding to two places keeps the bar in line with
		// the shown number, so 3.8 becomes 3.80.
		Float rating = Float.parseFloat(String.format(Locale.US, "%.2f", user.userStarRating));

		// The rating shows only once the user has at least baseReviewCount reviews. A positive
		// rating implies at least one review, and then the average is between 1 and 5.
		if (user.userTotalReviewCount >= DefineData.baseReviewCount && user.userStarRating > 0) {
			InputStream is = null;

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;

				is = mContext.getResources().openRawResource(R.drawable.rating_s);

				Bitmap originalBitmap = BitmapFactory.decodeStream(is, null, options);

				// Keeps the left part of the star strip in proportion to rating over 5, e.g. a
				// 100-pixel strip at 3.80 keeps 76 pixels. Because rating is at most 5, the crop
				// stays inside the bitmap.
				Bitmap ratingBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, (int)(originalBitmap.getWidth() * rating / 5.0), originalBitmap.getHeight(), null, true);

				ViewGroup.LayoutParams p = wrapper.ratingImage.getLayoutParams();
				// Scales the cropped width by the view's layout width over 86. A layout width of
				// 172 gives scale 2, so a 76-pixel crop becomes 152.
				float scale = (float)p.width / 86.0f;
				p.width = (int)(ratingBitmap.getWidth() * scale);
				wrapper.ratingImage.setImageBitmap(ratingBitmap);

				is.close();
				// closed already, nothing left for the finally block
				is = null;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					if(is != null){
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			wrapper.bgRatingImage.setVisibility(View.VISIBLE);
			wrapper.ratingImage.setVisibility(View.VISIBLE);
			wrapper.ratingText.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the rating views while keeping the space they take in the layout.
			wrapper.bgRatingImage.setVisibility(View.INVISIBLE);
			wrapper.ratingImage.setVisibility(View.INVISIBLE);
			wrapper.ratingText.setVisibility(View.INVISIBLE);
		}

		// Users already marked as read get a fainter background and a gray name.
		if (SaveData.sharedInstance().loadRead(mContext, user.userId)) {
			wrapper.cellImage.setAlpha(0.3f);
			wrapper.username.setTextColor(Color.LTGRAY);
		} else {
			wrapper.cellImage.setAlpha(0.6f);
			wrapper.username.setTextColor(Color.WHITE);
		}

		if (SaveData.sharedInstance().loadBookmarkUserIndex(mContext, user.userId)) {
			wrapper.bookmark.setImageResource(R.drawable.bt_bookmark1_s_on);
		} else {
			wrapper.bookmark.setImageResource(R.drawable.bt_bookmark1_s_off);
		}

		// bookmark
		wrapper.bookmark.setTag(position);
		// The handler reads the position back from the tag, so the listener gets the row index as
		// sender, not the User.
		wrapper.bookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickBookmarkUser(v.getTag());
		}});

		wrapper.cellImage.setTag(position);
		wrapper.cellImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickUser(v.getTag());
		}});

		return(v);
	}

	/**
	 * Holds one row's child views, each looked up once by id from the cell just inflated.
	 */
	class ViewWrapperNormal {
		public final ImageView cellImage;
		public final ImageView iconImage;
		public final TextView username;
		public final TextView ratingText;
		public final ImageButton bookmark;
		public final ImageView bgRatingImage;
		public final ImageView ratingImage;
		public final FrameLayout overlayView;

		ViewWrapperNormal(View base) {
			this.cellImage = (ImageView)base.findViewById(R.id.cell_image);
			this.iconImage = (ImageView)base.findViewById(R.id.bg_icon);
			this.username = (TextView)base.findViewById(R.id.username);
			this.ratingText = (TextView)base.findViewById(R.id.rating_text);
			this.bookmark = (ImageButton)base.findViewById(R.id.bookmark);
			this.bgRatingImage = (ImageView)base.findViewById(R.id.bg_rating);
			this.ratingImage = (ImageView)base.findViewById(R.id.rating);
			this.overlayView = (FrameLayout)base.findViewById(R.id.overlay_area);
		}
	}
}
