/*
 * Holds process-wide static state shared by the activities, WebFragment and its JavaScript bridge
 * and by NotifyService's request URL. This covers the server base URL and path, the URL the next
 * page should open, values handed between pages, the logged-in user and session flag, and
 * references to the live activities.
 */
package ru.solvotor.solvotor;

import java.util.HashMap;
import java.util.Map;

public class Status {

    private final static String LOG_TAG = "shmlog";

    public static String base_url = "https://autorent.example";
    public static String path = "/lk";
    public static Map<String, String> cookies = new HashMap<String, String>();

    /**
     * Set just before another activity is started. The new activity's WebFragment loads it in
     * initWebView.
     */
    private static String goto_url;
    public static String key = "undefined";
    public static Integer carId = 0;
    /**
     * "0" means nothing is pending. getUpdateMap in the web bridge resets it to "0" after each
     * read.
     */
    private static String update_map = "0";
    public static String user_id = "0";
    /**
     * Comma-separated fields split from the string the page passes to setUser. It is null when no
     * user is logged in.
     */
    public static String[] user_info;
    public static MainActivity mainActivity = null;
    public static PageActivity pageActivity = null;

    public static String location = "undefined";

    /**
     * While true, the end of a page load leaves the load spinner visible until the page calls
     * hideLoadProgress.
     */
    public static boolean holdProgressLoad = false;
    public static boolean openRegister = false;

    public static boolean session = false;

    public static boolean runned = false;

    /**
     * Starts false, and the first initWebView in the process sets it and removes session cookies,
     * so the removal happens only once.
     */
    public static boolean clearCookies = false;

    public static void setGoto_url(String goto_url) {
        Status.goto_url = goto_url;
    }

    public static String getGoto_url() {
        return Status.goto_url;
    }

    public static void setCar_id(Integer car_id) {
        Status.carId = car_id;
    }

    public static Integer getCar_id() {
        return Status.carId;
    }

    public static void setUpdate_map(String act) {
        Status.update_map = act;
    }

    public static String getUpdate_map() {
        return Status.update_map;
    }

    /**
     * Resets the user to the logged-out state, then redraws the navigation menu only if a
     * MainActivity has been registered.
     */
    public static void clearUser(){
        Status.user_id = "0";
        user_info = null;
        Status.session = false;
        if (mainActivity!=null){
            mainActivity.changeNavigationMenu();
        }
    }

    public static String getUser_id(){
        return Status.user_id;
    }

    public static void setMainActivity(MainActivity activity){
        mainActivity = activity;
    }

    public static void setPageActivity(PageActivity activity){
        pageActivity = activity;
    }

}
