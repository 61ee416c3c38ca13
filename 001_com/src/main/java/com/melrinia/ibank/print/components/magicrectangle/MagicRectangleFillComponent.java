/*
 * Fills the magic rectangle: a frame the size of the report element holding one image of random
 * dark and light pixels, with a border. No expressions are evaluated, and prepare always asks to
 * print without stretching, so the element keeps its design size. Random bytes are drawn on every
 * fill, so two fills of the same report give different images.
 */
package com.melrinia.ibank.print.components.magicrectangle;

import com.melrinia.ibank.print.components.ComponentsUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Random;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.Renderable;
import net.sf.jasperreports.engine.RenderableUtil;
import net.sf.jasperreports.engine.base.JRBasePrintImage;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.type.OnErrorTypeEnum;

public class MagicRectangleFillComponent extends BaseFillComponent {

    /**
     * Design component; it is only handed back by getComponent and is never read during fill.
     */
    private MagicRectangleComponent magicRectangleComponent;

    public MagicRectangleFillComponent(MagicRectangleFillComponent component) {
        this(component.getComponent());
    }

    public MagicRectangleFillComponent(MagicRectangleComponent magicRectangleComponent) {
        this.magicRectangleComponent = magicRectangleComponent;
    }

    /**
     * Nothing to evaluate, since the component registers no expressions.
     */
    @Override
    public void evaluate(byte b) throws JRException {

    }

    @Override
    public JRPrintElement fill() {
        JRComponentElement element = fillContext.getComponentElement();

        // Deduplicating lets equal frame templates be shared instead of repeated in the output.
        JRTemplateFrame frame = deduplicate(
                new JRTemplateFrame(fillContext.getElementOrigin(), fillContext.getDefaultStyleProvider()));

        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(frame, printElementOriginator);
        printFrame.setX(element.getX());
        printFrame.setY(element.getY());
        printFrame.setWidth(element.getWidth());
        printFrame.setHeight(element.getHeight());

        // The image sits at 0,0 with the element's own size, so it covers the whole frame.
        JRPrintElement printElement = prepareMagicRectangle(element);

        printFrame.addElement(printElement);

        return printFrame;
    }

    @Override
    public FillPrepareResult prepare(int i) {
        return FillPrepareResult.PRINT_NO_STRETCH;
    }

    public MagicRectangleComponent getComponent() {
        return magicRectangleComponent;
    }

    // Builds a 1-bit image filled with random noise and framed by a border
    private JRPrintElement prepareMagicRectangle(JRComponentElement element) {
        int width = element.getWidth();
        int height = element.getHeight();
        // Byte count from width and height, in integer division: width 100, height 20 gives (105 ×
        // 20) / 7 = 300 bytes.
        int bytesCount = ((width + 5) * height) / 7;

        byte[] bytes = new byte[bytesCount];

        // Unseeded Random, so the pattern changes on every fill.
        new Random().nextBytes(bytes);

        // One bit per pixel, packed into the bytes drawn above.
        WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(bytes, bytesCount),
                width, height, 1, null);

        // Two-entry palette: index 0 is black, and index 1 is a light gray with every channel at
        // 250.
        IndexColorModel colorModel = new IndexColorModel(1,
                2,
                new byte[] {(byte) 0, (byte) 250},
                new byte[] {(byte) 0, (byte) 250},
                new byte[] {(byte) 0, (byte) 250});

        BufferedImage image = new BufferedImage(colorModel, raster, false, null);

        Renderable renderable;
        try {
            RenderableUtil renderableUtil = RenderableUtil.getInstance(DefaultJasperReportsContext.getInstance());
            // With OnErrorTypeEnum.ERROR, a failure surfaces as JRException, which is rethrown as
            // a RuntimeException without its cause.
            renderable = renderableUtil.getRenderable(image, OnErrorTypeEnum.ERROR);
        } catch (JRException e1) {
            throw new RuntimeException("Ошибка при создании компонента 'MagicRectangle'");
        }

        JRBasePrintImage printImage = new JRBasePrintImage(fillContext.getDefaultStyleProvider());
        printImage.setRenderable(renderable);
        printImage.setX(0);
        printImage.setY(0);
        printImage.setWidth(width);
        printImage.setHeight(height);

        // Border of width 1.0 on each of the four sides.
        ComponentsUtils.addBorder(printImage, 1.0f, 1.0f, 1.0f, 1.0f);

        return printImage;
    }
}
