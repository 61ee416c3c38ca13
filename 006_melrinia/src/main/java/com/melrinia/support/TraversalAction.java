package com.melrinia.support;

/**
 *
 * Instruction telling a traversal how to proceed.
 *
 */
public enum TraversalAction
{
    /** Continue traversal */
    CONTINUE,
    /** Skip the children of the current object */
    SKIP_CHILDREN,
    /** Skip the current object together with its children */
    SKIP_ENTIRELY,
    /** Remove the current object */
    REMOVE,
    /** Stop traversal */
    STOP
}
