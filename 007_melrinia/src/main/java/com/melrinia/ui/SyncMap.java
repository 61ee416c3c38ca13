/*
 * Raw-typed ConcurrentHashMap subclass that declares no members of its own.
 */
package com.melrinia.ui;

import java.util.concurrent.ConcurrentHashMap;


@SuppressWarnings("rawtypes")
class SyncMap extends ConcurrentHashMap
{
}
