// Stand-in for the JNLP API (see ServiceManager): the codebase of the launched application.
package javax.jnlp;

import java.net.URL;

public interface BasicService {

    URL getCodeBase();

    boolean showDocument(URL url);
}
