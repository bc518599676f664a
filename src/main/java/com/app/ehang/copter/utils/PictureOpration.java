/*
 * Decodes a raw resource into a bitmap that uses less memory.
 */
package com.app.ehang.copter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理
 */
public class PictureOpration {

    /**
     * 以较省内存的方式（RGB_565，不缩放）读取图片资源
     */
    public static Bitmap createLittleMemoryBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and no alpha, against four for ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // The raw stream bypasses density scaling.
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            // The stream is closed even if decoding throws. A failed close is only logged, so the
            // bitmap is still returned.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
