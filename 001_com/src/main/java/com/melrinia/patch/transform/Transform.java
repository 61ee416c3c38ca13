package com.melrinia.patch.transform;

/**
 * Interface for creating  streams/files transformative factory methods for patch
 * Do not get confused with javax.xml.transform -> javax.xml.transform.Transformer (!)
 */
public interface Transform
{
}
