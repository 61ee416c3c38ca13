/*
 * Design-time QR-code component that holds one string, the expression text for the QR content, and
 * mirrors it into the fieldExpressions map under qrCodeText so the fill code can evaluate it. The
 * default constructor seeds a user-data expression and registers it in the map. The setter fires a
 * property-change event but leaves the map as it is, so the map keeps the old expression until
 * collectExpressions runs again.
 */
package com.melrinia.ibank.print.components.qrcode;

import com.melrinia.ibank.print.components.AbstractComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

/**
 * Компонент, который выводит в документ QR-код. Выводит изображение указанного в параметрах
 * компонента размера.
 */
public class QrCodeComponent extends AbstractComponent {

  /**
   * Свойство содержащее текст, из которого генерируется QR-код.
   */
  public static final String QR_CODE_TEXT_PROPERTY = "qrCodeText";

  private String qrCodeText;

  /**
   * Заполнение полей по умолчанию.
   */
  public QrCodeComponent() {
    super();
    // The default content comes from the user-data entry named QR_CODE_TEXT, built as an
    // expression string by ComponentsUtils.
    this.qrCodeText = ComponentsUtils.makeUserDataExpression("QR_CODE_TEXT");
    collectExpressions();
  }

  /**
   * Copy constructor used with an object factory: it copies the text and puts the factory's
   * version of each field expression under the same key.
   */
  public QrCodeComponent(final QrCodeComponent copy, final JRBaseObjectFactory objectFactory) {
    this.qrCodeText = copy.getQrCodeText();

      for (Map.Entry<String, ?> e : copy.getFieldExpressions().entrySet()) {
          ((Map) fieldExpressions).put(e.getKey(), objectFactory.getExpression((JRExpression) e.getValue()));
      }
  }

  public String getQrCodeText() {
    return qrCodeText;
  }

  public void setQrCodeText(final String qrCodeText) {
    String oldValue = this.qrCodeText;
    this.qrCodeText = qrCodeText;
    getEventSupport().firePropertyChange(QR_CODE_TEXT_PROPERTY, oldValue, this.qrCodeText);
  }

  @Override
  public void collectExpressions() {
    // Wraps the current text as a new design expression and replaces any earlier entry for this
    // key.
    fieldExpressions.put(QR_CODE_TEXT_PROPERTY, new JRDesignExpression(qrCodeText));
  }
}
