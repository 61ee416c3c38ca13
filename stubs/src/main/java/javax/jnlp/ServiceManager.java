// Stand-in for the JNLP (Java Web Start) API, which no Maven registry serves. This program is not
// started by a JNLP client, so no JNLP service runs: lookup always throws
// UnavailableServiceException, and callers take their local settings store.
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("no JNLP service runs: " + name);
    }
}
