/*
 * Builds the request connections for one client type and decides which service aliases belong to
 * it. loadMappings sets the root path from the "root" attribute, turns off authentication and
 * registers the aliases below as not cached. createConnection opens a DeferredStream to host and
 * port for the path "/<root>/<alias>", or for the URL argument when one is given. It then adds the
 * authentication, client and locale headers and every extra argument as a header. containsName and
 * listNames check aliases against the same root path, and the setters store the client values that
 * createConnection sends.
 */
package com.melrinia.util;

import com.melrinia.ui.AppContext2;
import com.melrinia.harver.core.ServerRequestHandler;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.security.CryptoHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Клиентский коннектор, формирующий запросы к сервисам с заголовками
 * аутентификации клиента.
 */
public class ClientSessionConnector extends ServerRequestHandler
{
	/**
	 * The two root path values; multiclient selects handler "5" and any other root path selects
	 * "0".
	 */
	public static final String MULTI_CLIENT_TYPE = "multiclient";
	public static final String IBANK_TYPE = "ibank";

	/**
	 * Сервисы, ответы которых не кэшируются.
	 */
	public static Vector SUPPORTED_SERVICES = new Vector();
	/**
	 * These aliases are copied into the non-cached services in loadMappings.
	 */
	static
	{
		SUPPORTED_SERVICES.addElement( "GET_DIAL_CONNECTIONS" );
		SUPPORTED_SERVICES.addElement( "DIAL_CONNECTION" );
		SUPPORTED_SERVICES.addElement( "HANG_UP_CONNECTION" );
		SUPPORTED_SERVICES.addElement( "LOAD_DOC" );
		SUPPORTED_SERVICES.addElement( "GET_CREDIT_OPERS" );
		SUPPORTED_SERVICES.addElement( "GET_DEPOSIT_OPERS" );
		SUPPORTED_SERVICES.addElement( "GET_BUDGET_ITEM_OPERATIONS" );
		SUPPORTED_SERVICES.addElement( "GET_CLIENT_KEY_IDS" );
		SUPPORTED_SERVICES.addElement( "GET_CLIENTS_LIST" );
		SUPPORTED_SERVICES.addElement( "STORE_OFFLINE_PROFILE" );
		SUPPORTED_SERVICES.addElement( "GET_SKS_OPERS" );
	}

	/**
	 * Stored through the setters; createConnection sends each of these three as a header only
	 * while it is non-null.
	 */
	private String subClientId;
	private String clientId;
	private String clientDbPassword;

	/**
	 * Root path used by loadMappings when the command arguments give no "root" attribute.
	 */
	private final String defaultClientType = IBANK_TYPE;
	/**
	 * @see ServerRequestHandler#loadMappings( XmlElement, Hashtable )
	 * @param commandArgs
	 * @param settings
	 */
	@Override
	public void loadMappings( XmlElement commandArgs, Hashtable settings )
	{
        SplashScreen.getInstance().hide();

        // Reset on every load, so a root from an earlier setClientType is lost unless "root" is
        // given again; handlerName is left as it was, because only setClientType changes it.
        rootPath = defaultClientType;
		if( null != commandArgs )
		{
			String s = commandArgs.getAttribute( "root" );
			if( null != s && 0 != s.length() )
			{
				setClientType( s );
			}
		}

		// While useAuth is false, createConnection adds no SIG, LOGIN or PASS headers.
		useAuth = false;

		// Copies each alias into the inherited noCacheServices set; loading again adds the same
		// names again.
		for( int i = 0; i < SUPPORTED_SERVICES.size(); i++ )
		{
			String s = ( String )SUPPORTED_SERVICES.elementAt( i );
			noCacheServices.add( s );
		}
		initialized = true;
	}

	/**
	 * @see ServerRequestHandler#createConnection( String, Properties )
	 * @param serviceAlias
	 * @param args URL=/ibank/get_profile
	 * @pre serviceAlias != null && containsName( serviceAlias )
	 * @return
	 */
	@Override
	protected IBTPConnection createConnection( String serviceAlias,
		Properties args )
	{
		DeferredStream socketConnection =
			new DeferredStream( host, port );
		// A URL argument wins over the alias, for example "/ibank/get_profile"; otherwise LOAD_DOC
		// with root ibank becomes "/ibank/LOAD_DOC".
		String path = null;
		if( null != args && null != args.getProperty( "URL" ) )
		{
			path = args.getProperty( "URL" );
		}
		socketConnection.setServiceName( null != path ?
			path : resolveServicePath( serviceAlias ) );
		socketConnection.setRequestEncoding( "Cp1251" );

		// All three must hold: authentication on, a client id set, and a private key stored for
		// this root path.
		if( useAuth && ( clientId != null ) &&
			( null != CryptoHelper.getPrivateKey( rootPath ) ) )
		{
			// The session password is created only when the helper has none yet, so SIG goes only
			// on that first request, while LOGIN and PASS go on every authenticated request.
			CryptoHelper cipherHelper = CryptoHelper.getInstance( rootPath );
			// добавление пароля сессии не зависит от того, является ли
			// шифрование сессии включенным
			if( cipherHelper.getSessionPassword() == null )
			{
				// создание сессионного пароля для сессионного ключа
				cipherHelper.nextSessionPassword();
				// подпись сессионного пароля закрытым ключом клиента
				socketConnection.setRequestProperty( "SIG", CodecUtils
					.bytesToHex( CryptoHelper.getPrivateKey( rootPath )
						.getSignEngine().sign( cipherHelper
						.getSessionPassword() ) ) );
			}

			// передаем сессионный пароль и идентификатор ключа клиента серверу
			socketConnection.setRequestProperty( "LOGIN",
				CryptoHelper.getPrivateKey( rootPath ).getStringKeypairId() );
			// The session password is sent as hex text.
			socketConnection.setRequestProperty( "PASS",
				CodecUtils.bytesToHex( cipherHelper.getSessionPassword() ) );
		}
		if( null != subClientId )
		{
			socketConnection.setRequestProperty( "SUBCLIENTID", subClientId );
		}
		if( null != clientId )
		{
			socketConnection.setRequestProperty( "CLIENTID", clientId );
		}
		if( null != clientDbPassword )
		{
			socketConnection.setRequestProperty( "CLIENTDBPASSWORD",
				clientDbPassword );
		}

		// Names the same Cp1251 encoding that is set on the stream above.
		socketConnection.setRequestProperty( "ENCODING", "Cp1251" );
		socketConnection.setRequestProperty( "LOC", AppContext2.getInstance().
                                                  getLocaleCode() );
		// Every argument becomes a header after the fixed ones, and the URL key is sent as a
		// header too.
		if( null != args )
		{
			Enumeration dynamicHeads = args.keys();
			String head;
			while( dynamicHeads.hasMoreElements() )
			{
				head = ( String )dynamicHeads.nextElement();
				socketConnection.setRequestProperty( head, args.getProperty( head ) );
			}
		}

        // Handler "5" for multiclient and "0" otherwise; listNames uses the same mapping, so the
        // two must change together.
        if( MULTI_CLIENT_TYPE.equals( rootPath ) )
        {
            IbtpSession.getInstance().getHandler().setHandler( "5" );
        }
        else
        {
            IbtpSession.getInstance().getHandler().setHandler( "0" );
        }

		return socketConnection;
	}

	@Override
	public boolean containsName( String serviceAlias, Properties dynamicArgs )
	{
		// When a URL is given, only its prefix decides and the alias is ignored: "/ibank/x" is
		// accepted for root ibank and rejected for multiclient.
		if( null != dynamicArgs )
		{
			String url = dynamicArgs.getProperty( "URL" );
			if( null != url )
			{
				return url.startsWith( '/' + rootPath + '/' );
			}
		}
		// Otherwise the alias must equal a name listed for the current handler; serviceAlias must
		// not be null here, because equals is called on it.
		for( Enumeration e = listNames(); e.hasMoreElements(); )
		{
			String s = ( String )e.nextElement();
			if( serviceAlias.equals( s ) )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public Enumeration listNames()
	{
        if( MULTI_CLIENT_TYPE.equals( rootPath ) )
        {
            return IbtpSession.getInstance().getHandler().getServicesByClienType( "5" );
        }
        else
        {
            return IbtpSession.getInstance().getHandler().getServicesByClienType( "0" );
        }
	}

	public void setSubClientId( String subClientId )
	{
		this.subClientId = subClientId;
	}

	public void setClientId( String clientId )
	{
		this.clientId = clientId;
	}

	public void setClientDbPassword( String clientDbPassword )
	{
		this.clientDbPassword = clientDbPassword;
	}

	public void setClientType( String clientType )
	{
		// The identifier takes the root as a suffix, for example
		// "com.melrinia.util.ClientSessionConnector:multiclient".
		this.rootPath = clientType;
		this.handlerName = getClass().getName() + ':' + this.rootPath;
	}

	@Override
	public String getIdentifier()
	{
		// Before any setClientType call, the bare class name is returned.
		return handlerName != null ? handlerName : getClass().getName();
	}

	@Override
	protected String resolveServicePath( String serviceAlias )
	{
		// The alias is joined as is, without encoding, so it keeps any slashes or spaces it holds.
		return "/" + rootPath + '/' + serviceAlias;
	}
}
