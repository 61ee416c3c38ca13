/*
 * Finds documents by a query map, with or without a limit.
 */
package com.melrinia.ui;

import java.util.Map;

public interface DocumentLookup {
  public LookupResult lookup(Map query, long searchLimit);
  public LookupResult lookupAll(Map query);
}
