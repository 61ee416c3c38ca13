/*
 * Holds a reference id with an optional set of node ids; the one-argument constructor leaves the
 * set null, and the id is returned boxed as Long.
 */
package com.melrinia.imp.core.objects;

import java.io.Serializable;
import java.util.Set;

public class ImportReference implements Serializable {
    private final long referenceId;
    private final Set<Long> activeNodeIds;

    public ImportReference(long referenceId) {
        this(referenceId, null);
    }

    public ImportReference(long referenceId, Set<Long> activeNodeIds) {
        this.referenceId = referenceId;
        this.activeNodeIds = activeNodeIds;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public Set<Long> getActiveNodeIds() {
        return activeNodeIds;
    }
}
