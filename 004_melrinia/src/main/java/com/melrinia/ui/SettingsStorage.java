package com.melrinia.ui;

import javax.jnlp.ServiceManager;

/**
 * Provides saving and reseting of application settings
 *
 */
public abstract class SettingsStorage {

  private static SettingsStorage instance;

  /**
   * LocalSettingsStorage is the default; the static block switches to JnlpStorage only when the
   * JNLP PersistenceService lookup returns a non-null object.
   */
  private static String implClassName = LocalSettingsStorage.class.getName();

  static {
    // Any exception here, such as missing JNLP classes or an unavailable service, keeps the local
    // storage.
    try {
      // проверка наличия класса, относящегося к JNLP
      Class.forName("javax.jnlp.ServiceManager");
      // проверка доступности сервиса PersistenceService
      Object obj = ServiceManager.lookup("javax.jnlp.PersistenceService");
      if (obj != null) {
        implClassName = JnlpStorage.class.getName();
      }
    } catch (Exception e) {
      // нет доступа к JNLP-классам или сервиса PersistenceService
    }
  }

  /**
   * Creates storage instance.
   *
   * @return storage instance
   */
  public static SettingsStorage getInstance() {
    // The instance is created lazily and without synchronization, so first use should happen on a
    // single thread.
    if (instance == null) {
      Object obj = null;
      try {
        obj = Class.forName(implClassName).newInstance();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("class for settings storage not found:" + implClassName);
      } catch (InstantiationException e) {
        throw new IllegalStateException(e.getMessage());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e.getMessage());
      }
      instance = (SettingsStorage) obj;
    }
    return instance;
  }

  /**
   * Returns stored config.
   *
   * @return config provider
   */
  abstract public ConfigProvider getConfig();

  public abstract void save();

  abstract public void load();

  public abstract void putEntry(UserInfo item);

  public abstract void reset();

  public abstract void removeEntry(UserInfo entry);

}
