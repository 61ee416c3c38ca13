package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Возвращает информацию о кросс курсах валют банка на определенную дату.
 */
public class GetBankCrossRatesInfo implements RequestHandler {
	public static final String BANK_CURRENCY_RATES = "bank_currency_rates";

	/** Подпараметры запроса */
	public static final String DATE = "DATE";
	public static final String BRANCH_ID = "BRANCH_ID";

	public static final String HEADER_DATE = "DATE";

	@Override
    public boolean isReadOnly() {
		return true;
	}

	@Override
    public Response invoke(Request req) throws SinkerException {
		RequestParam param = req.param;
		// client dao
		IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");
		// iBank dao
		IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");
		// запрашиваем данные по валютам
		ListResponse response = loadBankCrossRates(clientDao, ibankDao, param);

		// Оформляем ответное сообщение
		return new Response(req.uid, response, "object");
	}

	private ListResponse loadBankCrossRates(IJeevesDao clientDao,
			IJeevesDao ibankDao, RequestParam param) throws SinkerException {
		ListResponse containerResp;
		// Получаем информацию о банковских курсах валют
		try {
			List<BankCrossRateInfo> bankCrossRates = loadBankCrossRatesInfo(
					clientDao, ibankDao, param.getProperty(BRANCH_ID),
					param.getProperty(DATE));
			// возвращаем результат
			containerResp = getList(ibankDao, bankCrossRates);
		} catch (CountersException ce) {
			throw new SinkerException(
					4,
					"Невозможно получить информацию о курсах валют банка", ce);
		}
		return containerResp;
	}


    /**
     * Загружает список кроссовых курсов валют, соответствующих указанным параметрам
     * @param clientDao dao клиента
     * @param ibankDao dao системы
     * @param branchId id банка
     * @param date дата актуальности курсов
     */
    public List<BankCrossRateInfo> loadBankCrossRatesInfo( IJeevesDao clientDao, IJeevesDao ibankDao, String branchId, String date ) throws SinkerException, CountersException {
        // проверка даты
        if( date == null ) {
            date = DateUtils.formatDate( new Date() );
        }
        // Получаем идентификатор группы клиента
        Long clientCategoryId = getClientCategoryId( clientDao );
        // Получаем даты обновления курсов для отдельной группы клиентов и для всех клиентов
        Date branchRateDate = getLastBankRateDate( clientDao, branchId, date, 0L );
        Date customerRateDate = null;
        if ( !clientCategoryId.equals( 0L ) ) {
            customerRateDate = getLastBankRateDate( clientDao, branchId, date, clientCategoryId );
        }
        // проверяем даты и выбираем каким курсом руководствоваться
        if ( (branchRateDate == null) && (customerRateDate == null) ) {
            String errorMessage = MessageFormat.format( "Для банка {0} отсутствуют курсы валют", ibankDao.findExistBankBic( branchId ).name );
            throw new SinkerException( 4 , errorMessage );
        }
        // признак выбора курса по категории клиента
        boolean byCustomer = ( ( customerRateDate != null ) && ( ( branchRateDate == null ) || ( !customerRateDate.before( branchRateDate ) ) ) );
        // Получаем список курсов валют
        List<BankCrossRateInfo> bankCrossRates = clientDao.listBankCrossRateInfo( new Long( branchId ), byCustomer ? clientCategoryId : 0L
            , byCustomer ? customerRateDate : branchRateDate  );
        if ( bankCrossRates.isEmpty() ) {
             String errorMessage = MessageFormat.format( "Для банка {0} отсутствуют курсы валют", ibankDao.findExistBankBic( branchId ).name );
             throw new SinkerException( 4 , errorMessage );
        }
        // возвращаем результат
        return bankCrossRates;
    }

	/**
	 * Возвращает упаковку списка кроссовых курсов валют для отправки клиенту
	 *
	 * @param dao dao системыы
	 * @param bankCrossRates список курсов валют банка
	 * @return контейнер с курсами кросс-валют
	 */
	private ListResponse<Map<String, String>> getList(IJeevesDao dao, List<BankCrossRateInfo> bankCrossRates) throws CountersException, SinkerException {
        List<Map<String, String>> crossRates = new ArrayList<Map<String, String>>();

        SimpleDateFormat sdf = DateUtils.getSDF();
        NumberFormat nf = NumberUtils.getFormat( 10 );

        for ( BankCrossRateInfo bcr : bankCrossRates ) {
             Map<String, String> cr = new HashMap<String, String>();
             cr.put("BI", Long.toString( bcr.branchId));
             cr.put("CCI", bcr.clientCategoryId == 0L ? "" : Long.toString( bcr.clientCategoryId ));
             cr.put("RD", sdf.format( bcr.rateDate ));
             cr.put("R", nf.format( bcr.rate ));
             cr.put("CF", bcr.currencyFrom);
             cr.put("CT", bcr.currencyTo);
             cr.put("NF", Integer.toString( bcr.nominalFrom));
             cr.put("NT", Integer.toString( bcr.nominalTo));
             cr.put("C", getCurrencyNameFromCode(dao, bcr.currencyFrom) + " / " + getCurrencyNameFromCode(dao, bcr.currencyTo));
             cr.put("N", cr.get("NF") + " / " + cr.get("NT"));
             crossRates.add( cr );
        }
        Map<String, String> header = new HashMap<String, String>();
        header.put( "CT", "doc/bank_cross_rates" );
        if( crossRates.isEmpty() == false ) {
            header.put( HEADER_DATE, crossRates.get( 0 ).get( "RD" ) );
        }
        
        return new ListResponse<>(ResponseType.list, header, crossRates);
	}

    /**
     * Возвращаяет последнюю дату обнавления курсов валют
     * @param dao dao
     * @param branchId идентификатор банка
     * @param date дата
     * @param clientCategory идентификатор групы клиентов
     */
    private Date getLastBankRateDate( IJeevesDao dao, String branchId, String date
            , Long clientCategory ) throws CountersException {
        List<BankCrossRateInfo> bankRateDateList = dao.listBankCrossRateInfoSortByRateDate( new Long(branchId),  clientCategory
            , DateUtils.parseDate( date ) );
        Date bankRateDate = null;
        if ( !bankRateDateList.isEmpty() ) {
            bankRateDate = bankRateDateList.get( 0 ).rateDate;
        }
        return bankRateDate;
    }

	/**
	 * Возвращяет название валюты по iso коду
	 *
	 * @param dao dao системы
	 * @param code код валюты
	 */
    public String getCurrencyNameFromCode(IJeevesDao dao, String code) throws CountersException, SinkerException {
        CurrencyInfo ci = dao.loadCurrencyInfoByIsoCode( code );
        if (ci != null) {
            return ci.name;
        } else {
            String busiErrMsg = "Невозможно получить информацию о курсах валют банка";
            throw new SinkerException(4, busiErrMsg);
        }
    }

	/**
	 * Возвращает идентификатор группы клиента
	 *
	 * @param dao dao клиента
	 */
	private Long getClientCategoryId(IJeevesDao dao) throws CountersException {
		String clientCategoryStr = dao.getClientProperty("GROUP_ID");
        Long clientCategory = 0L;
        if (clientCategoryStr != null) {
            clientCategory = new Long(clientCategoryStr);
		}
		return clientCategory;
	}

}
