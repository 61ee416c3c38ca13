package com.melrinia.patch.transform;

/*
 * Marker transform without any action
 */
public class Vanish implements Transform
{
}
