package com.melrinia.registrator;

import com.melrinia.security.token.DeviceStorageHelper;

/**
 * Сервисный нить получения списка токенов.
 */
class DeviceListThread2 extends Thread {
  /**
   * Stored but not used by run.
   */
  final UsbTokenRegistrator owner;
  /**
   * Конструктор.
   *
   * @param owner Владелец нити.
   */
  DeviceListThread2(UsbTokenRegistrator owner) {
    super();
    this.owner = owner;
  }
  /**
   * Основной обработчик нити.
   */
  @Override
  public void run() {
    // Runs apart from the caller, so listing devices does not block it.
    DeviceStorageHelper.listConnectedDevices();
  }
}
