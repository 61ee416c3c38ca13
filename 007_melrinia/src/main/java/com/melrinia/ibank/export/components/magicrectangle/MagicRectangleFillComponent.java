/*
 * Fills the magic rectangle element with a bordered image of random two-colour pixels. fill wraps
 * the image in a frame at the element's position and size. prepareMagicRectangle builds a one-bit
 * packed raster over random bytes, pairs it with a two-entry indexed palette and turns it into a
 * renderable image. Nothing is evaluated and the element never stretches, so the output depends
 * only on the element's size and the random source.
 */
package com.melrinia.ibank.export.components.magicrectangle;

import com.melrinia.ibank.export.PrintTextUtils;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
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

/** Компонент, заполняющий область элемента случайным двухцветным изображением в рамке */
public class MagicRectangleFillComponent extends BaseFillComponent {

    /**
     * Kept so the copy constructor and getComponent can return it.
     */
    private MagicRectangleComponent magicRectangleComponent;

    public MagicRectangleFillComponent(MagicRectangleFillComponent component) {
        this(component.getComponent());
    }

    public MagicRectangleFillComponent(MagicRectangleComponent magicRectangleComponent) {
        this.magicRectangleComponent = magicRectangleComponent;
    }

    /**
     * There are no expressions, so evaluation has nothing to do.
     */
    public void evaluate(byte evaluation) throws JRException {}

    public JRPrintElement fill() {
        JRComponentElement componentElement = fillContext.getComponentElement();

        JRTemplateFrame templateFrame = deduplicate(new JRTemplateFrame(fillContext.getElementOrigin(), fillContext.getDefaultStyleProvider()));
        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(templateFrame, printElementOriginator);
        printFrame.setX(componentElement.getX());
        printFrame.setY(componentElement.getY());
        printFrame.setWidth(componentElement.getWidth());
        printFrame.setHeight(componentElement.getHeight());
        // The image sits at 0,0 inside the frame with the frame's size, so it covers the frame
        // exactly.
        printFrame.addElement(prepareMagicRectangle(componentElement));

        return printFrame;
    }

    public FillPrepareResult prepare(int availableStretchHeight) {
        // The element prints at its designed height whatever availableStretchHeight is.
        return FillPrepareResult.PRINT_NO_STRETCH;
    }

    public MagicRectangleComponent getComponent() {
        return magicRectangleComponent;
    }

    private JRPrintElement prepareMagicRectangle(JRComponentElement componentElement) {
        int width = componentElement.getWidth();
        int height = componentElement.getHeight();

        int extWidth = width + 5;
        // Sized to cover the packed raster, which needs ceil(width/8) bytes per row: width 100 and
        // height 20 need 13*20=260 bytes, and 105*20/7 gives 300.
        int elementsCount = extWidth * height / 7;

        //оперируем битами
        //чтобы меньше места занимало
        byte[] magicRectangleData  = new byte[elementsCount];
        // A new Random is used on each fill, so each fill prints a different pattern.
        new Random().nextBytes(magicRectangleData);
        DataBuffer dataBuffer = new DataBufferByte(magicRectangleData, elementsCount);
        // The raster holds one bit per pixel, so each random bit picks palette index 0 or 1.
        WritableRaster writableRaster = Raster.createPackedRaster(dataBuffer, width, height, 1, null);
        // The palette has two entries addressed by one bit, and each entry uses equal red, green
        // and blue values.
        ColorModel colorModel = new IndexColorModel(1, 2, new byte[] {0, -6}, new byte[] {0 , -6}, new byte[] {0 , -6});
        BufferedImage bufferedImage = new BufferedImage(colorModel, writableRaster, false, null);
        Renderable renderable;
        try {
            // A rendering failure becomes an unchecked exception, since fill declares no checked
            // exception.
            renderable = RenderableUtil.getInstance(DefaultJasperReportsContext.getInstance()).getRenderable(bufferedImage, OnErrorTypeEnum.ERROR);
        } catch (JRException e) {
            throw new RuntimeException("Ошибка при создании компонента 'MagicRectangle'");
        }
        JRBasePrintImage basePrintImage = new JRBasePrintImage(fillContext.getDefaultStyleProvider());
        basePrintImage.setRenderable(renderable);
        basePrintImage.setX(0);
        basePrintImage.setY(0);
        basePrintImage.setWidth(width);
        basePrintImage.setHeight(height);
        // A pen of width 1.0 on all four sides draws the border.
        PrintTextUtils.setBoxPenWidths(basePrintImage, 1.0F, 1.0F, 1.0F, 1.0F);
        return basePrintImage;
    }
}
