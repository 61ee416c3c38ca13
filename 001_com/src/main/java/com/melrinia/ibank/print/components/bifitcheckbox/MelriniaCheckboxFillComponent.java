/*
 * Renders a checkbox at fill time as a frame holding one image. evaluate runs the state expression
 * and stores the Boolean in checkboxValue, and fill later reads that field to pick the checked or
 * unchecked PNG, so evaluate must come first for each fill. prepare reports that the element never
 * stretches, so the frame takes exactly the design width and height. The image bytes are loaded
 * from the classpath next to this class and re-encoded as PNG on every fill.
 */
package com.melrinia.ibank.print.components.bifitcheckbox;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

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

public class MelriniaCheckboxFillComponent extends BaseFillComponent {

    private final MelriniaCheckboxComponent checkboxComponent;
    /**
     * Set by evaluate and read by getImageRenderer; it starts as false, so a fill without a prior
     * evaluate draws the unchecked box.
     */
    private boolean checkboxValue;

    /**
     * The copy shares the same design component; only the evaluated state is per instance.
     */
    public MelriniaCheckboxFillComponent(MelriniaCheckboxFillComponent fillComponent) {
        this(fillComponent.getCheckboxComponent());
    }

    public MelriniaCheckboxFillComponent(MelriniaCheckboxComponent checkboxComponent) {
        this.checkboxComponent = checkboxComponent;
    }

    public MelriniaCheckboxComponent getCheckboxComponent() {
        return checkboxComponent;
    }

    @Override
    public void evaluate(final byte evaluation) throws JRException {
        JRExpression stateExpression = checkboxComponent
                .getFieldExpressions()
                .get(MelriniaCheckboxComponent.CHECKBOX_STATE_EXPRESSION_PROPERTY);

        // The cast and unboxing require a Boolean: a null result throws NullPointerException and
        // any other type throws ClassCastException.
        checkboxValue = (Boolean)fillContext.evaluate(stateExpression, evaluation);
    }

    @Override
    public FillPrepareResult prepare(final int availableHeight) {
        return FillPrepareResult.PRINT_NO_STRETCH;
    }

    @Override
    public JRPrintElement fill() {
        // Get the size from the component
        JRComponentElement componentElement = fillContext.getComponentElement();
        final int width = componentElement.getWidth();
        final int height = componentElement.getHeight();

        // Get the default style provider in order to retrieve default properties
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        // Create a dummy frame and a dummy image element as fill representation of the component
        JRTemplateFrame templateFrame = new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider);
        // deduplicate lets equal frame templates be shared between fills instead of keeping one
        // per print element.
        templateFrame = deduplicate(templateFrame);

        // Create the image element
        JRBasePrintImage image = new JRBasePrintImage(defaultStyleProvider);

        // Get the image renderer and set it to the image element
        Renderable imageRenderer = getImageRenderer();
        image.setRenderable(imageRenderer);

        // Set size and position within the frame
        image.setX(0);
        // The image sits at the frame's top-left and fills it, because the frame already has the
        // component's size.
        image.setY(0);
        image.setWidth(width);
        image.setHeight(height);

        JRTemplatePrintFrame frame = new JRTemplatePrintFrame(templateFrame, printElementOriginator);
        frame.addElement(image);

        // Set size and position within the parent
        frame.setX(componentElement.getX());
        // X comes from the design element, but Y is the current print position from the fill
        // context, which depends on where the band is being filled.
        frame.setY(fillContext.getElementPrintY());
        frame.setWidth(width);
        frame.setHeight(height);

        return frame;
    }

    /**
     * For example, checkboxValue true selects CHECKBOX_CHECKED and its file name; the name has no
     * leading slash, so the lookup is relative to this class's package.
     */
    private Renderable getImageRenderer() {
        final CheckBoxImage imageType = (checkboxValue ? CheckBoxImage.CHECKBOX_CHECKED : CheckBoxImage.CHECKBOX_UNCHECKED);

        try (ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
             InputStream stream = MelriniaCheckboxFillComponent.class.getResourceAsStream(imageType.imageName)) {
            // Copy the image from the resources to a byte array
            BufferedImage image = ImageIO.read(stream);
            // The image is decoded and written back as PNG, so the renderer always gets PNG bytes
            // whatever the resource's encoding.
            ImageIO.write(image, "png", out);

            // Get the image renderer
            return JRImageRenderer.getInstance(out.toByteArray());
        } catch (Exception e) {
            // A missing resource gives a null stream, which ImageIO.read rejects; that and any I/O
            // failure surface as an unchecked exception wrapping the cause.
            throw new RuntimeException("Ошибка при создании компонента 'MelriniaCheckbox'", e);
        }
    }

    /**
     * Maps each checkbox state to the resource file name read by getImageRenderer.
     */
    enum CheckBoxImage {

        CHECKBOX_CHECKED("melrinia_checkbox_checked.png"),
        CHECKBOX_UNCHECKED("melrinia_checkbox.png");

        private final String imageName;

        CheckBoxImage(final String imageName) {
            this.imageName = imageName;
        }

    }

}
