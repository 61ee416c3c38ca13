/*
 * Fills a QR-code element at report fill time. evaluate turns the component's qrCodeText
 * expression into a string for the current evaluation, and fill renders that string into a PNG
 * image inside a frame placed at the element's position. fill reads the field set by evaluate, so
 * evaluate must run first. prepare always answers that the element prints without stretching, so
 * its height stays as designed.
 */
package com.melrinia.ibank.print.components.qrcode;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.Renderable;
import net.sf.jasperreports.engine.base.JRBasePrintImage;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

/**
 * Класс для вывода компонента QR-кода на страницу. Занимается вычислением выражения для
 * построения изображения и его получения.
 */
public class QrCodeFillComponent extends BaseFillComponent {

  // коэффициент перевода размера в пунктах в пиксели
  private static final float PT_TO_PX_CONVERTER = 1.338307F;
  /**
   * Result of the text expression from the last evaluate call; null until evaluate has run.
   */
  private String qrCodeText;
  private QrCodeComponent qrCodeComponent;

  /**
   * Builds a new fill component over the same design component as parent; the evaluated text is
   * not carried over.
   */
  public QrCodeFillComponent(final QrCodeFillComponent parent) {
    this(parent.getQrCodeComponent());
  }

  public QrCodeFillComponent(final QrCodeComponent component) {
    this.qrCodeComponent = component;
  }

  public QrCodeComponent getQrCodeComponent() {
    return qrCodeComponent;
  }

  @Override
  public void evaluate(final byte evaluation) throws JRException {
    // Reads the expression stored under qrCodeText by QrCodeComponent.collectExpressions; the cast
    // expects it to yield a String.
    qrCodeText = (String) fillContext.evaluate(qrCodeComponent.getFieldExpressions().get(
            QrCodeComponent.QR_CODE_TEXT_PROPERTY), evaluation);
  }

  @Override
  public FillPrepareResult prepare(final int availableHeight) {
    return FillPrepareResult.PRINT_NO_STRETCH;
  }

  public JRPrintElement fill() {
    JRComponentElement componentElement = fillContext.getComponentElement();
    int templateWidth = componentElement.getWidth();
    int templateHeight = componentElement.getHeight();
    // The square size is the smaller side scaled by the point-to-pixel factor and truncated: for a
    // 100 x 80 element, 80 * 1.338307 = 107.06, so 107 pixels.
    final int qrCodeSize = (int) (Math.min(templateWidth, templateHeight) * PT_TO_PX_CONVERTER);

    JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
    // deduplicate lets equal frame templates be shared between printed elements.
    JRTemplateFrame printTemplate = deduplicate(
            new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider));

    JRBasePrintImage printImage = new JRBasePrintImage(defaultStyleProvider);
    printImage.setRenderable(getImageRenderer(qrCodeSize));
    printImage.setX(0);
    printImage.setY(0);
    // The image is sized to the whole element in points, not to qrCodeSize, so the pixel bitmap is
    // drawn into the element's area.
    printImage.setWidth(componentElement.getWidth());
    printImage.setHeight(componentElement.getHeight());

    JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(printTemplate,
            printElementOriginator);
    printFrame.addElement(printImage);
    printFrame.setX(componentElement.getX());
    // The vertical position comes from the fill context's current print Y, while X is the design
    // X.
    printFrame.setY(fillContext.getElementPrintY());
    printFrame.setWidth(templateWidth);
    printFrame.setHeight(templateHeight);

    return printFrame;
  }

  /**
   * Encodes the text, writes the bitmap as PNG into memory and wraps the bytes in an image
   * renderer. I/O failures become RuntimeException and encoding failures IllegalStateException, so
   * fill declares neither.
   */
  private Renderable getImageRenderer(final int qrCodeSize) {
    try {
      // qrCodeSize is the requested square size before border trimming; the returned image can be
      // smaller.
      BufferedImage qrCodeImage = QrCodeImageGenerator.generate(qrCodeText, qrCodeSize);
      ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
      ImageIO.write(qrCodeImage, "png", imageOutputStream);
      byte[] imageData = imageOutputStream.toByteArray();
      return JRImageRenderer.getInstance(imageData);
    } catch (IOException e) {
      throw new RuntimeException("Ошибка при загрузке QR-кода", e);
    } catch (WriterException e) {
      throw new IllegalStateException("Ошибка генерации QR-кода при экспорте", e);
    }
  }
}
