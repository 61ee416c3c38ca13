package com.melrinia.util;

import com.melrinia.document.DefaultContent;

/**
 * Интерфейс обработчика пакетов синхронизации.
 */
public interface SyncListener extends ResultHandler
{
  /**
   * Событие начала синхронизации.
   */
  public void onBegin();

  /**
   * Событие окончания синхронизации.
   */
  public void onEnd();

  /**
   * Событие очередной порции загруженной информации.
   *
   * @param content
   * @param lastContentId
   */
  public void onContent( DefaultContent content, String lastContentId );
}
