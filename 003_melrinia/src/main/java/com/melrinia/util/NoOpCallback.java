package com.melrinia.util;

/**
 * Empty implementation of {@link ReservedMarker}.
 */
public class NoOpCallback implements ReservedMarker
{
}
