/*
 * Persists app state on the device in two forms: lists of Item or User objects written with Java
 * serialization to app-private files, and per-id flags, ratings and JSON-encoded User and Config
 * objects kept in SharedPreferences. Each save/load pair shares one storage name, so a load only
 * sees what its matching save wrote under that file name or preferences key. Flag and rating loads
 * fall back to false or 0 when nothing was stored, and list loads fall back to an empty list, so
 * callers get a value even before any save. Most methods are instance methods reached through the
 * single object from sharedInstance, while Save and Load are static.
 */
package com.dorretia.imikorg;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SaveData {


    /**
     * The JVM initializes this nested class only on the first call to sharedInstance, which
     * creates the instance then; class initialization runs once, so every call returns that same
     * object.
     */
    private static class SaveDataHolder {
        private static final SaveData instance = new SaveData();
    }

    public static SaveData sharedInstance() {
        return SaveDataHolder.instance;
    }


    /**
     * Writes the whole list with Java serialization, replacing any earlier file of that name
     * because MODE_PRIVATE opens it without appending. Returns true only if writeObject and the
     * closing of both streams finish without an IOException; a non-serializable element also ends
     * as false, since NotSerializableException is an IOException.
     */
    public  static boolean Save(Context context, List<Item> list, String fileName) {

        boolean succes;
        // The streams are closed on every path, also when the write fails.
        try (FileOutputStream fos = context.openFileOutput(fileName  , Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos))
        {
            out.writeObject(list);
            succes = true;
        }
        catch (IOException ex)
        {
            succes= false;
        }
        return succes;
    }

    /**
     * Reads back a list written by Save under the same file name. A missing file raises
     * FileNotFoundException, which is an IOException, so a first run yields an empty list rather
     * than null.
     */
    public static List<Item> Load(Context context, String fileName) {

        List<Item> list = new ArrayList<>();
        // The streams are closed on every path, also when the file cannot be read.
        try (FileInputStream fis = context.openFileInput(fileName);
             ObjectInputStream is = new ObjectInputStream(fis))
        {
            list = (ArrayList<Item>) is.readObject();
        }
        catch (IOException | ClassNotFoundException ex)
        {
            // keep whatever was loaded so far
        }
        return list;
    }


    //Save User Information to a Shared Preferences
    void saveUser(Context context, User user){

        // The preferences file and its only key are both named "user". apply() updates the
        // in-memory copy at once and writes to disk in the background, so a loadUser right after
        // this sees the new value.
        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(user);
        sharedPreferences.edit().putString("user", json).apply();

    }
    /**
     * Returns null when no user was saved: getString yields its null default, and Gson turns a
     * null string into null instead of throwing.
     */
    User loadUser(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("user",null);
        User user = gson.fromJson(json,User.class);
        return user;
    }

    /**
     * Keys are "read" plus the item id, so item "42" is stored as "read42". The write happens only
     * when the value differs from the stored one, whose default is false, so marking an unseen
     * item unread leaves no key and loadRead still returns false.
     */
    void saveRead(Context context, Boolean read, String itemId){

        SharedPreferences sharedPreferences = context.getSharedPreferences("read", Context.MODE_PRIVATE);
        boolean isRead = sharedPreferences.getBoolean("read" + itemId, false);
        if(isRead != read) {
            sharedPreferences.edit().putBoolean("read" + itemId, read).apply();
        }
    }
    /**
     * Absent keys read as false, so unread items and items never saved look the same.
     */
    Boolean loadRead(Context context, String itemId){

        SharedPreferences sharedPreferences = context.getSharedPreferences("read", Context.MODE_PRIVATE);
        Boolean isRead = sharedPreferences.getBoolean("read" + itemId, false);
        return isRead;
    }

    /**
     * Same change-only pattern as saveRead with a default of 0: saving 0 for an item with no entry
     * stores nothing, and saving 4 over a stored 4 skips the write.
     */
    void saveReview(Context context, Integer review, String itemId){

        SharedPreferences sharedPreferences = context.getSharedPreferences("review", Context.MODE_PRIVATE);
        int prevReview = sharedPreferences.getInt("review" + itemId, 0);
        if (prevReview != review) {
            sharedPreferences.edit().putInt("review" + itemId, review).apply();
        }
    }
    /**
     * Returns 0 for items never rated, so 0 cannot be told apart from no rating.
     */
    Integer loadReview(Context context, String itemId){

        SharedPreferences sharedPreferences = context.getSharedPreferences("review", Context.MODE_PRIVATE);
        int review = sharedPreferences.getInt("review" + itemId, 0);
        return review;
    }



    /**
     * Like flags are keyed by comment id in their own "comLike" preferences, with the same
     * change-only write as saveRead.
     */
    void saveCommentLike(Context context, Boolean like, String commentId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("comLike", Context.MODE_PRIVATE);
        boolean isLike = sharedPreferences.getBoolean("comLike" + commentId, false);
        if(isLike != like) {
            sharedPreferences.edit().putBoolean("comLike" + commentId, like).apply();
        }

    }
    Boolean loadCommentLike(Context context,String commentId ) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("comLike", Context.MODE_PRIVATE);
        Boolean isLike = sharedPreferences.getBoolean("comLike" + commentId, false);
        return isLike;
    }

    /**
     * Report flags follow the like pattern under "comReport"; a stored false and a missing key
     * both load as false.
     */
    void saveCommentReport(Context context, Boolean report, String commentId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("comReport", Context.MODE_PRIVATE);
        boolean isReport = sharedPreferences.getBoolean("comReport" + commentId, false);
        if(isReport != report) {
            sharedPreferences.edit().putBoolean("comReport" + commentId, report).apply();
        }

    }
    Boolean loadCommentReport(Context context,String commentId ) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("comReport", Context.MODE_PRIVATE);
        Boolean isReport = sharedPreferences.getBoolean("comReport" + commentId, false);
        return isReport;
    }




    /**
     * One boolean per item id under "bookTitle". This index is kept apart from the list written by
     * saveBookmarkItems, and nothing in this class keeps the two in step.
     */
    void saveBookmarkTitleIndex(Context context, Boolean bookmark, String itemId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("bookTitle", Context.MODE_PRIVATE);
        boolean isBookmarked = sharedPreferences.getBoolean("bookTitle" + itemId, false);
        if(isBookmarked != bookmark) {
            sharedPreferences.edit().putBoolean("bookTitle" + itemId, bookmark).apply();
        }

    }
    Boolean loadBookmarkTitleIndex (Context context, String itemId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("bookTitle", Context.MODE_PRIVATE);
        Boolean isBookmarked = sharedPreferences.getBoolean("bookTitle" + itemId, false);
        return isBookmarked;
    }

    /**
     * Serializes the full item list to a file also named "bookTitle"; openFileOutput files and
     * SharedPreferences are stored separately, so this does not touch the index of the same name.
     * The result starts as true and turns false on any IOException; FileNotFoundException, raised
     * when the file cannot be created, gets the same result through its own catch.
     */
    Boolean saveBookmarkItems(Context context,ArrayList<Item> items){
        Boolean succes = true;
        // The streams are closed on every path, also when the write fails.
        try (FileOutputStream fos = context.openFileOutput("bookTitle" , Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos))
        {
            out.writeObject(items);
        }
        catch (FileNotFoundException ex)
        {
            succes = false;
        }catch (IOException ex)
        {
            succes = false;
        }

        return succes;
    }

    /**
     * Returns an empty list when nothing was saved or the file cannot be read.
     */
    ArrayList<Item> loadBookmarkItems(Context context){
        ArrayList<Item> items = new ArrayList<>();
        // The streams are closed on every path, also when the file cannot be read.
        try (FileInputStream fis = context.openFileInput("bookTitle");
             ObjectInputStream is = new ObjectInputStream(fis))
        {
            items = (ArrayList<Item>) is.readObject();
        }
        catch (IOException  | ClassNotFoundException ex)
        {
            // keep whatever was loaded so far
        }
        return items;
    }


    /**
     * Same as saveBookmarkItems but for User objects, in a "bookUser" file that shares its name
     * with the preferences used by saveBookmarkUserIndex.
     */
    Boolean saveBookmarkUsers(Context context,ArrayList<User> users){
        Boolean succes = true;
        // The streams are closed on every path, also when the write fails.
        try (FileOutputStream fos = context.openFileOutput("bookUser" , Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos))
        {
            out.writeObject(users);
        }
        catch (FileNotFoundException ex)
        {
            succes = false;
        }
        catch (IOException ex)
        {
            succes = false;
        }

        return succes;
    }

    ArrayList<User> loadBookmarkUsers(Context context){
        ArrayList<User> users = new ArrayList<>();
        // The streams are closed on every path, also when the file cannot be read.
        try (FileInputStream fis = context.openFileInput("bookUser");
             ObjectInputStream is = new ObjectInputStream(fis))
        {
            users = (ArrayList<User>) is.readObject();
        }
        catch (IOException  | ClassNotFoundException ex)
        {
            // keep whatever was loaded so far
        }
        return users;
    }

    /**
     * Keys are "bookUser" plus the given id, with the same change-only write as saveRead.
     */
    void saveBookmarkUserIndex(Context context, Boolean bookmark, String itemId){

        SharedPreferences sharedPreferences = context.getSharedPreferences("bookUser", Context.MODE_PRIVATE);
        boolean isBookmarked = sharedPreferences.getBoolean("bookUser" + itemId, false);
        if(isBookmarked != bookmark) {
            sharedPreferences.edit().putBoolean("bookUser" + itemId, bookmark).apply();
        }

    }
    Boolean loadBookmarkUserIndex (Context context, String itemId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("bookUser", Context.MODE_PRIVATE);
        Boolean isBookmarked = sharedPreferences.getBoolean("bookUser" + itemId, false);
        return isBookmarked;
    }



    /**
     * Stores the whole Config as one JSON string, replacing the previous one.
     */
    void saveConfig(Context context, Config config){

        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(config);
        sharedPreferences.edit().putString("config", json).apply();

    }
    /**
     * Null when saveConfig was never called, for the same reason as in loadUser.
     */
    Config loadConfig(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("config",null);
        Config config = gson.fromJson(json,Config.class);
        return config;
    }

    /**
     * Each call overwrites the "contribution" file, and the result follows the same
     * true-unless-IOException rule as saveBookmarkItems.
     */
    Boolean saveContributionItems(Context context,ArrayList<Item> items){
        Boolean succes = true;
        // The streams are closed on every path, also when the write fails.
        try (FileOutputStream fos = context.openFileOutput("contribution" , Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos))
        {
            out.writeObject(items);
        }
        catch (FileNotFoundException ex)
        {
            succes = false;
        }catch (IOException ex)
        {
            succes = false;
        }

        return succes;
    }

    ArrayList<Item> loadContributionItems(Context context){
        ArrayList<Item> items = new ArrayList<>();
        // The streams are closed on every path, also when the file cannot be read.
        try (FileInputStream fis = context.openFileInput("contribution");
             ObjectInputStream is = new ObjectInputStream(fis))
        {
            items = (ArrayList<Item>) is.readObject();
        }
        catch (IOException  | ClassNotFoundException ex)
        {
            // keep whatever was loaded so far
        }
        return items;
    }

    /**
     * Change-only write as in saveRead, keyed "unlockNew" plus the item id.
     */
    void saveUnlockNewTitleIndex(Context context, Boolean unlock, String itemId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("unlockNew", Context.MODE_PRIVATE);
        boolean isUnlock = sharedPreferences.getBoolean("unlockNew" + itemId, false);
        if(isUnlock != unlock) {
            sharedPreferences.edit().putBoolean("unlockNew" + itemId, unlock).apply();
        }
    }
    /**
     * Deletes the key instead of storing false, and only when it currently holds true; afterwards
     * loadUnlockNewTitleIndex returns false from its default. A stored false stays in place and
     * also loads as false.
     */
    void removeUnlockNewTitleIndex(Context context, String itemId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("unlockNew", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("unlockNew" + itemId, false)) {
            sharedPreferences.edit().remove("unlockNew" + itemId).apply();
        }
    }
    Boolean loadUnlockNewTitleIndex (Context context, String itemId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("unlockNew", Context.MODE_PRIVATE);
        Boolean isUnlock = sharedPreferences.getBoolean("unlockNew" + itemId, false);
        return isUnlock;
    }
}
