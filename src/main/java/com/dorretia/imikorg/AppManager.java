package com.dorretia.imikorg;

import android.content.Context;

import java.util.UUID;

/**
 * App-wide state: the user, the settings and the managers. Made once per process, after
 * MyContext holds the application context.
 */
public class AppManager {

    // シングルトン
    private static AppManager appManager = null;
    static AppManager sharedManager() {
        if (appManager == null) {
            appManager = new AppManager();
        }
        return appManager;
    }

    User user;
    Config config;
    /**
     * The settings screen edits this copy; saving moves its values into config.
     */
    Config tempConfig;
    String tempUserId = "";
    String tempUserName = "";
    String deviceToken = "";
    /**
     * Title unlocked when the rewarded video ad finishes.
     */
    String titleIdForUnlock = "";
    ItemManager itemManager;
    UserManager userManager;

    AppManager() {
        Context context = MyContext.getInstance().applicationContext;

        // ユーザー（初回起動時は新しいuuidで作成して保存）
        user = SaveData.sharedInstance().loadUser(context);
        if (user == null) {
            user = new User();
            user.uuid = UUID.randomUUID().toString();
            SaveData.sharedInstance().saveUser(context, user);
        }

        // 設定（初回起動時は初期値を保存）
        config = SaveData.sharedInstance().loadConfig(context);
        if (config == null) {
            config = new Config();
            SaveData.sharedInstance().saveConfig(context, config);
        }
        tempConfig = SaveData.sharedInstance().loadConfig(context);

        itemManager = new ItemManager();
        userManager = new UserManager();
    }
}
