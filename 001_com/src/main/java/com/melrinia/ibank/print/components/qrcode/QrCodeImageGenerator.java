/*
 * Turns a string into a black-and-white square QR bitmap. zxing encodes it into a bit matrix of
 * the requested size, the width of the empty border is measured from the first dark module, and
 * that border is cut off on all four sides while the pixels are copied. Shared hints fix UTF-8
 * text encoding and a zero quiet zone.
 */
package com.melrinia.ibank.print.components.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс для построения изображения QR-кода по переданной строке и размеру. Генерирует QR-код с
 * размером поля равным 0, что позволяет избежать пустых отступов у QR-кода.
 */
class QrCodeImageGenerator {

  private static final Map<EncodeHintType, Object> QR_HINTS;

  static {
    QR_HINTS = new HashMap<EncodeHintType, Object>();
    QR_HINTS.put(EncodeHintType.CHARACTER_SET, "utf-8");
    // A zero margin stops zxing adding its quiet zone, but the matrix can still keep a centring
    // border when the size is not a whole multiple of the module count; getPadding measures that
    // border.
    QR_HINTS.put(EncodeHintType.MARGIN, 0);
  }

  private QrCodeImageGenerator() {
  }

  static BufferedImage generate(final String qrCodeText, final int qrCodeSize)
          throws WriterException {
    QRCodeWriter qrCodeWriter = new QRCodeWriter();
    BitMatrix bitMatrix = qrCodeWriter.encode(qrCodeText, BarcodeFormat.QR_CODE,
            qrCodeSize, qrCodeSize, QR_HINTS);
    int padding = getPadding(bitMatrix, qrCodeSize);

    // The result is smaller than requested by twice the padding: with a size of 107 and a padding
    // of 2 it is 103 pixels square.
    BufferedImage resultImage = new BufferedImage(qrCodeSize - 2 * padding,
            qrCodeSize - 2 * padding, BufferedImage.TYPE_BYTE_BINARY);
    for (int i = 0; i < qrCodeSize - 2 * padding; i++) {
      for (int j = 0; j < qrCodeSize - 2 * padding; j++) {
        resultImage.setRGB(i, j, bitMatrix.get(i + padding, j + padding) ? Color.BLACK.getRGB()
                : Color.WHITE.getRGB());
      }
    }
    return resultImage;
  }

  /**
   * Scans column by column and returns the row of the first dark bit. The top-left finder pattern
   * starts at the same offset on both axes, so this row equals the border width. Returns
   * qrCodeSize when no bit is set.
   */
  private static int getPadding(final BitMatrix bitMatrix, final int qrCodeSize) {
    for (int i = 0; i < qrCodeSize; i++) {
      for (int j = 0; j < qrCodeSize; j++) {
        if (bitMatrix.get(i, j)) {
          return j;
        }
      }
    }
    return qrCodeSize;
  }
}
