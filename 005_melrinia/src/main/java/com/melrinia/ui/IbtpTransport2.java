package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.KeyInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Обёртка транспортной подсистемы IBTP.
 * Инкапсулирует особенности использования транспортной подсистемы, такие как
 * точка входа, настройки ресурсов и управление ключом сессии транспорта.
 *
 */
public class IbtpTransport2 {

	/**
	 * Корневой узел защищаемого назначения. Точка входа в базу настроек
	 * защищаемого ресурса.
	 */
	private String root;

	/**
	 * Service id mapped to its relative path, filled in from rc/transport.xml.
	 */
	private Properties services = new Properties();

	private RequestClient delegate;
	
	private MelriniaSignerSession session;

	
	/**
	 * 
	 * @param session 			сессия подписи пользователя
	 */
	public IbtpTransport2 (MelriniaSignerSession session) {
		this.session=session;
	}

	/**
	 * Конфигурация транспорта
	 * @throws IOException	в случае ошибки доступа к источникам настроек
	 */
	public void initialize () throws IOException {

		// 1. Получение конфигурационных настроек защищаемого сервиса.

		TickerLog.info("Initializing IBTP Transport. Start");

		XmlElement settings = new XmlElement();
		BufferedReader reader = new BufferedReader(new InputStreamReader(this
				.getClass().getResourceAsStream("rc/transport.xml")));
		settings.load(reader);
		reader.close();

		// 2. Получение корневого каталога настроек защищаемого провайдера
		
		SettingsStorage context = SettingsStorage.getInstance();
		Properties opts = context.getConfig().getProperties();
		// Null settings cause one reload; if they are still null, the next call fails with a
		// NullPointerException.
		if (opts == null) {
			context.load();
			opts = context.getConfig().getProperties();
		}

		delegate = new RequestClient (opts);
		
		root = opts.getProperty("root");
		// The root has to be set: it names the key context and prefixes every service path.
		if (root == null || root.length() == 0) {
			throw new IllegalArgumentException(
					"Error initializing IBTP transport: root value is not specified in ticker settings");
		}

		// 3. Обособленная подсистема ключей транспорта по корневому каталогу
		// провайдера

		com.melrinia.security.KeyStoreRegistry.createContext(root);
		// The key context is selected by root, so later registry calls for this provider use their
		// own session key.
		com.melrinia.security.KeyStoreRegistry.selectContext(root);

		// 4. Заполнение URL таблицы сервисов

		for (Enumeration e = settings.getChildren(); e.hasMoreElements();) {
			XmlElement node = (XmlElement) e.nextElement();
			if ("Service".equals(node.getName())) {
				String id = node.getAttribute("id");
				String url = node.getAttribute("name");
				services.put(id,url);
			}
		}

		TickerLog.info("Initializing IBTP Transport. Finish");

	}
	
	/**
	 * Построение относительного URL вызываемого сервиса
	 */
	private String buildPath (String serviceId) {
		String service = services.getProperty(serviceId);
		if (service==null) 
			throw new IllegalArgumentException("Service with id="+serviceId+" not found");
		if (service.startsWith("/"))
			service=service.substring(1);
		// For example, root "bank" and service "/pay" give "/bank/pay"; the leading slash is
		// removed so it is not doubled.
		return "/"+root+"/"+service;
	}

	/**
	 * Выполнение запроса к защищаемому серверу. Класс выполняет заполнение стандартных полей пакета
	 * транспортного уровня.
	 * 
	 * @param serviceId		идентификатор вызываемого сервиса (грубо говоря, нужного url).
	 * @param params		параметры HTTP запроса
	 * @return				ответные данные сервиса в виде узла дерева Xml
	 * @throws IOException	в случае, если возникли трудности сетевого доступа. В таком
	 * 						случае рекомендуется сброс состояния UI на стартовый вариант.
	 */
	public XmlElement send (String serviceId, Map params) throws IOException {

	  // Returns null, not an exception, for a service that is unknown or outside the root.
	  if ( !isServiceAvailable(serviceId, params) )
	    return null;
	  
		// 1. Определение URL обработчика запроса
		
	  String service = null;
	  if (params != null) {
	    service = (String) params.get("URL");
	  }
	  if (service == null) {
	    service = buildPath(serviceId);
	  }
		
		// 2. Преобразование/подготовка параметров
		
		Map ps;
		// The parameters are copied so the transport fields added below never change the caller's
		// map.
		if (params==null)
			ps=new Properties();
		else
			ps=new HashMap(params);


		com.melrinia.security.KeyStoreRegistry 	registry = com.melrinia.security.KeyStoreRegistry.getInstance(root); 
		
		KeyInfo ni = session.getKeyInfo();

		// 3.1 При отсутствии подготовленного ключа транспорта загенерировать новый
		// и отправить на сервер новый ключ
		
		if (registry.getSessionKey() == null) {
			registry.generateSessionKey();
	        ps.put("SIG", Base64Encoder.encode( session.cmsSign( registry.getSessionKey() ) ));
		}
		
		// 3.2 служебные поля транспорта

		ps.put("LOGIN", String.valueOf(ni.getId()));
		// Each request carries the session key in PASS; generating it above means it is never null
		// here.
		ps.put("PASS", Base64Encoder.encode(registry.getSessionKey()));
		ps.put("CRYPTO_TYPE", ni.getCryptoType());

		// 4. Обращение к серверу.

		TickerLog.info("SEND REQUEST: "+serviceId+". "+"Start");
		
		try {
		  return delegate.execute(service, ps);
		}
		finally {
		  TickerLog.info("SEND REQUEST: "+serviceId+". "+"Finish");
		}
		
	}

  /**
   * Проверка, что запрос адресован данному провайдеру: явно заданный URL
   * должен лежать под корнем провайдера, иначе сервис должен быть известен
   * по идентификатору.
   */
	private boolean isServiceAvailable(String serviceId, Map params) {
	  if ( params != null ) {
	    String pathInfo = (String) params.get("URL");
	    if ( pathInfo != null ) {
	      String servicePath = "/" + root + "/";
	      // An explicit URL must begin with "/root/"; for example, root "bank" accepts "/bank/x"
	      // but not "/bankx".
	      return pathInfo.startsWith( servicePath );
	    }
	  }
	  return services.containsKey( serviceId );
	}
	

}
