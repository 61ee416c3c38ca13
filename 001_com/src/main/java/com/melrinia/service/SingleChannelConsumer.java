/*
 * Extends Consumer with push calls tagged by an owner string, a claim/release pair keyed by that
 * owner, and buffer preparation and flushing around keyed record pushes.
 */
package com.melrinia.service;


public interface SingleChannelConsumer extends Consumer {
 public boolean setOwner(String owner);
 public boolean release(String owner);
 public void push(Object data, String owner);
 public void altPush(DefaultContent content, String id, String owner);
 public void prepareBuffer();
 public void flushBuffer();
 public void altPush(DefaultContent content, String id);
}
