/*
 * Signals that an encoding step needs more memory than allowed and keeps both amounts in KiB; for
 * 2048 and 1024 the message reads "2048 KiB of memory would be needed; limit was 1024 KiB".
 */
package com.melrinia.util;

public class MemoryLimitException extends EncodingException {
    private static final long serialVersionUID = 3L;
    private final int _requiredKiB;
    private final int _limitKiB;

    public MemoryLimitException(int requiredKiB, int limitKiB) {
        super((new StringBuilder()).append("").append(requiredKiB).append(" KiB of memory would be needed; limit was ").append(limitKiB).append(" KiB").toString());
        _requiredKiB = requiredKiB;
        _limitKiB = limitKiB;
    }

    public int getRequiredKiB() {
        return _requiredKiB;
    }

    public int getLimitKiB() {
        return _limitKiB;
    }
}
