package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.DeviceContext;

/**
 * Конкретный device context для Integra
 */

final public class IntegraDeviceContext extends DeviceContext {
  /** Открытый канал работы с файлом */
  public IntegraChannelContext handle=null;
  
  /** Открытая карта БИФИТ */
  public IntegraDeviceContext2 card=null;

  /**
	 * Конструктор девайс контекста
   * @param handle Канал работы с файлом
   * @param card Канал работы с картой
	 */  
  public IntegraDeviceContext(IntegraChannelContext handle,IntegraDeviceContext2 card) {
    // Both fields are public and mutable, and IntegraDeviceApi reads them directly on every call.
    this.handle=handle;
    this.card=card;
  }
}
