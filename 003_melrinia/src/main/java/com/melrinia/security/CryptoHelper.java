/*
 * Holds private keys and a random session password in per-name-space instances plus one default
 * instance, all reached through static methods. Unnamed calls go to the default instance. Named
 * calls look the name up in a shared table filled by register, and fall back to the default
 * instance when the name is absent. setDefaultInstance can point the default at a registered
 * instance. clear wipes the keys and passwords of the default instance and every registered
 * instance, then empties the table.
 */
package com.melrinia.security;

import com.melrinia.security.gepard.CryptoFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Класс хранения криптографических объектов (ключи, пароли)
 * 
 */
public final class CryptoHelper
{
  /*-
   * Хранилище секретных данных для основного канала
   */
  private static CryptoHelper defaultInstance = null;
  /**
   * Maps name-space strings to instances; it is created lazily by getInstance(String) or register.
   */
  private static Hashtable registry = null;

  private CryptoHelper()
  {
  }

  public static CryptoHelper getInstance()
  {
    if( defaultInstance == null )
    {
      defaultInstance = new CryptoHelper();
    }
    return defaultInstance;
  }

  private PrivateKey privateKey = null;
  private PrivateKey frozenPrivateKey = null;

  public static void setPrivateKey(PrivateKey privateKey)
  {
    getInstance().privateKey = privateKey;
  }

  public static PrivateKey getPrivateKey()
  {
    return getInstance().privateKey;
  }

  /*-
   * Хранилище для доп. канала
   */
  public static void setPrivateKey(PrivateKey privateKey, String source)
  {
    // An unregistered source name falls back to the default instance, so the key then replaces the
    // default key.
    getInstance(source).privateKey = privateKey;
  }


  private byte[] sessionPassword = null;

  public void nextSessionPassword()
  {
    if( sessionPassword == null )
    {
      // The 32-byte buffer is created once and refilled in place by each later call.
      sessionPassword = new byte[32];
    }
    CryptoFactory.getInstance().getRndGenerator().nextBytes(sessionPassword);
  }

  public byte[] getSessionPassword()
  {
    if( sessionPassword == null )
    {
      return null;
    }
    // Callers get a copy, so changing the returned array leaves the stored password unchanged.
    byte[] result = new byte[sessionPassword.length];
    System.arraycopy(sessionPassword, 0, result, 0, result.length);
    return result;
  }

  public void resetSessionPassword()
  {
    sessionPassword = null;
  }

  public void freeze()
  {
    if( privateKey != null )
    {
      // The key moves out of privateKey, so getPrivateKey returns null until unfreeze restores it.
      frozenPrivateKey = privateKey;
      privateKey = null;
    }
  }

  public void unfreeze()
  {
    if( frozenPrivateKey != null )
    {
      privateKey = frozenPrivateKey;
    }
  }

  public static CryptoHelper getInstance(String nameSpace)
  {
    if( registry == null )
    {
      registry = new Hashtable();
    }
    
    
    CryptoHelper result = (CryptoHelper)registry.get(nameSpace);
    
    if(result == null)
    {
      result = getInstance();
    }
    
    return result;
  }

  public static PrivateKey getPrivateKey(String nameSpace)
  {
    return getInstance(nameSpace).privateKey;
  }

  public static void register(String nameSpace)
  {
    if( registry == null )
    {
      registry = new Hashtable();
    }
    CryptoHelper instance = new CryptoHelper();
    // Registering an existing name replaces its instance with a fresh, empty one.
    registry.put(nameSpace, instance);
  }

  public static void setDefaultInstance(String nameSpace)
  {
    defaultInstance = getInstance(nameSpace);
  }



  /**
   * Очистить все секретные данные
   */
  public static void clear()
  {
    if( CryptoHelper.defaultInstance != null )
    {
      if( CryptoHelper.defaultInstance.privateKey != null )
      {
        CryptoHelper.defaultInstance.privateKey.clear();
        CryptoHelper.defaultInstance.privateKey = null;
      }
      CryptoHelper.defaultInstance.resetSessionPassword();
    }

    if( CryptoHelper.registry != null )
    {
      Enumeration e = registry.keys();

      while( e.hasMoreElements() )
      {
        Object key = e.nextElement();
        CryptoHelper data = (CryptoHelper)CryptoHelper.registry.get(key);

        if( data.privateKey != null )
        {
          data.privateKey.clear();
          data.privateKey = null;
        }

        data.resetSessionPassword();
      }

      CryptoHelper.registry.clear();
    }
  }
}
