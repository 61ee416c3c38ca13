/*
 * Holds the design-time settings of a bank stamp report element as eight expression strings, one
 * per stamp field. Each string lives both as a bean property and as a JRDesignExpression in the
 * inherited fieldExpressions map, under an upper-case key. The no-argument constructor fills every
 * property from PrintTextUtils.bankDataField and then builds that map with collectExpressions. The
 * copy constructor instead copies the properties and re-creates each stored expression through the
 * given JRBaseObjectFactory. Every setter reports its old and new value to the inherited event
 * support under the matching property-name constant, and the XML writer writes those same eight
 * names back out as attributes.
 */
package com.melrinia.ibank.export.components.physicalbankstamp;

import com.melrinia.ibank.export.components.AbstractComponent;
import com.melrinia.ibank.export.PrintTextUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

/**
 * Штамп физической печати и подписи банка.
 */
public class PhysicalBankStampComponent extends AbstractComponent implements Serializable {
    /* Атрибуты элемента и их имена */
    public static final String BANK_NAME_PROPERTY = "bankName"; //Наименование банка
    public static final String OWNER_KEY_INF_PROPERTY = "ownerKeyInf"; //Инфсторка владельца ключа
    public static final String BANK_BIC_PROPERTY = "bankBic"; //БИК банка
    public static final String BANK_ACC_PROPERTY = "bankAcc"; //К/С банка
    public static final String STAMP_DATE_PROPERTY = "stampDate"; //Дата на штампе
    public static final String STAMP_STATUS_PROPERTY = "stampStatus"; //Статус операции, для подформы
    public static final String STAMPS_CUSTOM_STATUS_PROPERTY = "stampCustomStatus"; //Переопределенный статус штампа
    public static final String SIGN_TYPE_PROPERTY = "signType"; //Тип подписи

    /* Поля */
    private String bankName;
    /**
     * Each field holds expression text, not a printed value; the fill component evaluates the
     * JRDesignExpression built from it at fill time.
     */
    private String stampStatus;
    private String stampCustomStatus;
    private String ownerKeyInf;
    private String stampDate;
    private String bankBic;
    private String bankAcc;
    private String signType;

    /**
     * Создаем экземпляр с выражениями полей по умолчанию.
     */
    public PhysicalBankStampComponent() {
        // The setters fire change events here, so the inherited event support must already be
        // usable while the constructor runs.
        setBankName(PrintTextUtils.bankDataField("BANK_NAME"));
        setStampStatus(PrintTextUtils.bankDataField("STAMP_STATUS"));
        setStampCustomStatus(PrintTextUtils.bankDataField("STAMP_CUSTOM_STATUS"));
        setOwnerKeyInf(PrintTextUtils.bankDataField("OWNER_KEY_INF"));
        setStampDate(PrintTextUtils.bankDataField("STAMP_DATE"));
        setBankBic(PrintTextUtils.bankDataField("BANK_BIC"));
        setBankAcc(PrintTextUtils.bankDataField("BANK_ACC"));
        setSignType(PrintTextUtils.bankDataField("SIGN_TYPE"));

        // Must run after the setters because collectExpressions reads the fields; called earlier,
        // it would build every expression from null text.
        collectExpressions();
    }

    /**
     * Конструктор копирования.
     *
     * @param component другой элемент.
     */
    public PhysicalBankStampComponent(PhysicalBankStampComponent component, JRBaseObjectFactory factory) {
        // Only the expression text is copied here; the compiled expressions come from the loop
        // below.
        setBankName(component.getBankName());
        setStampStatus(component.getStampStatus());
        setStampCustomStatus(component.getStampCustomStatus());
        setOwnerKeyInf(component.getOwnerKeyInf());
        setStampDate(component.getStampDate());
        setBankBic(component.getBankBic());
        setBankAcc(component.getBankAcc());
        setSignType(component.getSignType());

        /*Копируем все вычисляемые выражения полей*/
        for (Map.Entry<String, JRExpression> e : (Set<Map.Entry<String, JRExpression>>) component.getFieldExpressions().entrySet()) {
            // Each expression goes through the factory instead of being shared, and
            // collectExpressions is not called, so the copy's map mirrors the source's map key for
            // key.
            this.fieldExpressions.put(e.getKey(), factory.getExpression(e.getValue()));
        }
    }

    public String getBankName() {
        return bankName;
    }

    /**
     * The old value is saved before assignment so listeners receive both values. The setter does
     * not touch fieldExpressions, so a change made after construction reaches the fill stage only
     * when collectExpressions runs again.
     */
    public void setBankName(String bankName) {
        String oldValue = this.bankName;
        this.bankName = bankName;
        getEventSupport().firePropertyChange(BANK_NAME_PROPERTY, oldValue, this.bankName);
    }

    public String getStampStatus() {
        return stampStatus;
    }

    public void setStampStatus(String stampStatus) {
        String oldValue = this.stampStatus;
        this.stampStatus = stampStatus;
        getEventSupport().firePropertyChange(STAMP_STATUS_PROPERTY, oldValue, this.stampStatus);
    }

    public String getStampCustomStatus() {
        return stampCustomStatus;
    }

    /**
     * Package-private, unlike the other setters, so only code in this package can change the
     * custom status.
     */
    void setStampCustomStatus(String stampCustomStatus) {
        String oldValue = this.stampCustomStatus;
        this.stampCustomStatus = stampCustomStatus;
        getEventSupport().firePropertyChange(STAMPS_CUSTOM_STATUS_PROPERTY, oldValue, this.stampCustomStatus);
    }

    public String getOwnerKeyInf() {
        return ownerKeyInf;
    }

    public void setOwnerKeyInf(String ownerKeyInf) {
        String oldValue = this.ownerKeyInf;
        this.ownerKeyInf = ownerKeyInf;
        getEventSupport().firePropertyChange(OWNER_KEY_INF_PROPERTY, oldValue, this.ownerKeyInf);
    }

    public String getStampDate() {
        return stampDate;
    }

    public void setStampDate(String stampDate) {
        String oldValue = this.stampDate;
        this.stampDate = stampDate;
        getEventSupport().firePropertyChange(STAMP_DATE_PROPERTY, oldValue, this.stampDate);
    }

    public String getBankBic() {
        return bankBic;
    }

    public void setBankBic(String bankBic) {
        String oldValue = this.bankBic;
        this.bankBic = bankBic;
        getEventSupport().firePropertyChange(BANK_BIC_PROPERTY, oldValue, this.bankBic);
    }

    public String getBankAcc() {
        return bankAcc;
    }

    public void setBankAcc(String bankAcc) {
        String oldValue = this.bankAcc;
        this.bankAcc = bankAcc;
        getEventSupport().firePropertyChange(BANK_ACC_PROPERTY, oldValue, this.bankAcc);
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        String oldValue = this.signType;
        this.signType = signType;
        getEventSupport().firePropertyChange(SIGN_TYPE_PROPERTY, oldValue, this.signType);
    }

    /**
     * Вставляем выражения для всех полей
     */
    @Override
    public void collectExpressions() {
        // Rebuilds all eight entries from the current fields, replacing any value already under
        // the same key. These keys are the names the fill component reads, such as BANK_NAME and
        // STAMP_STATUS.
        fieldExpressions.put("BANK_NAME", new JRDesignExpression(this.bankName));
        fieldExpressions.put("STAMP_STATUS", new JRDesignExpression(this.stampStatus));
        fieldExpressions.put("STAMP_CUSTOM_STATUS", new JRDesignExpression(this.stampCustomStatus));
        fieldExpressions.put("OWNER_KEY_INF", new JRDesignExpression(this.ownerKeyInf));
        fieldExpressions.put("STAMP_DATE", new JRDesignExpression(this.stampDate));
        fieldExpressions.put("BANK_BIC", new JRDesignExpression(this.bankBic));
        fieldExpressions.put("BANK_ACC", new JRDesignExpression(this.bankAcc));
        fieldExpressions.put("SIGN_TYPE", new JRDesignExpression(this.signType));
    }
}
