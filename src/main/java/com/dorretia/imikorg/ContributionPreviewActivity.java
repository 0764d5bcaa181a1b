/*
 * Shows a read-only preview of an Item passed in the launching intent and reports the user's
 * choice through the activity result. onCreate fills the title, story, answer, user name and date
 * views from the Item, and changeButtonStatus then decides whether posting is allowed. A confirmed
 * post goes to postCloseProcess, which finishes with RESULT_OK, and tapButtonClose finishes with
 * RESULT_CANCELED. dispatchKeyEvent swallows the back key, so these two handlers are the way out
 * of the screen.
 */
package com.dorretia.imikorg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ContributionPreviewActivity extends FragmentActivity {

    Item thisItem;

    TextView titleTextView;
    TextView detailTextView;
    TextView dateTextView;
    TextView usernameTextView;
    TextView answerTextView;
    ImageButton postButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws; this
        // removes the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_contribution_preview);

        // 背景の設定
        ImageView imageView = (ImageView) findViewById(R.id.bg_image);
        imageView.setImageResource(R.drawable.bg);

        // The caller must put a Serializable Item under the key "Item"; getSerializableExtra
        // returns null when it is absent, and the lines below dereference thisItem.
        thisItem = (Item)getIntent().getSerializableExtra("Item");

        postButton = (ImageButton)findViewById(R.id.bt_button_center);

        titleTextView = (TextView)findViewById(R.id.headerTextView);
        detailTextView = (TextView)findViewById(R.id.detailTextView);

        dateTextView = (TextView)findViewById(R.id.dateTextView);
        usernameTextView = (TextView)findViewById(R.id.usernameTextView);
        answerTextView = (TextView)findViewById(R.id.answerTextView);

        titleTextView.setText(thisItem.itemTitle);
        detailTextView.setText(thisItem.itemStory);
        answerTextView.setText(thisItem.itemAnswer);

        String userName;
        // An empty user name falls back to the default anonymous name from DefineData; both
        // branches add the same suffix marking the author as the current user.
        if (thisItem.itemUserName.length() == 0 || thisItem.itemUserName == "" || thisItem.itemUserName.isEmpty()) {
            userName = DefineData.ConstString.DefaultUserName.rawValue() + " (あなた)";
        } else {
            userName = thisItem.itemUserName + " (あなた)";
        }
        usernameTextView.setText(" " + userName);

        dateTextView.setText("投稿日：" + BaseObject.convertString2DateString(thisItem.itemTime));

        // ボタンのステータス変更
        changeButtonStatus();

    }

    /**
     * itemStatus is held as an int and compared with the ordinal of ItemHl, so reordering
     * Item.ItemStatus would change which items can be posted. Any other status disables the button
     * and dims it to 30% opacity.
     */
    void changeButtonStatus() {
        if (thisItem.itemStatus == Item.ItemStatus.ItemHl.ordinal()) {
            postButton.setEnabled(true);
            postButton.setAlpha(1.0f);
        } else {
            postButton.setEnabled(false);
            postButton.setAlpha(0.3f);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void tapButtonContribution(View view) {

        // Only the positive button leads to postCloseProcess; the negative button has no listener
        // and just dismisses the dialog, leaving the preview open.
        new AlertDialog.Builder(ContributionPreviewActivity.this)
                .setTitle("確認")
                .setMessage("この内容で投稿しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        postCloseProcess();

                    }
                })
                .setNegativeButton("いいえ", null)
                .show();

    }

    public void tapButtonClose(View view) {
        // Both exits put an empty bundle in the extras, so the caller can tell a cancel from a
        // post only by the result code.
        Intent data = new Intent();
        data.putExtras(new Bundle());
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    public void postCloseProcess() {

        Intent data = new Intent();
        data.putExtras(new Bundle());
        setResult(Activity.RESULT_OK, data);
        finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Returning true for a back-key press consumes it before onKeyDown or any back handling
        // runs; other keys, and the back key's up event, go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

}
