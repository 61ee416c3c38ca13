/*
 * Holds a key's location URL, algorithm parameters, an integer mode and an enabled flag, all set
 * once by the constructor and never changed. It carries no key material itself, so getKeyBytes
 * always throws UnsupportedOperationException.
 */
package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GostKeyBase;

import java.net.URL;

public class GostKeyInfo2
implements GostKeyBase {
    private AlgParamSpec paramSpec;
    private URL url;
    private int mode;
    private boolean enabled;

    public GostKeyInfo2(URL url, AlgParamSpec paramSpec, int mode, boolean enabled) {
        this.paramSpec = paramSpec;
        this.mode = mode;
        this.enabled = enabled;
        this.url = url;
    }

    public AlgParamSpec getParamSpec() {
        return this.paramSpec;
    }

    public URL getUrl() {
        return this.url;
    }

    public int getMode() {
        return this.mode;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public byte[] getKeyBytes() {
        throw new UnsupportedOperationException();
    }
}
