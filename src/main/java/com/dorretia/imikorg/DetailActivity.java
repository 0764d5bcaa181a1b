/*
 * Shows one Item on a detail screen: its title, story, hidden answer, author, average-rating
 * image, the user's own star review, bookmark toggles, and two comment lists (ranking and latest)
 * inside a ViewFlipper. Network work goes through api methods on Item, User, ItemComment and the
 * item manager. Before each request, a LocalBroadcastManager receiver is registered for that
 * request's completion action; the receiver unregisters itself and then updates SaveData or the
 * views. Auto-play scrolls the ScrollView from a java.util.Timer whose task posts each step to the
 * UI thread. The timer, the scroll listener and the touch listener all share startPositionY, and
 * most buttons stop auto-play before acting.
 */
package com.dorretia.imikorg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing the adapter listener routes like, report and load-more taps from both comment lists
 * to onClickLike, onClickReport and onClickLoading, each receiving the row's index as an Object.
 */
public class DetailActivity extends FragmentActivity implements ItemCommentListAdapter.ItemCommentListAdapterListener {

	/**
	 * These hold the ad1 and ad2 containers; their top edges are the scroll targets of
	 * tapButtonMenuAnswer and tapButtonMenuComment.
	 */
	LinearLayout bannerView1;
	LinearLayout bannerView2;

	ScrollView mScrollView;

	ImageButton autoPlayButton;
	LinearLayout answerHeaderView;
	LinearLayout answerButtonView;
	LinearLayout menuButtonView;
	LinearLayout commentSendArea;
	ImageView commentSendAreaBackground;
	ImageView commentSendAreaTextImage;
	EditText commentSendEditText;

	TextView titleTextView;
	TextView detailTextView;
	TextView answerTextView;
	TextView dateTextView;
	TextView usernameTextView;
	ImageButton userNameButton;
	TextView ratingTextView;
	ImageView ratingImage;
	ImageView ratingBackgroundImage;

	ImageButton ratingStarButton1;
	ImageButton ratingStarButton2;
	ImageButton ratingStarButton3;
	ImageButton ratingStarButton4;
	ImageButton ratingStarButton5;

	ImageButton bookmarkTitleButton;
	ImageButton bookmarkUserButton;

	/**
	 * Set from the "Item" intent extra in onCreate; its itemComments list backs both comment
	 * adapters and is cleared or extended by each list load.
	 */
	Item thisItem = null;
	/**
	 * Star count from the tapped star's tag, kept between sendItemReview and the review receiver,
	 * which saves it as the user's review.
	 */
	Integer requestRatingStar = 0;
	/**
	 * The item's author, either found in UserManager.workUsers or created as a placeholder and
	 * added there in onCreate.
	 */
	User thisUser = null;

	/**
	 * Read from the "Boot" extra; when true, the user-name button is made invisible so the
	 * author's title list cannot be opened again from here.
	 */
	public Boolean bootFromUserTitleView = false;

	public MesuredListView mListView1 = null;
	public MesuredListView mListView2 = null;
	private ItemCommentListAdapter mItemCommentListAdapter1;
	private ItemCommentListAdapter mItemCommentListAdapter2;

	/**
	 * The selected comment tab; its tag "1" (ranking) or "2" (latest) decides which list is
	 * reloaded after a comment is sent or more rows are requested.
	 */
	private ImageButton mLastButton;
	private ViewFlipper mListViewFlipper = null;
	/**
	 * Reset to false by the matching list receiver when a ranking or latest load completes.
	 */
	public Boolean isLoading1 = false;
	public Boolean isLoading2 = false;

	/**
	 * Request codes that let onActivityResult tell the user-title-list result from the config
	 * result.
	 */
	private final int REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY = 101;
	private final int REQUEST_CODE_FOR_CONFIG_ACTIVITY = 102;

	/**
	 * Created anew on each auto-play start and nulled by stopAutoPlayTimer.
	 */
	Timer scrollTimer;
	TimerTask scrollerSchedule;
	/**
	 * Y offset that the next auto-play step adds to; the scroll listener, the touch listener and
	 * the timer task all write it.
	 */
	Integer startPositionY = 0;
	/**
	 * autoPlay records whether auto-play is on; stopAutoPlay is set while a finger drags, so timer
	 * steps are skipped until the finger lifts.
	 */
	Boolean autoPlay = false;
	Boolean stopAutoPlay = false;


	// インテント受信
	private BroadcastReceiver mMessageReceiverCommentRanking = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverCommentRanking);

			// 完了後に処理をする
			reloadTableView();
			// Clearing the flag after the redraw marks the ranking load as finished.
			isLoading1 = false;

		}

	};
	/**
	 * Handles completion of a latest-comment load, the counterpart of the ranking receiver above.
	 */
	private BroadcastReceiver mMessageReceiverCommentLatest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverCommentLatest);

			// 完了後に処理をする
			reloadTableView();
			isLoading2 = false;

		}

	};

	/**
	 * Handles completion of the author's title-list request started by tapUserNameButton; the
	 * screen is opened only after that data has loaded.
	 */
	private BroadcastReceiver mMessageReceiverGetUserItemTitleList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverGetUserItemTitleList);

			// 完了後に処理をする
			openUserItemTitleList();

		}

	};
	/**
	 * Handles completion of the author-info request made for an uncached author in onCreate.
	 */
	private BroadcastReceiver mMessageReceiverGetUserInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverGetUserInfo);

			// intent に付与した値を取り出す
			Boolean thisValue = intent.getBooleanExtra("value", false);

			// Only a true "value" extra reveals the user bookmark button; if the request fails it
			// stays invisible, as onCreate left it.
			if (thisValue == true) {

				// 完了後に処理をする
				bookmarkUserButton.setVisibility(View.VISIBLE);

			}
		}
	};
	private BroadcastReceiver mMessageReceiverSendItemRead = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverSendItemRead);

			// intent に付与した値を取り出す
			Boolean thisValue = intent.getBooleanExtra("value", false);
			// The item is marked read locally only after the server reports success, so a failed
			// send leaves loadRead false and onCreate sends again next time.
			if (thisValue == true) {

				// 完了後に処理をする
				SaveData.sharedInstance().saveRead(
						MyContext.getInstance().applicationContext, true,
						thisItem.itemTitleId);

			}

		}
	};
	/**
	 * No "value" extra is read here, so requestRatingStar is saved, the stars are redrawn and the
	 * thank-you dialog is shown whenever the completion broadcast arrives.
	 */
	private BroadcastReceiver mMessageReceiverSendItemReview = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverSendItemReview);

			// 完了後に処理をする
			SaveData.sharedInstance().saveReview(
					MyContext.getInstance().applicationContext,
					requestRatingStar, thisItem.itemTitleId);

			// Must follow saveReview, because changeReviewRatingStar reads the review back from
			// SaveData.
			changeReviewRatingStar();

			completeSendItemReview();
		}
	};

	private BroadcastReceiver mMessageReceiverSendItemComment = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverSendItemComment);

			// intent に付与した値を取り出す
			Boolean thisValue = intent.getBooleanExtra("value", false);

			if (thisValue == true) {

				// 完了後に処理をする
				commentSendEditText.getText().clear();
				// The selected tab decides which list is refetched with isClear true; for example,
				// tag "2" clears the comments and reloads the latest list so the new comment can
				// appear.
				int wkType = Integer.parseInt((String) mLastButton.getTag());

				switch (wkType) {

				case 1:
						updateDataForRankingCommentList(true);
					break;
				case 2:
						updateDataForLatestCommentList(true);
					break;
				default:
					break;

				}

			}

		}
	};
	private BroadcastReceiver mMessageReceiverSendItemCommentLike = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverSendItemCommentLike);

			// intent に付与した値を取り出す
			Boolean thisValue = intent.getBooleanExtra("value", false);
			// The saved key joins comTitleId and comNumber, the same key onClickLike checks, so
			// this comment is not liked again.
			if (thisValue == true) {

				// 完了後に処理をする
				SaveData.sharedInstance().saveCommentLike(
						MyContext.getInstance().applicationContext,
						true,
						wkItemComment.comTitleId
								+ wkItemComment.comNumber);

				// The count is raised locally so the list shows the new like without refetching.
				wkItemComment.comLikeCount = wkItemComment.comLikeCount + 1;
				reloadTableView();

			}

		}
	};
	private BroadcastReceiver mMessageReceiverSendItemCommentReport = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 一度しか実行しないので登録解除
			LocalBroadcastManager
					.getInstance(MyContext.getInstance().applicationContext)
					.unregisterReceiver(mMessageReceiverSendItemCommentReport);

			// intent に付与した値を取り出す
			Boolean thisValue = intent.getBooleanExtra("value", false);
			// Saving the report under the same joined key makes onClickReport skip this comment on
			// later taps.
			if (thisValue == true) {

				// 完了後に処理をする
				SaveData.sharedInstance().saveCommentReport(
						MyContext.getInstance().applicationContext,
						true,
						wkItemComment.comTitleId
								+ wkItemComment.comNumber);
				reloadTableView();

			}

		}
	};

	/**
	 * The comment last tapped for like or report; the like and report receivers read it when the
	 * server replies.
	 */
	ItemComment wkItemComment = null;

	/**
	 * Builds the screen in order: ads and scroll handling, view lookups with initial visibility,
	 * item data from the intent, the author name, the rating image, the user's stars, the read
	 * mark, author lookup, bookmark icons, and finally the comment lists and their first load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Android requires window features to be requested before setContentView.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.activity_detail);

			ImageView bgImage = (ImageView)this.findViewById(R.id.bg_image);
			bgImage.setImageResource(R.drawable.bg);

			LinearLayout adView1 = (LinearLayout)findViewById(R.id.ad1);
			// Three ad banners, each created with its own frame id from DefineData and loaded into
			// its own container.
			net.zucks.view.AdBanner zucksAdView1 = new net.zucks.view.AdBanner(this, com.dorretia.imikorg.DefineData.zucksFrameIdBanner2());
			adView1.addView(zucksAdView1);
			zucksAdView1.load();

			LinearLayout adView2 = (LinearLayout)findViewById(R.id.ad2);
			net.zucks.view.AdBanner zucksAdView2 = new net.zucks.view.AdBanner(this, com.dorretia.imikorg.DefineData.zucksFrameIdDoubleBanner());
			adView2.addView(zucksAdView2);
			zucksAdView2.load();

			LinearLayout adView3 = (LinearLayout)findViewById(R.id.ad3);
			net.zucks.view.AdBanner zucksAdView3 = new net.zucks.view.AdBanner(this, com.dorretia.imikorg.DefineData.zucksFrameIdRectangleBanner());
			adView3.addView(zucksAdView3);
			zucksAdView3.load();

			mScrollView = (ScrollView) findViewById(R.id.ScrollView);
			// Reaching the bottom stops auto-play and resets its icon; any other scroll position
			// becomes the point the next timer step continues from.
			mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

				@Override
				public void onScrollChanged() {

					if (mScrollView != null) {

					    // For example, child bottom 3000, view height 1000 and scrollY 2000 give
					    // 3000 <= 3000, so the end is reached.
					    if (mScrollView.getChildAt(0).getBottom() <= mScrollView.getHeight() + mScrollView.getScrollY())
					    {
					    	stopAutoPlayTimer();
							autoPlay = false;
							autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);
					    } else {
					    	startPositionY = mScrollView.getScrollY();
					    }

					}
				}
			});

            mScrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // While the finger drags, the timer task skips its steps so it does not fight
                    // the user's scrolling.
                    if (event.getAction() == MotionEvent.ACTION_MOVE){
                    	stopAutoPlay = true;
                    }
                    // 指が離れた
                    else  if (event.getAction() == MotionEvent.ACTION_UP)
                    {
						// After the finger lifts, auto-play resumes from wherever the user left
						// the scroll position.
						startPositionY = mScrollView.getScrollY();
						stopAutoPlay = false;

                    }
                    else  if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
						startPositionY = mScrollView.getScrollY();
						stopAutoPlay = false;
                    }

                    // Returning false leaves the touch to the ScrollView, so normal scrolling
                    // still works.
                    return false;
                }
            });

			bannerView1 = (LinearLayout) findViewById(R.id.ad1);
			bannerView2 = (LinearLayout) findViewById(R.id.ad2);

			autoPlayButton = (ImageButton) findViewById(R.id.bt_autoplay);
			titleTextView = (TextView) findViewById(R.id.headerTextView);
			detailTextView = (TextView) findViewById(R.id.detailTextView);
			dateTextView = (TextView) findViewById(R.id.dateTextView);
			usernameTextView = (TextView) findViewById(R.id.usernameTextView);
			ratingStarButton1 = (ImageButton) findViewById(R.id.rating_star1);
			ratingStarButton2 = (ImageButton) findViewById(R.id.rating_star2);
			ratingStarButton3 = (ImageButton) findViewById(R.id.rating_star3);
			ratingStarButton4 = (ImageButton) findViewById(R.id.rating_star4);
			ratingStarButton5 = (ImageButton) findViewById(R.id.rating_star5);
			bookmarkTitleButton = (ImageButton) findViewById(R.id.bookmark);
			bookmarkUserButton = (ImageButton) findViewById(R.id.bookmark_user);

			// The answer stays hidden until tapButtonAnswer reveals it.
			answerHeaderView = (LinearLayout) findViewById(R.id.answerHeaderView);
			answerHeaderView.setVisibility(View.GONE);
			answerTextView = (TextView) findViewById(R.id.answerTextView);
			answerTextView.setVisibility(View.GONE);

			answerButtonView = (LinearLayout) findViewById(R.id.answerButtonView);
			answerButtonView.setVisibility(View.VISIBLE);

			menuButtonView = (LinearLayout) findViewById(R.id.menuButtonView);
			menuButtonView.setVisibility(View.GONE);

			// The four comment-entry views start hidden and are toggled together by
			// tapButtonComment.
			commentSendAreaBackground = (ImageView) findViewById(R.id.bg_ac_comment);
			commentSendAreaBackground.setVisibility(View.GONE);

			commentSendArea = (LinearLayout) findViewById(R.id.bt_comment_send_area);
			commentSendArea.setVisibility(View.GONE);

			commentSendAreaTextImage = (ImageView) findViewById(R.id.text_area);
			commentSendAreaTextImage.setVisibility(View.GONE);

			commentSendEditText = (EditText) findViewById(R.id.edit_text);
			commentSendEditText.setVisibility(View.GONE);
			commentSendEditText.setTextSize(15);
			commentSendEditText.setHint("感想・コメントを入力してください");
			commentSendEditText.setHintTextColor(Color.parseColor("#DDDDDD"));
			commentSendEditText.setTextColor(Color.parseColor("#000000"));

			// The length filter cuts typed or pasted text at DefineData.maxCommentCount
			// characters.
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(DefineData.maxCommentCount);
			commentSendEditText.setFilters(filters);
			commentSendEditText.getEditableText().clear();

			// Hides the soft keyboard when the input field loses focus.
			commentSendEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus == false) {

						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					}

				}
			});

			// This must come after detailTextView and answerTextView are assigned above.
			changeTextSize();

			ratingTextView = (TextView) findViewById(R.id.rating_text);
			ratingImage = (ImageView) findViewById(R.id.rating);
			ratingBackgroundImage = (ImageView) findViewById(R.id.bg_rating);

			Intent thisIntent = getIntent();
			// The item and the boot flag come from the intent extras "Item" and "Boot".
			thisItem = (Item) thisIntent.getSerializableExtra("Item");
			bootFromUserTitleView = (Boolean) thisIntent.getSerializableExtra("Boot");

			titleTextView.setText(thisItem.itemTitle);
			detailTextView.setText(thisItem.itemStory);
			answerTextView.setText(thisItem.itemAnswer);

			String userName;

			// An empty author name falls back to the default name. The suffix " (あなた)" is added
			// when the logged-in userId is non-empty and equals the item's author id; for example,
			// userId "u1" with itemUserId "u1" and an empty name gives the default name plus the
			// suffix.
			if ((thisItem.itemUserName.length() == 0)
					|| thisItem.itemUserName == ""
					|| thisItem.itemUserName.isEmpty()) {

				if ((AppManager.sharedManager().user.userId.length() != 0)
						&& AppManager.sharedManager().user.userId.equals(thisItem.itemUserId)) {

					userName = DefineData.ConstString.DefaultUserName.rawValue() + " (あなた)";

				} else {
					userName = DefineData.ConstString.DefaultUserName.rawValue();
				}

			} else {
				if ((AppManager.sharedManager().user.userId.length() != 0)
						&& AppManager.sharedManager().user.userId.equals(thisItem.itemUserId)) {

					userName = thisItem.itemUserName + " (あなた)";

				} else {
					userName = thisItem.itemUserName;
				}
			}

			userNameButton = (ImageButton)findViewById(R.id.usenameButton);

			// With the name button shown, the name text gets a leading space; without it, the name
			// is set as is.
			if (bootFromUserTitleView == false) {
				userNameButton.setVisibility(View.VISIBLE);
				usernameTextView.setText(" " + userName);

			} else {
				userNameButton.setVisibility(View.INVISIBLE);
				usernameTextView.setText(userName);
			}


			// The stored time string is converted by BaseObject before display.
			dateTextView.setText("投稿日：" + BaseObject.convertString2DateString(thisItem.itemTime));
			// This uses the default locale, while the next value is formatted with Locale.US so
			// the decimal separator is a dot that Float.parseFloat accepts.
			ratingTextView.setText(String.format("%.2f", thisItem.itemStarRating));

			// The rating is parsed back from the two-decimal string, so the cropped image matches
			// the text shown in ratingTextView rather than the unrounded value.
			Float starRating = Float.parseFloat(String.format(Locale.US, "%.2f", thisItem.itemStarRating));

			// The rating appears only when the review count reaches DefineData.baseReviewCount and
			// the rating is above zero; otherwise the views are made INVISIBLE, which keeps their
			// space.
			if (thisItem.itemTotalReviewCount >= DefineData.baseReviewCount && thisItem.itemStarRating > 0) {

				InputStream srcIs = null;
				try {
			        // 読み込む画像をInputStreamで読み込む
			        BitmapFactory.Options mOptions = new BitmapFactory.Options();
			        mOptions.inJustDecodeBounds = false;

			        srcIs = getResources().openRawResource(R.drawable.rating);
			        Bitmap bmp = BitmapFactory.decodeStream(srcIs, null, mOptions);

			        // 画像をトリミングする
			        int croppedSizeX = (int)(bmp.getWidth() * starRating / 5.0);
			        int croppedSizeY = bmp.getHeight();
			        // Cropping from x 0 keeps the left part of the image, so the filled portion
			        // grows from the left.
			        bmp = Bitmap.createBitmap(bmp, 0, 0, croppedSizeX, croppedSizeY, null, true);

			        // ImageViewをトリミングした画像のサイズに合わせる
			        ViewGroup.LayoutParams layoutParams = ratingImage.getLayoutParams();
			        // The view's layout width divided by 130 gives the scale applied to the
			        // cropped width; for example, a width of 260 gives scale 2, and 91 px becomes
			        // 182.
			        float scale = (float)layoutParams.width / 130;
			        layoutParams.width = (int)(bmp.getWidth() * scale);
			        ratingImage.setImageBitmap(bmp);

			        srcIs.close();

			    } catch(FileNotFoundException e) {
			    	e.printStackTrace();

			    } catch(IOException e) {
			    	e.printStackTrace();

			    } finally {
			        // The stream is closed here as well so it is released when decoding throws
			        // before the close in the try block.
			        if (srcIs != null) {
			            try {
			            	srcIs.close();
			            } catch (IOException e) {
			                e.printStackTrace();
			            }
			        }
			    }

				ratingBackgroundImage.setVisibility(View.VISIBLE);
				ratingImage.setVisibility(View.VISIBLE);
				ratingTextView.setVisibility(View.VISIBLE);
			} else {
				ratingBackgroundImage.setVisibility(View.INVISIBLE);
				ratingImage.setVisibility(View.INVISIBLE);
				ratingTextView.setVisibility(View.INVISIBLE);
			}


			// Lights the star buttons for the review this user saved earlier for this item.
			changeReviewRatingStar();



			// 未読のときにだけ既読を送信する
			if (SaveData.sharedInstance().loadRead(
					MyContext.getInstance().applicationContext,
					thisItem.itemTitleId) == false) {

				// The read mark is saved by mMessageReceiverSendItemRead once the server confirms.
				sendItemRead();

			}

			Boolean isFind = false;

			// Linear search of the shared user cache; the first user with the author's id is
			// reused, so bookmark actions act on that cached instance.
			for (int loop = 0;loop < UserManager.workUsers.size();loop++) {

				User currentUser = UserManager.workUsers.get(loop);

				if (currentUser.userId.equals(thisItem.itemUserId)) {

					thisUser = currentUser;

					bookmarkUserButton.setVisibility(View.VISIBLE);

					isFind = true;

					break;

				}

			}

			// For an uncached author, a placeholder User with zeroed fields is cached and its
			// details are requested. The bookmark button stays hidden until that request reports
			// success to mMessageReceiverGetUserInfo.
			if (isFind == false) {

				User newUser = new User(
						0,
						thisItem.itemUserId,
						"",
						"",
						thisItem.itemUserName,
						0,
						0,
						0,
						0,
						0,
						"AC");

		    	// Adding the placeholder to the cache lets later lookups for the same author find
		    	// it without creating another.
		    	UserManager.workUsers.add(newUser);

		    	thisUser = newUser;

				// thisUser must be set first, because updateDataForUserInfo calls apiGetUserInfo
				// on it.
				updateDataForUserInfo();

				bookmarkUserButton.setVisibility(View.INVISIBLE);

			}

			// ブックマーク管理
		    if (SaveData.sharedInstance().loadBookmarkTitleIndex(
		    		MyContext.getInstance().applicationContext,
		    		thisItem.itemTitleId) == true) {

		    	bookmarkTitleButton.setBackgroundResource(R.drawable.bt_bookmark2_on);

			} else {
				bookmarkTitleButton.setBackgroundResource(R.drawable.bt_bookmark2_off);

			}

		    // The user bookmark is looked up by itemUserId, which is the id thisUser was matched
		    // or created with above.
		    if (SaveData.sharedInstance().loadBookmarkUserIndex(
		    		MyContext.getInstance().applicationContext,
		    		thisItem.itemUserId) == true) {

		    	bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_m_on);

			} else {
				bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_m_off);

			}


			// The ranking tab starts selected, matching flipper child 0; child 1 holds the latest
			// list.
			mLastButton = (ImageButton) this.findViewById(R.id.commentRanking);
			mLastButton.setBackgroundResource(R.drawable.bt_tab8_on);
			mListViewFlipper = (ViewFlipper) this.findViewById(R.id.listViewFlipper);
			mListViewFlipper.setDisplayedChild(0);

			// ranking list
	        mItemCommentListAdapter1 = new ItemCommentListAdapter(this, thisItem.itemComments);
			// Both adapters wrap the same itemComments list, so each shows whatever the last load
			// put there.
			mItemCommentListAdapter2 = new ItemCommentListAdapter(this, thisItem.itemComments);

			mListView1 = (MesuredListView) findViewById(R.id.listView1);
			mListView1.setAdapter(mItemCommentListAdapter1);
			mItemCommentListAdapter1.notifyDataSetChanged();
			// Registers this activity for row callbacks from each adapter.
			mItemCommentListAdapter1.setListener(this);

			mListView2 = (MesuredListView) findViewById(R.id.listView2);
			mListView2.setAdapter(mItemCommentListAdapter2);
			mItemCommentListAdapter2.notifyDataSetChanged();
			mItemCommentListAdapter2.setListener(this);


			// The first ranking load clears old comments; its receiver redraws the lists when it
			// completes.
			updateDataForRankingCommentList(true);

		} finally {
		}

	}

	/**
	 * Maps config.fontSize 0 through 4 to the Config.FontSize steps for both the story and the
	 * answer text; any other value leaves the current sizes unchanged.
	 */
	void changeTextSize() {

		if(AppManager.sharedManager().config.fontSize == 0) {
			detailTextView.setTextSize(Config.FontSize.ExSmall.rawValue());

		} else if(AppManager.sharedManager().config.fontSize == 1) {
			detailTextView.setTextSize(Config.FontSize.Small.rawValue());

		} else if(AppManager.sharedManager().config.fontSize == 2) {
			detailTextView.setTextSize(Config.FontSize.Medium.rawValue());

		} else if(AppManager.sharedManager().config.fontSize == 3) {
			detailTextView.setTextSize(Config.FontSize.Large.rawValue());

		} else if(AppManager.sharedManager().config.fontSize == 4) {
			detailTextView.setTextSize(Config.FontSize.ExLarge.rawValue());

		}

		if(AppManager.sharedManager().config.fontSize == 0) {
			answerTextView.setTextSize(Config.FontSize.ExSmall.rawValue());

		} else if(AppManager.sharedManager().config.fontSize == 1) {
			answerTextView.setTextSize(Config.FontSize.Small.rawValue());

		} else if(AppManager.sharedManager().config.fontSize == 2) {
			answerTextView.setTextSize(Config.FontSize.Medium.rawValue());

		} else if(AppManager.sharedManager().config.fontSize == 3) {
			answerTextView.setTextSize(Config.FontSize.Large.rawValue());

		} else if(AppManager.sharedManager().config.fontSize == 4) {
			answerTextView.setTextSize(Config.FontSize.ExLarge.rawValue());

		}

	}

	/**
	 * The tab listeners are set on each start, replacing the previous ones. Comparing the tapped
	 * tab's tag with mLastButton's tag makes a tap on the selected tab do nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		((ImageButton) findViewById(R.id.commentRanking)).setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  int thisType = Integer.parseInt((String) v.getTag());
			  int wkType = Integer.parseInt((String) mLastButton.getTag());

			  if (thisType != wkType) {

				  // Starts a fresh ranking load, switches the tab images, then shows flipper child
				  // 0.
				  updateDataForRankingCommentList(true);

				  changeSwitchButton((ImageButton) v);
					mListViewFlipper.setDisplayedChild(0);
				  }
		    }});

		((ImageButton) findViewById(R.id.commentLatest)).setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  int thisType = Integer.parseInt((String) v.getTag());
		    	  int wkType = Integer.parseInt((String) mLastButton.getTag());

				  if (thisType != wkType) {

					  // Starts a fresh latest load, switches the tab images, then shows flipper
					  // child 1.
					  updateDataForLatestCommentList(true);
						changeSwitchButton((ImageButton) v);
						mListViewFlipper.setDisplayedChild(1);

				  }

		      }});

	}

	// インテントが帰ってくるのを待ち受け
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results from the screens this activity opens with startActivityForResult.
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){

			case REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY:
				if(resultCode == RESULT_OK) {

					// The user title list can change the author bookmark, so its state is read
					// again from SaveData.
					if (SaveData.sharedInstance().loadBookmarkUserIndex(
							MyContext.getInstance().applicationContext,
							thisItem.itemUserId) == true) {

						bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_m_on);

					} else {
						bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_m_off);

					}

				}

				break;

			case REQUEST_CODE_FOR_CONFIG_ACTIVITY:
				if(resultCode == RESULT_OK) {

					// Returning from config reapplies the font size and redraws both lists.
					changeTextSize();
					reloadTableView();

				}
				break;

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The receiver is registered before the request starts, so the completion broadcast is not
	 * missed. isClear true clears both the comment list and the ranking list, then fetches from
	 * the start; false continues with updateGetItemRankingCommentList.
	 */
	void updateDataForRankingCommentList(Boolean isClear) {

		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverCommentRanking,
				new IntentFilter(NotificationData.completeGetItemRankingCommentList()));

		if (isClear) {
			thisItem.clearCommentList();
			thisItem.clearRankingCommentList();
			thisItem.apiGetItemRankingCommentList(com.dorretia.imikorg.ApiUrl.getItemRankingCommentList());

		} else {
			thisItem.updateGetItemRankingCommentList();
		}

	}

	/**
	 * Here isClear only decides whether the comment list is cleared; the same latest-list request
	 * is sent in both cases.
	 */
	void updateDataForLatestCommentList(Boolean isClear) {

		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverCommentLatest,
				new IntentFilter(NotificationData.completeGetItemLatestCommentList()));

		if (isClear) {
			thisItem.clearCommentList();
		}

		thisItem.apiGetItemLatestCommentList(com.dorretia.imikorg.ApiUrl.getItemLatestCommentList());

	}

	public void reloadTableView() {

		// Every load clears or extends the shared comment list, so both adapters are notified
		// before the lists are redrawn.
		if (mItemCommentListAdapter1 != null) {
			mItemCommentListAdapter1.notifyDataSetChanged();
		}

		if (mListView1 != null) {
			mListView1.invalidateViews();
		}

		if (mItemCommentListAdapter2 != null) {
			mItemCommentListAdapter2.notifyDataSetChanged();
		}

		if (mListView2 != null) {
			mListView2.invalidateViews();
		}

	}

	/**
	 * Turns the new tab's image on and the old one off, each by its tag, then records the new tab.
	 * Callers call this only when the tags differ; with the same button, the second switch would
	 * turn it back off.
	 */
	void changeSwitchButton(ImageButton newButton) {

		switch (Integer.parseInt((String) newButton.getTag()))
		{

			case 1:
				newButton.setBackgroundResource(R.drawable.bt_tab8_on);
			break;
			case 2:
				newButton.setBackgroundResource(R.drawable.bt_tab9_on);
			break;

		}

		switch (Integer.parseInt((String) mLastButton.getTag()))
		{

			case 1:
				mLastButton.setBackgroundResource(R.drawable.bt_tab8_off);
			break;
			case 2:
				mLastButton.setBackgroundResource(R.drawable.bt_tab9_off);
			break;

		}

		mLastButton = newButton;

	}

	/**
	 * Starts loading the author's titles; the receiver opens the title list once they arrive.
	 */
	public void tapUserNameButton(View v) {

		updateDataForUserTitle(true);

	}

	/**
	 * With isClear, the item manager's user items are emptied before the request for thisUser's
	 * titles.
	 */
	void updateDataForUserTitle(Boolean isClear) {

		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverGetUserItemTitleList,
				new IntentFilter(NotificationData.completeGetUserItemTitleList()));

		if (isClear) {

			AppManager.sharedManager().itemManager.clearUserItems();

		}

		AppManager.sharedManager().itemManager
				.apiGetUserItemTitleList(
						com.dorretia.imikorg.ApiUrl.getUserItemTitleList(),
						true,
						thisUser.userId);

	}

	/**
	 * Passes the author to UserTitleActivity; the result comes back under
	 * REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY, where the bookmark icon is refreshed.
	 */
	void openUserItemTitleList() {

		// 次画面起動
		Intent nextIntent = new Intent(this, UserTitleActivity.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		nextIntent.putExtra("User", thisUser);
		startActivityForResult(nextIntent, REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY);

	}


	/**
	 * Reveals the answer and hides the answer button; nothing here shows the button again.
	 */
	public void tapButtonAnswer(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		answerHeaderView.setVisibility(View.VISIBLE);
		answerTextView.setVisibility(View.VISIBLE);

		answerButtonView.setVisibility(View.GONE);

	}

	/**
	 * Toggles the menu row between VISIBLE and GONE.
	 */
	public void tapButtonMenu(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		if (menuButtonView.getVisibility()==View.VISIBLE) {

			menuButtonView.setVisibility(View.GONE);

		} else {

			menuButtonView.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * The visibility of commentSendArea decides whether all four comment-entry views are hidden or
	 * shown together.
	 */
	public void tapButtonComment(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		if (commentSendArea.getVisibility()==View.VISIBLE) {

			commentSendAreaBackground.setVisibility(View.GONE);
			commentSendArea.setVisibility(View.GONE);
			commentSendAreaTextImage.setVisibility(View.GONE);
			commentSendEditText.setVisibility(View.GONE);

		} else {

			commentSendAreaBackground.setVisibility(View.VISIBLE);
			commentSendArea.setVisibility(View.VISIBLE);
			commentSendAreaTextImage.setVisibility(View.VISIBLE);
			commentSendEditText.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Hides the menu row if it is visible; otherwise nothing changes.
	 */
	void tapCloseMenu() {

		if (menuButtonView.getVisibility()==View.VISIBLE) {

			menuButtonView.setVisibility(View.GONE);

		}

	}

	/**
	 * The star's tag is its count. Tag 0 is ignored, and so is a tap that matches the saved
	 * review; for example, with 3 saved, tapping star 3 sends nothing, while tapping star 5 sets
	 * requestRatingStar to 5 and sends it.
	 */
	public void tapReviewRatingStar(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		if (Integer.parseInt((String) v.getTag()) != 0) {

			if (Integer.parseInt((String) v.getTag())
					!= SaveData.sharedInstance().loadReview(
							MyContext.getInstance().applicationContext,
							thisItem.itemTitleId)) {

		          requestRatingStar = Integer.parseInt((String) v.getTag());
		          sendItemReview();

		        }

		}

	}

	/**
	 * The receiver reveals the user bookmark button if the info request succeeds.
	 */
	void updateDataForUserInfo() {

		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverGetUserInfo,
				new IntentFilter(NotificationData.completeGetUserInfo()));

		thisUser.apiGetUserInfo(ApiUrl.getUserInfo());

	}

	/**
	 * The receiver stores the read mark only when the server reports success.
	 */
	public void sendItemRead() {

		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverSendItemRead,
				new IntentFilter(NotificationData.completeSendItemRead()));

		thisItem.apiSendItemRead(ApiUrl.sendItemRead());

	}

	/**
	 * Sends the new rating together with the previously saved one, which is read here before the
	 * receiver overwrites it.
	 */
	public void sendItemReview() {

		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverSendItemReview,
				new IntentFilter(NotificationData.completeSendItemReview()));

		thisItem.apiSendItemReview(ApiUrl.sendItemReview(),
								requestRatingStar,
								SaveData.sharedInstance().loadReview(
										MyContext.getInstance().applicationContext,
										thisItem.itemTitleId));

	}


	private void completeSendItemReview()
	{
		// Shown from the review receiver once the review has been saved.
		new AlertDialog.Builder(DetailActivity.this)
			.setTitle("評価完了")
			.setMessage("ありがとうございました")
			.setPositiveButton("OK", null)
			.show();

	}

	/**
	 * The saved state decides the action: a bookmarked item is removed and gets the off icon;
	 * otherwise it is added and gets the on icon.
	 */
	public void onClickBookmark(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

	    if(SaveData.sharedInstance().loadBookmarkTitleIndex(
	    		MyContext.getInstance().applicationContext,
	    		thisItem.itemTitleId)) {

	    	AppManager.sharedManager().itemManager.deleteBookmarkItem(thisItem);
			bookmarkTitleButton.setBackgroundResource(R.drawable.bt_bookmark2_off);

		} else {

	    	AppManager.sharedManager().itemManager.addBookmarkItem(thisItem);
			bookmarkTitleButton.setBackgroundResource(R.drawable.bt_bookmark2_on);

		}

	}

	/**
	 * Same toggle for the author; nothing happens if thisUser is null.
	 */
	public void onClickBookmarkUser(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

	    if (thisUser != null) {

	        if(SaveData.sharedInstance().loadBookmarkUserIndex(
	        		MyContext.getInstance().applicationContext,
	        		thisUser.userId)) {

				AppManager.sharedManager().userManager.deleteBookmarkUser(thisUser);
				bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_m_off);

			} else {

		    	AppManager.sharedManager().userManager.addBookmarkUser(thisUser);
				bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_m_on);

			}

	    }

	}

	/**
	 * Stars 1 through 5 light that many buttons from the left; any other saved value, such as
	 * having no review, turns all five off.
	 */
	void changeReviewRatingStar() {

		switch(SaveData.sharedInstance().loadReview(MyContext.getInstance().applicationContext, thisItem.itemTitleId)) {
			case 1:
				ratingStarButton1.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton2.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton3.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton4.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton5.setBackgroundResource(R.drawable.bt_rating_off);
				break;
			case 2:
				ratingStarButton1.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton2.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton3.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton4.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton5.setBackgroundResource(R.drawable.bt_rating_off);
				break;
			case 3:
				ratingStarButton1.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton2.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton3.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton4.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton5.setBackgroundResource(R.drawable.bt_rating_off);
				break;
			case 4:
				ratingStarButton1.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton2.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton3.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton4.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton5.setBackgroundResource(R.drawable.bt_rating_off);
				break;
			case 5:
				ratingStarButton1.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton2.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton3.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton4.setBackgroundResource(R.drawable.bt_rating_on);
				ratingStarButton5.setBackgroundResource(R.drawable.bt_rating_on);
				break;
			default:
				ratingStarButton1.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton2.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton3.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton4.setBackgroundResource(R.drawable.bt_rating_off);
				ratingStarButton5.setBackgroundResource(R.drawable.bt_rating_off);
			break;
		}

	}

	/**
	 * Returns RESULT_OK with a small extras bundle and closes the screen; dispatchKeyEvent
	 * consumes the hardware back key, so this button is the way out.
	 */
	public void tapButtonBack(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		// 戻り値を設定する
		Intent intent = new Intent();
		// 文字列を設定する
		Bundle bundle = new Bundle();
		bundle.putString("key.StringData", "送り返す文字列");
		bundle.putInt("key.intData", 123456789);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);

		finish();

	}

	public void tapButtonMenuTop(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		// Scrolls the content to its top edge.
		mScrollView.fullScroll(ScrollView.FOCUS_UP);

	}

	public void tapButtonMenuAnswer(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		// 1. 親ViewのScrollViewをHandler経由で下にスクロールする
		Handler handler = new Handler();
		// Posting through a Handler defers the scroll until the current event has been handled;
		// the target is the top of the ad1 container.
		handler.post(new Runnable() {
			@Override
			public void run() {
		     // 2. スクロールさせたい高さはChildList内の縦サイズで指定する
		     mScrollView.scrollTo(0, bannerView1.getTop());

			}
		});

	}

	public void tapButtonMenuComment(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		// 1. 親ViewのScrollViewをHandler経由で下にスクロールする
		Handler handler = new Handler();
		// Same deferred scroll, targeting the top of the ad2 container.
		handler.post(new Runnable() {
			@Override
			public void run() {
		     // 2. スクロールさせたい高さはChildList内の縦サイズで指定する
		     mScrollView.scrollTo(0, bannerView2.getTop());

			}
		});

	}

	/**
	 * This resets startPositionY to 0, so any caller that restarts autoplay must set it again, as
	 * tapButtonMenuAutoPlay does. A cancelled java.util.Timer cannot be rescheduled, so both
	 * fields are nulled and recreated on the next start.
	 */
	void stopAutoPlayTimer() {
		startPositionY = 0;

		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}

		// The task is cancelled as well as the timer, and both are nulled so tapButtonMenuAutoPlay
		// builds new ones.
		if (scrollerSchedule != null) {
			scrollerSchedule.cancel();
			scrollerSchedule = null;
		}

	}

	/**
	 * Each tap first stops any running timer, then takes the current scroll position as the start
	 * point, and starts auto-play only if it was off.
	 */
	public void tapButtonMenuAutoPlay(View v) {

		stopAutoPlayTimer();

		startPositionY = mScrollView.getScrollY();

		if (autoPlay == false) {

		    // Auto-play starts only when content remains below the visible area; for example,
		    // bottom 3000, height 1000 and scrollY 1500 give 3000 > 2500, so it starts.
		    if (mScrollView.getChildAt(0).getBottom() > mScrollView.getHeight() + mScrollView.getScrollY())
		    {

				autoPlay = true;
				autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4_stop);

				scrollTimer = new Timer();
		        scrollerSchedule = new TimerTask() {
					@Override
					public void run() {
						// The TimerTask runs on the timer's own thread, so each step is posted to
						// the UI thread before the ScrollView is touched.
						runOnUiThread(new Runnable() {
							public void run() {

								if (stopAutoPlay == false) {

						        	// Normal is the default, used when autoPlaySpeed is null or
						        	// outside 0 through 4.
						        	Integer wkSpeed = Config.AutoPlaySpeed.Normal.rawValue();

						        	if (AppManager.sharedManager().config.autoPlaySpeed != null) {
							        	switch(AppManager.sharedManager().config.autoPlaySpeed) {
							        	case 0:
							        		wkSpeed = Config.AutoPlaySpeed.VerySlow.rawValue();
							        		break;
							        	case 1:
							        		wkSpeed = Config.AutoPlaySpeed.Slow.rawValue();
							        		break;
							        	case 2:
							        		wkSpeed = Config.AutoPlaySpeed.Normal.rawValue();
							        		break;
							        	case 3:
							        		wkSpeed = Config.AutoPlaySpeed.Fast.rawValue();
							        		break;
							        	case 4:
							        		wkSpeed = Config.AutoPlaySpeed.VeryFast.rawValue();
							        		break;

							        	}

						        	}

									// Each step adds the speed in pixels; for example, a speed of
									// 2 at one step every 60 ms moves about 33 pixels per second.
									startPositionY = startPositionY + wkSpeed;

									// When a step reaches the bottom, the scroll listener stops
									// the timer and resets the icon.
									mScrollView.scrollTo(0, startPositionY);

								}

							}
						});
					}
				};

				// The first step runs at once, then one step every 60 ms, each measured from the
				// end of the previous run.
				scrollTimer.schedule(scrollerSchedule, 0, 60);

		    }

		} else {

			// The timer was already cancelled at the start of this method, so a second tap only
			// clears the flag and restores the play icon.
			autoPlay = false;
			autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		}

	}

	public void tapButtonMenuConfig(View v) {

		stopAutoPlayTimer();
		autoPlay = false;
		autoPlayButton.setBackgroundResource(R.drawable.bt_ac_menu4);

		openConfig();

	}

	/**
	 * The result returns under REQUEST_CODE_FOR_CONFIG_ACTIVITY, where the font size and lists are
	 * refreshed.
	 */
	void openConfig() {

		// 次画面起動
		Intent nextIntent = new Intent(this, ConfigActivity.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(nextIntent, REQUEST_CODE_FOR_CONFIG_ACTIVITY);

	}

	public void tapButtonSend(View v) {

		// Sends the field's current text; the receiver clears the field only after a successful
		// send.
		sendComment(commentSendEditText.getText().toString());

	}

	void sendComment(String comment) {

    	// Only users whose status equals UserAc can post; any other status gets an error dialog
    	// and no request is made.
    	if (AppManager.sharedManager().user.userStatus == User.UserStatus.UserAc.rawValue()) {

			LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverSendItemComment,
					new IntentFilter(NotificationData.completeSendItemComment()));

			// キーボードを隠す
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentSendEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			thisItem.apiSendItemComment(ApiUrl.sendItemComment(), comment);

    	} else {

			new AlertDialog.Builder(DetailActivity.this)
				.setTitle("エラー")
				.setMessage("申し訳ございませんが、お客様のアカウントからは投稿できません。詳細はお問い合わせくださいませ。")
				.setPositiveButton("OK", null)
				.show();

    	}

	}

	@Override
	public void onClickLike(Object obj) {

		// obj is the row index in itemComments, shared by both adapters.
		wkItemComment = thisItem.itemComments.get((Integer) obj);

		// A like is sent only if this comment has no saved like yet. The local count goes up only
		// after the server confirms, in mMessageReceiverSendItemCommentLike.
		if (SaveData.sharedInstance().loadCommentLike(
				MyContext.getInstance().applicationContext,
				wkItemComment.comTitleId + wkItemComment.comNumber)
				== false) {

			sendItemCommentLike(wkItemComment);

		}

		// The lists are redrawn whether or not a like was sent.
		reloadTableView();

	}

	void sendItemCommentLike(ItemComment thisComment) {

		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverSendItemCommentLike,
				new IntentFilter(NotificationData.completeSendItemCommentLike()));

		// The receiver saves the like and raises the local count when the server confirms.
		thisComment.apiSendItemCommentLike(ApiUrl.sendItemCommentLike());

	}

	void sendItemCommentReport(ItemComment thisComment) {

		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverSendItemCommentReport,
				new IntentFilter(NotificationData.completeSendItemCommentReport()));

		// The receiver saves the report locally when the server confirms.
		thisComment.apiSendItemCommentReport(ApiUrl.sendItemCommentReport());

	}

	@Override
	public void onClickReport(Object obj) {

		// Unreported comments get a confirmation dialog; the report is sent only if the user taps
		// yes.
		wkItemComment = thisItem.itemComments.get((Integer) obj);

		if (SaveData.sharedInstance().loadCommentReport(
				MyContext.getInstance().applicationContext,
				wkItemComment.comTitleId + wkItemComment.comNumber)
				== false) {

			new AlertDialog.Builder(DetailActivity.this)
					.setTitle("確認")
					.setMessage("このコメントは不適切ですか？")
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							sendItemCommentReport(wkItemComment);

						}

					})
					.setNegativeButton("いいえ", null)
					.show();

		}

		// The lists are redrawn straight away, before any dialog answer.
		reloadTableView();

	}

	@Override
	public void onClickLoading(Object obj) {

		// Load-more appends to the selected tab's list by calling its update with isClear false.
		int wkType = Integer.parseInt((String) mLastButton.getTag());

		switch (wkType) {

			case 1:

					updateDataForRankingCommentList(false);

			break;
				case 2:

						updateDataForLatestCommentList(false);

					break;

		}

	}


	void changeStatusForCommentView() {


	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // 戻るボタンを無効にする
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of the back key is consumed; every other key event, including the
        // back key's ACTION_UP, goes on to the default handling.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
        	switch (event.getKeyCode()) {
        	case KeyEvent.KEYCODE_BACK:
        		return true;
        	}
        }
        return super.dispatchKeyEvent(event);
    }

	@Override
	public void onDestroy() {

		// Each receiver is unregistered here; LocalBroadcastManager returns quietly for receivers
		// that already unregistered themselves or were never registered.
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetUserInfo);
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverSendItemRead);
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverSendItemReview);
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverCommentRanking);
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverCommentLatest);
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetUserItemTitleList);
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverSendItemComment);
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverSendItemCommentLike);
		LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverSendItemCommentReport);
		// The auto-play timer thread would otherwise keep posting scroll steps to this screen.
		stopAutoPlayTimer();

		// Receivers and the timer are released before the superclass teardown.
		super.onDestroy();

	}

}
