package com.melrinia.sinker.core;

/**
 * Short keys of the client statistics fields, and each one is used by its constant name.
 */
public enum StatisticKeyFields
{
    /**
     * The constant names are the wire keys, so renaming or removing one breaks the data that is
     * already stored or sent.
     */
    SID, // сессия
    ID, // (uuid) генерируемое UUID;
    CI, // откуда ушли соответственно (clientIp)
    CN, // clientName
    UN, // userName
    MC, // (okien) MAC адрес (если передан);
    ON, // (osn) название операционной системы (например: Win XP, Win 7);
    OA, // (osa) архитектура операционной системы (x32/x64);
    OV, // (osv) версия операционной системы (например, 5.1.2600 -  в данном примере 5 major version, 1 minor version, 2600 - build);
    PMS, // (pms) максимальный объем памяти для запущенного экземпляра java (например, -2048);
    IS, // (i18n) установленный язык (соответствует значению local.language, но в котором указан язык конкретной операционной системы);
    WOA, // (osal) разрядность установленной операционной системы;
    WCPU, // (cpus) доступное число процессоров;
    WIC, // (connect) соединение к интернету (Awaible, Unawaible, Unknown);
    WIV, // (instv) версия iBank (VBank);
    /**
     * The billing id may be zero, so zero is not treated as an error.
     */
    WBI, // (bi) номер billing id (иногда может быть ноль) для онлайн-решения;
    WDT, // (doctype) название операции, которую выполняет пользователь. Например: payorderin, edoin, taxpaymin. Полный перечень и значение в глоссарии КЛИЕНТ-сервера;
    HGT, // время начала действия с момента открытия
    MAX, // свернуто или нет
    LNG, // локаль интерфейса (local.language)
    PSW, // признак смены пароля в этом сеансе (да/нет). Значение таблицы local.nPassChanged
    RAM, // сколько раз были установлено в памяти механизмы (в defaults.props указано значение "BingoJeevesLite.write.memory"). Отследив значение, можно понять, сколько раз пользователь пытался установить этот механизм, но не устанавливал.
    DBI, // свойство "Подтверждать удаление несохраненного документа"
    SWT, // время работы с момента выбора пункта меню до включения искомого действительно документа
    CLD, // Добавлены ли файлы в корзину.
    DNM, // Признак отключенных всплывающих подсказок (yes | no)
    CNF, // Загружена ли конфигурация
    RTF, // РТФ или нет (да/нет)
    PDF, // PDF или нет (да/нет)
    ZIP, // все ли документы в зип (да/нет)
    PRT, // ИД печатной формы
    CLS, // (сfrom) клиент-сервер связь (CS/Local);
    LNC, // локальная библиотека (ibanklib.dll) (нет/да)
    MDB, // установлен ли хоть один экспорт (да/нет)
    CLT, // (clientVersion) версия клиента iBank (например, 411);
    /**
     * The value is in milliseconds.
     */
    DLS, // Время, которое прошло с момента последней загрузки. Считается в миллисекундах
    /**
     * A single key covers several distinct event kinds.
     */
    UPD  // возразные события:
         // при включении напоминания (Reminds Day)
         // при обновлении драйвера (UpdateDrivers)
         // при обновлении ibank.dll (UpdateIBankDriver)
         // при обновлении ibanklib.dll (UpdateLibDriver)
         // при обновлнии ibankbl.dll (UpdateIBankDriverBlocker)
}
