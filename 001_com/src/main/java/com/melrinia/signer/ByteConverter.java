package com.melrinia.signer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * The signer library's wire forms: requests and answers as JSON, binary data as hex text.
 */
public final class ByteConverter {
    private static final Gson GSON = new Gson();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteConverter() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(JsonElement json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJsonType(JsonElement json, Type type) {
        return GSON.fromJson(json, type);
    }

    /** The JSON text of an answer the caller hands on as it came. */
    public static String toText(JsonElement json) {
        return json == null ? null : GSON.toJson(json);
    }

    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }

    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Нечётная длина hex-строки: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Не hex-символ в позиции " + 2 * i + ": " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
