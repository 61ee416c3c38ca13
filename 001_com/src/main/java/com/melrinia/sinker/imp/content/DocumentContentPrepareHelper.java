package com.melrinia.sinker.imp.content;

import com.melrinia.imp.core.content.AbstractPrepareHelper;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.ioc.Producer;
import com.melrinia.imp.core.source.EmptyFieldMetaSource;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IBudgetOrderSource;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.source.ICladdrSource;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.source.ILetterSource;
import com.melrinia.imp.core.source.IPaymentSource;
import com.melrinia.imp.core.source.IRateSource;
import com.melrinia.imp.core.source.ISubjectSource;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.source.ClientSource;
import com.melrinia.sinker.imp.source.ContractSource;
import com.melrinia.sinker.imp.source.ReferenceSource;

/**
 * <p>
 * Класс для подготовки данных для импорта конкретной документа в конкретном банке.
 * Данный класс содержит события для подготовки требуемых данных и кеширования их.
 * </p>
 */
@Producer
public class DocumentContentPrepareHelper extends AbstractPrepareHelper {
    /**
     * Ссылка на серверное соединение АРМа КБ.
     */
    private final IJeevesDao ibankDao;

    /**
     * Ссылка на серверное соединение АРМа клиента.
     */
    private final IJeevesDao clientDao;

    /**
     * Настройки поиска используемые для обработки поставляемых данных.
     */
    private final IFieldMetaSource currentFieldMetaSource;

    /**
     * Ссылка на источник данных о клиентских данных.
     */
    private final ClientSource clientSource;

    /**
     * Ссылка на источник данных о банковских реквизитах.
     */
    private final IBankSource bankSource;

    /**
     * Ссылка на источник данных о договорах.
     */
    private ContractSource contractSource;

    /**
     * Ссылка на источник данных о возможных документах.
     */
    private IDocumentSource documentSource;

    /**
     * Ссылка на источник данных о справочниках.
     */
    private ReferenceSource referenceSource;

    /**
     * Ссылка на источник данных о лицевых счетах/счетах клиента.
     */
    private IAccountSource accountSource;

    /**
     * Ссылка на источник данных о платежной документации.
     */
    private IPaymentSource paymentSource;


    /**
     * Ссылка на источник данных о письмах.
     */
    private ILetterSource letterSource;

    /**
     * Ссылка на источник данных о адресах клиентов.
     */
    private ICladdrSource claddrSource;

    /**
     * Ссылка на источник данных о бюджетах клиента.
     */
    private IBudgetSource budgetSource;

    /**
     * Ссылка на источник данных о валютах/курсах валют.
     */
    private IRateSource rateSource;

    /**
     * Ссылка на источник данных о тематиках.
     */
    private ISubjectSource subjectSource;

    /**
     * <p>
     * Создание новой обертки для конкретного документа.
     * </p>
     *
     * @param docType  тип импортируемого документа или <code>null</code>/пустая строка, тогда используется пустой
     *                 источник данных о полях.
     * @param ibankDao ссылка на серверное соединение для АРМа КБ.
     * @param clientDao ссылка на серверное соединение для АРМа клиента.
     */
    public DocumentContentPrepareHelper(String docType, IJeevesDao ibankDao, IJeevesDao clientDao) {
        // The field metadata, client and bank sources are built eagerly; the rest are created on
        // first use.
        super();
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
        // A null or empty type selects EmptyFieldMetaSource, so getCurrentFieldMetaSource never
        // returns null.
        this.currentFieldMetaSource = ImportUtils.isEmpty(docType) ? new EmptyFieldMetaSource() : new com.melrinia.sinker.imp.source.FieldMetaSource(
                docType);
        this.clientSource = new com.melrinia.sinker.imp.source.ClientSource(clientDao);
        this.bankSource = new com.melrinia.sinker.imp.source.BankSource(ibankDao);
    }

    /**
     * <p>
     * Получение доступа к источнику поисков для определенного типа документов.
     * </p>
     *
     * @param docType тип документов.
     *
     * @return новый объект для поиска документов.
     */
    @Override
    public IFieldMetaSource getFieldMetaSource(String docType) {
        // Unlike the current source, this builds a new object on every call and does not check
        // docType for emptiness.
        return new com.melrinia.sinker.imp.source.FieldMetaSource(docType);
    }

    /**
     * <p>
     * Получение доступа к текущему источнику данных о полях для поиска.
     * </p>
     *
     * @return интерфейсная ссылка для получения данных.
     */
    @Override
    public IFieldMetaSource getCurrentFieldMetaSource() {
        return currentFieldMetaSource;
    }

    /**
     * <p>
     * Получение результирующего источника данных по банку.
     * </p>
     *
     * @return банк в виде единицы данных.
     */
    @Override
    public IBankSource getBankSource() {
        return bankSource;
    }

    /**
     * <p>
     * Получение результирующего источника данных по клиенту.
     * </p>
     *
     * @return клиент в виде единицы данных.
     */
    @Override
    public ClientSource getClientSource() {
        // The covariant ClientSource return lets getAccountSource pass the concrete type.
        return clientSource;
    }

    /**
     * <p>
     * Получение контрактов клиента.
     * </p>
     *
     * @return источник данных о контрактах.
     */
    @Override
    public ContractSource getContractSource() {
        if (null == contractSource) {
            // Created on first call and reused; later calls return the same instance.
            contractSource = new com.melrinia.sinker.imp.source.ContractSource(clientDao);
        }

        return contractSource;
    }

    /**
     * <p>
     * Получение базовых возможных документов.
     * </p>
     *
     * @return источник данных для работы с документными направлениями по конкретному клиенту.
     */
    @Override
    public IDocumentSource getDocumentSource() {
        if (null == documentSource) {
            documentSource = new com.melrinia.sinker.imp.source.DocumentSource(clientDao);
        }

        return documentSource;
    }

    /**
     * Получение сравочной информации.
     * </p>
     *
     * @return источник данных для работы с справочниками конкретного клиента.
     */
    @Override
    public ReferenceSource getReferenceSource() {
        if (null == referenceSource) {
            // The only lazily created source here that uses both connections apart from the letter
            // source.
            referenceSource = new com.melrinia.sinker.imp.source.ReferenceSource(ibankDao, clientDao);
        }

        return referenceSource;
    }

    /**
     * Получение данных по счетам клиента.
     * </p>
     *
     * @return источник данных для работы с лицевыми счетами, счетами клиента.
     */
    @Override
    public IAccountSource getAccountSource() {
        if (null == accountSource) {
            // Depends on the client and bank sources, which the constructor has already built, so
            // the order of calls does not matter.
            accountSource = new com.melrinia.sinker.imp.source.AccountSource(clientDao, getClientSource(), getBankSource());
        }

        return accountSource;
    }

    /**
     * <p>
     * Получение обработчика бюджетных поручений.
     * </p>
     *
     * @return обработчик. В данной реализации не поддерживается.
     */
    @Override
    public IBudgetOrderSource getBudgetOrderSource() {
        // Always throws; callers must not request a budget order source from this helper.
        throw new ImportCoreException("Не поддерживается получение источника данных IBudgetOrderSource");
    }

    /**
     * <p>
     * Получение обработчика платежных поручений.
     * </p>
     *
     * @return обработчик.
     */
    @Override
    public IPaymentSource getPaymentSource() {
        if (null == paymentSource) {
            // Uses only the bank-side connection.
            paymentSource = new com.melrinia.sinker.imp.source.PaymentSource(ibankDao);
        }

        return paymentSource;
    }

    /**
     * <p>
     * Получение обработчика писем.
     * </p>
     *
     * @return обработчик писем.
     */
    @Override
    public ILetterSource getLetterSource() {
        if (null == letterSource) {
            letterSource = new com.melrinia.sinker.imp.source.LetterSource(ibankDao, clientDao);
        }

        return letterSource;
    }

    /**
     * <p>
     * Получение результирующего источника данных по адресам клиента.
     * </p>
     *
     * @return адреса клиента.
     */
    @Override
    public ICladdrSource getCladdrSource() {
        if (null == claddrSource) {
            // Built without a connection, unlike most other sources.
            claddrSource = new com.melrinia.sinker.imp.source.CladdrSource();
        }

        return claddrSource;
    }

    /**
     * <p>
     * Получение информации о бюджетных полях.
     * </p>
     *
     * @return источник бюджетных данных.
     */
    @Override
    public IBudgetSource getBudgetSource() {
        if (null == budgetSource) {
            // Goes through getReferenceSource so the budget source shares the cached reference
            // source instead of creating a second one.
            budgetSource = new com.melrinia.sinker.imp.source.BudgetSource(clientDao, getReferenceSource());
        }

        return budgetSource;
    }

    /**
     * <p>
     * Получение информации о курсах валют.
     * </p>
     *
     * @return источник информации о курсах валют.
     */
    @Override
    public IRateSource getRateSource() {
        if (null == rateSource) {
            rateSource = new com.melrinia.sinker.imp.source.RateSource();
        }

        return rateSource;
    }

    /**
     * <p>
     * Получение данных о тематиках.
     * </p>
     *
     * @return источник информации о тематиках клиентских.
     */
    @Override
    public ISubjectSource getSubjectSource() {
        if (null == subjectSource) {
            subjectSource = new com.melrinia.sinker.imp.source.SubjectSource();
        }

        return subjectSource;
    }

    /**
     * <p>
     * Получение контекста серверного подключения для АРМа КБ.
     * </p>
     *
     * @return корень контекста.
     */
    public IJeevesDao getIbankDao() {
        return ibankDao;
    }

    /**
     * <p>
     * Получение контекста серверного подключения для АРМа клиента.
     * </p>
     *
     * @return корень контекста.
     */
    public IJeevesDao getClientDao() {
        return clientDao;
    }
}
