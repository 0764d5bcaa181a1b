/*
 * Shows a form where the user writes a contribution (user name, title, story and answer), previews
 * it, saves it as a draft, posts it or leaves. onCreate loads the item from the intent and, when
 * it has a title id, swaps it for the matching instance in the shared contribution list. Each
 * field's watcher keeps a live counter label and copies the text into tempItem, while thisItem
 * holds the saved values. Posting runs postProcess, which validates the four fields in order,
 * copies tempItem into thisItem with saveContributionData, and then sends the user name and the
 * item. Each send waits for a one-shot local broadcast receiver before the next step runs.
 */
package com.dorretia.imikorg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zucks.view.AdBanner;

public class ContributionFormActivity extends FragmentActivity {
    /**
     * Compared against the whole user name in validateStringForUserName, so only a name exactly
     * equal to an entry is rejected as Improper.
     */
    String[] improperList = {"管理", "運営", "admin"};
    /**
     * Outcome of the validators, which test in a fixed order and return the first category that
     * applies; postProcess turns each value into an error dialog or an acceptance, and the mapping
     * differs per field.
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

        /**
         * Fixed integer code per constant, from 0 for Ok up to 8 for Improper, returned by
         * rawValue.
         */
        private final Integer validationResult;

        ValidationResult(int validationResult) {
            this.validationResult = validationResult;
        }

        public Integer rawValue() {
            return this.validationResult;
        }
    }

    /**
     * Counter labels under each field, rewritten by the matching text watcher on every edit as
     * "※max文字以内 (n / max)".
     */
    TextView lengthUserName;
    TextView lengthTitle;
    TextView lengthStory;
    TextView lengthAnswer;
    /**
     * Left, center and right buttons of the bar; changeButtonStatus enables post and save only
     * while thisItem has the ItemHl status, and preview is always left enabled.
     */
    ImageButton previewButton;
    ImageButton postButton;
    ImageButton saveButton;
    ScrollView mScrollView;
    EditText userNameEditText;
    EditText titleEditText;
    EditText storyEditText;
    EditText answerEditText;
    /**
     * Identifies the preview activity's result in onActivityResult; any other request code is
     * ignored there.
     */
    private final int REQUEST_CODE_FOR_PREVIEW_ACTIVITY = 104;
    /**
     * The saved state of the contribution, which is the shared list's own instance when the item
     * already has a title id, so saveContributionData changes that list entry directly.
     */
    Item thisItem;
    /**
     * Working copy that every text watcher writes into; nothing reaches thisItem until
     * saveContributionData copies the differing fields across.
     */
    Item tempItem;

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        // A window feature has to be requested before content is added, so this call must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contribution_form);

        ImageView bgImage;
        bgImage = (ImageView)findViewById(R.id.bg_image);
        bgImage.setImageResource(R.drawable.bg);

        LinearLayout layout;
        layout = (LinearLayout) findViewById(R.id.ad1);
        // Builds a banner for the frame id supplied by DefineData, places it in the ad1 container
        // and starts loading it.
        AdBanner ad1 = new AdBanner(this, DefineData.zucksFrameIdBanner1());
        layout.addView(ad1);
        ad1.load();

        Intent intent = getIntent();
        // The caller passes the item as a Serializable extra under "Item"; the rest of onCreate
        // dereferences thisItem without a null check.
        thisItem = (Item) intent.getSerializableExtra("Item");

        // A deserialized extra is a separate object, so an item with a non-empty title id is
        // replaced by the first list entry with the same id; a new item with an empty id keeps the
        // passed object.
        if ((thisItem != null)
                && (thisItem.itemTitleId.equals("") == false)) {
            for (int i = 0; i < AppManager.sharedManager().itemManager.contributionItems.size(); i++) {
                Item item = AppManager.sharedManager().itemManager.contributionItems.get(i);
                if (item.itemTitleId.equals(thisItem.itemTitleId)) {
                    thisItem = item;
                    break;
                }
            }
        }

        // tempItem starts from thisItem's values through shallowCopy, and the text watchers then
        // overwrite its text fields as the fields are filled below.
        tempItem = new Item();
        tempItem.shallowCopy(thisItem);

        lengthUserName = (TextView)findViewById(R.id.lengthUserName);
        lengthTitle = (TextView)findViewById(R.id.lengthTitle);
        lengthStory = (TextView)findViewById(R.id.lengthStory);
        lengthAnswer = (TextView)findViewById(R.id.lengthAnswer);
        previewButton = (ImageButton)findViewById(R.id.bt_button_left);
        postButton = (ImageButton)findViewById(R.id.bt_button_center);
        saveButton = (ImageButton)findViewById(R.id.bt_button_right);
        mScrollView = (ScrollView) findViewById(R.id.ScrollView);

        userNameEditText = (EditText)findViewById(R.id.userName);
        userNameEditText.setVisibility(View.VISIBLE);
        userNameEditText.setTextSize(15);
        userNameEditText.setHint(DefineData.ConstString.DefaultUserName.rawValue());
        userNameEditText.setHintTextColor(Color.parseColor("#DDDDDD"));
        userNameEditText.setTextColor(Color.parseColor("#000000"));

        // The LengthFilter caps the field at maxUserNameCount characters, so the counter label can
        // never show more than the maximum.
        InputFilter[] userNameFilterArray = new InputFilter[1];
        userNameFilterArray[0] = new InputFilter.LengthFilter(DefineData.maxUserNameCount);
        userNameEditText.setFilters(userNameFilterArray);

        // The field is emptied before the watcher is attached; the setText calls further down then
        // fire the watcher, which fills both the counter and tempItem.
        userNameEditText.getEditableText().clear();

        // When the field loses focus, the soft keyboard is hidden using that field's window token;
        // the other three fields repeat this listener.
        userNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Both callbacks redraw the counter; with a maximum of 20 and five characters typed the
        // label reads "※20文字以内 (5 / 20)". Only afterTextChanged also stores the text.
        userNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lengthUserName.setText("※"
                        + DefineData.maxUserNameCount
                        + "文字以内 (" + userNameEditText.getText().toString().length() + " / " + DefineData.maxUserNameCount + ")");
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                lengthUserName.setText("※"
                        + DefineData.maxUserNameCount
                        + "文字以内 (" + userNameEditText.getText().toString().length() + " / " + DefineData.maxUserNameCount + ")");
                // This is the only place the typed user name reaches tempItem, so validation and
                // saving see exactly what the field holds.
                tempItem.itemUserName = userNameEditText.getText().toString();
            }

        });

        // The account's stored user name fills the field first and the item's own name overrides
        // it below. A new draft's tempItem can therefore carry the account name while thisItem's
        // name is still empty.
        if (AppManager.sharedManager().user.userName.equals("") == false) {
            userNameEditText.setText(AppManager.sharedManager().user.userName);
        }

        // A non-empty name already saved on the item takes precedence over the account name set
        // just above.
        if (thisItem.itemUserName.equals("") == false) {
            userNameEditText.setText(thisItem.itemUserName);
        }


        titleEditText = (EditText)findViewById(R.id.title);
        titleEditText.setVisibility(View.VISIBLE);
        titleEditText.setTextSize(15);
        titleEditText.setHint(DefineData.ConstString.DefaultTitle.rawValue());
        titleEditText.setHintTextColor(Color.parseColor("#DDDDDD"));
        titleEditText.setTextColor(Color.parseColor("#000000"));

        InputFilter[] titleFilterArray = new InputFilter[1];
        titleFilterArray[0] = new InputFilter.LengthFilter(DefineData.maxTitleCount);
        titleEditText.setFilters(titleFilterArray);

        titleEditText.getEditableText().clear();

        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lengthTitle.setText("※" + DefineData.maxTitleCount + "文字以内 (" + titleEditText.getText().toString().length() + " / " + DefineData.maxTitleCount + ")");
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                lengthTitle.setText("※" + DefineData.maxTitleCount + "文字以内 (" + titleEditText.getText().toString().length() + " / " + DefineData.maxTitleCount + ")");
                tempItem.itemTitle = titleEditText.getText().toString();
            }

        });

        // Loading the saved title through setText runs the watcher, so tempItem.itemTitle and the
        // counter match the restored text.
        if (thisItem.itemTitle.equals("") == false) {
            titleEditText.setText(thisItem.itemTitle);
        }

        storyEditText = (EditText)findViewById(R.id.story);
        storyEditText.setVisibility(View.VISIBLE);
        storyEditText.setTextSize(15);
        storyEditText.setHint(DefineData.ConstString.DefaultStory.rawValue());
        storyEditText.setHintTextColor(Color.parseColor("#DDDDDD"));
        storyEditText.setTextColor(Color.parseColor("#000000"));

        InputFilter[] storyFilterArray = new InputFilter[1];
        storyFilterArray[0] = new InputFilter.LengthFilter(DefineData.maxStoryCount);
        storyEditText.setFilters(storyFilterArray);

        // Top gravity keeps the first line of this taller field at the top instead of vertically
        // centered; the answer field does the same.
        storyEditText.setGravity(Gravity.TOP);
        storyEditText.getEditableText().clear();

        storyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        storyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lengthStory.setText("※" + DefineData.maxStoryCount + "文字以内 (" + storyEditText.getText().toString().length() + " / " + DefineData.maxStoryCount + ")");
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                lengthStory.setText("※" + DefineData.maxStoryCount + "文字以内 (" + storyEditText.getText().toString().length() + " / " + DefineData.maxStoryCount + ")");
                tempItem.itemStory = storyEditText.getText().toString();
            }

        });

        if (thisItem.itemStory.equals("") == false) {
            storyEditText.setText(thisItem.itemStory);
        }

        answerEditText = (EditText)findViewById(R.id.answer);
        answerEditText.setVisibility(View.VISIBLE);
        answerEditText.setTextSize(15);
        answerEditText.setHint(DefineData.ConstString.DefaultAnswer.rawValue());
        answerEditText.setHintTextColor(Color.parseColor("#DDDDDD"));
        answerEditText.setTextColor(Color.parseColor("#000000"));

        InputFilter[] answerFilterArray = new InputFilter[1];
        answerFilterArray[0] = new InputFilter.LengthFilter(DefineData.maxAnswerCount);
        answerEditText.setFilters(answerFilterArray);

        answerEditText.setGravity(Gravity.TOP);
        answerEditText.getEditableText().clear();

        answerEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        answerEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lengthAnswer.setText("※" + DefineData.maxAnswerCount + "文字以内 (" + answerEditText.getText().toString().length() + " / " + DefineData.maxAnswerCount + ")");
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                lengthAnswer.setText("※" + DefineData.maxAnswerCount + "文字以内 (" + answerEditText.getText().toString().length() + " / " + DefineData.maxAnswerCount + ")");
                tempItem.itemAnswer = answerEditText.getText().toString();
            }

        });

        if (thisItem.itemAnswer.equals("") == false) {
            answerEditText.setText(thisItem.itemAnswer);
        }

        // Runs after all fields are loaded so the post and save buttons reflect the status of the
        // item that was actually swapped in.
        changeButtonStatus();
    }

    /**
     * Only a RESULT_OK from the preview activity triggers posting; cancelling the preview or any
     * other request code leaves the form unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_FOR_PREVIEW_ACTIVITY:
                Bundle extras = data.getExtras();
                switch (resultCode) {
                    case RESULT_OK:

                        // Posting from the preview goes through the same validation and save path
                        // as the confirm dialog's "はい" button.
                        postProcess();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Enabling compares itemStatus with the ordinal of ItemHl, while a successful post sets the
     * status from ItemUp's rawValue. The buttons therefore switch to disabled at 30% opacity once
     * posting completes.
     */
    void changeButtonStatus() {
        if (thisItem.itemStatus == Item.ItemStatus.ItemHl.ordinal()) {
            saveButton.setEnabled(true);
            postButton.setEnabled(true);

            saveButton.setAlpha(1.00f);
            postButton.setAlpha(1.00f);
        } else {
            saveButton.setEnabled(false);
            postButton.setEnabled(false);

            saveButton.setAlpha(0.30f);
            postButton.setAlpha(0.30f);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();

    }


    // タップ：戻る
    public void tapButtonBack(View view) {

        // Only an item still in the ItemHl status is checked for unsaved edits; any other status
        // closes at once, which returns thisItem's values.
        if (thisItem.itemStatus == Item.ItemStatus.ItemHl.ordinal()) {
            checkChangeAndClose();
        } else {
            closeProcess();
        }

    }

    // タップ：プレビュー
    public void tapButtonPreview(View view) {
        openPreview();
    }

    /**
     * The preview receives tempItem, so unsaved edits are shown; the result comes back through
     * onActivityResult with REQUEST_CODE_FOR_PREVIEW_ACTIVITY.
     */
    void openPreview() {
        Intent intent = new Intent(this, ContributionPreviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Item", tempItem);
        startActivityForResult(intent, REQUEST_CODE_FOR_PREVIEW_ACTIVITY);
    }

    // タップ：投稿
    public void tapButtonContribution(View v) {
        // The confirm dialog offers posting, a detour to the preview, or "いいえ", which only closes
        // the dialog.
        new AlertDialog.Builder(ContributionFormActivity.this)
                .setTitle("確認")
                .setMessage("この内容で投稿しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postProcess();
                    }
                })
                .setNeutralButton("プレビュー", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPreview();
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    // タップ：保存
    public void tapButtonSave(View view) {
        // The confirmation appears only when saveContributionData reports that some field
        // differed, so pressing save with nothing changed shows nothing.
        if (saveContributionData()) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("確認")
                    .setMessage("下書きを保存しました")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }


    /**
     * The order of checks decides the result. Numeric is tested before the length bounds, so
     * "12345" is Numeric even if it is outside the bounds. With minLength of 1 the CharMin branch
     * cannot be reached, because Empty already caught length 0.
     */
    ValidationResult validateStringForContribution(String aString, Integer minLength, Integer maxLength) {
        if (aString.length() == 0 || aString.equals("") || aString.isEmpty()) {
            return ValidationResult.Empty;
        } else if (isNumeric(aString)) {
            return ValidationResult.Numeric;
        } else if (aString.length() < minLength) {
            return ValidationResult.CharMin;
        } else if (aString.length() > maxLength) {
            return ValidationResult.CharMax;
        } else if (isUrl(aString)) {
            return ValidationResult.ContainUrl;
        } else if (isEmail(aString)) {
            return ValidationResult.ContainEmail;
        } else if (isTelNo(aString)) {
            return ValidationResult.ContainTelNo;
        } else {
            return ValidationResult.Ok;
        }
    }

    /**
     * Same ordered checks as validateStringForContribution, plus the improper-word test, which
     * runs only after every other check has passed.
     */
    ValidationResult validateStringForUserName(String aString, Integer minLength, Integer maxLength) {
        if (aString.length() == 0 || aString.equals("") || aString.isEmpty()) {
            return ValidationResult.Empty;
        } else if (isNumeric(aString)) {
            return ValidationResult.Numeric;
        } else if (aString.length() < minLength) {
            return ValidationResult.CharMin;
        } else if (aString.length() > maxLength) {
            return ValidationResult.CharMax;
        } else if (isUrl(aString)) {
            return ValidationResult.ContainUrl;
        } else if (isEmail(aString)) {
            return ValidationResult.ContainEmail;
        } else if (isTelNo(aString)) {
            return ValidationResult.ContainTelNo;
        } else {
            for (int i = 0; i < improperList.length; i++) {
                // Wrapping the name in a one-element list makes contains an equality test. "admin"
                // returns Improper, but "admin1" or "運営者" fall through to Ok.
                if (Arrays.asList(new String[]{aString}).contains(improperList[i])) {
                    return ValidationResult.Improper;
                }
            }
            return ValidationResult.Ok;
        }
    }

    void postProcess() {
        // Each later stage runs only while success is true, so the first failing field shows its
        // single dialog and the remaining fields are not checked.
        Boolean success = false;

        // 名前
        ValidationResult ret = validateStringForUserName(tempItem.itemUserName, 1, DefineData.maxUserNameCount);

        // An empty name passes, so the post goes out with no name (the field's hint reads "匿名").
        if (ret == ValidationResult.Ok) {
            success = true;
        } else if (ret == ValidationResult.Empty) {
            success = true;
        } else if (ret == ValidationResult.CharMin) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("入力エラー：ユーザー名")
                    .setMessage("1文字以上入力してください")
                    .setPositiveButton("OK", null)
                    .show();
            success = false;
        } else if (ret == ValidationResult.CharMax) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("入力エラー：ユーザー名")
                    .setMessage(String.valueOf(DefineData.maxUserNameCount) + "文字以下で入力してください")
                    .setPositiveButton("OK", null)
                    .show();
            success = false;
        } else if (ret == ValidationResult.Numeric) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("入力エラー：ユーザー名")
                    .setMessage("数字のみの名前はご遠慮ください")
                    .setPositiveButton("OK", null)
                    .show();
            success = false;
        } else if (ret == ValidationResult.ContainUrl) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("入力エラー：ユーザー名")
                    .setMessage("URLを含めないでください")
                    .setPositiveButton("OK", null)
                    .show();
            success = false;
        } else if (ret == ValidationResult.ContainEmail) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("入力エラー：ユーザー名")
                    .setMessage("メールアドレスを含めないでください")
                    .setPositiveButton("OK", null)
                    .show();
            success = false;
        } else if (ret == ValidationResult.ContainTelNo) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("入力エラー：ユーザー名")
                    .setMessage("電話番号を含めないでください")
                    .setPositiveButton("OK", null)
                    .show();
            success = false;
        } else if (ret == ValidationResult.Improper) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("入力エラー：ユーザー名")
                    .setMessage("使用できない単語が含まれています")
                    .setPositiveButton("OK", null)
                    .show();
            success = false;
        }

        // タイトル
        if (success) {
            // For the title a digit-only string such as "123" is accepted, while Empty is rejected
            // with the same message as CharMin.
            ret = validateStringForContribution(tempItem.itemTitle, 1, DefineData.maxTitleCount);
            if (ret == ValidationResult.Ok) {
                success = true;
            } else if (ret == ValidationResult.Empty) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：タイトル")
                        .setMessage("1文字以上入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.CharMin) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：タイトル")
                        .setMessage("1文字以上入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.CharMax) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：タイトル")
                        .setMessage(String.valueOf(DefineData.maxTitleCount) + "文字以下で入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.Numeric) {
                success = true;
            } else if (ret == ValidationResult.ContainUrl) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：タイトル")
                        .setMessage("URLを含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.ContainEmail) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：タイトル")
                        .setMessage("メールアドレスを含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.ContainTelNo) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：タイトル")
                        .setMessage("電話番号を含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            }
        }

        // 本文
        if (success) {
            // The story uses the minimum and maximum from DefineData and gets the same URL, email
            // and phone-number checks as the title.
            ret = validateStringForContribution(tempItem.itemStory, DefineData.minStoryCount, DefineData.maxStoryCount);
            if (ret == ValidationResult.Ok) {
                success = true;
            } else if (ret == ValidationResult.Empty) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：本文")
                        .setMessage(String.valueOf(DefineData.minStoryCount) + "文字以上入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.CharMin || (ret == ValidationResult.Numeric && tempItem.itemStory.length() < DefineData.minStoryCount)) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：本文")
                        .setMessage(String.valueOf(DefineData.minStoryCount) + "文字以上入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.CharMax) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：本文")
                        .setMessage(String.valueOf(DefineData.maxStoryCount) + "文字以下で入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.Numeric) {
                // Digit-only story text is accepted once it reaches the minimum length.
                success = true;
            } else if (ret == ValidationResult.ContainUrl) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：本文")
                        .setMessage("URLを含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.ContainEmail) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：本文")
                        .setMessage("メールアドレスを含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.ContainTelNo) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：本文")
                        .setMessage("電話番号を含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            }
        }

        // 解説
        if (success) {
            // The answer stage mirrors the story stage, with its own bounds from DefineData and
            // the same handling of digit-only text.
            ret = validateStringForContribution(tempItem.itemAnswer, DefineData.minAnswerCount, DefineData.maxAnswerCount);
            if (ret == ValidationResult.Ok) {
                success = true;
            } else if (ret == ValidationResult.Empty) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：解説")
                        .setMessage(String.valueOf(DefineData.minAnswerCount) + "文字以上入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.CharMin || (ret == ValidationResult.Numeric && tempItem.itemAnswer.length() < DefineData.minAnswerCount)) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：解説")
                        .setMessage(String.valueOf(DefineData.minAnswerCount) + "文字以上入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.CharMax) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：解説")
                        .setMessage(String.valueOf(DefineData.maxAnswerCount) + "文字以下で入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.Numeric) {
                // Digit-only answer text is accepted once it reaches the minimum length.
                success = true;
            } else if (ret == ValidationResult.ContainUrl) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：解説")
                        .setMessage("URLを含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.ContainEmail) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：解説")
                        .setMessage("メールアドレスを含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            } else if (ret == ValidationResult.ContainTelNo) {
                new AlertDialog.Builder(ContributionFormActivity.this)
                        .setTitle("入力エラー：解説")
                        .setMessage("電話番号を含めないでください")
                        .setPositiveButton("OK", null)
                        .show();
                success = false;
            }
        }

        // すべてのチェックに合格したら、投稿処理
        if (success) {
            // Saving first copies tempItem into thisItem, so the name comparison and the later
            // sends use the just-validated values.
            saveContributionData();

            // A name that differs from the account's (including an empty one) is sent first, and
            // its receiver continues with the item. An unchanged name goes straight to the item
            // send.
            if (thisItem.itemUserName.equals(AppManager.sharedManager().user.userName) == false) {
                // ユーザー名の新規登録・更新
                sendUserName();
            } else {
                // アイテムの新規登録・更新
                sendItemContribution();
            }
        }
    }

    /**
     * Stamps thisItem with the current device time as zero-padded "yyyy-MM-dd HH:mm:ss" in 24-hour
     * form; callers run it whenever fields have changed.
     */
    void updateItemTime() {
        Date date = new Date(System.currentTimeMillis());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        thisItem.itemTime = df.format(date);
    }

    /**
     * Only the four text fields are compared, so a difference only in status or title id closes
     * without asking.
     */
    void checkChangeAndClose() {
        Boolean changed = false;

        if (tempItem.itemUserName.equals(thisItem.itemUserName) == false) {
            changed = true;
        } else if (tempItem.itemTitle.equals(thisItem.itemTitle) == false) {
            changed = true;
        } else if (tempItem.itemStory.equals(thisItem.itemStory) == false) {
            changed = true;
        } else if (tempItem.itemAnswer.equals(thisItem.itemAnswer) == false) {
            changed = true;
        }

        if (changed) {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("確認")
                    .setMessage("下書きを保存しますか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving before closing matters because closeProcess returns
                            // thisItem's fields. Choosing "いいえ" closes with the previously saved
                            // values and the edits are dropped.
                            saveContributionData();
                            closeProcess();
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeProcess();
                        }
                    })
                    .show();

        } else {
            closeProcess();
        }
    }

    /**
     * Always finishes with RESULT_OK and returns thisItem's four text fields under "key.*" extras,
     * never the unsaved edits in tempItem.
     */
    void closeProcess() {
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putString("key.UserName", thisItem.itemUserName);
        extras.putString("key.Title", thisItem.itemTitle);
        extras.putString("key.Story", thisItem.itemStory);
        extras.putString("key.Answer", thisItem.itemAnswer);
        data.putExtras(extras);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * The receiver is registered before the API call so the completion broadcast cannot be missed;
     * it unregisters itself on arrival.
     */
    void sendUserName() {
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                .registerReceiver(mMessageReceiverSendUserName,
                        new IntentFilter(NotificationData.completeSendUserName()));

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Sends thisItem's name, which saveContributionData has just taken from the form.
        AppManager.sharedManager().user.apiSendUserName(ApiUrl.sendUserName(), thisItem.itemUserName);
    }

    /**
     * One-shot handler for the name send. Only a true "value" extra updates the time, stores and
     * persists the new account name, and continues with sendItemContribution. A false or missing
     * value ends the flow without a dialog.
     */
    private BroadcastReceiver mMessageReceiverSendUserName = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 受信したら呼ばれるメソッド
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                    .unregisterReceiver(mMessageReceiverSendUserName);

            if (intent.getBooleanExtra("value", false)) {
                updateItemTime();
                AppManager.sharedManager().user.userName = thisItem.itemUserName;
                SaveData.sharedInstance().saveUser(MyContext.getInstance().applicationContext, AppManager.sharedManager().user);
                sendItemContribution();
            }
        }
    };

    /**
     * Posting is allowed only when the account status equals UserAc's raw value; any other status
     * shows an error dialog and sends nothing.
     */
    void sendItemContribution() {
        if (User.UserStatus.UserAc.rawValue() == AppManager.sharedManager().user.userStatus) {
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                    .registerReceiver(mMessageReceiverSendItemContribution,
                            new IntentFilter(NotificationData.completeSendItemContribution()));

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // The item sends itself; its outcome arrives through
            // mMessageReceiverSendItemContribution, which is registered just above.
            thisItem.apiSendItemContribution(ApiUrl.sendItemContribution());
        } else {
            new AlertDialog.Builder(ContributionFormActivity.this)
                    .setTitle("エラー")
                    .setMessage("申し訳ございませんが、お客様のアカウントからは投稿できません。詳細はお問い合わせくださいませ")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }


    /**
     * One-shot handler for the item send. A non-empty "value" string is taken as the item's title
     * id from the server, and an empty string ends the flow silently.
     */
    private BroadcastReceiver mMessageReceiverSendItemContribution = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 受信したら呼ばれるメソッド
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                    .unregisterReceiver(mMessageReceiverSendItemContribution);

            String result = intent.getStringExtra("value");

            if (result.equals("") == false) {
                tempItem.itemTitleId = result;
                // Setting ItemUp here and then saving moves it into thisItem, so
                // changeButtonStatus afterwards disables the post and save buttons.
                tempItem.itemStatus = Item.ItemStatus.ItemUp.rawValue();

                // The completion message is shown only if saving found a change; a new id or
                // status normally makes that true.
                if (saveContributionData()) {
                    changeButtonStatus();
                    displayPostMessage();
                }
            }
        }
    };

    void displayPostMessage() {
        new AlertDialog.Builder(ContributionFormActivity.this)
                .setTitle("投稿完了")
                .setMessage(DefineData.ConstString.ContributionMessage.rawValue())
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Copies each of six fields from tempItem to thisItem only when it differs and reports whether
     * any did. When something changed, it stamps the time and asks the item manager to sort and
     * update the contribution list.
     */
    Boolean saveContributionData() {
        Boolean result = false;
        if (tempItem.itemUserName.equals(thisItem.itemUserName) == false) {
            thisItem.itemUserName = tempItem.itemUserName;
            result = true;
        }
        if (tempItem.itemTitleId.equals(thisItem.itemTitleId) == false) {
            thisItem.itemTitleId = tempItem.itemTitleId;
            result = true;
        }
        if (tempItem.itemTitle.equals(thisItem.itemTitle) == false) {
            thisItem.itemTitle = tempItem.itemTitle;
            result = true;
        }
        if (tempItem.itemStory.equals(thisItem.itemStory) == false) {
            thisItem.itemStory = tempItem.itemStory;
            result = true;
        }
        if (tempItem.itemAnswer.equals(thisItem.itemAnswer) == false) {
            thisItem.itemAnswer = tempItem.itemAnswer;
            result = true;
        }

        if (tempItem.itemStatus.equals(thisItem.itemStatus) == false) {
            thisItem.itemStatus = tempItem.itemStatus;
            result = true;
        }

        if (result) {
            updateItemTime();
            AppManager.sharedManager().itemManager.sortAndUpdateContributionItem();
        }

        return result;
    }

    /**
     * True only when Integer.parseInt accepts the whole string, so "-42" counts. "12345678901"
     * overflows the int range, throws, and is treated as not numeric.
     */
    Boolean isNumeric(String inputStr) {
        Boolean result = false;
        try {
            Integer.parseInt(inputStr);
            result = true;
        } catch (NumberFormatException e) {
        }
        return result;
    }

    Boolean isUrl(String inputStr) {
        Boolean result = false;
        Pattern p = Pattern.compile("https?://[a-z\\.:/\\+\\-\\#\\?\\=\\&\\;\\%\\~]+");
        Matcher m = p.matcher(inputStr);
        if (m.find()) {
            result = true;
        }
        return result;
    }

    /**
     * Finds an address anywhere in the text: a dot-separated or quoted local part, "@", then a
     * dot-separated domain of the same characters, so "a@b" already matches.
     */
    Boolean isEmail(String inputStr) {
        Boolean result = false;
        Pattern p = Pattern.compile("(([0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+(\\.[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+)*)|(\"[^\"]*\"))@[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+(\\.[0-9a-zA-Z!#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\}\\|~]+)*");
        Matcher m = p.matcher(inputStr);
        if (m.find()) {
            result = true;
        }
        return result;
    }

    /**
     * Three hyphenated digit layouts are tried, 3-4-4, 2-4-4 and 4-2-4, and any one matching
     * returns true; "090-1234-5678" matches, while the same digits without hyphens do not.
     */
    Boolean isTelNo(String inputStr) {
        Boolean result = false;
        Pattern p = Pattern.compile("[0-9]{3}-[0-9]{4}-[0-9]{4}");
        Matcher m = p.matcher(inputStr);
        if (m.find()) {
            result = true;
        }
        p = Pattern.compile("[0-9]{2}-[0-9]{4}-[0-9]{4}");
        m = p.matcher(inputStr);
        if (m.find()) {
            result = true;
        }
        p = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{4}");
        m = p.matcher(inputStr);
        if (m.find()) {
            result = true;
        }

        return result;
    }

    /**
     * Uses matches, so the whole string must consist of ASCII letters and digits; an empty string
     * returns false because the pattern needs at least one character.
     */
    Boolean isAlphanumeric(String inputStr) {
        Boolean result = false;
        String regex = "[0-9a-zA-Z]+";
        if (inputStr.matches(regex)) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // バックキーキャンセル
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Both receivers are unregistered here because a send may still be waiting when the activity
     * is destroyed; LocalBroadcastManager ignores a receiver that is not registered.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                .unregisterReceiver(mMessageReceiverSendUserName);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                .unregisterReceiver(mMessageReceiverSendItemContribution);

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
