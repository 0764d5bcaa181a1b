/*
 * Builds list rows for ItemComment entries, using a placeholder entry with an empty comNumber to
 * draw a tappable loading cell at that position. Normal rows show the author name, the date, the
 * like count and the comment text, which is masked according to status and the configured report
 * filter. Like and report buttons are enabled only for other users' comments that this device has
 * not yet liked or reported, as recorded in SaveData. Taps are forwarded to the listener with the
 * row position, so setListener must be called before any row can be clicked.
 */
package com.dorretia.imikorg;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

// コメントのレイアウトをLISTViewに表示するためのアダプター
public class ItemCommentListAdapter extends ArrayAdapter<ItemComment> { 
	static final BaseObject mBaseObject = new BaseObject();
	
	private LayoutInflater mInflater;
	SharedPreferences pref = null;  // 永続保存用変数
	// 外部とのやり取り用変数
	Context mContext = null;  // 呼び出し元のcontext

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 宣言
	////////////////////////////////////////////////////////////////////////////////////////////////
	// セルのComponent用のクラス
	class ViewWrapperNormal {
		/**
		 * Looks each child of a normal row up once so getView can fill it; every id must exist in
		 * comment_table_view_cell, since findViewById returns null otherwise.
		 */
		public final FrameLayout frameLayout;
		public final TextView commentText;
		public final TextView usernameText;
		public final TextView dateText;
		public final ImageButton likeButton;
		public final TextView likeText;
		public final ImageButton reportButton;
		
		ViewWrapperNormal(View base) {
			frameLayout = (FrameLayout) base.findViewById(R.id.frame_area);
			commentText = (TextView) base.findViewById(R.id.comment_text);
			usernameText = (TextView) base.findViewById(R.id.comment_username);
			dateText = (TextView) base.findViewById(R.id.comment_date);
			likeButton = (ImageButton) base.findViewById(R.id.bt_like);
			likeText = (TextView) base.findViewById(R.id.like_text);
			reportButton = (ImageButton) base.findViewById(R.id.bt_report);
		}
	}

	// セルのComponent用のクラス
	class ViewWrapperLoading {
		/**
		 * Holds the loading row's views; the click handler needs the flipper and the background.
		 */
		public final ViewFlipper loadingViewFlipper;
		public final View cellBackground;
		public final ProgressBar progressBar;
	
		ViewWrapperLoading(View base) {
			cellBackground = base.findViewById(R.id.cell_background);
			loadingViewFlipper = (ViewFlipper) base.findViewById(R.id.loadingViewFlipper);
			progressBar = (ProgressBar) base.findViewById(R.id.loading);
		}
	}
	
	// リスナーが備えるべきメソッドのインターフェース
	public interface ItemCommentListAdapterListener {
		void onClickLike(Object sender);
		void onClickReport(Object sender);
		void onClickLoading(Object sender);
	}
	
	/**
	 * Set via setListener; every click handler calls it without a null check, so a tap before it
	 * is set throws NullPointerException.
	 */
	ItemCommentListAdapterListener listener;  // 呼び出し元のインスタンスを指し示す
	public void setListener(ItemCommentListAdapterListener l) { listener = l; }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 実装
	////////////////////////////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	public ItemCommentListAdapter(Context mainContext, ArrayList<ItemComment> _itemList) {
		// Passing 0 as the resource is harmless here because getView inflates its own layouts
		// instead of using ArrayAdapter's default row.
		super(mainContext, 0, _itemList);
		this.mContext = mainContext; 
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 永続保存用変数の定義
		pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = null;
		final ItemComment tmpData = getItem(position);
		
		// An entry whose comNumber is empty stands for the loading cell; a null comNumber would
		// throw here.
		if (tmpData.comNumber.equals("")) {  // loading用のセル
			rowView = mInflater.inflate(R.layout.comment_table_view_loading_cell, null);
		
			final ViewWrapperLoading wrapper = new ViewWrapperLoading(rowView);
			wrapper.cellBackground.setTag(position);
        	wrapper.cellBackground.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View aView) {
        			// The tag is the row position boxed as an Integer, set just above, so the
        			// listener learns which row was tapped.
        			listener.onClickLoading(aView.getTag());
        			// Switches the flipper to its second child right after the listener has been
        			// notified.
        			wrapper.loadingViewFlipper.setDisplayedChild(1);
        		}
        	});
		}
		else {  // 通常時のセル
			rowView = mInflater.inflate(R.layout.comment_table_view_cell, null);
			ViewWrapperNormal wrapper = new ViewWrapperNormal(rowView);
			
			String dateStr = "";
			String nameStr = "";

			// 日付を表示用の文字列に変換する
			dateStr = BaseObject.convertString2DateString2(tmpData.comTime);
			wrapper.dateText.setText(dateStr);
			
			// A non-empty name is shown unless the comment is anonymous. An empty name always
			// falls back to the number form, e.g. comUserNumber 12 gives "12コメさん".
			if (tmpData.comUserName.length() != 0 && tmpData.comUserName != "" && tmpData.comUserName.isEmpty() == false) {
				// A comment counts as the user's own only when the stored userId is non-empty and
				// equals comUserId; own comments get " (あなた)" appended.
				if (AppManager.sharedManager().user.userId.length() != 0 && tmpData.comUserId.equals(AppManager.sharedManager().user.userId)) {  // 自分のコメントか判定
					if (tmpData.comAnonymous == false) {
						nameStr = tmpData.comUserName + " (あなた)";
						
						wrapper.usernameText.setText(nameStr);
					}
					else {
						nameStr = tmpData.comUserNumber + "コメさん (あなた)";
						wrapper.usernameText.setText(nameStr);
					}
				}
				else {
					if (tmpData.comAnonymous == false) {
						nameStr = tmpData.comUserName;
						
						wrapper.usernameText.setText(nameStr);
					}
					else {
						nameStr = tmpData.comUserNumber + "コメさん";
						
						wrapper.usernameText.setText(nameStr);
					}
				}
			}
			else {
				if (AppManager.sharedManager().user.userId.length() != 0 && tmpData.comUserId.equals(AppManager.sharedManager().user.userId)) {  // 自分のコメントか判定
					nameStr = tmpData.comUserNumber + "コメさん (あなた)";
					
					wrapper.usernameText.setText(nameStr);
				}
				else {
					nameStr = tmpData.comUserNumber + "コメさん";
					
					wrapper.usernameText.setText(nameStr);
				}
			}
			
			// いいね数
			wrapper.likeText.setText(String.valueOf(tmpData.comLikeCount));
			
			// 自分のコメントの場合はいいね・通報ボタンを無効にする。
			if (AppManager.sharedManager().user.userId.length() != 0 && tmpData.comUserId.equals(AppManager.sharedManager().user.userId)) {  // 自分のコメントか判定
				// 透明度と色で透かしを入れる（アルファ値と色の設定/色の透過処理用です）
				wrapper.likeButton.setAlpha(0.3f);
				wrapper.reportButton.setAlpha(0.3f);
				wrapper.likeButton.setColorFilter(0xAA000000);
				wrapper.reportButton.setColorFilter(0xAA000000);
				wrapper.likeButton.setEnabled(false);
				wrapper.reportButton.setEnabled(false);
			}
			else {
				wrapper.likeButton.setVisibility(View.VISIBLE);
				wrapper.reportButton.setVisibility(View.VISIBLE);
				

				// データロード
				if (SaveData.sharedInstance().loadCommentLike(mContext, tmpData.comTitleId + tmpData.comNumber) == false) {
					// 透明度と色で透かしを入れる（アルファ値と色の設定/色の透過処理用です）
					wrapper.likeButton.setAlpha(1.0f);
					wrapper.likeButton.setColorFilter(0);
					// ボタンの有効化
					wrapper.likeButton.setEnabled(true);
				}
				else {
					// 透明度と色で透かしを入れる（アルファ値と色の設定/色の透過処理用です）
					wrapper.likeButton.setAlpha(0.3f);
					wrapper.likeButton.setColorFilter(0xAA000000);
					// ボタンの無効化
					wrapper.likeButton.setEnabled(false);
				}
				
				if (SaveData.sharedInstance().loadCommentReport(mContext, tmpData.comTitleId + tmpData.comNumber) == false) {
					// 透明度と色で透かしを入れる（アルファ値と色の設定/色の透過処理用です）
					wrapper.reportButton.setAlpha(1.0f);
					wrapper.reportButton.setColorFilter(0);
					// ボタンの有効化
					wrapper.reportButton.setEnabled(true);
				}
				else {
					// 透明度と色で透かしを入れる（アルファ値と色の設定/色の透過処理用です）
					wrapper.reportButton.setAlpha(0.3f);
					wrapper.reportButton.setColorFilter(0xAA000000);
					// ボタンの無効化
					wrapper.reportButton.setEnabled(false);
				}
			}

			// コメント設定
			if (tmpData.comStatus == ItemComment.CommentStatus.CommentOk.rawValue()) {
				if (AppManager.sharedManager().config.commentFilter == Config.CommentFilterIndex.None.rawValue()) {  // フィルター：なし
					wrapper.commentText.setText(tmpData.comComment);
				}
				else if (AppManager.sharedManager().config.commentFilter == Config.CommentFilterIndex.Weak.rawValue()) {  // フィルター：弱
					if (tmpData.comReportCount >= Config.CommentFilter.Weak.rawValue()) {
						wrapper.commentText.setText("#NGコメント");
					}
					else {
						wrapper.commentText.setText(tmpData.comComment);
					}
				}
				else if (AppManager.sharedManager().config.commentFilter == Config.CommentFilterIndex.Medium.rawValue()) {  // フィルター：中
					if (tmpData.comReportCount >= Config.CommentFilter.Medium.rawValue()) {
						wrapper.commentText.setText("#NGコメント");
					}
					else {
						wrapper.commentText.setText(tmpData.comComment);
					}
				}
				else if (AppManager.sharedManager().config.commentFilter == Config.CommentFilterIndex.Strong.rawValue()) {  // フィルター：強
					if (tmpData.comReportCount >= Config.CommentFilter.Strong.rawValue()) {
						wrapper.commentText.setText("#NGコメント");
					}
					else {
						wrapper.commentText.setText(tmpData.comComment);
					}
				}
			}
			else {
				wrapper.commentText.setText("#規約違反コメント");
				wrapper.likeButton.setEnabled(false);
				wrapper.likeButton.setColorFilter(0xAA000000);
				wrapper.reportButton.setEnabled(false);
				wrapper.reportButton.setColorFilter(0xAA000000);
			}
			
			// The text is measured with an unspecified size to get its natural single-line width
			// and height, which are compared with the layout size of the text view.
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) wrapper.commentText.getLayoutParams();
			wrapper.commentText.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
	        int contentWidth = wrapper.commentText.getMeasuredWidth();
	        
	        int contentHeight = wrapper.commentText.getMeasuredHeight();
	        
			if (contentHeight > p.height) {
	        	ViewGroup.MarginLayoutParams fp = (ViewGroup.MarginLayoutParams) wrapper.frameLayout.getLayoutParams();
	        	// Grows the frame by twice the overflow, e.g. natural height 120 against layout
	        	// height 80 gives a frame height of 120 + 40 = 160.
	        	fp.height = contentHeight + (contentHeight - p.height);
	        	
	        	wrapper.frameLayout.setLayoutParams(fp);
	        }
	        else {
	        	// Text that fits in height but is wider than its view gets one extra 50-pixel line
	        	// on the frame.
	        	if (contentWidth > p.width) {
	        		ViewGroup.MarginLayoutParams fp = (ViewGroup.MarginLayoutParams) wrapper.frameLayout.getLayoutParams();
		        	fp.height += 50;  // 1行分の高さ変更する
		        	
		        	wrapper.frameLayout.setLayoutParams(fp);
	        	}
	        }
			
			
			// ####ボタンにタグを追加する
			wrapper.likeButton.setTag(position);
	        wrapper.likeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					listener.onClickLike(aView.getTag());
				}
			});
			wrapper.reportButton.setTag(position);
	        wrapper.reportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					listener.onClickReport(aView.getTag());
				}
			});		
		}
		
		return rowView;
	}
}
