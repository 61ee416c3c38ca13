package com.melrinia.sinker.transport;

import com.melrinia.pc_banking.engine.NamedThreadFactory;
import com.melrinia.sinker.SinkerException;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Система транспорта
 */
public class TransportSystem implements IDynamicSharedProperty {

	//factory
	private static volatile TransportSystem instance;

	//shared properties
	private volatile String pass2; //пароль второго уровня
	private volatile String hostName; //адрес сервера
	private volatile String proxyHostName; //адрес прокси-сервера

	//internals
	private ArrayBlockingQueue<ITransport> pool;
	private ExecutorService executor;

	/**
	 * Закрытый конструктор
	 */
	private TransportSystem(){

		//configure
		try{
			configure0();
		}
		catch(Exception e){
			// Any configuration failure is rethrown unchecked, so getInstance fails and instance
			// stays null; the next call tries again.
			throw new IllegalStateException("Не удалось проинициализировать транспортную подсистему", e);
		}
	}

	/**
	 * Используется для динамического обновления параметров сетевого взаимодействия
	 */
	public void reload(){
		//сброс пароля второго уровня
		pass2 = null;
	}

	/**
	 * Иницализация
	 */
	private void init(Collection<ITransport> transports){

		int size = transports.size();
		// The queue capacity and the thread count both equal the number of transports, so put in
		// the worker never blocks and every thread can get a transport. With zero transports the
		// queue constructor throws IllegalArgumentException.
		pool = new ArrayBlockingQueue<ITransport>(size);
		for(ITransport transport : transports)
			pool.add(transport);

		executor = Executors.newFixedThreadPool(size, new NamedThreadFactory("ibtp-transport-thread",
			Executors.defaultThreadFactory()));
	}

	/**
	 * Выполняем запрос на сервер
	 * @param req запрос
	 * @return ответ
	 * @throws Exception ошибка транспорта
	 */
	private ServerResponse doSingleRequest(final ServerRequest req) throws Exception {
		Future<ServerResponse> future = executor.submit(new Callable<ServerResponse>(){
			public ServerResponse call() throws Exception {

				// Each task holds one transport from the pool for the whole request, so at most
				// poolSize requests run at once; any more wait here for a free transport.
				ITransport transport = pool.take();
				try {
					return transport.doRequest(req);
				}
				finally {
					// Returning the transport in finally keeps the pool full even when doRequest
					// throws; without it every failed request would shrink the pool until take
					// blocks forever.
					pool.put(transport); //вернем объект
				}
			}
		});

		// Blocks the caller until the worker ends; a failure inside the task comes back wrapped in
		// ExecutionException.
		return future.get();
	}

	/**
	 * Освобождаем ресурсы
	 */
	private void close(){
		//stop executor
		executor.shutdown();
	}


	/**
	 * Конфигурируем транспортную подсистему
	 * @throws Exception
	 */
	private void configure0() throws Exception {

		//1: загружаем настройки транспортной подсистемы
		XmlElement transportSettings = loadTransportSettings("transport.xml");

		//2: парсим их
		ServicesParser parser = new ServicesParser();
		Services services = parser.parse(transportSettings);

		//3: загружаем настройки соединения
		ConnectionSettings connectionSettings = ConnectionSettings.load();

		//4: грузим свойства клиента
		ClientProperties requisites = new ClientProperties(services.getRoot(), connectionSettings.getHost());
		requisites.load();

		//5: поднимаем транспортные подсистемы (пулл)
		List<ITransport> transports = new ArrayList<ITransport>();
		// poolSize from transport.xml sets how many transports are built, and so the queue
		// capacity and thread count.
		int poolSize = transportSettings.getIntAttribute("poolSize");
		for (int i = 0; i < poolSize; i++) {
			// Every transport gets this system as its shared-property source, so host, proxy and
			// second-level password changes made here reach all of them.
			ITransport oneTransport = new OfflineIBTPTransport(true, services, connectionSettings, requisites.getAll(), this);
			transports.add(oneTransport);
		}

		//6: инициализируем объект
		init(transports);
	}


	/**
	 * Освобождаем ресурсы использованные транспортной подсистемой
	 */
	public static synchronized void shutdown(){
		if (instance != null) {
			instance.close();
			// After this the next getInstance builds a fresh system, which rereads transport.xml
			// and the connection settings.
			instance = null; //reset
		}
	}

	/**
	 * Ресатртует транспортную подсистему
	 */
	public static void reInit(){
		shutdown();
		// Builds the new instance at once, so configuration errors show up here and not on the
		// first request.
		getInstance(); //make novo
	}

	/**
	 * Singletone для доступа к транспорту
	 */
	public static TransportSystem getInstance(){
		//double checkup
		TransportSystem result = instance;
		if(result == null){
			synchronized(TransportSystem.class){
				result = instance;
				if(result == null){
					instance = result = new TransportSystem();
				}
			}
		}

		return result;
	}

	/**
	 * Выполняет запрос на сервер
	 * @throws SinkerException если возникла ошибка на внутреннем уровне транспортной подсистемы
	 */
	public static ServerResponse doRequest(ServerRequest serverRequest) throws SinkerException {

		ServerResponse ans;
		try{
			ans = getInstance().doSingleRequest(serverRequest);
		}
		catch(Exception e){

			// Unwraps the ExecutionException so the SinkerException carries the transport's own
			// message, not the wrapper's.
			if (e instanceof ExecutionException && e.getCause() != null) {
				throw new SinkerException(4, e.getCause().getMessage());
			}
			else
				throw new SinkerException(4, e.getMessage());
		}

		return ans;
	}

	/**
	 * Загружает настройки ИБ транспортной подсистемы
	 */
	private static XmlElement loadTransportSettings(String resourceName) throws IOException {
		XmlElement xmlSettings;
		// transport.xml is read as Cp1251 from the resource path next to OfflineIBTPTransport.
		try (Reader rd = new InputStreamReader(OfflineIBTPTransport.class.getResourceAsStream(resourceName), "Cp1251")) {
			xmlSettings = new XmlElement().read(rd);
		}

		return xmlSettings;
	}

	//--- IDynamicSharedProperty ---

	public String getHostName() {
		return hostName;
	}

	public void changeHostName(String newHost) {
		hostName = newHost;
	}

	public String getProxyHostName() {
		return proxyHostName;
	}

	public void changeProxyHostName(String newHost) {
		proxyHostName = newHost;
	}

	public String getPass2() {
		return pass2;
	}

	public void changePass2(String newPass) {
		pass2 = newPass;
	}
}
