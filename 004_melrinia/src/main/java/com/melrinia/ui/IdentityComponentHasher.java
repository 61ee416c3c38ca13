/*
 * Hashes Swing components by object identity: every override funnels into System.identityHashCode,
 * so the result ignores any equals or hashCode the component defines and depends only on which
 * instance it is.
 */
package com.melrinia.ui;

import javax.swing.JComponent;

/**
 * хеш компонента по его идентичности
 */
final class IdentityComponentHasher extends ComponentAlignment {
    @Override
    public int identityHashOfView(JComponent component) {
        return identityHashOfPanel(component);
    }

    @Override
    public int identityHash(JComponent component) {
        return identityHashOfPanel(component);
    }

    @Override
    public int identityHashOfPanel(JComponent component) {
        return System.identityHashCode(component);
    }
}
