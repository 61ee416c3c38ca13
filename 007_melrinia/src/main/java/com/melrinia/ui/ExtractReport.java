/*
 * Builds a partial-payments report for one parent document. prepareData reads string entries from
 * a parameter map, validates them and stores them in fields. getParameters passes the parent
 * document's number, date, sum and payer name to the report under P_ keys, and getQueryProperties
 * builds the query for the ExtractLoader given to the superclass. Both getters read fields set by
 * prepareData, so they hold nulls until it has run. The sender account, the bank BIC and the
 * parent document's number, date and sum are required; the other entries are optional.
 */
package com.melrinia.ui;

import com.melrinia.sinker.ExtractLoader;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Отчет о частичных погашениях документа.
 */
public class ExtractReport extends AbstractJasperReport
{
    //для Документа
    private static final String ACCOUNT_KEY = "accs";
    /**
     * These are the keys for reading the parameter map; bic and accs are also reused unchanged as
     * query property names.
     */
    private static final String BIC_KEY = "bic";
    private static final String OPER_TYPE_KEY = "operType";
    private static final String OPER_CODE_KEY = "operCode";
    private static final String PAY_DOC_CIPHER_KEY = "payDocCipher";
    private static final String PAY_DOC_NUM_KEY = "payDocNum";
    private static final String PAY_DOC_DATE_KEY = "payDocDate";
    private static final String CORR_ACC_KEY = "corrAcc";
    private static final String CORR_BANK_BIC_KEY = "corrBankBic";

    //для поиска смеского Документа
    private static final String PARENT_DOC_NUM_KEY = "parentDocNum";
    private static final String PARENT_DOC_DATE_KEY = "parentDocDate";
    private static final String PARENT_DOC_SUM_KEY = "parentDocSum";
    private static final String PARENT_DOC_PAYER_NAME_KEY = "parentDocPayerName";


    //для Документа
    private String account;
    private String bankBic;
    private String operType;
    private String operCode;
    private String payDocCipher;
    private String payDocNum;
    private String payDocDate;
    private String corrAcc;
    private String corrBankBic;

    //для поиска смеского Документа
    private String parentDocNum;
    /**
     * These are the parsed forms of the parent document's date and sum, passed to the report as
     * Date and BigDecimal objects rather than strings.
     */
    private Date parentDocDate;
    private BigDecimal parentDocSum;
    private String parentDocPayerName;

    public ExtractReport()
    {
        super( new ExtractLoader(), "partial_payments" );
    }


    protected void prepareData( Map parameters )
    {
        //для Документа
        account = (String)parameters.get( ACCOUNT_KEY );
        // Each required entry is checked before the next is read, so the first missing value
        // decides which RuntimeException is thrown.
        if( StringUtils.isEmpty( account ) )
        {
            throw new RuntimeException( "Отсутствует счет отправителя" );
        }
        bankBic = (String)parameters.get( BIC_KEY );
        if( StringUtils.isEmpty( bankBic ) )
        {
            throw new RuntimeException( "Отсутствует БИК банка отправителя" );
        }
        // The operation and payment-document entries are optional and stay null when absent;
        // putOptional then leaves them out of the query.
        operType = (String)parameters.get( OPER_TYPE_KEY );
        operCode = (String)parameters.get( OPER_CODE_KEY );

        payDocCipher = (String)parameters.get( PAY_DOC_CIPHER_KEY );
        payDocNum = (String)parameters.get( PAY_DOC_NUM_KEY );
        payDocDate = (String)parameters.get( PAY_DOC_DATE_KEY );
        corrAcc = (String)parameters.get( CORR_ACC_KEY );
        corrBankBic = (String)parameters.get( CORR_BANK_BIC_KEY );

        //для поиска смеского Документа
        parentDocNum = (String)parameters.get( PARENT_DOC_NUM_KEY );
        if( StringUtils.isEmpty( parentDocNum ) )
        {
            throw new RuntimeException( "Отсутствует номер документа, для которого запрашиваются частичные погашения" );
        }
        String parentDocDateStr = (String)parameters.get( PARENT_DOC_DATE_KEY );
        if( StringUtils.isEmpty( parentDocDateStr ) )
        {
            throw new RuntimeException( "Отсутствует дата документа, для которого запрашиваются частичные погашения" );
        }
        try
        {
            // The date text must match DateUtils.getDateFormat(); a ParseException is rethrown as
            // a RuntimeException carrying the bad text and the cause.
            parentDocDate = DateUtils.getDateFormat().parse( parentDocDateStr );
        }
        catch( ParseException e )
        {
            throw new RuntimeException( "Неверный формат даты документа, " +
                "для которого запрашиваются частичные погашения: " + parentDocDateStr, e );
        }
        String parentDocSumStr = (String)parameters.get( PARENT_DOC_SUM_KEY );
        if( StringUtils.isEmpty( parentDocSumStr ) )
        {
            throw new RuntimeException( "Отсутствует сумма документа, для которого запрашиваются частичные погашения" );
        }
        try
        {
            // Plain decimal text such as "1500.50" gives a BigDecimal of 1500.50. Text such as
            // "1500,50" throws NumberFormatException, which is rethrown with the text.
            parentDocSum = new BigDecimal( parentDocSumStr );
        }
        catch( NumberFormatException e )
        {
            throw new RuntimeException( "Неверный формат суммы документа: " + parentDocSumStr, e );
        }
        parentDocPayerName = (String)parameters.get( PARENT_DOC_PAYER_NAME_KEY );
    }


    protected Map getParameters()
    {
        // A new map is built on every call from the current field values.
        Map params = new HashMap();
        params.put( "P_NUM_DOC", parentDocNum );
        params.put( "P_DATE_DOC", parentDocDate );
        params.put( "P_DOC_SUM", parentDocSum );
        params.put( "P_PAYER_NAME", parentDocPayerName );
        return params;
    }


    protected Properties getQueryProperties()
    {
        Properties properties = new Properties();
        properties.put( "TYPE", "doc/extract" );
	      properties.put( "IS_EXT_ACCOUNT", Boolean.FALSE.toString() );

        // bic and account are put directly because prepareData rejects them when empty; a null
        // value here would make Properties.put throw NullPointerException.
        properties.put( BIC_KEY, bankBic );
        properties.put( ACCOUNT_KEY, account );
        putOptional( properties, "OPER_TYPE", operType );
        putOptional( properties, "OPER_CODE", operCode );
        putOptional( properties, "CORR_BANK_BIC", corrBankBic );
        putOptional( properties, "CORR_ACC", corrAcc );
        putOptional( properties, "PAY_DOC_CIPHER", payDocCipher );
        putOptional( properties, "PAY_DOC_DATE", payDocDate );
        putOptional( properties, "PAY_DOC_NUM", payDocNum );
        properties.put( "SORTING_ORDER", "+NPP" );
        properties.put( "FORMAT", "partial" );
        return properties;
    }


    /**
     * Properties is a Hashtable, which rejects null values, so absent optional entries are
     * skipped; an empty string is still stored.
     */
    private static void putOptional( Properties properties, String key, String value )
    {
        if( value != null )
        {
            properties.put( key, value );
        }
    }
}
