/*
 * Parses the OCSP archive-cutoff extension. After the Extension constructor checks the OID, the
 * value is decoded with Time.decode and kept as time. Equality and hashing use only that time, and
 * toString prints it.
 */
package com.melrinia.security.file.iit;

public class ArchiveCutoff extends Extension {
    /**
     * <pre>
     * ArchiveCutoff ::= GeneralizedTime
     * </pre>
     */
    public final static ObjectIdentifier OID = new ObjectIdentifier("1.3.6.1.5.5.7.48.1.6");

    private final Time time;

    public ArchiveCutoff(final EncodedExtension ee) {
        super(ee, ArchiveCutoff.class, OID);
        // Runs only after super returns, so a value is never decoded for a mismatched OID.
        time = Time.decode(ee.getValue());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((time == null) ? 0 : time.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ArchiveCutoff other = (ArchiveCutoff) obj;
        if (time == null) {
            if (other.time != null) {
                return false;
            }
        } else if (!time.equals(other.time)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ArchiveCutoff [time=" + time + "]";
    }
}
