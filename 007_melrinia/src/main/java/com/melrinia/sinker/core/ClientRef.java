/*
 * Base for reference records received from the client, each keeping an external id, a version, a
 * commit-wait flag and its values as an untyped content array. Subclasses supply the
 * table-specific conversions to a document, to named key-value content and back. toDefaultContent
 * converts content directly, with no table name.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

/**
 * Базовый класс для записей справочников,
 * пришедших с клиента
 *
 */

public abstract class ClientRef {

  public long externalId;
  public int version;
  public Object[] content;

  public long getExternalId(){
    return externalId;
  }

  public void setExternalId(long externalId){
    this.externalId = externalId;
  }

  public int getVersion(){
    return version;
  }

  public void setVersion(int version){
    this.version = version;
  }

  public KeyValueContent toDefaultContent(){
    return RecordConverter.toRecord(content);
  }

  public abstract DocumentContent toDocumentContent();
  
  public abstract KeyValueContent toDefaultContentWithNames();

  /**
   * Each subclass shown here replaces the whole content array with the converter's result.
   */
  public abstract void fromDefaultContntent(KeyValueContent docContent);

  public void setWaitCommit(boolean waitCommit){
    this.waitCommit = waitCommit;
  }

  public boolean isWaitCommit(){
    return waitCommit;
  }

  public boolean waitCommit;

}
