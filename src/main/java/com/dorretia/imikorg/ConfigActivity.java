/*
 * Runs the settings screen, where the user edits display options, the comment name, anonymity,
 * push and an account hand-over ID. Text fields, switches and button rows write each edit straight
 * into AppManager's shared temp fields (tempUserName, tempUserId, tempConfig). Saving then
 * compares those against the live user and config. Local options are written at once through
 * SaveData. The name and anonymity go to the server, and receivers store them when the reply
 * arrives. Closing goes through checkChangeAndClose, and the Back key is swallowed, so unsaved
 * edits are always offered for saving before the screen finishes.
 */
package com.dorretia.imikorg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The view fields are bound in onCreate and are null before it runs. The screen keeps no setting
 * of its own; it reads and writes AppManager's shared objects.
 */
public class ConfigActivity extends FragmentActivity {

    /**
     * Counter labels under the two text fields; the text watchers rewrite them on every edit with
     * the current length.
     */
    TextView  lengthUserName;
    TextView  lengthInherit;

    /**
     * Each row's buttons map to a zero-based setting value: button N stands for value N-1. The tap
     * handlers derive that value from the button's tag, and the changeButtonState methods turn
     * exactly one button per row on.
     */
    Button    fontSizeButton1;
    Button    fontSizeButton2;
    Button    fontSizeButton3;
    Button    fontSizeButton4;
    Button    fontSizeButton5;
    Button    autoPlaySpeedButton1;
    Button    autoPlaySpeedButton2;
    Button    autoPlaySpeedButton3;
    Button    autoPlaySpeedButton4;
    Button    autoPlaySpeedButton5;
    Button    commentFilterButton1;
    Button    commentFilterButton2;
    Button    commentFilterButton3;
    Button    commentFilterButton4;
    TextView  userIdTextView;
    ScrollView mScrollView;
    EditText  userNameEditText;
    EditText  inheritEditText;
    Switch    anonymousSwitch;
    Switch    pushSwitch;

    /**
     * Words a user name may not contain; validateStringForUserName rejects any name containing one
     * as a substring.
     */
    String[] improperList = { "管理", "運営", "admin" };

    /**
     * Holds the version string placed in the support mail's subject and body.
     */
    private class DefineLocal {
        static final String  appVersion = "1.0.2";
    }

    /**
     * Outcome of validateStringForUserName. Only the first failing check is reported, and
     * saveUserData maps each value except Ok and Empty to its own error dialog.
     */
    public enum ValidationResult {
        Ok(0),
        Empty(1),
        CharMin(2),
        CharMax(3),
        Numeric(4),
        ContainUrl(5),
        ContainEmail(6),
        ContainTelNo(7),
        Improper(8);
     
        private final Integer validationResult;
     
        ValidationResult(Integer validationResult) {
            this.validationResult = validationResult;
        }
     
        /**
         * Returns the number given in the declaration, 0 for Ok up to 8 for Improper.
         */
        public Integer rawValue() {
            return this.validationResult;
        }
    }

    /**
     * Puts text on the system clipboard as plain text under the given label; when no clipboard
     * service is returned the call does nothing.
     */
    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) { return; }

        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Does nothing while the user has no ID. Otherwise it shows the ID as a dialog title and
     * copies it, using the ID as both label and text.
     */
    public void copyUserId(View v) {
        if (AppManager.sharedManager().user.userId.length() == 0 || AppManager.sharedManager().user.userId.equals("") || AppManager.sharedManager().user.userId.isEmpty()) {
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(AppManager.sharedManager().user.userId)
                    .setMessage("クリップボードにコピーしました")
                    .setPositiveButton("OK", null)
                    .show();
            copyToClipboard(this, AppManager.sharedManager().user.userId, AppManager.sharedManager().user.userId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ウィンドウタイトルを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, because Android does not accept a window feature
        // request once content has been set.
        setContentView(R.layout.activity_config);
        ImageView img_bg_img = (ImageView)findViewById(R.id.bg_image);
        img_bg_img.setImageResource(R.drawable.bg);

        lengthUserName  = (TextView)findViewById(R.id.lengthUserName);
        lengthInherit   = (TextView)findViewById(R.id.lengthInherit);

        fontSizeButton1       = (Button)findViewById(R.id.fontSizeButton1);
        fontSizeButton2       = (Button)findViewById(R.id.fontSizeButton2);
        fontSizeButton3       = (Button)findViewById(R.id.fontSizeButton3);
        fontSizeButton4       = (Button)findViewById(R.id.fontSizeButton4);
        fontSizeButton5       = (Button)findViewById(R.id.fontSizeButton5);
        autoPlaySpeedButton1  = (Button)findViewById(R.id.autoPlaySpeedButton1);
        autoPlaySpeedButton2  = (Button)findViewById(R.id.autoPlaySpeedButton2);
        autoPlaySpeedButton3  = (Button)findViewById(R.id.autoPlaySpeedButton3);
        autoPlaySpeedButton4  = (Button)findViewById(R.id.autoPlaySpeedButton4);
        autoPlaySpeedButton5  = (Button)findViewById(R.id.autoPlaySpeedButton5);
        commentFilterButton1  = (Button)findViewById(R.id.commentFilterButton1);
        commentFilterButton2  = (Button)findViewById(R.id.commentFilterButton2);
        commentFilterButton3  = (Button)findViewById(R.id.commentFilterButton3);
        commentFilterButton4  = (Button)findViewById(R.id.commentFilterButton4);

        userIdTextView = (TextView)findViewById(R.id.userId);
        // With no user ID the label shows only the prefix, so the layout never shows an empty ID
        // with stray text.
        if (AppManager.sharedManager().user.userId.length() == 0 || AppManager.sharedManager().user.userId.equals("") || AppManager.sharedManager().user.userId.isEmpty()) {
            userIdTextView.setText("ID：");
        } else {
            userIdTextView.setText("ID：" + AppManager.sharedManager().user.userId);
        }
        mScrollView = (ScrollView)findViewById(R.id.ScrollView);

        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(mScrollView!=null){
                    int scrollViewHeight = mScrollView.getChildAt(0).getBottom();
                    int height = mScrollView.getHeight();
                    int scrollYHeight = mScrollView.getScrollY();
                }
            }
        });
        // Returns false for every event, so the scroll view still handles each touch and keeps
        // scrolling normally.
        mScrollView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP){
                } else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                }
                return false;
            }
        });

        userNameEditText = (EditText) findViewById(R.id.userName);
        userNameEditText.setVisibility(View.VISIBLE);
        userNameEditText.setTextSize(15.0f);
        // The hint shows the default name, so an empty field tells the user what name applies when
        // none is typed.
        userNameEditText.setHint(DefineData.ConstString.DefaultUserName.rawValue());
        userNameEditText.setHintTextColor(Color.parseColor("#DDDDDD"));
        userNameEditText.setTextColor(Color.parseColor("#000000"));
        // The length filter blocks typing or pasting past maxUserNameCount characters, so the
        // field itself enforces the upper bound before validation runs.
        InputFilter[] userNameFilters = new InputFilter[]{new InputFilter.LengthFilter(DefineData.maxUserNameCount)};
        userNameEditText.setFilters(userNameFilters);
        // Empties the field before the listeners are attached; the stored name is put back later
        // in onCreate, once the temp fields are set.
        userNameEditText.getEditableText().clear();

        // Hides the soft keyboard when the field loses focus, so moving to another control does
        // not leave the keyboard covering the screen.
        userNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFolcus) {
                if(!hasFolcus) {
                    InputMethodManager inputMethodMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Both callbacks refresh the counter. afterTextChanged also copies the text into
        // tempUserName, the value that checkChangeAndClose and saveUserData compare with the saved
        // name.
        userNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lengthUserName.setText("※12文字以内 (" + userNameEditText.getText().toString().length()  + " / 12)");
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                lengthUserName.setText("※12文字以内 (" + userNameEditText.getText().toString().length()  + " / 12)");
                // Every keystroke updates the shared temp name, so the name typed so far is what a
                // save or close sees, even if the field never lost focus.
                AppManager.sharedManager().tempUserName = userNameEditText.getText().toString();
            }
        });

        inheritEditText = (EditText) findViewById(R.id.inherit);
        inheritEditText.setVisibility(View.VISIBLE);
        inheritEditText.setTextSize(15.0f);
        inheritEditText.setHint(DefineData.ConstString.DefaultUserInheritId.rawValue());
        inheritEditText.setHintTextColor(Color.parseColor("#DDDDDD"));
        inheritEditText.setTextColor(Color.parseColor("#000000"));
        // Caps the hand-over ID at maxUserIdCount characters; inheritUserInfo then requires
        // exactly that many, so shorter input is rejected at tap time.
        InputFilter[] inheritFilters = new InputFilter[]{new InputFilter.LengthFilter(DefineData.maxUserIdCount)};
        inheritEditText.setFilters(inheritFilters);
        inheritEditText.getEditableText().clear();

        inheritEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFolcus) {
                if(!hasFolcus) {
                    InputMethodManager inputMethodMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Mirrors the hand-over field into tempUserId after every edit and refreshes its counter;
        // inheritUserInfo reads tempUserId rather than the field.
        inheritEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lengthInherit.setText("※英数字10文字 (" + inheritEditText.getText().toString().length()  + " / 10)");
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                lengthInherit.setText("※英数字10文字 (" + inheritEditText.getText().toString().length()  + " / 10)");
                AppManager.sharedManager().tempUserId = inheritEditText.getText().toString();
            }
        });

        anonymousSwitch = (Switch) findViewById(R.id.switchAnonymous);
        // The switch is inverted relative to the stored flag: switched on means anonymousComment
        // is false, and switched off means it is true.
        anonymousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    AppManager.sharedManager().tempConfig.anonymousComment = false;
                } else {
                    AppManager.sharedManager().tempConfig.anonymousComment = true;
                }
            }
        });

        pushSwitch = (Switch) findViewById(R.id.switchPush);
        // Push maps directly: the switch state becomes tempConfig.push.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    AppManager.sharedManager().tempConfig.push = true;
                } else {
                    AppManager.sharedManager().tempConfig.push = false;
                }
            }
        });

        // tempConfig is replaced here by a freshly loaded object, so the switches, the button rows
        // below and every later tap read and write the saved settings.
        AppManager.sharedManager().tempConfig = SaveData.sharedInstance().loadConfig(this);

        // Sets the switches from the freshly loaded config, applying the same inversion for
        // anonymity. When the state changes, the listeners above run and write the same value back
        // into tempConfig.
        if (AppManager.sharedManager().tempConfig.anonymousComment) {
            anonymousSwitch.setChecked(false);
        } else {
            anonymousSwitch.setChecked(true);
        }
        if (AppManager.sharedManager().tempConfig.push) {
            pushSwitch.setChecked(true);
        } else {
            pushSwitch.setChecked(false);
        }

        // The hand-over ID always starts blank, so a previous attempt on this screen is not
        // reused.
        AppManager.sharedManager().tempUserId = "";
        // Starting the temp name equal to the saved name means an untouched field counts as no
        // change in checkChangeAndClose and saveUserData.
        AppManager.sharedManager().tempUserName = AppManager.sharedManager().user.userName;

        // Setting the text fires the watcher, which fills in the name counter and writes the same
        // name back into tempUserName.
        userNameEditText.setText(AppManager.sharedManager().tempUserName);

        // Paints the three button rows from the loaded config; this has to follow the config load
        // so the highlighted buttons match saved values.
        changeButtonStateForFontSize();
        changeButtonStateForAutoPlaySpeed();
        changeButtonStateForCommentFilter();
    }

    /**
     * Highlights the font-size button for tempConfig.fontSize 0 to 4, for example 2 turns button 3
     * on and the rest off; a value outside that range matches no case and leaves every background
     * as it was.
     */
    void changeButtonStateForFontSize() {
        switch (AppManager.sharedManager().tempConfig.fontSize) {
            case 0:
                fontSizeButton1.setBackgroundResource(R.drawable.bt_controller_on);
                fontSizeButton2.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton3.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton4.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton5.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 1:
                fontSizeButton1.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton2.setBackgroundResource(R.drawable.bt_controller_on);
                fontSizeButton3.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton4.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton5.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 2:
                fontSizeButton1.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton2.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton3.setBackgroundResource(R.drawable.bt_controller_on);
                fontSizeButton4.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton5.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 3:
                fontSizeButton1.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton2.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton3.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton4.setBackgroundResource(R.drawable.bt_controller_on);
                fontSizeButton5.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 4:
                fontSizeButton1.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton2.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton3.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton4.setBackgroundResource(R.drawable.bt_controller_off);
                fontSizeButton5.setBackgroundResource(R.drawable.bt_controller_on);
                break;
        }
    }

    /**
     * Same scheme for autoPlaySpeed: value 0 to 4 lights buttons 1 to 5, and other values change
     * nothing.
     */
    void changeButtonStateForAutoPlaySpeed() {
        switch (AppManager.sharedManager().tempConfig.autoPlaySpeed) {
            case 0:
                autoPlaySpeedButton1.setBackgroundResource(R.drawable.bt_controller_on);
                autoPlaySpeedButton2.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton3.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton4.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton5.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 1:
                autoPlaySpeedButton1.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton2.setBackgroundResource(R.drawable.bt_controller_on);
                autoPlaySpeedButton3.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton4.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton5.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 2:
                autoPlaySpeedButton1.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton2.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton3.setBackgroundResource(R.drawable.bt_controller_on);
                autoPlaySpeedButton4.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton5.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 3:
                autoPlaySpeedButton1.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton2.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton3.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton4.setBackgroundResource(R.drawable.bt_controller_on);
                autoPlaySpeedButton5.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 4:
                autoPlaySpeedButton1.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton2.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton3.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton4.setBackgroundResource(R.drawable.bt_controller_off);
                autoPlaySpeedButton5.setBackgroundResource(R.drawable.bt_controller_on);
                break;
        }
    }

    /**
     * Comment filter has only four choices: value 0 to 3 lights buttons 1 to 4, and other values
     * change nothing.
     */
    void changeButtonStateForCommentFilter() {
        switch (AppManager.sharedManager().tempConfig.commentFilter) {
            case 0:
                commentFilterButton1.setBackgroundResource(R.drawable.bt_controller_on);
                commentFilterButton2.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton3.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton4.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 1:
                commentFilterButton1.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton2.setBackgroundResource(R.drawable.bt_controller_on);
                commentFilterButton3.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton4.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 2:
                commentFilterButton1.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton2.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton3.setBackgroundResource(R.drawable.bt_controller_on);
                commentFilterButton4.setBackgroundResource(R.drawable.bt_controller_off);
                break;
            case 3:
                commentFilterButton1.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton2.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton3.setBackgroundResource(R.drawable.bt_controller_off);
                commentFilterButton4.setBackgroundResource(R.drawable.bt_controller_on);
                break;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Each button's tag must be a numeric string of its position; tag "3" gives fontSize 2. A tag
     * that is not a String or not a number throws here. The row is repainted at once, but nothing
     * is saved until a save.
     */
    public void tapButtonFontSize(View v) {
        String  tagText = (String)v.getTag();
        AppManager.sharedManager().tempConfig.fontSize = Integer.parseInt(tagText) - 1;
        changeButtonStateForFontSize();
    }

    /**
     * Same tag rule as the font-size row; tag "1" gives autoPlaySpeed 0.
     */
    public void tapButtonAutoPlaySpeed(View v) {
        String  tagText = (String)v.getTag();
        AppManager.sharedManager().tempConfig.autoPlaySpeed = Integer.parseInt(tagText) - 1;
        changeButtonStateForAutoPlaySpeed();
    }

    /**
     * Same tag rule; tag "4" gives commentFilter 3, the highest value
     * changeButtonStateForCommentFilter handles.
     */
    public void tapButtonCommentFilter(View v) {
        String  tagText = (String)v.getTag();
        AppManager.sharedManager().tempConfig.commentFilter = Integer.parseInt(tagText) - 1;
        changeButtonStateForCommentFilter();
    }

    /**
     * Opens this app's store listing, built from the running package name, through any app that
     * handles ACTION_VIEW for the link.
     */
    public void tapButtonAppReview(View v) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Shares three lines of plain text: the store link for this package, the app name and its
     * description. A chooser is shown every time, so no default app is remembered.
     */
    public void tapButtonShare(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n" + DefineData.appName + "\n" + DefineData.appDescription);
        startActivity(Intent.createChooser(intent, "アプリケーションを選択"));
    }

    /**
     * Opens the developer's app list in the store through ACTION_VIEW.
     */
    public void tapButtonAppList(View v) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens the terms page whose address is held in DefineData.
     */
    public void tapButtonRule(View v) {
        Uri uri = Uri.parse(DefineData.ruleUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Builds a support mail through a mailto address, so only mail apps answer ACTION_SENDTO.
     */
    public void tapButtonMail(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "お問い合わせ：あかいど～意味怖・完全オリジナル～(" + DefineLocal.appVersion + ")");
        // The body starts with blank lines for the user's message, followed by device brand,
        // model, OS release and app version, so a support mail carries the environment without the
        // user typing it.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n---------下記の内容はそのままで---------\n\nDevice：" + android.os.Build.BRAND + " " + android.os.Build.MODEL + "\nOS：" + Build.VERSION.RELEASE + "\nVersion：" + DefineLocal.appVersion);
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The close button is the only exit from this screen, because dispatchKeyEvent swallows Back.
     */
    public void tapButtonClose(View v) {
        checkChangeAndClose();
    }

    /**
     * Reports a change when the temp name differs from the user's name, or when any of six config
     * fields differs from the stored config. If nothing differs it closes at once; otherwise it
     * asks whether to save.
     */
    void checkChangeAndClose() {
        Boolean hasChanges = false;
        if (!AppManager.sharedManager().tempUserName.equals(AppManager.sharedManager().user.userName)) { hasChanges = true; }
        // Each comparison reloads the stored config through SaveData, so the check is against what
        // is on disk rather than the in-memory config.
        if (AppManager.sharedManager().tempConfig.anonymousComment != SaveData.sharedInstance().loadConfig(this).anonymousComment) { hasChanges = true; }
        if (AppManager.sharedManager().tempConfig.soundSe != SaveData.sharedInstance().loadConfig(this).soundSe) { hasChanges = true; }
        if (AppManager.sharedManager().tempConfig.push != SaveData.sharedInstance().loadConfig(this).push) { hasChanges = true; }
        if (AppManager.sharedManager().tempConfig.fontSize != SaveData.sharedInstance().loadConfig(this).fontSize) { hasChanges = true; }
        if (AppManager.sharedManager().tempConfig.autoPlaySpeed != SaveData.sharedInstance().loadConfig(this).autoPlaySpeed) { hasChanges = true; }
        if (AppManager.sharedManager().tempConfig.commentFilter != SaveData.sharedInstance().loadConfig(this).commentFilter) { hasChanges = true; }
        if (hasChanges) {
            new AlertDialog.Builder(this)
                    .setTitle("確認")
                    .setMessage("変更した設定を保存しますか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both saves run, so config changes are written even when the name
                            // fails validation.
                            Boolean userSaved = saveUserData();
                            Boolean configSaved = saveConfigData();

                            // The screen closes only if something was saved. For example, with
                            // only the name changed to "12345", validation reports Numeric, both
                            // saves return false, and the screen stays open behind the error
                            // dialog.
                            if (userSaved || configSaved) {
                                closeProcess();
                            }
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Declining closes without saving; the edits remain only in
                            // AppManager's temp fields, and the next onCreate overwrites them.
                            closeProcess();
                        }
                    })
                    .show();
        } else {
            closeProcess();
        }
    }

    /**
     * Saves without closing, and confirms only when either save did something. A name or anonymity
     * change is confirmed here before the server has answered.
     */
    public void tapSave(View v) {
        Boolean userSaved = saveUserData();
        Boolean configSaved = saveConfigData();

        if (userSaved || configSaved) {
            new AlertDialog.Builder(this)
                    .setTitle("確認")
                    .setMessage("変更内容を保存しました")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Returns RESULT_OK with a fixed string under "key.StringData", then finishes; the caller gets
     * no information about what changed.
     */
    void closeProcess() {
        Intent intent = new Intent();
        Bundle extras = new Bundle();

        extras.putString("key.StringData", "送り返す文字列");
        intent.putExtras(extras);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * True only when Integer.parseInt accepts the whole string. "-42" and "+7" count as numeric;
     * "1.5", "" and all-digit strings beyond int range such as "99999999999" do not.
     */
    Boolean isNumeric(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    Boolean isUrl(String s) {
        Boolean ret = false;
        // 文字列のパターン判定を行う
        Pattern p = Pattern.compile("https?://[a-z\\.:/\\+\\-\\#\\?\\=\\&\\;\\%\\~]+");
        Matcher m = p.matcher(s);
        if (m.find()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Finds an address anywhere in the text: a dotted run of allowed characters or a quoted
     * string, then "@", then a dotted run of allowed characters. No dot is needed after the "@",
     * so "a@b" already matches.
     */
    Boolean isEmail(String s) {
        Boolean ret = false;
        // 文字列のパターン判定を行なう
        Pattern p = Pattern.compile("(([0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+(\\.[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+)*)|(\"[^\"]*\"))@[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+(\\.[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+)*");
        Matcher m = p.matcher(s);

        if (m.find()) {
            ret = true;
        }
        return ret;
    }

    /**
     * True if any of three hyphenated digit layouts appears anywhere: 3-4-4 as in "090-1234-5678",
     * 2-4-4 as in "03-1234-5678", or 4-2-4 as in "0123-45-6789". All three patterns are checked.
     */
    Boolean isTelNo(String s) {
        Boolean ret = false;
        // 文字列のパターン判定を行なう
        Pattern p = Pattern.compile("[0-9]{3}-[0-9]{4}-[0-9]{4}");
        Matcher m = p.matcher(s);
        if (m.find()) {
            ret = true;
        }
        Pattern p2 = Pattern.compile("[0-9]{2}-[0-9]{4}-[0-9]{4}");
        Matcher m2 = p2.matcher(s);
        if (m2.find()) {
            ret = true;
        }
        Pattern p3 = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{4}");
        Matcher m3 = p3.matcher(s);
        if (m3.find()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Uses matches, so the whole string must be ASCII letters and digits; an empty string is
     * false.
     */
    Boolean isAlphanumeric(String s) {
        Pattern p = Pattern.compile("[0-9a-zA-Z]+");
        Matcher m = p.matcher(s);

        if(m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins. For "12345" with bounds 1 and 12,
     * Empty is false and isNumeric is true, so Numeric is returned before the length, URL, mail or
     * phone checks run.
     */
    ValidationResult validateStringForUserName(String s, Integer lengthMin, Integer lengthMax) {
        ValidationResult ret = ValidationResult.Ok;

        if (s.length() == 0 || s.equals("") || s.isEmpty()) {
            ret = ValidationResult.Empty;
        } else if (isNumeric(s)) {
            ret = ValidationResult.Numeric;
        } else if (s.length() < lengthMin) {
            ret = ValidationResult.CharMin;
        } else if (s.length() > lengthMax) {
            ret = ValidationResult.CharMax;
        } else if (isUrl(s)) {
            ret = ValidationResult.ContainUrl;
        } else if (isEmail(s)) {
            ret = ValidationResult.ContainEmail;
        } else if (isTelNo(s)) {
            ret = ValidationResult.ContainTelNo;
        } else {
            // Substring test against each listed word, stopping at the first hit; for example
            // "superadmin" contains "admin" and returns Improper.
            for (int i = 0; i < improperList.length; i++) {
                String str = improperList[i];
                if (s.contains(str)) {
                    ret = ValidationResult.Improper;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Does nothing and returns false when the temp name equals the saved name. Otherwise it
     * validates with a minimum of 1 and maxUserNameCount as maximum, sends the name on Ok or
     * Empty, and shows one error dialog for any other result.
     */
    Boolean saveUserData() {
        Boolean ret = false;
        if (!AppManager.sharedManager().tempUserName.equals(AppManager.sharedManager().user.userName)) {
            ValidationResult vr = validateStringForUserName(AppManager.sharedManager().tempUserName, 1, DefineData.maxUserNameCount);
            if (vr == ValidationResult.Ok) {
                sendUserName();
                ret = true;
            } else if (vr == ValidationResult.Empty) {
                sendUserName();
                ret = true;
            } else if (vr == ValidationResult.CharMin) {
                new AlertDialog.Builder(this)
                        .setTitle("入力エラー")
                        .setMessage("1文字以上入力してください")
                        .setPositiveButton("OK", null)
                        .show();
            } else if (vr == ValidationResult.CharMax) {
                new AlertDialog.Builder(this)
                        .setTitle("入力エラー")
                        .setMessage(DefineData.maxUserNameCount + "文字以下で入力してください")
                        .setPositiveButton("OK", null)
                        .show();
            } else if (vr == ValidationResult.Numeric) {
                new AlertDialog.Builder(this)
                        .setTitle("入力エラー")
                        .setMessage("数字のみの名前はご遠慮ください")
                        .setPositiveButton("OK", null)
                        .show();
            } else if (vr == ValidationResult.ContainUrl) {
                new AlertDialog.Builder(this)
                        .setTitle("入力エラー")
                        .setMessage("URLを含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
            } else if (vr == ValidationResult.ContainEmail) {
                new AlertDialog.Builder(this)
                        .setTitle("入力エラー")
                        .setMessage("メールアドレスを含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
            } else if (vr == ValidationResult.ContainTelNo) {
                new AlertDialog.Builder(this)
                        .setTitle("入力エラー")
                        .setMessage("電話番号を含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
            } else if (vr == ValidationResult.Improper) {
                new AlertDialog.Builder(this)
                        .setTitle("入力エラー")
                        .setMessage("使用できない単語が含まれています")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
        return ret;
    }

    /**
     * Copies each changed local option from tempConfig into the live config and returns whether
     * anything differed. The config is written to storage once, at the end, and only if something
     * changed.
     */
    Boolean saveConfigData() {
        Boolean ret = false;
        // Anonymity is not copied here; it goes to the server, and its receiver copies and stores
        // it after a successful reply. If this is the only change, the config saved below still
        // holds the old flag until that reply.
        if (AppManager.sharedManager().tempConfig.anonymousComment != AppManager.sharedManager().config.anonymousComment) {
            sendUserAnonymousComment();
            ret = true;
        }
        if (AppManager.sharedManager().tempConfig.soundSe != AppManager.sharedManager().config.soundSe) {
            AppManager.sharedManager().config.soundSe = AppManager.sharedManager().tempConfig.soundSe;
            ret = true;
        }
        if (AppManager.sharedManager().tempConfig.push != AppManager.sharedManager().config.push) {
            AppManager.sharedManager().config.push = AppManager.sharedManager().tempConfig.push;
            ret = true;
        }
        if (AppManager.sharedManager().tempConfig.fontSize != AppManager.sharedManager().config.fontSize) {
            AppManager.sharedManager().config.fontSize = AppManager.sharedManager().tempConfig.fontSize;
            ret = true;
        }
        if (AppManager.sharedManager().tempConfig.autoPlaySpeed != AppManager.sharedManager().config.autoPlaySpeed) {
            AppManager.sharedManager().config.autoPlaySpeed = AppManager.sharedManager().tempConfig.autoPlaySpeed;
            ret = true;
        }
        if (AppManager.sharedManager().tempConfig.commentFilter != AppManager.sharedManager().config.commentFilter) {
            AppManager.sharedManager().config.commentFilter = AppManager.sharedManager().tempConfig.commentFilter;
            ret = true;
        }

        // One write covers all changed fields, so three changes cost a single save.
        if (ret) {
            SaveData.sharedInstance().saveConfig(this, AppManager.sharedManager().config);
        }
        return ret;
    }

    /**
     * Registers the reply receiver, hides the keyboard and then asks the user object to send
     * tempUserName to the server.
     */
    void sendUserName() {
        // Registering before the request is made means a reply posted at any time after the call
        // still reaches the receiver.
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverSendUserName, new IntentFilter(NotificationData.completeSendUserName()));
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        AppManager.sharedManager().user.apiSendUserName(ApiUrl.sendUserName(), AppManager.sharedManager().tempUserName);
    }

    /**
     * Handles the reply to a name send. It removes itself first, so each registration handles
     * exactly one reply; a failed reply changes nothing.
     */
    private BroadcastReceiver mMessageReceiverSendUserName = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverSendUserName);
            Boolean succeeded = intent.getBooleanExtra("value", false);
            if (succeeded) {
                // Reads tempUserName at reply time and makes it the user's name, then stores the
                // user, so the saved name only changes once the server has accepted it.
                AppManager.sharedManager().user.userName = AppManager.sharedManager().tempUserName;
                SaveData.sharedInstance().saveUser(MyContext.getInstance().applicationContext, AppManager.sharedManager().user);
            }
        }
    };

    /**
     * Registers the reply receiver, then sends the anonymity flag from tempConfig to the server.
     */
    void sendUserAnonymousComment() {
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverSendUserAnonymousComment, new IntentFilter(NotificationData.completeSendUserAnonymousComment()));
        AppManager.sharedManager().user.apiSendUserAnonymousComment(ApiUrl.sendUserAnonymousComment(), AppManager.sharedManager().tempConfig.anonymousComment);
    }

    /**
     * Handles the reply to an anonymity send; it removes itself on every reply and copies the flag
     * only on success.
     */
    private BroadcastReceiver mMessageReceiverSendUserAnonymousComment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverSendUserAnonymousComment);
            Boolean succeeded = intent.getBooleanExtra("value", false);
            if (succeeded) {
                // Copies the flag into the live config and saves it, completing the part
                // saveConfigData skipped.
                AppManager.sharedManager().config.anonymousComment = AppManager.sharedManager().tempConfig.anonymousComment;
                SaveData.sharedInstance().saveConfig(MyContext.getInstance().applicationContext, AppManager.sharedManager().config);
            }
        }
    };

    /**
     * The hand-over button runs the check and the request directly; no save or close step is
     * involved.
     */
    public void tapButtonInherit(View v) {
        inheritUserInfo();
    }

    /**
     * Requests a hand-over only for an ID of exactly maxUserIdCount ASCII letters and digits that
     * differs from the current ID. If the limit were 10, "abc123XYZ0" passes and "abc-123" is
     * refused with the length message.
     */
    void inheritUserInfo() {

        if (AppManager.sharedManager().tempUserId.length() == DefineData.maxUserIdCount && isAlphanumeric(AppManager.sharedManager().tempUserId)) {
            // An ID equal to the user's own ID is refused before any network call.
            if (AppManager.sharedManager().tempUserId.equals(AppManager.sharedManager().user.userId)) {
                new AlertDialog.Builder(this)
                        .setTitle("入力エラー")
                        .setMessage("現在のユーザーIDと同一です")
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                // The receiver is registered before the request, following the same order as the
                // other sends; onDestroy removes it if the screen closes before a reply.
                LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverInheritUserInfo, new IntentFilter(NotificationData.completeInheritUserInfo()));
                AppManager.sharedManager().user.apiInheritUserInfo(ApiUrl.getUserInfo(), AppManager.sharedManager().tempUserId);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("入力エラー")
                    .setMessage(DefineData.maxUserIdCount + "桁の英数字を入力してください")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
    /**
     * Handles the hand-over reply: it removes itself, and on success stores the shared user object
     * as it stands and resets the temp ID and name.
     */
    private BroadcastReceiver mMessageReceiverInheritUserInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverInheritUserInfo);
            Boolean succeeded = intent.getBooleanExtra("value", false);
            if (succeeded) {
                // Resetting tempUserName to the user's name after the save means the next close
                // sees no name change.
                SaveData.sharedInstance().saveUser(MyContext.getInstance().applicationContext, AppManager.sharedManager().user);
                AppManager.sharedManager().tempUserId = "";
                AppManager.sharedManager().tempUserName = AppManager.sharedManager().user.userName;

                // Clears the contribution items held by the item manager so content tied to the
                // previous account is not kept.
                AppManager.sharedManager().itemManager.clearContributionItemsForInherit();

                completeInheritUserInfo();
            }
        }
    };

    /**
     * Only confirms completion; the text fields are not refreshed here.
     */
    void completeInheritUserInfo() {
        new AlertDialog.Builder(this)
                .setTitle("引継ぎ完了")
                .setMessage("ユーザーIDの引継ぎが完了しました")
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swallows the Back key press, so the user must leave through the close button and
     * checkChangeAndClose; all other keys follow the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the down event is consumed; the matching up event still goes through the
            // default dispatch.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        // The name and anonymity receivers stay registered: saving closes this screen before the
        // server replies, and each one stores its value and removes itself on that reply.
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverInheritUserInfo);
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
