/*
 * Voice job: speaks a given text in Vietnamese with Android's TextToSpeech. The engine starts on
 * the first call; calls made while it starts wait for it and are rejected if it fails.
 */
package com.calridor.quantridoanhnghiep;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "GiongNoi")
public class GiongNoiPlugin extends Plugin {
    private TextToSpeech tts;
    /** null while the engine starts, then whether it started. */
    private Boolean ready;
    private final List<PluginCall> waiting = new ArrayList<>();
    private int utterance;

    @PluginMethod
    public synchronized void speak(PluginCall call) {
        if (call.getString("text", "").trim().isEmpty()) { call.reject("Thiếu nội dung cần đọc"); return; }
        if (Boolean.FALSE.equals(ready)) { call.reject("Không khởi động được bộ đọc giọng nói"); return; }
        if (tts == null) tts = new TextToSpeech(getContext(), this::onInit);
        if (ready == null) { waiting.add(call); return; }
        say(call);
    }

    private synchronized void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready) tts.setLanguage(new Locale("vi", "VN"));
        for (PluginCall call : waiting) {
            if (ready) say(call);
            else call.reject("Không khởi động được bộ đọc giọng nói");
        }
        waiting.clear();
    }

    private void say(PluginCall call) {
        tts.setSpeechRate(call.getFloat("rate", 1f));
        int r = tts.speak(call.getString("text"), TextToSpeech.QUEUE_ADD, null, "giongnoi-" + (++utterance));
        if (r == TextToSpeech.SUCCESS) call.resolve();
        else call.reject("Bộ đọc giọng nói không nhận câu này");
    }
}
