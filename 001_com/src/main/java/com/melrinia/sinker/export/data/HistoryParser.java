package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Конвертер истории между клиентом и IBank2.
 *
 */
public class HistoryParser {

    private static final int RECORD_FIELD_SPLIT_LIMIT = 2;

    private HistoryParser() {
    }
    /**
     * Преобразовывет строку с историей возвращаемую клиентом в класс описывающий историю в сущности продукта.
     * history - Строка в формате
     * [номер_поля=значение]\t[номер_поля=значение]
     * Где каждое значение поля, кроме HISTORY, кодируется как [номер_поля=значение]
     * 0	IB2 Идентификатор ключа подписи. В случае КриптоПро	Целое
     * 1	IB2 Время выполнения действия. В виде строкового преобразования java.text.SimpleDateFormat шаблона dd.MM.yyyy HH:mm	Строка в формате SimpleDateFormat
     * 2	IB2	Число	Уровень подписи
     * 3	IB2	Строка	ФИО подписанта
     * 4	IB2	Число	Код статуса документа из com.melrinia.sinker.core.document.Status
     * 5	IB2	Строка	Описание документа
     * 6	IB2	Число	Тип действия. IHistoryListener.ACTION_CREATE, IHistoryListener.ACTION_CHANGE_STATUS
     * 7	IB2	Число	Тип подписанта. IHistoryListener.SIGNER_BANK
     * 8	IB2	Строка	Должность подписанта.
     * 9	IB2	Строка	Логин подписанта
     * Назначение полей описано в IHistoryListener
     *
     * @param history первоначальное состояние истории документа
     * @return объект описывающий историю конкретного документа на основании первоначального состояния (null если на входе null)
     */
    public static InfHistory parseHistory(String history) {
        if(history == null) {
            return null;
        }

        List<InfHistoryRecord> records = new ArrayList<>();
        for(String recordString : history.split("\\n")) {
            recordString = recordString.trim();
            int signlevel = 0;
            int siggerType = 0;
            String keyID = null;
            java.util.Date actionDateTime = null;
            InfStatus state = null;
            String state_comment = null;
            String sigger = null;
            String siggerPosition = null;
            int actionCode = 0;
            String siggerLogin = null;

            for(String recordFieldString : recordString.split("\\t")) {
                recordFieldString = recordFieldString.trim();
                String[] split = recordFieldString.split("=", RECORD_FIELD_SPLIT_LIMIT);
                // A field without "=" or with an empty value leaves the default in place.
                if(split.length > 1 && !split[1].isEmpty()) {
                    Integer fieldNumber = Integer.parseInt(split[0].trim());
                    String value = split[1].trim();
                    // Unknown field numbers are ignored; numeric fields throw on non-integer text.
                    switch(fieldNumber) {
                        case 0:
                            keyID = value;
                            break;
                        case 1:
                            // время передаётся первым символом @, если присутствует, то его надо убрать.
                            if(value.startsWith("@")){
                                value = value.substring(1);
                            }
                            SimpleDateFormat sdf =  new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            try {
                                // An unparseable time leaves actionDateTime null instead of
                                // failing the whole history.
                                actionDateTime = sdf.parse(value);
                            } catch (ParseException e) {
                                //Не будем полностью пересоздавать поле с историей, а просто проигнорируем
                            }
                            break;
                        case 2:
                            signlevel = Integer.parseInt(value);
                            break;
                        case 3:
                            sigger = value;
                            break;
                        case 4:
                            state = InfStatus.get(Status.valueOf(Integer.parseInt(value)));
                            break;
                        case 5:
                            state_comment = value;
                            break;
                        case 6:
                            actionCode = Integer.parseInt(value);
                            break;
                        case 7:
                            siggerType = Integer.parseInt(value);
                            break;
                        case 8:
                            siggerPosition = value;
                            break;
                        case 9:
                            siggerLogin = value;
                            break;
                    }
                }
            }
            InfHistoryRecord record = new InfHistoryRecord(signlevel, siggerType, keyID, actionDateTime, state, state_comment, sigger, siggerPosition, actionCode, siggerLogin);
            records.add(record);
        }
        return new InfHistory(records);
    }

    /**
     * Выполняет обратное преобразование к parseHistory
     * @param infHistory история документа в формате IBank2
     * @return строка история документа в формате клиента
     */
    public static String formatHistory(InfHistory infHistory) {
        StringBuilder history = new StringBuilder();
        List<InfHistoryRecord> l = infHistory.getRecordList();
        for (int i = 0; i < l.size(); i++) {
            if (i != 0) {
                history.append('\n');
            }
            appendRecord(l.get(i), history);
        }
        return history.toString();
    }

    private static void appendRecord(InfHistoryRecord infHistoryRecord, StringBuilder history) {
        history.append("0=");
        if (infHistoryRecord.getKeyId()!= null) {
            history.append(infHistoryRecord.getKeyId());
        }
        history.append('\t');
        history.append("1=");
        if (infHistoryRecord.getActionTime() != null) {
            // Time is written with DateUtils.getTSDF, which must match the "dd.MM.yyyy HH:mm"
            // pattern parseHistory reads back.
            history.append(DateUtils.getTSDF().format(infHistoryRecord.getActionTime()));
        }
        history.append('\t');

        history.append("2=").append(infHistoryRecord.getSignLevel()).append('\t');

        history.append("3=");
        if (infHistoryRecord.getSubjectName()!= null) {
            history.append(infHistoryRecord.getSubjectName());
        }
        history.append('\t');

        // getStateCode must not be null here, unlike the text fields.
        history.append("4=").append(infHistoryRecord.getStateCode().intValue()).append('\t');

        history.append("5=");
        if (infHistoryRecord.getDescription()!= null) {
            history.append(infHistoryRecord.getDescription());
        }
        history.append('\t');

        history.append("6=").append(infHistoryRecord.getActionCode());
        history.append('\t');

        history.append("7=").append(infHistoryRecord.getSubjectType());
        history.append('\t');

        history.append("8=");
        if (infHistoryRecord.getSubjectPosition()!= null) {
            history.append(infHistoryRecord.getSubjectPosition());
        }

        history.append('\t');
        history.append("9=");
        if (infHistoryRecord.getSubjectLogin() != null) {
            history.append(infHistoryRecord.getSubjectLogin());
        }
    }
}
