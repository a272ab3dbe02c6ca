/*
 * Keeps a per-club counter map and a generated user id in the "world_cup" shared preferences, with
 * the map held in memory by one lazily created instance. init must run before getMeritMap or
 * addMerit: on first launch it seeds counters for keys 0 to 31 at zero and saves them as JSON,
 * then it always parses the stored JSON back into the map. addMerit raises one counter and
 * rewrites the whole map.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class StorageUtils {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static StorageUtils instance;
    private static final String SP_NAME = "world_cup";
    private static final String SP_DATA = "sp_data";
    /**
     * Stays null until init runs; getMeritMap returns this live map, not a copy.
     */
    private Map<Integer,Integer> meritMap;

    private StorageUtils() {
    }

    public static StorageUtils getInstance() {
        if (instance == null) {
            synchronized (StorageUtils.class) {
                if (instance == null) {
                    instance = new StorageUtils();
                }
            }
        }
        return instance;
    }

    public void init(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String data = sharedPreferences.getString(SP_DATA, null);
        if (data == null) {
            meritMap = new HashMap<>();
            for (int i = 0; i < 32; i++) {
                meritMap.put(i, 0);
            }
            data = new Gson().toJson(meritMap);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(SP_DATA, data);
            editor.apply();
        }

        // The TypeToken makes Gson turn the JSON object's string keys back into Integer keys; a
        // null parse result falls back to an empty map.
        meritMap = new Gson().fromJson(data, new TypeToken<Map<Integer, Integer>>() {
        }.getType());
        if (meritMap == null) {
            meritMap = new HashMap<>();
        }
    }

    public Map<Integer,Integer> getMeritMap(){
        return meritMap;
    }

    public void addMerit(Context context, int clubID) {
        // An id not already in the map is not added, but the map is still written back.
        if (meritMap.containsKey(clubID)) {
            int num = meritMap.get(clubID) + 1;
            meritMap.put(clubID, num);
        }
        String data = new Gson().toJson(meritMap);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_DATA, data);
        editor.apply();
    }


    public String getUid(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String uid = sharedPreferences.getString("uid", null);
        // A missing or empty id is replaced by the current epoch milliseconds as text and saved,
        // so later calls return that same value.
        if (TextUtils.isEmpty(uid)){
            uid = String.valueOf(System.currentTimeMillis());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("uid", uid);
            editor.apply();
        }
        return uid;
    }

}
