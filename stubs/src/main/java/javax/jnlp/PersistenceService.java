// Stand-in for the JNLP API (see ServiceManager): small files kept per codebase URL.
package javax.jnlp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

public interface PersistenceService {

    long create(URL url, long maxSize) throws IOException;

    FileContents get(URL url) throws IOException, FileNotFoundException;
}
