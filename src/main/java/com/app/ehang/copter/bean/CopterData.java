/*
 * Holds flight totals (distance, time, height) in one lazily created shared instance, fetches the
 * user's totals from the server, and caches them in preferences as a JSON string map.
 * getCopterDataByNet posts to the server only when a user with a non-blank simple id exists. On
 * success the server's map is published on the EventBus as GET_COPTER_DATA and then cached. On
 * failure, or when there is no user, the cached map is published instead. Separately, a JSON list
 * of totals whose upload failed is kept under its own key, and each add or remove rewrites the
 * whole list.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CopterData implements Serializable {
    private int fly_distance;
    private int fly_time;
    private int fly_height;
    /**
     * Shared instance returned by getCopterData, created on the first call and reused afterwards.
     */
    private static CopterData data = null;
    /**
     * Preference key for the cached server totals map, written by setCopterData and read by
     * getLocalCopterData.
     */
    private static final String COPTER_DATA_KEY = "copter_data_key";
    /**
     * Preference key for the JSON list of totals waiting to be uploaded again.
     */
    private static final String UPDATE_COPTER_DATA_FAILED_KEY = "update_copter_data_failed_key";

    /**
     * Instances come only from inside this class, or from Gson when it rebuilds list entries by
     * reflection.
     */
    private CopterData() {
    }

    public int getFly_distance() {
        return fly_distance;
    }

    public void setFly_distance(int fly_distance) {
        this.fly_distance = fly_distance;
    }

    public int getFly_time() {
        return fly_time;
    }

    public void setFly_time(int fly_time) {
        this.fly_time = fly_time;
    }

    public int getFly_height() {
        return fly_height;
    }

    public void setFly_height(int fly_height) {
        this.fly_height = fly_height;
    }

    /**
     * Zeroes the three in-memory totals only; neither preference entry is touched.
     */
    public void cleanData(){
        fly_distance=0;
        fly_time=0;
        fly_height=0;
    }
    public static CopterData getCopterData() {
        if (data == null) {
            data = new CopterData();
        }
        return data;
    }

    /**
     * Returns null when nothing is stored or the stored text is not a JSON object of string
     * values, so GET_COPTER_DATA listeners can receive null.
     */
    public static Map<String, String> getLocalCopterData() {
        String data = PreferenceUtil.getString(COPTER_DATA_KEY);
        Map<String, String> map = null;
        if (!StringUtil.isBlank(data)) {
            try {
                map = GsonUtil.getGson().fromJson(data, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                }
        }
        return map;
    }

    /**
     * A user whose simple id is blank goes to neither branch, so no GET_COPTER_DATA event is
     * posted in that case.
     */
    public void getCopterDataByNet() {
        UserBean user = UserBean.getUser();
        if (user != null) {
            if (!StringUtil.isBlank(user.getSimpleId())) {
                post(user.getSimpleId());
            }
        }else {
            EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, getLocalCopterData()));
        }

    }

    /**
     * Sends the simple id with the flight-total URL; both callbacks end in exactly one
     * GET_COPTER_DATA post.
     */
    private void post(String id) {
        EhHttpUtils.post(PropertiesUtils.GET_FLIGHT_TOTAL_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                LogUtils.d(data);
                // Listeners receive the fresh map first; it is then cached so later offline reads
                // return it. An answer that is not the totals counts as a failure.
                Map<String, String> map;
                try {
                    map = GsonUtil.getGson().fromJson(data, new TypeToken<Map<String, String>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    // Calling onFailure with a null error sends a parse error down the same
                    // cached-data fallback as a network error.
                    onFailure(null, e.getMessage());
                    return;
                }
                EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, map));
                // CopterData.this is needed inside the anonymous callback so the map is cached on
                // the enclosing instance.
                CopterData.this.setCopterData(map);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.d(msg);
                EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, getLocalCopterData()));
            }
        }, id);
    }

    public void setCopterData(Map<String, String> map) {
        String copterData = GsonUtil.getGson().toJson(map);
        LogUtils.d("copterData Json=" + copterData);
        // The blank check avoids overwriting the cache with an empty string.
        if (!StringUtil.isBlank(copterData))
            PreferenceUtil.putString(COPTER_DATA_KEY, copterData);
    }

    /**
     * A blank or unparsable stored value gives a new empty list, so the write and remove methods
     * can change and save it directly.
     */
    public static List<CopterData> getUpdateFailedData() {
        String data = PreferenceUtil.getString(UPDATE_COPTER_DATA_FAILED_KEY);
        List<CopterData> list = null;
        if (StringUtil.isBlank(data)) {
            list = new ArrayList<>();
        } else {
            try {
                list = GsonUtil.getGson().fromJson(data, new TypeToken<List<CopterData>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                list = new ArrayList<>();
            }
        }
        return list;
    }

    public static void removeUpdateFailedData(int distance, int time,int height) {
        List<CopterData> copterDatas = getUpdateFailedData();
        // A probe with the same three values finds the stored entry through equals, which compares
        // all three fields.
        CopterData copterData = new CopterData();
        copterData.setFly_height(height);
        copterData.setFly_distance(distance);
        copterData.setFly_time(time);
        if(copterDatas.contains(copterData)) {
            // Only the first equal entry is removed, and preferences are rewritten only when a
            // match existed. For example, stored [{100,60,20}] with remove(100,60,20) saves "[]".
            copterDatas.remove(copterData);
            PreferenceUtil.putString(UPDATE_COPTER_DATA_FAILED_KEY, GsonUtil.getGson().toJson(copterDatas));
        }
    }

    public static void writeUpdateFailedData(int distance, int time ,int height) {

        List<CopterData> list = getUpdateFailedData();
        CopterData copterData = new CopterData();
        copterData.setFly_height(height);
        copterData.setFly_distance(distance);
        copterData.setFly_time(time);
        // Skipping equal entries keeps each triple stored once, so calling write(100,60,20) twice
        // leaves a single entry.
        if(!list.contains(copterData)) {
            list.add(copterData);
            PreferenceUtil.putString(UPDATE_COPTER_DATA_FAILED_KEY, GsonUtil.getGson().toJson(list));
        }
    }


    @Override
    public String toString() {
        return "CopterData{" +
                "fly_distance=" + fly_distance +
                ", fly_time=" + fly_time +
                ", fly_height=" + fly_height +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CopterData that = (CopterData) o;

        if (fly_distance != that.fly_distance) return false;
        if (fly_time != that.fly_time) return false;
        return fly_height == that.fly_height;

    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31. For example, distance 1, time 2 and height 3
        // give 1*31+2=33, then 33*31+3=1026.
        int result = fly_distance;
        result = 31 * result + fly_time;
        result = 31 * result + fly_height;
        return result;
    }
}
