package com.dalterio.module.googletranslate;

/**
 * Result of a translation call: the translated text, the detected language code, or "true"/"false"
 * for the language-pair check.
 */
public interface GoogleTranslateListener {
    void onSuccess(String result);

    void onFail(int code, String msg);
}
