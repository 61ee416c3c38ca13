/*
 * Maps a smart-card device URL to a provider object that describes one GOST token model and opens
 * crypto sessions on it. getInstance asks MultiSoftToolkit for the toolkit bound to the URL,
 * compares that toolkit's exact runtime class with a fixed set of toolkit classes and builds the
 * matching nested provider. Each nested provider fixes an ID, a display name and the GOST
 * algorithms it reports as supported. Both createCryptoCombine methods look the toolkit up again
 * by the same URL, to check or perform login, before wrapping this provider in a
 * SmartCardCryptoCombine.
 */
package com.melrinia.security.scard;

import com.melrinia.security.AuthenticationException;
import com.melrinia.security.CryptoCombine;
import com.melrinia.security.CryptoProvider;
import com.melrinia.security.FaultyCryptoException;
import com.melrinia.security.provider.GostAlgorithm;

import java.net.URL;

public abstract class SmartCardCryptoProvider extends CryptoProvider
{
 
 /**
  * Never null, because the constructor rejects null before storing it; both createCryptoCombine
  * methods use it as the key for the toolkit lookup.
  */
 private URL deviceUrl;
 /**
  * Only the nested TrustScreen provider sets this to true; every other nested provider uses the
  * three-argument constructor, which passes false.
  */
 private boolean trustScreen;
 
 /**
  * Both constructors are private, so within this file only the nested subclasses can call them,
  * and getInstance is the only code that creates those subclasses.
  */
 private SmartCardCryptoProvider(URL deviceUrl, String id, String description)
 {
  this(deviceUrl,id,description,false);
 }

 private SmartCardCryptoProvider(URL deviceUrl, String id, String description, boolean trustScreen)
 {
  super(id,description);
  if(deviceUrl==null)
   throw new NullPointerException("token URL");
  this.deviceUrl=deviceUrl;
  this.trustScreen=trustScreen;
 }

 public URL getDeviceURL()
 {
  return(deviceUrl);
 }
 
 public boolean isTrustScreen()
 {
  return(trustScreen);
 }
 
 // Toolkit classes are the top-level device classes, not the nested providers below
 public static SmartCardCryptoProvider getInstance(URL deviceUrl)
 {
  MultiSoftToolkit mstk=MultiSoftToolkit.getInstance(deviceUrl);
  // The checks use == rather than instanceof, so a subclass of a listed toolkit class matches
  // nothing and ends in the RuntimeException. For the same reason the top-level TrustScreen
  // toolkit, itself a CryptoModuleC subclass, is told apart from CryptoModuleC whatever the order
  // of the tests.
  Class c=mstk.getClass();
  if(c==com.melrinia.security.scard.RutokenECP.class)
   return(new RutokenECP(deviceUrl));
  // Two providers share this one toolkit class: when is2100 is true on the toolkit the 2100
  // provider is built, otherwise the plain ECP 2.0 provider.
  if(c==com.melrinia.security.scard.RutokenECP2.class)
   {
    com.melrinia.security.scard.RutokenECP2 mstk2=(com.melrinia.security.scard.RutokenECP2)mstk;
    if(mstk2.is2100())
     return(new RutokenECP2_2100(deviceUrl));
    else
     return(new RutokenECP2(deviceUrl));
   }
  if(c==com.melrinia.security.scard.MSKeyK.class)
   return new MSKeyK(deviceUrl);
  if(c==com.melrinia.security.scard.JacartaGost.class)
   return new JacartaGost(deviceUrl);  
  if(c==com.melrinia.security.scard.CryptoTokenEP.class)
   return new CryptoTokenEP(deviceUrl);
  if(c==com.melrinia.security.scard.TrustScreen.class)
   return new TrustScreen(deviceUrl);
  if(c==com.melrinia.security.scard.Angara.class)
   return new Angara(deviceUrl);
  if(c==com.melrinia.security.scard.CryptoModuleC.class)
   return new CryptoModuleC(deviceUrl);
  
  throw new RuntimeException("Unknown MuliSoftToolkit instance: "+mstk);
 }
 
 /**
  * Does not log in itself; the toolkit for this URL must already report an authenticated user.
  * Both that check failing and any Throwable from building the combine, errors included, reach the
  * caller as FaultyCryptoException naming this provider.
  */
 public CryptoCombine createCryptoCombine() throws FaultyCryptoException 
 {
     if (!MultiSoftToolkit.getInstance(deviceUrl).isUserAuthenticated()) {
         throw new FaultyCryptoException(this,
                 new AuthenticationException("user is not authenticated"));
     }
     try {
         return new SmartCardCryptoCombine(this);
     } catch (Throwable e) {
         throw new FaultyCryptoException(this, e);
     }
 }

 /**
  * Logs in with the given password and builds the combine. The finally block calls logout after a
  * successful build as well as after a failure, and any Throwable from login, including a rejected
  * password, is wrapped in FaultyCryptoException.
  */
 public CryptoCombine createCryptoCombine(char[] password) throws FaultyCryptoException 
 {
  MultiSoftToolkit mstk = MultiSoftToolkit.getInstance(deviceUrl);
     try {
         mstk.login(password);
         return new SmartCardCryptoCombine(this);
     } catch (Throwable e) {
         throw new FaultyCryptoException(this, e);
     } finally {
      mstk.logout();
     }
 } 

 public static class RutokenECP extends SmartCardCryptoProvider
 {
  public static final String ID="rutoken";
  public static final String NAME="СКЗИ \"РУТОКЕН ЭЦП\"";
  
  private RutokenECP(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2001:
    case Sign2001:
     return true;
    default:
     return false;
   }
  }
 }
 
 public static class RutokenECP2 extends SmartCardCryptoProvider
 {
  public static final String ID="rutoken_2";
  public static final String NAME="СКЗИ \"Рутокен ЭЦП 2.0\"";
  
  private RutokenECP2(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2012:
    case Sign2012:
     return true;
    default:
     return false;
   }
  }
 }

 /**
  * getInstance picks this provider when the RutokenECP2 toolkit reports is2100. Its ID and name
  * differ from RutokenECP2, but it supports the same algorithms.
  */
 public static class RutokenECP2_2100 extends SmartCardCryptoProvider
 {
  public static final String ID="rutoken_2100";
  public static final String NAME="СКЗИ \"Рутокен ЭЦП 2.0 2100\"";
  
  private RutokenECP2_2100(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2012:
    case Sign2012:
     return true;
    default:
     return false;
   }
  }
 }
 
 public static class MSKeyK extends SmartCardCryptoProvider
 {
  public static final String ID="mskey5";
  public static final String NAME="СКЗИ \"MS_KEY K\" Исп.5.1.1";
  
  private MSKeyK(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2001:
    case Sign2001:
     return true;
    default:
     return false;
   }
  }  
 }

 public static class JacartaGost extends SmartCardCryptoProvider
 {
  public static final String ID="jacarta";
  public static final String NAME="СКЗИ \"Криптотокен\" в составе изделия JaCarta ГОСТ";

  private JacartaGost(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2001:
    case Sign2001:
     return true;
    default:
     return false;
   }
  }  
 }

 public static class CryptoTokenEP extends SmartCardCryptoProvider
 {
  public static final String ID="cryptokenep";
  public static final String NAME="Персональное средство электронной подписи \"Криптотокен ЭП\"";
  
  private CryptoTokenEP(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2001:
    case Sign2001:
     return true;
    default:
     return false;
   }
  }  
 }
 
 /**
  * The only nested provider built with trustScreen true, which is the condition
  * TrustSign.initCmsSign checks.
  */
 public static class TrustScreen extends SmartCardCryptoProvider
 {
  public static final String ID="trustscreen_1";
  public static final String NAME="Трастскрин версии 1.0";
  
  private TrustScreen(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME,true);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2001:
    case Sign2001:
     return true;
    default:
     return false;
   }
  }  
 }
 
 /**
  * Although its name shares the MS_KEY K prefix with MSKeyK, it reports the 2012 algorithms where
  * MSKeyK reports the 2001 ones.
  */
 public static class Angara extends SmartCardCryptoProvider
 {
  public static final String ID="angara";
  public static final String NAME="СКЗИ \"MS_KEY K\" - \"АНГАРА\" Исп.8.1.1";
  
  private Angara(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2012:
    case Sign2012:
     return true;
    default:
     return false;
   }
  }  
 }
 
 public static class CryptoModuleC extends SmartCardCryptoProvider
 {
  public static final String ID="ibank2key";
  public static final String NAME="USB-токен/смарт-карта \"iBank 2 Key\" (СКЗИ \"Криптомодуль-С\")";
  
  private CryptoModuleC(URL deviceUrl)
  {
   super(deviceUrl,ID,NAME);
  }

  public boolean isSupported(GostAlgorithm m) 
  {
   switch(m)
   {
    case KeyGen2001:
    case Sign2001:
     return true;
    default:
     return false;
   }
  }  
 }
}
