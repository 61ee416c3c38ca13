package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Заполняет данные для печати заявления на валютный аккредитив.
 */
public class AbsolutCurrencyAccreditivContentPreparer implements IUserDataContentPreparer
{
    /**
     * @inheritDoc
     */
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params)
    {
        // The check-box texts are put first; every later key is separate, so the order of the puts
        // after this does not matter.
        prepareCheckBoxes(document, params);

        // Срок действия
        params.put("EXPIRATION_PERIOD_INFO", getExpirationPeriodInfo(document));

        // Способ исполнения
        params.put("EXECUTION_METHOD_INFO", getExecutionMethodInfo(document));

        // Поставка
        params.put("DELIVERY", getDelivery(document));

        // Обнаружение
        params.put("DISCOVERY_INFO", getDiscoveryInfo(document));

        // Гарантия
        params.put("GUARANTEE", getGuarantee(service, document));

        // Данные паспорта сделки
        params.put("BARGAIN_PASSPORT_INFO", getBargainPassportInfo(document));

        params.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(service, (BigDecimal) document.get("AMOUNT"),
                (String) document.get("CURRENCY"), false));
    }

    /**
     * @inheritDoc
     */
    public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> params)
    {
        // Сумма прописью с валютой
        params.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(service, (BigDecimal) params.get("AMOUNT"),
                (String) params.get("CURRENCY"), false));
    }

    /**
     * Заполняет боксы - флажки на форме.
     *
     * @param params ассоциативный массив в который будут занесены данные.
     */
    private void prepareCheckBoxes(InfExportDocument document, Map<String, Object> params)
    {
        // Документарный аккредитив
        String[][] allBoxes =
        {
            // Безотзывный, отзывный
            {"IRREVOCABLE_ACCREDITIV", "безотзывный", "отзывный"},

            // Подтвержденный, неподтвержденный
            {"CONFIRMED_ACCREDITIV", "подтвержденный", "неподтвержденный"},

            // Трансферабельный, нетрансферабельный
            {"TRANSFERABLE_ACCREDITIV", "трансферабельный", "нетрансферабельный"},
        };

        for (String[] arr : allBoxes)
        {
            // A box counts as set only when the value is exactly "1"; null or any other value
            // gives the second (negative) wording.
            params.put(arr[0] + "_TEXT", getCheckBoxText(document, "1", arr[0], arr[1], arr[2]));
        }

        // Тип коносамента
        params.put("BL_TYPE" + "_TEXT", getBLTypeInfo(document));

        // Другие флажки

        String checkBoxSuffix = "_CHECK_BOX";
        // Each name here is both the document field and the prefix of the output key, so a rename
        // must change the form template too.
        List<String> boxes = Arrays.asList("INVOICE", "BILL_OF_LADING", "TRANSPORT_DOC", "AVIA_BL",
                "RY_BL", "AUTO_BL", "QUALITY_CERTIFICATE_CHECK", "ORIGIN_CERTIFICATE_CHECK",
                "SANITARY_CERTIFICATE_CHECK", "PACKING_LIST_CHECK", "INSURANCE", "ACCEPT_OLD_DOCS",
                "TRANSFER", "CHARGE_OFF");

        for (String doc : boxes)
        {
            params.put(doc + checkBoxSuffix, getCheckBoxState(document, "1", doc));
        }

        // Тип аккредитива

        params.put("ACCREDITIV_TYPE" + checkBoxSuffix, getCheckBoxState(document,
                "stand-by аккредитив", "ACCREDITIV_TYPE"));
    }

    /**
     * Определеятет состояние флага по его именни и значению.
     *
     * @param expectedFlagValue значени при котором галочка должна быть проставлена
     * @param flagName имя флага
     * @return графическое представление состояния флага.
     */
    private String getCheckBoxState(InfExportDocument document, String expectedFlagValue, String flagName)
    {
        return getCheckBoxText(document, expectedFlagValue, flagName, "[X]", "[  ]");
    }

    private String getCheckBoxText(InfExportDocument document, String expectedFlagValue, String flagName,
                                   String trueValue, String falseValue)
    {
        // Calling equals on the expected value keeps a missing (null) field from throwing; it
        // simply yields falseValue.
        return expectedFlagValue.equals(document.getValueByName(flagName)) ? trueValue : falseValue;
    }

    /**
     * Возвращает общую информацию о коносаментах.
     *
     * @return общую информацию о коносаментах..
     */
    private String getBLTypeInfo(InfExportDocument document)
    {
        StringBuilder sb = new StringBuilder();

        // Тип коносамента
        sb.append(Util.trimToEmpty(document.getValueByName("BL_TYPE")));
        sb.append(" из ");
        // Количество оригиналов
        sb.append(Util.trimToEmpty(document.getValueByName("ORIGINAL_BL_TYPE_QUANT")));
        sb.append(" оригиналов и ");
        // Количество экземпляров
        sb.append(Util.trimToEmpty(document.getValueByName("DUPLICATE_BL_TYPE_QUANT")));
        sb.append(" экз. копий чистых бортовых коносаментов, выписанных по приказу ");
        // Номер приказа
        sb.append(Util.trimToEmpty(document.getValueByName("ORDER_NUM")));

        // Если пометка не "см. ниже", вывести "с пометкой" и её текст, если он задан
        String note = document.getValueByName("ORDER_NOTE");
        // The comparison ignores case, and a null note is not equal to "см. ниже", so a missing
        // note still prints " с пометкой" with no quoted text.
        if (!"см. ниже".equalsIgnoreCase(note))
        {
            sb.append(" с пометкой");

            if (note != null)
            {
                sb.append(" \"").append(note).append("\"");
            }
        }

        // Завершающая точка
        sb.append(".");

        // Собираем
        return sb.toString();
    }

    /**
     * Собирает часть "Срок действия" из полей дата и страна.
     *
     * @return сформированную строку.
     */
    private String getExpirationPeriodInfo(InfExportDocument document)
    {
        StringBuilder expirationPeriodInfo = new StringBuilder();
        String dateKey = "EXPIRATION_PERIOD";

        // Дата
        String zeroDate = document.getValueByName(dateKey);
        Date date = (Date) document.get("EXPIRATION_DATE");
        // With "указанная дата" but no EXPIRATION_DATE, nothing is written for the date and the
        // result starts with ", ".
        if ("указанная дата".equalsIgnoreCase(zeroDate))
        {
            if (date != null)
            {
                expirationPeriodInfo.append(DateExportUtils.date2Verbal(date, DateExportUtils.QuoteType.SIMPLE_QUOTES,
                        true));
            }
        }
        else
        {
            // Any other choice is copied as is; a null value is appended as the text "null".
            expirationPeriodInfo.append(zeroDate);
        }

        // Страна
        expirationPeriodInfo.append(", ").append(Util.trimToEmpty(document.getValueByName("EXPIRATION_COUNTRY")));

        // Собираем
        return expirationPeriodInfo.toString();
    }

    /**
     * Возвращает строку для поля "Способ исполнения".
     *
     * @return строку для поля "Способ исполнения".
     */
    private String getExecutionMethodInfo(InfExportDocument document)
    {
        String pay = document.getValueByName("EXECUTION_METHOD");
        // StringBuilder(String) throws NullPointerException when EXECUTION_METHOD is missing, so
        // this field must always be filled.
        StringBuilder sb = new StringBuilder(pay);

        // For any method other than payment on presentation, the free-text EXECUTION_METHOD_OTHER
        // follows after ". ", even when it is empty.
        if (!"оплаты по предъявлению".equalsIgnoreCase(pay))
        {
            sb.append(". ").append(Util.trimToEmpty(document.getValueByName("EXECUTION_METHOD_OTHER")));
        }

        return sb.toString();
    }

    /**
     * Возвращает строку для поля "Поставка".
     *
     * @return строку для поля "Поставка".
     */
    private String getDelivery(InfExportDocument document)
    {
        String deliveryTerms = document.getValueByName("DELIVERY_TERMS");
        String other = document.getValueByName("DELIVERY_TERMS_OTHER");

        // DELIVERY_TERMS_OTHER может быть пустым

        if (Util.isEmpty(other))
        {
            // When DELIVERY_TERMS_OTHER is empty only the main terms are returned, so no dangling
            // "; " is printed.
            return deliveryTerms;
        }
        else
        {
            return deliveryTerms + "; " + other;
        }
    }

    /**
     * Возвращает строку для поля "Обнаружение".
     *
     * @return строку для поля "Обнаружение".
     */
    private String getDiscoveryInfo(InfExportDocument document)
    {
        String discovery = document.getValueByName("DISCOVERY");

        // switch on a String throws NullPointerException when DISCOVERY is missing; the case
        // labels must match the stored text exactly, including case.
        switch (discovery)
        {
            case "см. ниже":

                return document.getValueByName("DISCOVERY_OTHER");

            case "дн. после выписки трансп. документов, но в пределах срока действия аккредитива":

                StringBuilder sb = new StringBuilder();

                sb.append("Документы должны быть представлены в течение ");
                // DISCOVERY_PERIOD is appended unchecked; a missing value prints as "null".
                sb.append(document.getValueByName("DISCOVERY_PERIOD"));
                sb.append(" дней после выписки транспортных документов, но в пределах срока действия аккредитива");

                return sb.toString();

            default:

                return discovery;
        }
    }

    /**
     * Единообразное оформление части формы по поводу гарантии.
     *
     * @return строку для блока "Гарантия".
     */
    private String getGuarantee(IExportService service, InfExportDocument document)
    {
        /*

            Дата документа                          Параметр
            Не раньше 01.07.2007                    UCP600
            Раньше 01.07.2007                       UCP500

        */

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        StringBuilder guarantee = new StringBuilder();

        guarantee.append("Аккредитив подчиняется Унифицированным Правилам и Обычаям для документарных " +
                                  "аккредитивов ");

        try
        {
            // DATE_DOC must be dd.MM.yyyy; a null value makes parse throw NullPointerException,
            // which the ParseException handler does not catch.
            Date realCreationDate = format.parse(document.getValueByName("DATE_DOC"));
            Date firstLineDate =  format.parse("01.07.2007");

            // The boundary day itself counts as the new edition: 01.07.2007 gives UCP 600,
            // 30.06.2007 gives UCP 500.
            boolean firstLine = realCreationDate.before(firstLineDate);

            if (firstLine)
            {
                guarantee.append("(редакция 1993 г.), публикация МТП No.500.");
            }
            else
            {
                guarantee.append("(редакция 2007 г.), публикация МТП No.600.");
            }

            guarantee.append(" Мы гарантируем оплату всех Ваших издержек, которые могут возникнуть " +
                    "в результате неверной, неразборчивой или неоднозначно толкуемой информации, которую мы указали выше.");
        }
        catch (ParseException e)
        {
            throw service.createException("Неверный формат даты документа", e);
        }

        return guarantee.toString();
    }

    /**
     * Возвращает строку для поля "Данные паспорта сделки".
     *
     * @return строку для поля "Данные паспорта сделки".
     */
    private String getBargainPassportInfo(InfExportDocument document)
    {
        // Части номера паспорта сделки через "/" (пустые заменяются пробелами), затем дата

        StringBuilder sb = new StringBuilder();

        // The blank fills keep the printed number the same width when a part is absent, e.g. all
        // parts empty gives 18, 9, 9, 3 and 3 spaces between slashes.
        sb.append(Util.defaultIfEmpty(document.getValueByName("BP_1"), "                  "));
        sb.append("/");

        sb.append(Util.defaultIfEmpty(document.getValueByName("BP_2"), "         "));
        sb.append("/");

        sb.append(Util.defaultIfEmpty(document.getValueByName("BP_3"), "         "));
        sb.append("/");

        sb.append(Util.defaultIfEmpty(document.getValueByName("BP_4"), "   "));
        sb.append("/");

        sb.append(Util.defaultIfEmpty(document.getValueByName("BP_5"), "   "));
        // A slash also follows the last part, so the date appears as "/ от <date>".
        sb.append("/");

        sb.append(" от ");
        sb.append(Util.trimToEmpty(document.getValueByName("BP_DATE")));

        return sb.toString();
   }
}
