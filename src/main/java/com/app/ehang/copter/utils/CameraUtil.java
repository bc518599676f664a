/*
 * Fetches the spherical camera's file list over HTTP and returns full links of one resource type.
 * A caller makes a CameraResultCallBack that names a Type and passes it to getResource on the
 * shared instance. The request callback parses the JSON body, keeps the paths whose suffix fits
 * the type, prefixes each with the base link and calls onSuccess. A body that cannot be parsed, or
 * a failed request, goes to onFailure with a message.
 */
package com.app.ehang.copter.utils;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 球形相机工具类：读取相机媒体服务器上的文件列表
 */
public class CameraUtil {

    private static CameraUtil instance;

    /**
     * 资源类型，按文件后缀区分
     */
    public enum Type {
        /**
         * Suffixes are matched against the upper-cased path, so "DCIM/a.jpg" becomes "DCIM/A.JPG",
         * ends with ".JPG" and counts as an image.
         */
        image(".JPG", ".JPEG");

        private final String[] suffixes;

        Type(String... suffixes) {
            this.suffixes = suffixes;
        }

        boolean isTypeOf(String path) {
            for (String suffix : suffixes) {
                if (path.toUpperCase().endsWith(suffix)) return true;
            }
            return false;
        }
    }

    /**
     * Creates one shared instance lazily; the method is synchronized so that two threads cannot
     * each create their own.
     */
    public static synchronized CameraUtil newInstance() {
        if (instance == null) {
            instance = new CameraUtil();
        }
        return instance;
    }

    /**
     * Reads the camera's listing at CAMERA_GET_RESOURCE_URL, a JSON array of file paths relative to
     * CAMERA_BASE_URL, and hands the full links of the callback's type to onSuccess. Both callbacks
     * run on the main thread.
     */
    public void getResource(final CameraResultCallBack callBack) {
        new HttpUtils().send(HttpRequest.HttpMethod.GET, PropertiesUtils.CAMERA_GET_RESOURCE_URL.value(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                List<String> paths;
                try {
                    // A body that is not a JSON array of strings throws JsonParseException here,
                    // and the method returns after reporting it through onFailure.
                    paths = GsonUtil.getGson().fromJson(responseInfo.result, new TypeToken<List<String>>() {
                    }.getType());
                } catch (JsonParseException e) {
                    callBack.onFailure(e.getMessage());
                    return;
                }
                List<String> urls = new ArrayList<String>();
                for (String path : paths) {
                    if (callBack.type.isTypeOf(path)) urls.add(PropertiesUtils.CAMERA_BASE_URL.value() + path);
                }
                callBack.onSuccess(urls);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                callBack.onFailure(msg);
            }
        });
    }

    /**
     * 相机资源读取结果的回调
     */
    public abstract class CameraResultCallBack {
        private final Type type;

        /**
         * The callback is an inner class, so it needs an enclosing CameraUtil, as in
         * CameraUtil.newInstance().new CameraResultCallBack(Type.image) {...}.
         */
        public CameraResultCallBack(Type type) {
            this.type = type;
        }

        public abstract void onSuccess(List<String> urls);

        public abstract void onFailure(String errorMessage);
    }
}
