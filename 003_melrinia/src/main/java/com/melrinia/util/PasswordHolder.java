/*
 * Keeps a byte key with an expiry time, checks candidate passwords against it, and can wipe it.
 */
package com.melrinia.util;

import java.util.Date;

import lombok.SneakyThrows;

final class PasswordHolder
{
    private byte key[];

    private Date expiresAt;

    /**
     * The array is stored without copying, so destroy zeroes the caller's array too; expiry is now
     * plus validityPeriod seconds.
     */
    public PasswordHolder(byte key[], int validityPeriod)
    {
        this.key = key;
        long expires = System.currentTimeMillis() + (long)(validityPeriod * 1000);
        expiresAt = new Date(expires);
    }

    @SneakyThrows
    public void verify(byte password[])
    {
        if(key == null)
            throw new Exception("Password destroyed");
        if(password == null)
            throw new Exception("Empty password");
        if(password.length != key.length)
            throw new Exception("Password incorrect");
        for(int i = 0; i < key.length; i++)
            if(password[i] != key[i])
                throw new Exception("Password incorrect");

        // Expiry is checked last, so a wrong password is reported as incorrect even after expiry.
        if(expiresAt.before(new Date()))
            throw new Exception("Password expired");
    }

    public void destroy()
    {
        if(key == null)
            return;
        for(int i = 0; i < key.length; i++)
            key[i] = 0;

        key = null;
        expiresAt = null;
    }
}
