/*
 * Shows the terms-of-use screen and reports agreement back to the activity that started it.
 * Agreeing sets RESULT_OK and finishes. Disagreeing only shows a notice, and the rule button opens
 * the terms URL externally. The back key is consumed, so the screen can only be left by agreeing.
 */
package com.dorretia.imikorg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class RuleActivity extends FragmentActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since the platform refuses window features once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.activity_rule);

        // bg
        ImageView imageview = (ImageView) findViewById(R.id.bg_image);
        imageview.setImageResource(R.drawable.bg);


    }

    public void tapDisagree(View v) {
        // The dialog has only an OK button with no action, so the user stays on this screen.
        new AlertDialog.Builder(this).setTitle("確認").setMessage("利用規約に同意いただけない場合、本アプリをご利用できません").setPositiveButton("OK", null).show();
    }

    public void tapRule(View v) {
        Uri uri = Uri.parse(DefineData.ruleUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW , uri);
        startActivity(intent);
    }

    public void tapAgree(View v) {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        intent.putExtras(bundle);

        // RESULT_OKをセットして、自画面から戻る。
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key presses are consumed here before onKeyDown would see them, so back never closes
        // the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) { // キーが押されたら
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:		// バックボタンかどうかを判定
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
