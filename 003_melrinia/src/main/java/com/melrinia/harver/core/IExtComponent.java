package com.melrinia.harver.core;

import com.melrinia.util.ComponentEventBinder;

/**
 * A window or panel built from a screen description, holding the registry of its named
 * components.
 */
public interface IExtComponent {

	ComponentEventBinder getRegistry();
}
