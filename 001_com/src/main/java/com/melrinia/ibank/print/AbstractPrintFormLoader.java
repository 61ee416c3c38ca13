/*
 * Base for Jasper report fillers. A subclass sets moduleName, formName and reportLocale in
 * setLoadParameters and supplies loadReport and loadImage, and this class fills the report.
 * Filling validates those fields and loads the main form. It then scans the parameters the caller
 * has not already given, loading subreport parameters recursively and turning image parameters
 * into PNG renderers, before passing everything to JasperFillManager.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.util.image.ImageExtractor;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import sun.awt.image.ToolkitImage;

/**
 * Базовый класс загрузки печатных форм для jasper
 *
 * @param <InputType> тип данных, передеваемых в печатную форму
 */
public abstract class AbstractPrintFormLoader<InputType> {
    protected String moduleName;
    protected String formName;
    protected Locale reportLocale;

    /**
     * Метод в котором нужно установить все параметры для печатной формы
     */
    public void setLoadParameters(InputType info) {
    }

    /**
     * Метод, загружающий печатную форму
     */
    public abstract JasperReport loadReport(String modName, String formName) throws JRException;

    public abstract Image loadImage(String modName, String formName);

    /**
     * Основной метод, который собирает из данных и параметров отчет в печатной форме
     *
     * @param info      данные, передаваемые в печатную форму
     * @param dataFrame таблицные данные для печатной формы
     * @param params    параметры для заполнения шаблона печатной формы
     * @return отчетный документ
     */
    protected JasperPrint fill(InputType info, JRDataSource dataFrame, Map<String, Object> params) throws JRException {
        // getReport calls setLoadParameters before validation, so the three fields must be set
        // there or earlier. REPORT_LOCALE is then written into the caller's own map.
        JasperReport report = getReport(info);
        params.put("REPORT_LOCALE", reportLocale);
        return fill(report, dataFrame, params);
    }

    /**
     * Альтернативый вызов основного метода, используемый в случае, если печатная форма загружается сразу целиком
     */
    protected JasperPrint fill(JasperReport report, JRDataSource dataFrame, Map<String, Object> params) throws JRException {
        // Works on a copy, so the subreport and image entries discovered below stay out of the
        // caller's map.
        Map<String, Object> parameters = new HashMap<String, Object>(params);
        parameters.putAll(parseReportParams(report, parameters));
        return JasperFillManager
                .fillReport(report, parameters, dataFrame);
    }

    private JasperReport getReport(InputType info) throws JRException {
        setLoadParameters(info);
        validateLoadParameters();
        return loadReport(moduleName, formName);
    }

    private JRImageRenderer createImageSourceRenderer(String modName, String fName) {
        // The cast requires loadImage to return a ToolkitImage, and any other Image type fails
        // here with ClassCastException. A null image, or any failure during PNG encoding, yields a
        // null renderer.
        ToolkitImage img = (ToolkitImage) loadImage(modName, fName);
        byte[] imgData;
        if (img != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ImageIO.write(img.getBufferedImage(), "png", baos);
                imgData = baos.toByteArray();
            } catch (Exception ignored) {
                return null;
            }
        } else
            return null;
        return JRImageRenderer.getInstance(imgData);
    }

    private Map<String, Object> parseReportParams(JasperReport report, Map<String, Object> params) throws JRException {
        // Stays true only when no image parameter produced a renderer, including when there are
        // none. In that case images are gathered from the report through ImageExtractor, using the
        // same loader.
        boolean isLoadImages = true;

        for (JRParameter parameter : report.getParameters()) {
            // Skips parameters the caller already supplied and keys added earlier in this scan or
            // in a subreport's scan, so a shared key is loaded once.
            if (!params.containsKey(parameter.getName())) {

                final Class parameterClass = parameter.getValueClass();

                if (parameterClass.equals(JasperReport.class)) {
                    parseSubReportParams(parameter, params);
                }

                if (parameterClass.equals(JRImageRenderer.class)) {
                    isLoadImages &= parseImageParams(parameter, params);
                }
            }
        }

        if (isLoadImages) {
            ImageExtractor extractor = new ImageExtractor(this::createImageSourceRenderer);
            params.putAll(extractor.getImages(report));
        }

        return params;
    }

    /**
     * Throws IllegalArgumentException for an empty module or form name, as Util.isEmpty judges
     * them, or for a null locale.
     */
    private void validateLoadParameters() {
        if (Util.isEmpty(moduleName)) {
            throw new IllegalArgumentException("На задано название модуля с печатной формой");
        }
        if (Util.isEmpty(formName)) {
            throw new IllegalArgumentException("На задано наименование печатной формы");
        }
        if (reportLocale == null) {
            throw new IllegalArgumentException("На задана локаль печатной формы");
        }
    }

    private void parseSubReportParams(JRParameter parameter, Map<String, Object> params) throws JRException {
        final PathParams pathParams = getPathParams(parameter);
        // Only keys with a module override, or a path starting with jr_, are treated as loadable
        // subreports. The subreport is stored before its own parameters are scanned into the same
        // map.
        if (pathParams.path.startsWith("jr_") || pathParams.key.contains("/")) {
            JasperReport subreport = loadReport(pathParams.name, pathParams.path);
            params.put(pathParams.key, subreport);
            parseReportParams(subreport, params);

        }
    }

    private boolean parseImageParams(JRParameter parameter, Map<String, Object> params) {
        PathParams pathParams = getPathParams(parameter);
        JRImageRenderer image = createImageSourceRenderer(pathParams.name, pathParams.path);
        params.put(pathParams.key, image);
        // The key is stored even when the image is null, and returning true here keeps image
        // extraction enabled in parseReportParams.
        if (image == null) {
            return true;
        }
        return false;
    }

    private PathParams getPathParams(JRParameter parameter) {
        PathParams params = new PathParams();

        params.key = parameter.getName();

        // Split limit 2 keeps later slashes in the path: key "common/img/logo" gives module
        // "common" and path "img/logo", while "jr_items" uses moduleName and path "jr_items".
        String[] split = params.key.split("/", 2);
        if (split.length > 1) { // указано переопределение модуля
            params.name = split[0];
            params.path = split[1];
        } else {
            params.name = moduleName;
            params.path = params.key;
        }

        return params;
    }

    static class PathParams {
        private String key;
        private String name;
        private String path;

        private PathParams() {
        }
    }
}
