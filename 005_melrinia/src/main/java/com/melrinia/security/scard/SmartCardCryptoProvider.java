/*
 * Describes each supported smart-card device as a CryptoProvider and picks the right one for a
 * device URL. getInstance asks MultiSoftToolkit for the toolkit object at that URL. It maps the
 * toolkit's exact class to a nested provider, which fixes the provider's ID, display NAME and the
 * GOST algorithms it reports through isSupported. Each provider keeps only the URL and fetches the
 * toolkit again whenever createCryptoCombine builds a SmartCardCryptoCombine. Either the user is
 * already authenticated, or the PIN overload loads the token contents for the duration of that
 * build.
 */
package com.melrinia.security.scard;

import com.melrinia.security.KeyStoreException;
import com.melrinia.security.provider.AbstractCryptoFactory;
import com.melrinia.security.provider.CryptoProvider;
import com.melrinia.security.provider.FaultyCryptoException;
import com.melrinia.security.provider.GostAlgorithm;

import java.net.URL;

public abstract class SmartCardCryptoProvider extends CryptoProvider {
    /**
     * The nested providers differ only in ID, NAME, the trust-screen flag and the algorithm pair
     * isSupported accepts. This one and three others accept KeyGen2012 and Sign2012; the remaining
     * six accept KeyGen2001 and Sign2001.
     */
    public static class RutokenECP2_2100 extends SmartCardCryptoProvider {
        public final static String ID = "rutoken_2100";
        public final static String NAME = "СКЗИ \"Рутокен ЭЦП 2.0 2100\"";

        /**
         * Private, so only code inside SmartCardCryptoProvider, such as getInstance, can create
         * one.
         */
        private RutokenECP2_2100(URL deviceUrl) {
            super(deviceUrl, ID, NAME);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            // The switch has no default, so every other enum value falls out to the false below. A
            // null algorithm throws NullPointerException from the switch itself.
            switch (algorithm) {
                case KeyGen2012:
                case Sign2012:
                    return true;
            }
            return false;
        }
    }

	public static class Angara extends SmartCardCryptoProvider {
		public final static String ID = "angara";
        public final static String NAME = "СКЗИ \"MS_KEY K\" - \"АНГАРА\" Исп.8.1.1";

		private Angara(URL deviceUrl) {
			super(deviceUrl, ID, NAME);
		}
		
		@Override
		public boolean isSupported(GostAlgorithm algorithm) {
			switch(algorithm) {
            case KeyGen2012:
			case Sign2012:
				return true;
			}
			return false;
		}
	}
	public static class RutokenECP2 extends SmartCardCryptoProvider {
        public final static String ID = "rutoken_2";
        public final static String NAME = "СКЗИ \"Рутокен ЭЦП 2.0\"";

        private RutokenECP2(URL deviceUrl) {
            super(deviceUrl, ID, NAME);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            switch (algorithm) {
                case KeyGen2012:
                case Sign2012:
                    return true;
            }
            return false;
        }
    }
	public static class RutokenECP extends SmartCardCryptoProvider {
        public final static String ID = "rutoken";
        public final static String NAME = "СКЗИ \"РУТОКЕН ЭЦП\"";

        private RutokenECP(URL deviceUrl) {
            super(deviceUrl, ID, NAME);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            switch (algorithm) {
                case KeyGen2001:
                case Sign2001:
                    return true;
            }
            return false;
        }
    }
	public static class MSKeyK extends SmartCardCryptoProvider {
        public final static String ID = "mskey5";
        public final static String NAME = "СКЗИ \"MS_KEY K\" Исп.5.1.1";

        private MSKeyK(URL deviceUrl) {
            super(deviceUrl, ID, NAME);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            switch (algorithm) {
                case KeyGen2001:
                case Sign2001:
                    return true;
            }
            return false;
        }
    }
    public static class JacartaGost extends SmartCardCryptoProvider {
        public final static String ID = "jacarta";
        public final static String NAME = "СКЗИ \"Криптотокен\" в составе изделия JaCarta ГОСТ";

        private JacartaGost(URL deviceUrl) {
            super(deviceUrl, ID, NAME);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            switch (algorithm) {
                case KeyGen2001:
                case Sign2001:
                    return true;
            }
            return false;
        }
    }
    public static class CryptoTokenEP extends SmartCardCryptoProvider {
        public final static String ID = "cryptokenep";
        public final static String NAME = "Персональное средство электронной подписи \"Криптотокен ЭП\"";

        private CryptoTokenEP(URL deviceUrl) {
            super(deviceUrl, ID, NAME);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            switch (algorithm) {
            case KeyGen2001:
            case Sign2001:
                return true;
            }
            return false;
        }
    }
    public static class CryptoModuleC extends SmartCardCryptoProvider {
        public final static String ID = "ibank2key";
        public final static String NAME = "USB-токен/смарт-карта \"iBank 2 Key\" (СКЗИ \"Криптомодуль-С\")";
        
        private CryptoModuleC(URL deviceUrl) {
            super(deviceUrl, ID, NAME);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            switch (algorithm) {
            case KeyGen2001:
            case Sign2001:
                return true;
            }
            return false;
        }
    }
    /**
     * The only provider built with the four-argument constructor and trustScreen true.
     * TrustSign.initCmsSign rejects any key whose provider does not report this flag.
     */
    public static class TrustScreen extends SmartCardCryptoProvider {
        public final static String ID = "trustscreen_1";
        public final static String NAME = "Трастскрин версии 1.0";
        
        private TrustScreen(URL deviceUrl) {
            super(deviceUrl, ID, NAME, true);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            switch (algorithm) {
            case KeyGen2001:
            case Sign2001:
                return true;
            }
            return false;
        }
    }
	public static class RutokenECP2_3000 extends  SmartCardCryptoProvider {
        public final static String ID = "rutoken_3000";
        public final static String NAME = "СКЗИ \"Рутокен ЭЦП 2.0 3000\"";

        private RutokenECP2_3000(URL deviceUrl) {
            super(deviceUrl, ID, NAME);
        }

        @Override
        public boolean isSupported(GostAlgorithm algorithm) {
            switch (algorithm) {
                case KeyGen2012:
                case Sign2012:
                    return true;
            }
            return false;
        }
    }

	
	/**
	 * Set once in the constructor and never null afterwards. createCryptoCombine uses it to look
	 * the toolkit up again instead of holding a toolkit reference.
	 */
	private URL deviceUrl;
	private boolean trustScreen;
	
	/**
	 * Every provider except TrustScreen is built through here, so their trustScreen flag stays
	 * false.
	 */
	private SmartCardCryptoProvider(URL url, String id, String name) {
		this(url, id, name, false);
	}
	private SmartCardCryptoProvider(URL url, String id, String name, boolean trustScreen) {
		super(id, name);
		if (url == null)
			throw new NullPointerException("token URL");
		this.deviceUrl = url;
		this.trustScreen = trustScreen;
	}
	
	public URL getDeviceURL() {
		return deviceUrl;
	}
	public boolean isTrustScreen() {
		return trustScreen;
	}
	
	public static SmartCardCryptoProvider getInstance(URL url) {
		MultiSoftToolkit toolkit = MultiSoftToolkit.getInstance(url);
		// Comparisons use exact class identity, not instanceof, so a toolkit subclass never
		// matches its parent's branch. For example, the TrustScreen toolkit extends CryptoModuleC,
		// yet c == CryptoModuleC.class is false for it, so it reaches the TrustScreen line
		// instead. The order of the checks therefore does not change the result.
		Class c = toolkit.getClass();
		// toolkit classes of this package share their simple names with the nested providers
		if (c == com.melrinia.security.scard.RutokenECP.class) return new RutokenECP(url);
		if (c == com.melrinia.security.scard.RutokenECP2.class) {
			// One toolkit class covers two providers, and its is2100() answer decides which ID and
			// NAME the caller gets.
			if (((com.melrinia.security.scard.RutokenECP2) toolkit).is2100())
			    return new RutokenECP2_2100(url);
			return  new RutokenECP2(url);
		}
		if (c == com.melrinia.security.scard.MSKeyK.class) return new MSKeyK(url);
        if (c == com.melrinia.security.scard.JacartaGost.class) return new JacartaGost(url);
        if (c == com.melrinia.security.scard.CryptoTokenEP.class) return new CryptoTokenEP(url);
        if (c == com.melrinia.security.scard.TrustScreen.class) return new TrustScreen(url);
        if (c == com.melrinia.security.scard.Angara.class) return new Angara(url);
        if (c == com.melrinia.security.scard.CryptoModuleC.class) return new CryptoModuleC(url);

		// Any toolkit class not listed above ends here with an unchecked exception carrying the
		// toolkit's toString().
		throw new RuntimeException("Unknown MuliSoftToolkit instance: " + toolkit);
	}

	/**
	 * Builds the factory only for a session that is already authenticated; it does not log in
	 * itself. Without prior authentication it fails with FaultyCryptoException wrapping a
	 * KeyStoreException.
	 */
	@Override
	public AbstractCryptoFactory createCryptoCombine() throws FaultyCryptoException {
		MultiSoftToolkit toolkit = MultiSoftToolkit.getInstance(deviceUrl);
		if (!toolkit.isUserAuthenticated())
			throw new FaultyCryptoException(this,
                    new KeyStoreException("user is not authenticated"));
		// Catching Throwable means every failure of the SmartCardCryptoCombine constructor, Errors
		// included, reaches the caller as the checked FaultyCryptoException tied to this provider.
		try {
			return new SmartCardCryptoCombine(this);
		} catch (Throwable t) {
			throw new FaultyCryptoException(this, t);
		}
	}
	
	/**
	 * Overload that supplies the user PIN itself and makes no isUserAuthenticated check.
	 * readTokenContents(userPin) loads the token contents, and the combine is built while they are
	 * loaded.
	 */
	public AbstractCryptoFactory createCryptoCombine(char[] userPin)
		throws FaultyCryptoException
	{
		MultiSoftToolkit toolkit = MultiSoftToolkit.getInstance(deviceUrl);
		try {
			toolkit.readTokenContents(userPin);
			return new SmartCardCryptoCombine(this);
		} catch (Throwable t) {
			throw new FaultyCryptoException(this, t);
		} finally {
			// Runs after the combine has been constructed or after any failure. The token contents
			// are cleared on every path out of the method.
			toolkit.clearTokenContents();
		}
	}
}
