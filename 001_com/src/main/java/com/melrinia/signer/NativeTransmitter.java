/*
 * Sends signer commands as JSON strings through a native transmit method and decodes the JSON
 * reply. Loading the class loads the native library and passes it the library's folder. Each
 * request carries the command code, the parameters and, for session transmitters, the session id.
 * An error member in the reply becomes a SignerException, and a result member is deserialized to
 * the requested type.
 */
package com.melrinia.signer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import com.melrinia.signer.entities.SignerError;
import com.melrinia.signer.jni.NativeLibraryLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class NativeTransmitter {

    private static final Logger logger = Logger.getLogger(NativeTransmitter.class.getName());

    /**
     * Null for the library-level transmitter; Session uses one built with the id returned by
     * OPEN_SESSION.
     */
    private final String sessionId;

    static {
        try {
            // Runs once at class load; any failure aborts class initialization, so every later use
            // of this class fails as well.
            File library = NativeLibraryLoader.loadLibrary("MELRINIASigner", "pkcs11-angara");
            String path = library.getAbsolutePath();
            Request2 request = new Request2(SignerCommand.SET_LOAD_LIBRARY_FOLDER, Collections.singletonMap("value", path));
            new NativeTransmitter().sendRequest(request);
        } catch (Throwable e) {
            throw new RuntimeException("Native libraries initialization error", e);
        }
    }

    NativeTransmitter() {
        this(null);
    }

    NativeTransmitter(String sessionId) {
        this.sessionId = sessionId;
    }

    <T> T sendRequest(Request2 request) {
        // The return type is inferred from the caller and the cast is unchecked, so a mismatched
        // reply surfaces as ClassCastException at the call site.
        return sendTypedRequest(request, null);
    }

    <T> T sendTypedRequest(Request2 request, TypeToken<T> type) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", request.getCommand().code);
        map.put("params", request.getParams() == null ? Collections.emptyMap() : request.getParams());
        if (sessionId != null) map.put("sessionId", sessionId);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("["+ request.getCommand().name() +" "+"("+request.getCommand().code+")"+"]");
            // The logged copy drops params, so values such as PINs stay out of the request log
            // line; the reply is logged in full.
            Map<String, Object> logged = new HashMap<>(map);
            logged.remove("params");
            logger.info("[->] " + ByteConverter.toJson(logged));
        }
        try {
            JsonObject object = JsonParser.parseString(transmit(ByteConverter.toJson(map))).getAsJsonObject();
            if (logger.isLoggable(Level.INFO)) logger.info("[<-] " + object);
            JsonElement error = object.get("error");

            if (error != null) {
                SignerError e = ByteConverter.fromJson(error, SignerError.class);
                throw new SignerException(e.code, e.message);
            } else {
                JsonElement result = object.get("result");
                Type respType = type == null ? (new TypeToken<Object>() {}).getType() : type.getType();
                return ByteConverter.fromJsonType(result, respType);
            }
        } catch(SignerException e){
            logger.severe(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.severe(e.getMessage());
            throw new RuntimeException("Внутренняя ошибка", e);
        }
    }

    /**
     * Synchronized per instance: calls through one transmitter never overlap, but separate
     * transmitters are not serialized by it.
     */
    private native synchronized String transmit(String s);
}
