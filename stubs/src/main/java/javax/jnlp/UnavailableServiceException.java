// Stand-in for the JNLP API (see ServiceManager): thrown when a JNLP service is not available.
package javax.jnlp;

public class UnavailableServiceException extends Exception {

    public UnavailableServiceException(String message) {
        super(message);
    }
}
