/*
 * Checks a QR-code component when a report is compiled: verify casts it to QrCodeComponent and, if
 * its QR text expression is empty by ComponentsUtils.isEmpty, records a broken rule on the
 * JRVerifier for that component.
 */
package com.melrinia.ibank.print.components.qrcode;

import com.melrinia.ibank.print.components.ComponentCompilerImpl;
import com.melrinia.ibank.print.components.ComponentsUtils;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.JRVerifier;

/**
 * Компилятор для QR-кода. При сохранении отчета в jasper-файл выполняет
 * проверку заполненности нужных свойств компонента.
 */
public class QrCodeCompiler extends ComponentCompilerImpl {

  public QrCodeCompiler(final Class<?> componentClass) {
    super(componentClass);
  }

  @Override
  public void verify(final Component component, final JRVerifier jrVerifier) {
    // The cast throws ClassCastException if this compiler is registered for any other component
    // class.
    QrCodeComponent qrCodeComponent = (QrCodeComponent) component;
    if (ComponentsUtils.isEmpty(qrCodeComponent.getQrCodeText())) {
      jrVerifier.addBrokenRule("Атрибут‚ qrCodeText должен быть задан", qrCodeComponent);
    }
  }
}
