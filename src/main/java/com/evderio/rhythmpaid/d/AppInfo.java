/*
 * Describes one app in a list: its display name, package id, store code and icon resource, with
 * the store code turned into a store name for display.
 */
package com.evderio.rhythmpaid.d;

public class AppInfo {

    public static final int STORE_ANDROID = 1;
    public static final int STORE_IOS = 2;

    String name;
    String appId;               //used to check whether the app is installed
    int store;
    int icon;

    public AppInfo(String name, String appId, int store, int icon) {
        this.name = name;
        this.appId = appId;
        this.store = store;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }

    public int getStore() {
        return store;
    }

    public String getStoreName(){
        String s = "";
        // Any code other than STORE_ANDROID or STORE_IOS, such as 3, gives an empty string.
        switch(store){
            case STORE_ANDROID:
                s = "Google Play";
                break;
            case STORE_IOS:
                s = "Apple iTunes";
                break;
        }
        return s;
    }

    public int getIcon() {
        return icon;
    }
}
