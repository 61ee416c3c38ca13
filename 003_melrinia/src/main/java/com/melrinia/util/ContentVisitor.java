/*
 * Callback interface whose visit method receives one DefaultContent item per call.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

interface ContentVisitor {
    public void visit(DefaultContent content);
}
