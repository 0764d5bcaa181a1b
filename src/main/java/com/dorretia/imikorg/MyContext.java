package com.dorretia.imikorg;

import android.content.Context;

/**
 * Keeps the application context for the classes that are not screens: the managers, SaveData
 * calls and the API callbacks read it from here.
 */
public class MyContext {

    // シングルトン
    private static class MyContextHolder {
        private static final MyContext instance = new MyContext();
    }
    public static MyContext getInstance() {
        return MyContextHolder.instance;
    }

    Context applicationContext;

    MyContext() {}

    /**
     * MainActivity calls this first. The context is stored before AppManager is readied, because
     * the managers' constructors read it.
     */
    static void onCreateApplication(Context context) {
        getInstance().applicationContext = context;
        AppManager.sharedManager();
    }
}
