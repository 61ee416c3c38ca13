/*
 * Writes a QrCodeComponent as an XML element named qrCode and adds its QR text as an encoded
 * attribute; the writer and element layout come from AbstractComponentXmlWriter.
 */
package com.melrinia.ibank.print.components.qrcode;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

/**
 * Класс для записи объекта {@link QrCodeComponent} в XML. Подробнее {@link AbstractComponentXmlWriter}.
 */
public class QrCodeXmlWriter extends AbstractComponentXmlWriter<QrCodeComponent> {

  public QrCodeXmlWriter(final Class<QrCodeComponent> component) {
    super(component);
  }

  @Override
  protected String getComponentName() {
    return "qrCode";
  }

  @Override
  protected void addAttributes(final QrCodeComponent component) throws IOException {
    // The attribute name is the same property name that QrCodeComponent uses for its change
    // events.
    writer.addEncodedAttribute(QrCodeComponent.QR_CODE_TEXT_PROPERTY, component.getQrCodeText());
  }
}
