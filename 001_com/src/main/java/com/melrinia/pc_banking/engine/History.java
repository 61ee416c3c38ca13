package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Класс представляет собой строку истории документа
 */
public class History {

    // дата формата, используемая в связи с истории
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    // идентификатор ключа
    private String keyId;
    // время подписи документа
    private Date actionTime;
    // группа полписи
    private int signGroup;
    // владелец ключа
    private String keyOwner;
    // состояние документа
    private Status status;
    // тип действия
    private ActionType actionType;
    // сообшение к действию
    private String motive;
    // тип субъекта
    private int subjectType;

    /**
     * Конструктор по умолчанию.
     */
    public History() {
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setActionTime(Date actionTime) {
        this.actionTime = actionTime;
    }

    public void setSignGroup(int signGroup) {
        this.signGroup = signGroup;
    }

    public void setKeyOwner(String keyOwner) {
        this.keyOwner = keyOwner;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public void setMotive(String motive) {
        this.motive = motive;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(int subjectType) {
        this.subjectType = subjectType;
    }

    /**
     * Метод генерирует строку аттрибута-истории документа
     * (поля, разделенные табуляцией, без данных о ключе).
     * @return аттрибут-история
     */
    public String generateDocsHistory() {
        StringBuilder res = new StringBuilder();

        // The document history never carries key id, sign group or key owner; their keys are
        // written empty to keep field positions.
        res.append("0="); // идентификатор ключа (не заполняется)
        res.append('\t');
        res.append("1="); // время действия
        if(actionTime != null) {
            res.append("@").append(sdf.format(actionTime));
        }
        res.append('\t');
        res.append("2="); // группа подписи (не заполняется)
        res.append('\t');
        res.append("3="); // владелец ключа (не заполняется)
        res.append('\t');
        res.append("4="); // состояние документа после действия над ним
        // A null status prints as the text "null".
        res.append(status).append('\t');
        res.append("5="); // сообщение, связанное с действием над документом
        if(motive != null) {
            res.append(motive);
        }
        res.append('\t');
        res.append("6="); // информация о выполнненном действии
        if(actionType != null) {
            res.append(actionType);
        }
        res.append('\t');

        return res.toString();
    }

    /**
     * Builds one signature history line: seven key=value fields separated by tabs, with no
     * trailing tab after field 6.
     */
    public String generateSignHistory() {
        StringBuilder res = new StringBuilder();

        res.append("0="); // идентификатор ключа
        if(keyId != null) {
            res.append(keyId);
        }
        res.append('\t');
        res.append("1="); // время подписи документа
        if(actionTime != null) {
            res.append("@").append(sdf.format(actionTime));
        }
        res.append('\t');
        // The sign group is always written; an unset group prints as 0.
        res.append("2=").append(signGroup).append('\t');  // код группы, по которой выполнена подпись
        res.append("3="); // владелец ключа
        if(keyOwner != null) {
            res.append(keyOwner);
        }
        res.append('\t');
        res.append("4=").append(status).append('\t'); // код статуса документа после подписи или до неё
        res.append("5="); // сообщение, связанное с действием над документом
        if(motive != null) {
            res.append(motive);
        }
        res.append('\t');
        // Unlike in the document history, a null action type prints as "null".
        res.append("6=").append(actionType); // информация о выполнненном действии

        return res.toString();
    }


    /**
     * Генерирует строку для сохранения дополнительной информации
     *
     * @return информация о подписи
     */
    public String generateAdditionalSignInfo() {
        // Builds signature details as newline-separated key=value lines: tp, g, o, t, i and pr.
        StringBuilder res = new StringBuilder();
        res.append("tp=");
        // способ подписи
        switch(actionType) {
            case SIGN:
                res.append("sign");
                break;
            case EXECUTE_AND_SIGN:
                res.append("execute_and_sign");
                break;
            case EXPORT_AND_SIGN:
                res.append("export_and_sign");
                break;
            case OTP_CONFIRM:
                res.append("otp");
                break;
            case MTP_CONFIRM:
                res.append("mtp");
                break;
            case TAN_CONFIRM:
                res.append("tan");
                break;
            case MAC_CONFIRM:
                res.append("mac");
                break;
            case DELIVERY_AND_SIGN:
                // DELIVERY_AND_SIGN is written as "dispose_and_sign".
                res.append("dispose_and_sign");
                break;
            default:
                res.append("none");
                break;
        }
        res.append('\n');
        res.append("g=").append(signGroup).append("\n"); // группа ключа
        // The owner and key id are written even when null, giving the text "null".
        res.append("o=").append(keyOwner).append("\n"); // владелец ключа
        res.append("t=");
        if(actionTime != null) {
            // A present time gets both "@" and a tab before the line's newline.
            res.append("@").append(sdf.format(actionTime)).append('\t');
        }
        res.append("\n");
        res.append("i="); // идентификатор ключа
        res.append(keyId);
        res.append("\n");
        res.append("pr="); // тип субъекта
        res.append(subjectType);

        return res.toString();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("[");
        res.append("keyId=").append(keyId).append(";");
        res.append("actionTime=").append(actionTime).append(";");
        res.append("signGroup=").append(signGroup).append(";");
        res.append("keyOwner=").append(keyOwner).append(";");
        res.append("stateCode=").append(status).append(";");
        res.append("actionCode=").append(actionType).append(";");
        // No separator follows the motive, so the subject type runs straight on after it.
        res.append("motive=").append(motive);
        res.append("subjectType=").append(subjectType);
        res.append("]");
        return res.toString();
    }
}
