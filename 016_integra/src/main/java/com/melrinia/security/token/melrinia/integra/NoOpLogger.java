package com.melrinia.security.token.melrinia.integra;

// Logger that discards all messages; used when SLF4J is not available.
public final class NoOpLogger implements Logger2 {

    /**
     * Every method is empty, so logging costs nothing and never throws.
     */
    @Override
    public final void debug(String str)
    {
    }

    @Override
    public final void warn(String str)
    {
    }

    @Override
    public final void warnWithCause(String str, Exception ex)
    {
    }

}
