package com.app.ehang.copter.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.lidroid.xutils.util.LogUtils;

/**
 * 语音播报: speaks prompts through Android's TextToSpeech. Texts are queued, so a countdown is
 * spoken in order. speak may be called from any thread, and does nothing before init or after
 * Destroy.
 */
public class VoiceUtil {

    private static VoiceUtil instance = new VoiceUtil();
    private TextToSpeech tts;

    private VoiceUtil() {
    }

    public static VoiceUtil getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (tts == null) {
            tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    LogUtils.d("TextToSpeech init " + (status == TextToSpeech.SUCCESS ? "success" : "failure"));
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    public synchronized void speak(String text) {
        if (tts != null && !StringUtil.isBlank(text)) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    public synchronized void Destroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
