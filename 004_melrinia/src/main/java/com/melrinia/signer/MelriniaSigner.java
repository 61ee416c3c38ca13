/*
 * Entry point of the library: one instance, created when the class is initialized, forwards
 * version and language requests to the native Signer and wraps each session id from
 * Signer.openSession in a new MelriniaSignerSession.
 */
package com.melrinia.signer;

import com.melrinia.signer.jni.Signer;
import com.melrinia.signer.entities.Language;

/**
 * Главный класс для работы с библиотекой.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class MelriniaSigner {
    private static final MelriniaSigner instance = new MelriniaSigner();

    private MelriniaSigner() {
    }

    public static MelriniaSigner getInstance() {
        return instance;
    }

    /**
     * Возвращает строку с версией.
     */
    public String getVersion() {
        return Signer.getVersion();
    }

    /**
     * Открывает новую сессию.
     */
    public MelriniaSignerSession openSession() {
        String id = Signer.openSession(true);
        return new MelriniaSignerSession(id);
    }

    /**
     * Устанавливает язык.
     */
    public void setLanguage(Language language) {
        // A null language fails here with NullPointerException before any native call is made.
        int languageCode = language.getCode();
        Signer.setLanguage(languageCode);
    }

}
