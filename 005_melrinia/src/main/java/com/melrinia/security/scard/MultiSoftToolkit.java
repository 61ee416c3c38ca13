package com.melrinia.security.scard;

import com.melrinia.security.core.HashEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Базовый класс драйверов токенов.
 * <p>
 * Экземпляры создаются по типу устройства и кэшируются по имени устройства.
 * Для сбора информации о содержимом смарт-карты необходимо вызвать метод loadTokenContents(PIN).
 *
 * @see CryptoModuleC
 */
public abstract class MultiSoftToolkit {
/** Хранилище объектов MultiSoftToolkit: каждому устройству - свой объект. */
	private static Hashtable toolkitCache = new Hashtable();
	/** Канал обмена с токеном. */
	protected CardSession channel;
	protected HashEngine cardReader;
	/** Декодер типов микросхемы */
	protected CardAdapter chipTypeDecoder;
	
	/** Данный драйвер: признак необходимости аутентификации пользователя. */
    protected boolean authRequired;
    /** Данный драйвер: признак инициализации токена. */
    protected boolean initialized;
    
	/** Слоты кэша (128 элементов). */
    protected transient Vector fileSlots;
    
    /** Данные головного каталога. */
    protected byte[] globalInfoFile = null;
    /** Данные 2-го головного каталога. */
    protected byte[] secondGlobalInfoFile = null;
    /** Информация о ключах. */
    protected List keysLocalInfo = null; 
    
	
	/** Индекс слота, заполненность которого означает аутентификацию пользователя. */
	protected static final byte authSlotIndex = (byte) 0x7F;
    
    /** Очистка кэша токенов. */
    public static void clear() {
        // Every cached driver drops its slot cache and releases its channel before the table is
        // emptied. This way no channel is left open once its driver can no longer be reached.
        for (Enumeration i = toolkitCache.elements(); i.hasMoreElements();) {
            MultiSoftToolkit toolkit = (MultiSoftToolkit) i.nextElement();
            toolkit.initFileSlots();
			toolkit.channel.disconnectCard();
        }
        toolkitCache.clear();
    }
    
    /**
     * Возвращает экземпляр из кэша или создаёт новый.
     * Одно устройство "==" один экземпляр MultiSoftToolkit.
     * 
     * @throws SmartCardException
     * @return экземпляр драйвера
     */
    public static MultiSoftToolkit getInstance(URL urlConnection) {
    	// The first character of the URL path is dropped to form the cache key, so "/123" becomes
    	// "123". initInstance derives the key the same way, so both methods must stay in step.
    	String aliasName = urlConnection.getFile().substring(1);
        MultiSoftToolkit result = (MultiSoftToolkit) toolkitCache.get(aliasName);
        
        // доступность токена еще не проверена
        if( result == null ) {
        	// initInstance looks in the cache again and only creates a driver when the alias is
        	// still absent.
        	result = initInstance(urlConnection);
        }
        else if( ! result.isCardPresent() ) {
            // токен пропал: надо очистить кэш
            toolkitCache.remove(aliasName);
            result.initFileSlots();
			result.channel.disconnectCard();
            throw new SmartCardException("0001", new Object[] {aliasName} );
        }
        return result;
    }
    
    public abstract byte getKeyParamId(String keyParam);
    public abstract String getKeyParamName(byte keyParamId);

    /** Читает имя токена. */
    static String readTokenName(CardSession channel) {
		return channel.decodeBytes( channel.getPrimaryData() );
    }

    /** Метод-фабрика: по типу устройства создаёт драйвер и кэширует его. */
    public static MultiSoftToolkit initInstance(URL urlConnection) {
    	String aliasName = urlConnection.getFile().substring(1);
        // пакет поддержки
        MultiSoftToolkit toolkit = (MultiSoftToolkit) toolkitCache.get(aliasName);

        // The cache is checked again here because this method is public and can be called without
        // getInstance.
        if( toolkit != null ) {
            // проверяем, жив ли токен
            // токен пропал: надо очистить кэш
            if( ! toolkit.isCardPresent()) {
                toolkitCache.remove(aliasName);
                toolkit.initFileSlots();
				toolkit.channel.disconnectCard();
                throw new SmartCardException("0001", new Object[] {aliasName} );
            }
            return toolkit;
        }
        
        CardSession ctx = CardFinder.getInstance().getChannel(urlConnection);

		String deviceName = ctx.getReaderName();

    	// Detection order matters. The Rutoken, MultiSoft, TrustScreen and Angara checks use the
    	// reader name, while Jacarta is recognised by its ATR alias. Anything unmatched falls back
    	// to CryptoModuleC.
    	if( isRutokenEcp(deviceName) ) { // Рутокен ЭЦП
    		String chipType = CardAdapter.createAdapter(ctx).toHex(ctx.getSecondaryData());
    		
            if( "RUTOKEN_ECP".equals(chipType) ) {
            	toolkit = new RutokenECP(ctx);
    		}
            else if( "RUTOKEN_ECP_2".equals(chipType) ) {
    			long slotId = -1; PKCS11Wrapper pkcs11 = new PKCS11Wrapper( "rtPKCS11ECP" );
    			
    			// найти такое устройство
				slotId = RutokenECP2.findSlotBySerial( pkcs11, aliasName );
    	    	
    	    	if( slotId >= 0 ) {
    	    		// информация о слоте
    	    		pkcs11.slotId = slotId;
    	    		pkcs11.libraryName = aliasName;
	    			toolkit = new RutokenECP2(ctx, pkcs11);
    	    	}
    		}
    		else
    			throw new SmartCardException( "Unknown RUTOKEN ECP chip type: " + chipType );
    	}
    	else if( isMultiSoft(deviceName) ) { // MultiSoft
    		toolkit = new MSKeyK(ctx);
    	}
    	else if( isJacartaGost(ctx.getAtr()) ) { // Жакарта ГОСТ
    		// проверка новой и старой версии jcPKCS11
    		PKCS11Wrapper pkcs11 = null;
    		// The "jcPKCS11-2" library is tried first and "jcPKCS11" only if that fails. If both
    		// fail, pkcs11 stays null and the plain JacartaGost driver is used.
    		try {
    			pkcs11 = new PKCS11Wrapper( "jcPKCS11-2" );
    		}
    		catch (SmartCardException e) {
    			try {
    				pkcs11 = new PKCS11Wrapper( "jcPKCS11" );
    			}
    			catch (SmartCardException e2) { /* ignoring */
    			}
    		}

    		if( pkcs11 != null ) {
		    	long slotId = CryptoTokenEP.findSlotBySerial( pkcs11, aliasName );
		    	
		    	// A negative slot id means the serial was not found through PKCS11, so the driver
		    	// without PKCS11 is chosen.
		    	if( slotId >= 0 ) {
		    		// информация о слоте
		    		pkcs11.slotId = slotId;
		    		pkcs11.libraryName = aliasName;
		    		
			    	// Жакарта ГОСТ с PKCS11
	    			toolkit = new CryptoTokenEP(ctx, pkcs11);
		    	}
		    	else // нет слота в PKCS11
		    		toolkit = new JacartaGost(ctx);
    		}
    		else
    			// нет PKCS11
    			toolkit = new JacartaGost(ctx);
    	}
    	else if( isTrustScreenName(deviceName) ) {
			toolkit = new TrustScreen(ctx);
    	}
    	else if( isAngara(deviceName) ) {
 			long slotId = -1; PKCS11Wrapper pkcs11 = new PKCS11Wrapper( "pkcs11-angara" );
 			
 			// найти такое устройство
 	    	slotId = Angara.findSlot( pkcs11, aliasName );
     	    	
 	    	if( slotId >= 0 ) {
 	    		// информация о слоте
 	    		pkcs11.slotId = slotId;
 	    		pkcs11.libraryName = aliasName;
 	    		// Angara
 	    		toolkit = new Angara(ctx, pkcs11);
 	    	}
 		}
    	else {
    		toolkit = new CryptoModuleC(ctx);
    	}
    	
        if( toolkit == null )
        	throw new SmartCardException( "PKCS11 slot not found for device: " + aliasName );
        
        // Drivers are cached by alias, so later calls for the same device return this same
        // instance. No driver (no matching PKCS#11 slot) is not cached.
        if (toolkit != null)
            toolkitCache.put(aliasName, toolkit );
        
        // вернуть драйвер
        return toolkit;
    }

    // Рутокен ЭЦП?
    private static boolean isRutokenEcp(String deviceName) {
    	return deviceName.toLowerCase().contains("aktiv rutoken ecp");
    }
    // MultiSoft?
    static boolean isMultiSoft(String deviceName) {
    	return deviceName.toLowerCase().contains("multisoft");
    }
    // melrinia angara?
    static boolean isAngara(String deviceName) {
    	return deviceName.toLowerCase().contains("melrinia angara");
    }
    // Жакарта ГОСТ?
    static boolean isJacartaGost(/*@Nullable*/ String atr) {
    	if( atr != null )
    		return CardFinder.READER_ALIASES.getProperty(atr, "").equalsIgnoreCase("jacarta gost");
    	return false;
    }
    // melrinia trustscreen?
    static boolean isTrustScreenName(String deviceName) {
    	return deviceName.toLowerCase().contains("melrinia trustscreen");
    }
    
    public boolean isTrustScreen() {
        return false;
    }
    
    /** Данный класс следует создавать только через getInstance(). */
    MultiSoftToolkit() {
    }

	/**
	 * Считывает содержимое токена. 
	 * 
	 * @param pin PIN-код пользователя, достаточный для получения доступа к карте.
	 */
	protected abstract void readTokenContents(char[] pin);
	
	/**
	 * Очищает память от контента, считанного с токена в ходе выполнения метода 
	 * readTokenContents(). 
	 */
	protected abstract void clearTokenContents();
	
	/**
	 * Парсит в переменные класса контент, считанный с токена и лежащий в полях класса.
	 */
	protected abstract void parseTokenContents();

	/** 
	 * Загружает содержимое файлов с карты смарт-карты. 
	 * За список загружаемых файлов отвечает метод readTokenContents(). 
	 * 
	 * @param pin PIN-код пользователя, достаточный для получения доступа к карте.
	 */
	public void loadTokenContents(char[] pin) {
		// clearTokenContents runs in finally, so data read from the token is wiped even when
		// reading or parsing throws.
		try {
			readTokenContents(pin);
			
			parseTokenContents();
		}
		finally {
			clearTokenContents();
		}
	}

    /** Изменить пароль доступа к указанному контейнеру.
     * @param keyIndex индекс контейнера
     * @param newUserPin новый пароль доступа (PIN) 
     */
	public abstract void changeKeyPass(int keyIndex, char[] newUserPin);

	/** Изменить пароль доступа к токену.
	 * @param newUserPin новый пароль доступа (PIN) 
	 */
	public abstract void changeUserPin(char[] newUserPin);

	/** Удалить ключ. */
	public abstract void deleteKey(int keyIndex);

	/**
	 * Расчёт хэша.
	 */
	public abstract byte[] digest(byte[] data);
	
	/**
	 * Расчёт хэша по ГОСТ 2012.
	 * 
	 * @param data Data to digest
	 * @return digest result bytes
	 */
	public byte[] digest2012(int sbox, byte[] data) {
		return digest2012(sbox, new ByteArrayInputStream(data));
	}

	/**
	 * Расчёт хэша по ГОСТ 2012.
	 * 
	 * @param dataStream Stream to get digest data from
	 * @return digest result bytes
	 */
	public abstract byte[] digest2012(int sbox, InputStream dataStream);

	/** Генерировать ключевую пару.
	 * @param keyIndex индекс контейнера
	 * @param contId имя контейнера
	 * @param openExponent открытая экспонента
	 * 
	 * @return содержимое файла информации о контейнере.
	 */
	public abstract byte[] generateKeyPair(int keyIndex, String contId, byte[] openExponent);
	
	/** Получить тип чипа по ATR */
	public String getChipType() {
		return chipTypeDecoder.toHex( this.channel.getSecondaryData() );
	}
	
    /** Код пакета поддержки для данного типа устройства или null. */
    public String getPackage() {
		String deviceName = channel.getReaderName().toLowerCase();
		String atrStr = channel.getAtr();
		byte[] atr = atrStr != null ? hexToBytes(atrStr) : null;
		
		String chipType = chipTypeDecoder.toHex(channel.getSecondaryData());
		
		// ibank2key files package
		if( deviceName.indexOf("ibank2key") != -1 ) {
			// Within each reader branch the package depends on the chip type prefix. A chip that
			// is neither ST19 nor ST23 falls through to the final null.
			if( chipType.startsWith("ST19") )
				return "003";
			else if( chipType.startsWith("ST23") )
				return "004";
		}
		else if( deviceName.indexOf("ft scr2000") != -1 // FEITIAN SCR2000
				 || deviceName.indexOf("feitian scr301") != -1 ) {
			if( chipType.startsWith("ST19") )
				return "001";
			else if( chipType.startsWith("ST23") )
				return "002";
		}
		else if( deviceName.indexOf("rutoken magistra") != -1 ) // RUTOKEN MAGISTRA
			return "001";
		else if( deviceName.indexOf("aktiv rutoken ecp") != -1 // AKTIV Rutoken ECP
			     && chipType.equals("RUTOKEN_ECP") )
			return "101";
		else if( deviceName.indexOf("aktiv rutoken ecp") != -1 // AKTIV Rutoken ECP
			     && chipType.equals("RUTOKEN_ECP_2") ) {
			// For RUTOKEN_ECP_2 the second ATR byte selects the package: 0x36 gives "402",
			// anything else gives "401".
			if( atr[1] == (byte) 0x36 )
				return "402";
			else
				return "401";
		}
		else if( deviceName.indexOf("multisoft") != -1 ) { // MultiSoft
			return "201";
		}
		else if( deviceName.indexOf("melrinia angara") != -1 ) { // MELRINIA Angara
			return "202";
		}
		else if( atrStr != null && CardFinder.READER_ALIASES.containsKey(atrStr) ) { // устройство известно
			// The else below belongs to the instanceof check. When the alias does not contain
			// "jacarta gost", the method ends with null.
			if( CardFinder.READER_ALIASES.getProperty(atrStr).indexOf("jacarta gost") != -1 ) // Jacarta-ГОСТ
				// драйвер с PKCS11 отличается от старого
				if( this instanceof CryptoTokenEP )
					return "302";
				else
					return "301";
		}
		else if( deviceName.indexOf("melrinia trustscreen") != -1 ) { // melrinia TrustScreen
			return "005";
    	}
		else if( CardFinder.isSupportedReader(deviceName) ) {
			if( chipType.startsWith("ST19") )
    			return "011";
			else if( chipType.startsWith("ST23") )
    			return "014";
		}
    	
    	return null;
    }
    
    public byte[] getGlobalInfoFile() {
    	return globalInfoFile;
    }
    
    public byte[] getSecondGlobalInfoFile() {
    	return secondGlobalInfoFile;
    }
    
    /** @return список ключей, найденных на текущем устройстве, или null */
    public List getKeysLocalInfo() {
    	return keysLocalInfo;
    }
	
	/** Получить список установленных на токене ключей */
	public List getKeyFilesInfo() {
		return getKeyFilesInfo(true);
	}
	
	/** Получить список установленных на токене ключей */
	public List getKeyFilesInfo(boolean cache) {
		// кэш?
		if( cache && keysLocalInfo != null ) {
			// ответ из кэша
			return keysLocalInfo;
		}
		else
			// читаем с устройства
			return readKeyFilesInfo(channel);
	}
	
	
	/** Получить количество контейнеров с ключами, установленных на токене. */
	protected abstract int getKeyCount();
	
	/** Читает с токена список информации о ключах. */
	abstract List readKeyFilesInfo(CardSession context);
	
	/** Открытый ключ. */
	public abstract byte[] getPublicKey(int keyIndex);

    // получить часть серийного номера
    public byte[] getSerialData() {
		return channel.getPrimaryData();
    }
    
    /** Читает имя токена. */
    public String getTokenName() {
    	return readTokenName(channel);
    }

    /** Инициализировать токен. */
    public abstract void initToken();
    
    /** Проверка жив ли токен. */
    public boolean isCardPresent() {
        return channel.isCardPresent();
    }
    
    /** Проверка, инициализирован ли токен. */
    public boolean isInitialized() {
        return initialized; 
    }

    /** Проверка, чтобы определить заблокирован ли пользователь. */
    protected abstract boolean isUserLocked();
    
    /** Проверка, выбран ли ключ с указанным индексом. */
    public abstract boolean isKeySelected(int keyIndex);

    /** Проверка, чтобы определить был ли установлен пароль доступа. */
    public abstract boolean isUserPinSet();

    /** Проверка, чтобы определить, авторизован ли пользователь. */
    public boolean isUserAuthenticated() {
        if( authRequired ) {
        	// authSlotIndex is 127, the last of the 128 slots created by initFileSlots. fileSlots
        	// must be initialised before this check runs whenever authentication is required.
        	if( fileSlots.get(authSlotIndex) != null )
        		return true;
        	else
        		return false;
        }
        else
    	    return true;
    }

    /** Выбрать ключ. */
    public abstract void selectKey(int keyIndex, char[] keyPin);
    
	/** Подпись. */
	public abstract byte[] sign(int keyIndex, byte[] data);
	
	/** Проверить token на пригодность. */
	public boolean validateToken() {
		CardSession ctx = channel;

		// тип чипа для данной смарт карты
		String chipType = CardAdapter.createAdapter(ctx).toHex( ctx.getSecondaryData() );
		
		// для Рутокен ЭЦП своя проверка
		if( isRutokenEcp( ctx.getReaderName() ) && "RUTOKEN_ECP".equals(chipType) )
    		return RutokenECP.isKeystoreEmpty(ctx);
		
		// стандартная проверка
		return CryptoModuleC.isCardBlocked(ctx);
	}
	
	/**
	 * Записать служебную информацию на токен.
	 * @param value данные.
	 */
	protected abstract void writeTokenInfo(byte[] value);

    /** Записать содержимое в файл информации о ключе. */
    public abstract void writeKeyInfoFile(int keyIndex, byte[] keyInfoFileData);

	/** Сохранить содержимое информационных каталогов. */
	public abstract void writeKeysInfo(byte[] file, byte[] output, List keysInfoFileData);
	

    /** Создаёт на токене каталог CPCSP с контейнерами для ключей. */
    public void createCryptoProContainer() throws IOException {
    	try {
        	String packageId = this.getPackage();
        	
			// Only packages "003" and "201" may continue. Every other token type is rejected
			// before any command is sent.
			if( !"003".equalsIgnoreCase(packageId) && !"201".equalsIgnoreCase(packageId) )
				throw new IOException( "На данном типе токена нельзя создать контейнер для ключей системы БМ.doc.<p>Вам необходимо обратиться в банк для замены токена." );
    		
			// проверка, нет ли уже контейнера
    		CommandAPDU2 getAidCmd = new CommandAPDU2( "00a4040C054350435350" ); // CPCSP
    		// Status 0x6A82 is accepted, so a missing CPCSP application comes back as a status
    		// rather than an exception. Only 0x9000 means it already exists.
    		ResponseApdu resp = this.channel.transmit(getAidCmd, 0x6A82);
    		if( resp.getStatus() == 0x9000 )
    			throw new IOException("Токен уже содержит контейнеры для ключей системы БМ.doc.");
    		// проверка #2
    		if( "201".equalsIgnoreCase(packageId) ) {
        		// Package "201" always ends in an exception in this branch, so only package "003"
        		// reaches the memory check and creation.
        		getAidCmd = new CommandAPDU2( "00a4040C0743505F50524E54" ); // CP_PRNT
        		resp = this.channel.transmit(getAidCmd, 0x6A82);
        		if( resp.getStatus() == 0x9000 )
        			throw new IOException("Токен уже содержит контейнеры для ключей системы БМ.doc.");
        		else
        			throw new IOException( "На данном типе токена нельзя создать контейнер для ключей системы БМ.doc.<p>Вам необходимо обратиться в банк для замены токена." );
    		}
    		
			// проверка достаточного количества памяти
    		getAidCmd = new CommandAPDU2( "00A40004023F00" ); // MF
    		resp = this.channel.transmit(getAidCmd, 0x6A82);
    		if( resp.getStatus() == 0x9000 ) {
    			// The search for tag 0xA5 starts at offset 2, past the leading tag and one-byte
    			// length of the response. Tag 0x81 is then looked up inside the 0xA5 value.
    			byte[] fci = findTlvValue(0x81, findTlvValue(0xA5, resp.getData(), 2), 0);
    			
    			// The first two bytes are a big-endian count. For example, 0x40 0x01 gives 16385.
    			int availableMemory = ((fci[0] & 0x00FF) << 8) | (fci[1] & 0x00FF);

    			// The free memory must be strictly greater than 16384. Exactly 16384 is rejected.
    			if( availableMemory > 16384 )
    			;
    			else
    				throw new IOException( "Для создания контейнера для ключей системы БМ.doc недостаточно места." );
    		}
    		else
				throw new IOException( "На данном типе токена нельзя создать контейнер для ключей системы БМ.doc.<p>Вам необходимо обратиться в банк для замены токена." );

            // создать каталог контейнера
			channel.transmit(new CommandAPDU2( "00E000002C622A8001528101878201388302F00084054350435350860500FF00FF008A0105A50A8202C0BF8A01008D0100" ));
			channel.transmit(new CommandAPDU2( "00E000002362218201118302000186077BFF7B00007BFFA50F85010086010287017B88017B890110" ));

			// These commands depend on the file currently selected on the card, so their order
			// must be kept.
			channel.transmit(new CommandAPDU2( "00440000020001" ));
			channel.transmit(new CommandAPDU2( "00240100083131313131313131" ));
			channel.transmit(new CommandAPDU2( "002281A40383017B" ));
			// The CPCSP application is selected again here, and at later points, so that the
			// following commands act inside it.
			channel.transmit(new CommandAPDU2( "00a4040C054350435350" ));

            // создание файла ключей
            channel.transmit(new CommandAPDU2( "00E000001E621C8201138302F002860500FFFF00008A0105A5098301018401018C0101" ));

            channel.transmit(new CommandAPDU2( "0022F201" ));

			channel.transmit(new CommandAPDU2( "00a4040C054350435350" )); 
			// проверка ПИН кода
			channel.transmit(new CommandAPDU2( "00200000083131313131313131" ));

			channel.transmit(new CommandAPDU2( "00a4040C054350435350" ));
            channel.transmit(new CommandAPDU2( "00E000001F621D80010481012482010183020100860600FFFF00FF7B8A0103A503830100" ));
            
			channel.transmit(new CommandAPDU2( "00a4000c020100" ));

			byte[] serial = chipTypeDecoder.readPrimary();
			
			byte[] cpsn = new byte[4];
			// Only the first four bytes of the serial number are written, so the serial must be at
			// least four bytes long.
			System.arraycopy(serial, 0, cpsn, 0, 4);
			channel.transmit(new CommandAPDU2( "00D0000004" + MultiSoftToolkit.bytesToHex(cpsn) ));
			channel.transmit(new CommandAPDU2( "00440000" ));

			channel.transmit(new CommandAPDU2( "00a4040C054350435350" ));
			// каталог 1
			channel.transmit(new CommandAPDU2( "00E000001F621D80013E81015E82010183020101860600FFFF7B7BFF8A0105A503830100" ));

			// каталог 2
			channel.transmit(new CommandAPDU2( "00E000001F621D80014881016882010183020102860600FFFF7B7BFF8A0105A503830100" ));

			// каталог 3
			channel.transmit(new CommandAPDU2( "00E0000021621F80021C0081021C2082010183020103860600FFFF007BFF8A0105A503830100" ));

			// каталог 4
			channel.transmit(new CommandAPDU2( "00E000001F621D80013E81015E82010183020104860600FFFF7B7BFF8A0105A503830100" ));

			// каталог 5
			channel.transmit(new CommandAPDU2( "00E000001F621D80014881016882010183020105860600FFFF7B7BFF8A0105A503830100" ));

			// каталог 6
			channel.transmit(new CommandAPDU2( "00E000001F621D80013E81015E82010183020106860600FFFF007BFF8A0105A503830100" ));

			// каталог 7
			channel.transmit(new CommandAPDU2( "00E000001F621d80011081013082010183020107860600FFFF0000FF8a0105a503830100" ));

			// каталог 11
			channel.transmit(new CommandAPDU2( "00E000001F621D80013E81015E82010183020111860600FFFF7B7BFF8A0105A503830100" ));

			// каталог 12
			channel.transmit(new CommandAPDU2( "00E000001F621D80014881016882010183020112860600FFFF7B7BFF8A0105A503830100" ));

			// каталог 13
			channel.transmit(new CommandAPDU2( "00E0000021621F80021C0081021C2082010183020113860600FFFF007BFF8A0105A503830100" ));

			// каталог 14
			channel.transmit(new CommandAPDU2( "00E000001F621D80013E81015E82010183020114860600FFFF7B7BFF8A0105A503830100" ));

			// каталог 15
			channel.transmit(new CommandAPDU2( "00E000001F621D80014881016882010183020115860600FFFF7B7BFF8A0105A503830100" ));

			// каталог 16
			channel.transmit(new CommandAPDU2( "00E000001F621D80013E81015E82010183020116860600FFFF007BFF8A0105A503830100" ));

			// Status 0x6A84 is tolerated for this last command, so the creation still succeeds
			// when it is returned.
			channel.transmit(new CommandAPDU2( "00DA5F520A8031C0610072F7418107" ), 0x6A84);

        }
        catch (Exception e) {
        	// Any failure, including SmartCardException, is rethrown as an IOException that keeps
        	// only the message.
        	throw new IOException( e.getMessage() );
        }
    }

    /** Устанавливает размер шрифта для выводимых на экран данных.
     * @param fontSize размер шрифта.
     * @return true - если размер установлен, false если параметры не поддерживаются. */
    public boolean setTrustSignDeviceFontSize( final byte fontSize ) {
        return false;
    }
    
	/** Инициализация кэша слотов. */
	protected void initFileSlots() {
		// The list is prefilled with 128 nulls so that get(i) works for every index from 0 to 127.
		// A null entry means the slot is empty.
		fileSlots = new Vector();
		for( int i = 0; i < 128; i++ )
			fileSlots.add(null);
	}
	
	/** Менять местами байты в каждом блоке размером blockSize.
	 * @param in содержит исходные данные.
	 * @param offsetIn начало входной области.
	 * @param out куда поместить результат (может совпадать с in).
	 * @param offsetOut начало выходной области.
	 * @param length длина обрабатываемой порции данных.
	 * @param blockSize размер блока в байтах. */
	public static void swapByteOrder(
		byte[] in, int offsetIn, byte[] out, int offsetOut, int length, int blockSize) {
		// проверить blockSize
    	if( blockSize <= 1 ) throw new IllegalArgumentException( "block size: " + blockSize );
    	// проверить Length % BlockSize
    	if( ( length % blockSize ) != 0 ) throw new IllegalArgumentException( "(Length % BlockSize) != 0" );
    	// поменять
    	int indexIn = offsetIn; int indexInRev = indexIn + (blockSize - 1);
    	int indexOut = offsetOut; int indexOutRev = indexOut + (blockSize - 1);
    	int blockSize1 = blockSize / 2;
    	// After the inner loop indexIn has advanced by blockSize1. Adding pad moves it to the
    	// start of the next block. With blockSize 4 that is 2 plus 2, and with blockSize 3 it is 1
    	// plus 2.
    	int pad = blockSize1 + (blockSize % 2);
    	int toIndex = offsetIn + length;
    	
    	// Each pass reverses one block. With blockSize 4 and length 8, bytes 0..3 and then 4..7
    	// are reversed. For an odd blockSize the middle byte of each block is never touched, so it
    	// stays in place when out is in.
    	while( indexInRev < toIndex ) { 
    		for( int i = 0; i < blockSize1; i++ )
    		{
    			// The input byte is kept in tmp first, so the swap also works when in and out are
    			// the same array.
    			byte tmp = in[indexIn]; out[indexOut] = in[indexInRev]; out[indexOutRev] = tmp;
    			
    			indexIn++; indexOut++; indexInRev--; indexOutRev--;
    		}
    		// переходим к следующему блоку
    		indexIn += pad; indexOut += pad;
    		indexInRev = indexIn + (blockSize - 1); indexOutRev = indexOut + (blockSize - 1);
    	}
	}
	
	// преобразует массив байт в строку HEX-символов
	static String bytesToHex(byte[] buffer) {
		StringBuffer hexData = null;
		// A null buffer gives "", and an empty buffer also gives "".
		if ( buffer == null) return "";
		hexData = new StringBuffer(buffer.length << 1);
		String hex;
		for ( int ii = 0 ; ii < buffer.length; ii++ ) {
			hex = Integer.toHexString( buffer[ii] & 0xFF );
			// Single-digit values are padded with a leading zero so every byte takes two
			// characters. For example, {0x0A, 0xFF} becomes "0AFF".
			if ( hex.length() == 1)
				hexData.append('0');
			hexData.append( hex );
  	  	}
		return hexData.toString().toUpperCase();
	}
	
	// преобразует строку hex-символов в массив байтов
	static byte[] hexToBytes(String source) {
		int len = source.length();
		// The input is read two characters per byte, so it must have an even length.
		byte[] data = new byte[len / 2];
		for( int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(source.charAt(i), 16) << 4)
								  + Character.digit(source.charAt(i+1), 16));
		}
		return data;
	}	
	
	// поиск значения по тегу
	static byte[] findTlvValue(int tag, byte[] tlv, int offset) {
		/* tlv format: tag#0,len#0,value#0 .. tag#n,len#n,value#n */
		while(true)	{
			// Tags and lengths are one byte each. The data must end exactly on an element
			// boundary. The search returns an empty array only when the end is reached without
			// finding the tag.
			int c = tlv[offset] & 0x00FF; offset++;
			int l = tlv[offset] & 0x00FF; offset++;
			if( c == tag ) {
				byte[] b = new byte[l];
				System.arraycopy(tlv, offset, b, 0, l);
				return b;
			}
			else
				// тлв-данные закончились?
				if( (offset = offset + l) == tlv.length )
					return new byte[0];
		}
	}

	// получить кол-во попыток ввода пин
	static int readRetryCounter(CardSession ctx, byte[] adfBytes, boolean userAuthenticated) {
 		// Status 0x6A82 is accepted, and then reported as -1, only when userAuthenticated is true.
 		ResponseApdu resp = ctx.transmit( new CommandAPDU2( 0, 0xA4, 0x08, 0x04, adfBytes ),
 				userAuthenticated ? 0x6a82 : -1);
 		// файл не найден
 		if( resp.getStatus() == 0x6a82 )
 			return -1;
 		// retry counter
 		int offset = 0; byte[] fci = resp.getData();
 		while( offset < fci.length && fci[offset] != (byte) 0x80 ) offset++;
 		// The counter is the value of tag 0x80. A length byte of 1 means a single byte; otherwise
 		// two big-endian bytes are read, so 80 02 01 00 gives 256. When the tag is absent the
 		// result is 0.
 		return offset == fci.length ? 0 : (fci[offset+1] == 0x01 ? fci[offset+2] & 0x00FF 
 				: ((fci[offset+2] & 0x00FF) << 8) | (fci[offset+3] & 0x00FF));
 	}
	
	// чтение файла порциями по 100 байт
	static byte[] readFileData(CardSession ctx, int length) {
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		int offset = 0;
		while( offset < length ) {
			// The offset is split into P1 (high byte) and P2 (low byte). For example, offset 250
			// gives P1 0 and P2 0xFA.
			int p1 = (offset >> 8) & 0x000000FF;
			int p2 = offset & 0x000000FF;
			try {
				// Reads go in chunks of at most 100 bytes, so a length of 250 is read as 100, 100
				// and 50.
				mem.write(ctx.transmit( 
						new CommandAPDU2(0, 0xB0, p1, p2, length - offset < 100 ? length - offset : 100)
						).getData()
					);
				// The offset grows by 100 even after a shorter last chunk. The loop still ends
				// because the offset is then at or beyond length.
				offset += 100;
			} catch (IOException e) {
				throw new SmartCardException(e);
			}
		}
		return mem.toByteArray();
	}
	
	// запись файла порциями по 100 байт
	static void writeFileData(CardSession ctx, byte[] data) {
		int offset = 0;
		while( offset < data.length ) {
			// Each write carries at most 100 bytes, at the offset encoded in P1 and P2 as in
			// readFileData. An empty array sends no command.
			byte[] b = new byte[ data.length - offset < 100 ? data.length - offset : 100 ];
			System.arraycopy(data, offset, b, 0, b.length);
			ctx.transmit( new CommandAPDU2(0, 0xD6, (offset >> 8) & 0x000000FF, offset & 0x000000FF, b) );
			offset += 100;
		}
	}
	
	// создать файл
	static void createFile(CardSession ctx, byte[] fci) {
		ctx.transmit( new CommandAPDU2( 0, 0xE0, 0, 0, fci) );
	}
	
	// удалить файл
	static void deleteFileById(CardSession ctx, byte fid) {
		// The file id is sent as the two-byte path 00 fid.
		deleteFile(ctx, new byte[] {0x00, fid} );
	}
	// удалить файл
	static void deleteFile(CardSession ctx, byte[] fidPath) {
		ctx.transmit( new CommandAPDU2( 0, 0xE4, 0, 0, fidPath) );
	}
	
	// проверка ПИН кода
	static void verifyPin(CardSession ctx, byte keyIndex, byte[] pin) {
		ctx.transmit( new CommandAPDU2( 0, 0x20, 0, keyIndex, pin) );
	}
	
	// активировать файл
	static void activateFileById(CardSession ctx, byte fid) {
		activateFile(ctx, new byte[] {0x00, fid} );
	}
	// активировать файл
	static void activateFile(CardSession ctx, byte[] fidPath) {
		ctx.transmit( new CommandAPDU2( 0, 0x44, 0, 0, fidPath) );
	}
	
	static short readShort(byte[] dest, int destOffset) {
		// The high byte is sign-extended. For example, 0xFF 0x10 gives -240.
		return (short) (( ((short) dest[destOffset]) << 8 ) + (((short)dest[destOffset + 1]) & 0x00FF));
	}
	
	/**
	 * destOffset is a short, so it cannot address positions beyond 32767.
	 */
	static void writeShort(byte[] dest, short destOffset, short data) {
		dest[destOffset] = (byte) (data >> 8); dest[destOffset + 1] = (byte) data;
	}
	
	// кодировка
	protected byte[] encodePin(char[] pin) {
		byte[] result = null;
		try {
			// The PIN is encoded in windows-1251. If that encoding is unavailable, null is
			// returned.
			result = new String(pin).getBytes("windows-1251");
		} catch (UnsupportedEncodingException e) {}
		return result;
	}
	
}
