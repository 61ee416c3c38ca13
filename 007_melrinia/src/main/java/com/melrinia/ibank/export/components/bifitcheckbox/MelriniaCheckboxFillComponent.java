/*
 * Fill-time side of melriniaCheckbox. evaluate turns the state expression into a boolean, and fill
 * builds a frame at the element's position that holds one image of a checked or unchecked box. The
 * element never stretches. The report parameter staticImage chooses between two renderers. One
 * refers to the image by key and is marked lazy. The other embeds the PNG bytes loaded from the
 * classpath beside this class.
 */
package com.melrinia.ibank.export.components.bifitcheckbox;

import com.melrinia.ibank.export.PrintImageRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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

public class MelriniaCheckboxFillComponent extends BaseFillComponent {

    private final MelriniaCheckboxComponent checkboxComponent;

    private boolean checkboxValue;

    public MelriniaCheckboxFillComponent(MelriniaCheckboxFillComponent checkboxComponent) {
        this(checkboxComponent.getCheckboxComponent());
    }

    public MelriniaCheckboxFillComponent(MelriniaCheckboxComponent checkboxComponent) {
        this.checkboxComponent = checkboxComponent;
    }

    public MelriniaCheckboxComponent getCheckboxComponent() {
        return checkboxComponent;
    }

    @Override
    public void evaluate(byte evaluationTime) throws JRException {
        // A null result throws NullPointerException on unboxing, and any non-Boolean result throws
        // ClassCastException.
        checkboxValue = (Boolean) this.fillContext.evaluate(
                (JRExpression) checkboxComponent.getFieldExpressions().get("stateExpression"), evaluationTime);
    }

    @Override
    public FillPrepareResult prepare(int availableStretchHeight) {
        // The element keeps its design width and height, so no stretch is ever reported.
        return FillPrepareResult.PRINT_NO_STRETCH;
    }

    @Override
    public JRPrintElement fill() {

        JRComponentElement componentElement = this.fillContext.getComponentElement();
        int width = componentElement.getWidth();
        int height = componentElement.getHeight();

        Renderable imageRenderer;
        JRDefaultStyleProvider defaultStyleProvider = this.fillContext.getDefaultStyleProvider();

        // deduplicate lets equal frame templates be shared instead of keeping one per printed
        // checkbox.
        JRTemplateFrame imageFrame = deduplicate(
                new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider));

        // parseBoolean is true only for "true" in any case; a missing parameter gives null and
        // therefore false, and a non-String value makes the cast throw.
        boolean staticImage = Boolean.parseBoolean((String) this.fillContext.getFiller().getParameterValuesMap().get("staticImage"));

        JRBasePrintImage imagePrint = new JRBasePrintImage(defaultStyleProvider);
        imageRenderer = getImageRenderer(staticImage);
        imagePrint.setRenderable(imageRenderer);
        // The image sits at 0,0 and fills the frame, while the frame carries the position on the
        // page.
        imagePrint.setX(0);
        imagePrint.setY(0);
        imagePrint.setWidth(width);
        imagePrint.setHeight(height);

        // Marked lazy only in static mode, where the renderer holds a key instead of image bytes.
        imagePrint.setLazy(staticImage);

        JRTemplatePrintFrame imageFramePrint = new JRTemplatePrintFrame(imageFrame, printElementOriginator);
        imageFramePrint.addElement(imagePrint);
        imageFramePrint.setX(componentElement.getX());
        imageFramePrint.setY(this.fillContext.getElementPrintY());
        imageFramePrint.setWidth(width);
        imageFramePrint.setHeight(height);

        return imageFramePrint;
    }

    private Renderable getImageRenderer(boolean staticImage) {
        // Example: a state of true selects CHECKBOX_CHECKED, so static mode uses its imageKey and
        // embedded mode loads its fileName.
        CheckboxImage imageType = checkboxValue ? CheckboxImage.CHECKBOX_CHECKED : CheckboxImage.CHECKBOX_UNCHECKED;
        if (staticImage) {
            return new PrintImageRenderer(imageType.imageKey);
        } else {
            // The relative file name resolves within this class's package on the classpath.
            try (InputStream is = MelriniaCheckboxFillComponent.class.getResourceAsStream(imageType.fileName)) {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream(1024)) {
                    byte[] buf = new byte[1024];
                    // Copies the stream in 1 KB chunks until read returns -1.
                    for (int readBytes; (readBytes = is.read(buf)) != -1; ) {
                        out.write(buf, 0, readBytes);
                    }
                    return JRImageRenderer.getInstance(out.toByteArray());
                } catch (IOException e) {
                    // reported below
                }
            } catch (IOException e) {
                // reported below
            }
            // Reached only after an IOException while reading, because a successful read returns
            // above; the Russian message names the file that failed to load.
            throw new RuntimeException("Ошибка при загрузке ресурса " + imageType.fileName);
        }
    }

}
