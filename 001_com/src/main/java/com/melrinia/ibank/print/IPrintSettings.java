package com.melrinia.ibank.print;

public interface IPrintSettings {

    String BANK_STAMP = "PRINT";
    String ECP_OWNER_INFO = "OWNER_INFO";
    String CLIENT_COMMENTS = "CLIENT_COMMENTS";
    String SERVICE_INFO = "INFO";
    String BANK_COMMENTS = "BANK_COMMENTS";
    String ACCEPT_INFO = "ACCEPT_INFO";
    String PRINT_SYSTEM_DATE = "IBSD";
    String COPY_DOCS = "PRINT_DOCS";
    String COPY_NUM = "COPY_NUM";
    String SIGNERS_LIST = "SIGNERS_LIST";

    /**
     * Used when the copy count is not configured.
     */
    int DEFAULT_COPY_DOCS_NUM = 1;//По умолчанию нужно печатать один документ

    /**
     * @return печатать уникальное идентификационный код регистрационного штемпеля банка или нет
     */
    boolean isBankStamp();

    /**
     * @return печатать информацию о сертификате электронной подписи или нет
     */
    boolean isEcpOwnerInfo();

    /**
     * @return печатать комментарий клиента или нет
     */
    boolean isClientComment();

    /**
     * @return печатать служебную информацию или нет
     */
    boolean isServiceInfo();

    /**
     * @return печататать комментарий банка или нет
     */
    boolean isBankComment();

    /**
     * @return печатать информацию об акцепте или нет
     */
    boolean isAcceptInfo();

    /**
     * @return печатать системную даиы IBSD или нет
     */
    boolean isPrintSystemDate();

    /**
     * Печатать документ в нескольких экземплярах?
     *
     * @return true - печатать документ в настроенном кол-ве экземпляров
     * false - печатать в единственном экземпляре
     */
    boolean isCopyDocs();

    /**
     * @return Кол-во экземпляров документа для печати
     */
    int getCopyNum();

    /**
     * Whether the stamp carries the current date.
     */
    boolean isStampCurrentDate();

    /**
     * Подготовка кастомного текста статуса документа для штампа
     *
     * @return Кастомный текст статуса док-та для штампа
     */
    String getStampCustomStatus();

    /**
     * Печатать или нет список всех подачих документ
     */
    boolean isSignersList();

    /**
     * Печатать или нет документ
     * @return true, если нужно вывести на печать этот документ данного отчета
     */
    boolean isPrintingEnabled();
    
}
