package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.DeviceAPI;
import com.melrinia.security.token.DeviceContext;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.security.token.KeypairInfo;
import com.melrinia.security.token.SessionContext;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.smartcardio.Card;

/**
 * Device API for Integra32 cards and tokens. Every device context pairs a file-backed channel
 * (storage) with a card context (cardOps), and most calls consult both.
 */
final public class IntegraDeviceApi extends DeviceAPI {
  
  /** Singleton */
  private static IntegraDeviceApi instance = new IntegraDeviceApi();
  
  /** Специализированный класс для работы с виртуальным носителем */
  private static IntegraCardDevice storage=IntegraCardDevice.getInstance();
  
  /** Специализированный класс для работы с картами БИФИТ */
  private static IntegraDeviceApi2 cardOps=IntegraDeviceApi2.getInstance();
    
  
  /** списки терминалов и карт */
  private final Vector cards=new Vector();
 
  /** ATR карт Integra32 */
  private static final byte[] atrPatternLong={
    (byte)0x3b,(byte)0xdd,0x00,0x00,(byte)0x80,(byte)0xb1,(byte)0xfe,(byte)0x4d,0x1f,(byte)0xc7,(byte)0x80,0x31,(byte)0x80,0x63,
    0x00,0x00,0x00,0x73,(byte)0xb3,0x21,0x1b,(byte)0x81,0x00,0x00
  };
  
  private static final byte[] atrPatternUsb={
    (byte)0x3b,(byte)0xdd,0x00,0x00,(byte)0x80,(byte)0x10,(byte)0xfe,(byte)0x80,0x31,(byte)0x80,0x63,
    0x00,0x00,0x00,0x73,(byte)0xb3,0x21,0x1b,(byte)0x81,0x00
  };
  
  /**
   * A zero mask byte marks an ATR position that is ignored when matching, so those bytes of
   * atrPatternLong may vary from card to card.
   */
  private static final byte[] atrMaskLong={
    (byte)0xff,(byte)0xff,0x00,0x00,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
    0x00,0x00,0x00,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,0x00,0x00
  };
  
  /**
   * Masks the USB-token ATR the same way. The length must stay equal to atrPatternUsb, because
   * matching first checks the length and then ANDs byte by byte.
   */
  private static final byte[] atrMaskUsb={
    (byte)0xff,(byte)0xff,0x00,0x00,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
    0x00,0x00,0x00,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,0x00
  };
  
  /**
   * Конструктор API-класса. Ничего не сделано, просто конструктор.
   */
  private IntegraDeviceApi() {
  }
  
  /**
   * Возвращает API-класс
   * @return API-класс
   */
  public static IntegraDeviceApi getInstance() {
    return instance;
  }
  
  /**
   * Имя производителя носителя имеющего тип данного API
   * @return Имя производителя носителя имеющего тип данного API
   */
  public final String getVendorName() {
    return "MELRINIA";
  }
  
  /**
   * Будет ли работать с этим API считыватель смарт-карт.
   * Проверяем - есть ли у нас TerminalFactory.
   * @return Будет ли работать с этим API считыватель смарт-карт.
   */
  public final boolean canBeUsed() {
    return DeviceStorageHelper.isTerminalFactoryAvaliable();
  }
  
  /**
   * Поддержка одновременного соединения с несколькими носителями,
   * имеющими тип данного API
   * @return Поддержка одновременного соединения с несколькими носителями,
   * имеющими тип данного API
   */
  public final boolean canUseManyConnections() {
    return true;
  }
  
  /**
   * Возвращает максимальное число ключей, поддерживаемое устройством.
   * @return Максимальное число ключей, поддерживаемое устройством
   */
  public final int maxKeypairsCount() {
    // Each limit is the smaller of the storage-side and card-side values, so neither backend is
    // asked for more than it supports.
    return Math.min(storage.getMaxKeypairsCount(),cardOps.getMaxKeyId());
  }
  
  /**
   * Возвращает максимальное число попыток ввода PIN до блокировки.
   * @return Максимальное количество попыток ввода PIN
   */
  public final int getPINAttempts() {
    return Math.min(storage.getPinAttempts(),cardOps.getPinAttempts());
  }
  
  /**
   * Возвращает максимально количество попыток ввода PUK до блокировки.
   * @return Максимальное количество попыток ввода PUK
   */
  public final int getPUKAttempts() {
    return Math.min(storage.getPukAttempts(),cardOps.getPukAttempts());
  }
  
  /**
   * Имеет ли Integra32 PUK-код.
   * Если имеет - требуем его при открытии сессии.
   * @return Имеет ли Integra32 PUK-код. 
   */
  public final boolean hasPUKCode() {
    return false; // Нет, не имеет
  }
  
  /**
   * Возвращает длину используемого ключа.
   * Не известна для Integra32
   * @return Длина используемого ключа.
   */
  public final int getKeyLength() {
    return -1; // неизвестно
  }
  
  /**
   * Возвращает ID строки в ресурсах iBank, содержащей имена носителей,
   * поддерживаемых данным API
   * @return ID строки в ресурсах iBank
   */
  public final String getiBankParamsId() {
    return "DEFAULT_ANY"; // По умолчанию
  }
  
  // Методы для работы с Device Context...
  
  /**
   * Возвращает количество доступных устройств у данного API
   * @return количество доступных устройств у данного API
   */
  public final synchronized int enumDevices() {
    return cards.size();
  }
  
  
  /**
   * Releases the storage channel and then the card context that were acquired together in
   * getDeviceContext.
   */
  protected final synchronized void cleanUp(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    storage.releaseChannel(ctx.handle);
    cardOps.releaseContext(ctx.card);
  }
  
  /**
   * Открывает соединение со смарт-картой и возвращает device context.
   * @param deviceNo Номер устройства (0..enumDevcies()-1)
   * @return Устройство
   */
  public final synchronized DeviceContext getDeviceContext(final int deviceNo) {
    // deviceNo indexes the list built by scanDevices, so a rescan can change which card a number
    // refers to.
    final Card card=(Card)cards.get(deviceNo);
    return new IntegraDeviceContext(storage.getChannel(card),cardOps.createDeviceContext(card));
  }
  
  /**
   * Reports whether the context still belongs to the card currently at this index of the scanned
   * list.
   */
  public final synchronized boolean isCardBound(int index,DeviceContext dc) {
    Card card=(Card)cards.get(index);
    IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    return cardOps.isContextOf(card,ctx.card);
  }
  
  
  // Методы для работы с конкретным носителем...
  
  /**
   * Проверяет, какое состояние у носителя. 
   * Для Integra32 состояние носителя зависит от того, 
   * уже проинициализирован носитель, или нет.
   * @param dc Device context
   * @return Состояние носителя.
   */
  public final synchronized int getState(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    int storageState=storage.getState(ctx.handle);
    int cardState;
    
    // Card state 2 wins over anything storage reports. Otherwise the result is 1 if either side
    // reports 1, else 0.
    if ((cardState=cardOps.getState2(ctx.card))==2) {// Носитель на взятии
      return 2;
    }
    
    return (storageState==1 ||
        cardState==1)?1:0;
  }
  
  /**
   * Тип (описание) носителя
   * @return Тип (описание) носителя
   */
  public final String getType(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    final byte[] atr=ctx.card.getChannel().getCard().getATR().getBytes(),data=new byte[atr.length];
    // Only the USB pattern is tested here. A card matching the long pattern falls through to
    // "Smart card".
    if (data.length==atrPatternUsb.length) {
      for(int i=0;i<data.length;i++) data[i]=(byte)(atr[i]&atrMaskUsb[i]);
      if (Arrays.equals(data,atrPatternUsb)) return "USB-Token";
    }
    
    return "Smart card";
  }
  
  /**
   * Возвращает произвольное название носителя.
   * @return Произвольное название носителя
   */
  public String getProductName(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    final IntegraDeviceContext2 card=ctx.card;
    try {
      return card.getCardModel();
    }catch(DeviceException ex) {
      return null;
    }
  }

  /**
   * Получает короткое название носитеся, по идее, должно использоваться для формирования
   * пути к каталогу для хранения ключей при работе в режиме SCP.
   * @return Название носителя
   */  
  public String getStorageName() {
    return "integra";
  }
  
  /**
   * Читает серийный номер носителя
   * @return Серийный номер носителя
   */
  public synchronized String getSerialNumber(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    final IntegraDeviceContext2 card=ctx.card;
    return card.getCardLabel();
  }
  
  /**
   * Получить версию прошивки носителя
   * @return Версия прошивки носителя
   */
  public synchronized String getFirmwareVersion(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    final IntegraDeviceContext2 card=ctx.card;
    return cardOps.getFirmwareVersion2(card);
  }
  
  /**
   * Получить версию драйвера
   * @return Версия драйвера
   */
  public synchronized String getDriverVersion(DeviceContext dc) {
    /* Версия драйвера не поддерживается */
    return null;
  }
  
  /**
   * Форматирует носитель.
   * @param dc Device context
   */
  public synchronized void format(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    storage.resetChannel(ctx.handle);
    cardOps.formatCard(ctx.card);
  }
  
  /**
   * Инициализирует носитель и устанавливает PIN- и PUK-код.
   * @param pin PIN-код
   * @param puk PUK-код (для Integra32 не используется)
   */
  public synchronized void init(DeviceContext dc,String props,byte[] pin,byte[] puk) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    cardOps.initCard(ctx.card,props,pin);
  }
  
  /**
   * Возвращает имя устройства
   * @return Имя устройства
   */
  public synchronized String getName(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    final String name; 
    if ((name=cardOps.getCardName(ctx.card))!=null) return name;
    return storage.getDeviceName(ctx.handle);
  }
  
  /**
   * смена PIN-кода
   * @param oldPIN Старый PIN-код
   * @param newPIN Новый PIN-код
   */
  public synchronized void changePin(DeviceContext dc,byte[] oldPIN,byte[] newPIN) {
    // The card PIN is changed first, and a failure there propagates. The storage re-encryption
    // afterwards is best effort, and its DeviceException is swallowed.
    IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    cardOps.changePin2(ctx.card,oldPIN,newPIN);
    // Ошибка на втором носителе не прерывает смену PIN-кода
    try {
      storage.writeCertificates(ctx.handle,oldPIN,newPIN);
    }catch(DeviceException ex) {
      ex.toString();
    }
  }
    
  /**
   * смена PUK-кода.
   * @param PIN Текущий PIN-код
   * @param newPUK Новый PUK-код 
   * @deprecated PUK-код у Integra32 не поддерживается
   */
  public synchronized void changePuk(DeviceContext dc,byte[]PIN,byte[] newPUK) {
    throw new RuntimeException("Unsupported method");
  }
    
  /**
   * Разблокирует пин-код при помощи пук-кода.
   * @param PUK PUK-код
   * @param newPIN Новый PIN-код
   * @deprecated Метод не поддерживается
   */
  public synchronized void unlock(DeviceContext dc,byte[] PUK,byte[] newPIN) {
    throw new RuntimeException("Unsupported method");
  }
  
  /**
   * Проверка, что к носителю подключен хотя бы один ключ.
   * Если ключа не окажется - будет исключение. 
   */
  public synchronized void checkAnyKeyStored(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    try {
      cardOps.checkAnyKeyStored2(ctx.card);
    } catch(DeviceException ex) {
      // Code 211 from the card is not final. The storage side is checked instead, and any other
      // code is rethrown.
      if (ex.getCode()==211) {
        storage.checkDevice(ctx.handle);
      } else throw ex;
    }
  }
  
  
  public synchronized SessionContext openSession(DeviceContext dc,final byte[] password) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;

    // Физический носитель открываем в первую очередь
    boolean cleanStorageToo=false;
    
    boolean cleanCardToo=false;
    
    int cardState=0,storageState=0;

    // The card session opens first, and cleanCardToo records that it did. In state 2 the session
    // is refused with 208.
    if ((cardState=cardOps.getState2(ctx.card))==1) {
      cardOps.openSession2(ctx.card,password);
      cleanCardToo=true;
    } else if (cardState==2) {
      // Взятие - строго запрещаем сессию
      throw new DeviceException(208);
    }
    
    // When storage reports 1, its key data is unlocked with the same password. If the card was not
    // already open, the card is initialised with the storage device name and opened.
    if ((storageState=storage.getState(ctx.handle))==1) {
      try {
        storage.writeKeyData(ctx.handle,password);
        cleanStorageToo = true;
        if (!cleanCardToo) {
          cardOps.initCard(ctx.card,storage.getDeviceName(ctx.handle),password);
          cardOps.openSession2(ctx.card,password);
        }
      }catch(DeviceException ex) {
        // On 210 every side opened so far is released. A 202 is tolerated only when the card
        // session is already open; every other code is rethrown.
        if (ex.getCode()==210) {
          if (cleanCardToo) cardOps.releaseContext(ctx.card);
          if (cleanStorageToo) storage.releaseChannel(ctx.handle);
        }
        if (ex.getCode()!=202 ||
          (ex.getCode()==202 && !cleanCardToo)) throw ex;
      }
    } else {
      // Neither side usable: storage states 2 or 3 map to 208, and any other state maps to 211.
      if (!cleanCardToo) {
        //Если ничего не подошло - ошибка
        if (storageState==2 ||
            storageState==3) {
          throw new DeviceException(208);
        }else throw new DeviceException(211);
      }
    }
      
    return new SessionContext(dc);
  }

  public synchronized void closeSession(SessionContext sc) {
    cardOps.closeSession2(sc);
    storage.closeSession(sc);
  }

  public synchronized void rename(SessionContext sc,String newName) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)sc.getDeviceContext();
    try {
      cardOps.renameCard(sc,newName);
    }catch(IntegraException2 ex) {
      // Device code 25 from the card means the rename goes to storage, and only when a logical
      // channel exists. Otherwise it is silently skipped.
      if (ex.getDeviceCode()==25) {
        if (ctx.handle.isLogicalChannel()) storage.setDeviceName(sc,newName);
      }else throw ex;
    }
  }
  

  public synchronized int enumKeypairs(SessionContext sc) {
    // The list is rebuilt from scratch. Storage keys come before card keys, so indexes in
    // getKeypairInfo follow that order.
    sc.clearKeyPairsInfo();
    final IntegraDeviceContext ctx=(IntegraDeviceContext)sc.getDeviceContext();
    if (ctx.handle.isLogicalChannel()) {
      sc.addKeyPairsInfo(storage.listKeyPairs(ctx.handle));
    }
    if (ctx.card.isChannelActive()) {
      sc.addKeyPairsInfo(cardOps.listKeypairs(ctx.card));
    }
    return sc.getKeyPairsNum();
  }
  
  public KeypairInfo getKeypairInfo(SessionContext sc,int index) {
    return sc.getKeyPairInfo(index);
  }
   
  public boolean isInsertNewKeySupported() {
    return true;
  }

  public synchronized int generateKeypair(SessionContext sc) {
    return cardOps.generateDefaultKeypair(sc);
  }
  /**
   * A null params falls back to default generation on the card. Keys are always generated on the
   * card, never in storage.
   */
  public int generateKeypair(SessionContext sc,final byte[] params) {
    if (params==null) return generateKeypair(sc);
    return cardOps.generateKeypair2(sc,params); 
  }

  public byte[] getKeypairParams(SessionContext sc,int id) {
    // Ids accepted by storage.isValidKeyId belong to the storage side. All other ids go to the
    // card. The methods below route the same way.
    if (storage.isValidKeyId(id)) {
      return storage.getDefaultAid();
    }else {
      return cardOps.getKeypairParams2(sc,id);
    }
  }
  
  public void setCertList(SessionContext sc,int id,byte[][] certs) {
    // Storage keys carry no certificates, so the call is a no-op for them, consistent with
    // isCertificatesSupported.
    if (!storage.isValidKeyId(id)) {
      cardOps.setCertList2(sc,id,certs);
    }
  }
  
  /**
   * Возвращает сертификат с ключом
   * @param sc Session Context
   * @param id Идентификатор ключа
   */
  public byte[] getCert(SessionContext sc,int id) {
    if (storage.isValidKeyId(id)) return null;
    return cardOps.getCertificate(sc,id);
  }
  
  public byte[][] getCertList(SessionContext sc,int id) {  
    if (storage.isValidKeyId(id)) {
      return null;
    }else {
      return cardOps.getCertList(sc,id);
    }
  }
  
  public synchronized void storePrivateKey(SessionContext sc,int id,int code,long crefnum,String name) {
    if (storage.isValidKeyId(id)) {
      storage.writeKeyPair(sc,id,code,crefnum,name);
    }else {
      cardOps.storePrivateKey2(sc,id,code,crefnum,name);
    }
  }
  
  public synchronized void renamePrivateKey(SessionContext sc,int id,String newName) {
    if (storage.isValidKeyId(id)) {
      storage.renameKeyPair(sc,id,newName);
    }else {
      cardOps.renamePrivateKey2(sc,id,newName);
    }
  }
 
  public void addFutureKey(SessionContext sc,int id,int code) {
    throw new RuntimeException("Unimplemented method");
  }
  public KeypairInfo getFutureKeypairInfo(SessionContext sc,int id) {
    throw new RuntimeException("Unimplemented method");
  }
  public void activateFutureKey(SessionContext sc,int newId,int oldId) {
    throw new RuntimeException("Unimplemented method");
  }

  public synchronized void removePrivateKey(SessionContext sc,int id) {
    if (storage.isValidKeyId(id)) {
      storage.deleteKeyPair(sc,id);
    }else {
      cardOps.removePrivateKey2(sc,id);
    }
  }
  
  public synchronized byte[] getPublicKey(SessionContext sc,int id) {
    if (storage.isValidKeyId(id)) {
      return storage.readPublicKey(sc,id);
    }else {
      return cardOps.getPublicKey2(sc,id);
    }
  }

  public synchronized byte[] signHash(SessionContext sc,int id,byte[] data) {
    if (storage.isValidKeyId(id)) {
      return storage.signData(sc,id,data);
    }else
      return cardOps.signHash2(sc,id,data);
  }

  protected synchronized String getTerminalName(int index) {
    return cardOps.getTerminalName((Card)cards.get(index));
  }
  
  /**
   * просмотр подключенных устройств. Возвращает количество
   * найденных устройств этого типа
   * @return количество найденных устройств этого типа
   */  
  protected final int scanDevices() {
    // Просмотр устройств. Только ридеры с картами.
    cards.clear();
    // Rebuilds the card list from every terminal that currently holds a card. Only ATRs matching
    // the long or the USB pattern under their masks are kept, and each kept terminal has its usage
    // count raised.
    for(final Iterator i=DeviceStorageHelper.getTerminalNames(-1).iterator();i.hasNext();) {
      final String terminalName=(String)i.next();
      final Card card=DeviceStorageHelper.getCard(terminalName);
      if (card!= null) {
        boolean ok=false;
        if (card!= null) {
          final byte[] atr=card.getATR().getBytes(),data=new byte[atr.length];
          // Matching needs exact length equality: 24 bytes for the long pattern, 20 for the USB
          // pattern.
          if (data.length==atrPatternLong.length) {
            for(int j=0;j<data.length;j++) data[j]=(byte)(atr[j]&atrMaskLong[j]);
            if (Arrays.equals(data,atrPatternLong)) ok=true;
          }
          if (!ok && data.length==atrPatternUsb.length) {
            for(int j=0;j<data.length;j++) data[j]=(byte)(atr[j]&atrMaskUsb[j]);
            if (Arrays.equals(data,atrPatternUsb)) ok=true;
          }
        }
        if (ok) {
          cards.add(card);
          DeviceStorageHelper.increaseCardUsing(terminalName);
        }
      }
    }

    (new StringBuilder("enumConnectedDevices() termIDs.size() = ")).append(cards.size()).toString();
    return cards.size();
  }

  /**
   * Готов ли носитель к выполнению задач пользователя.
   */
  public synchronized boolean isCardReady(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    final IntegraDeviceContext2 card=ctx.card;
    
    return card.validateLicense2();
  }

  /// Методы группы SCP
  /// Все описания смотри в DeviceAPI.java
  protected boolean scpIsSupport(DeviceContext dc) {
    final IntegraDeviceContext ctx=(IntegraDeviceContext)dc;
    final byte[] atr=ctx.card.getChannel().getCard().getATR().getBytes();
    // SCP support is read from one ATR byte: index 14 for 24-byte ATRs and index 11 for 20-byte
    // ATRs. Both positions are masked out during matching, so they can vary.
    if (atr.length==atrPatternLong.length && atr[14]==2) {
      return true;
    } else if(atr.length==atrPatternUsb.length && atr[11]==2){
      return true;
    }
    return false;
  }

  protected byte[] scpPrepare(SessionContext sc, byte[] sharedKey,byte[] password) {
    return cardOps.scpPrepare(sc,sharedKey,password);
  }

  protected byte[][] scpInit(SessionContext sc, byte[] connParams) {
    return cardOps.scpInit(sc,connParams);
  }
  
  protected void scpConnect(SessionContext sc, byte[][] connParams) {
    cardOps.scpConnect(sc,connParams);
  }

  protected byte[] scpCopy(SessionContext sc,int pos) {
    return cardOps.scpCopy(sc,pos);
  }

  protected int scpPaste(SessionContext sc,byte[]buf,byte[] password) {
    return cardOps.scpPaste(sc,buf,password);
  }

  protected void scpDisconnect(SessionContext sc) {
    cardOps.scpDisconnect(sc);
  }

  /**
   * Certificates are supported only for card keys, never for storage ids.
   */
  protected boolean isCertificatesSupported(int id) {
    return !storage.isValidKeyId(id);
  }
}
