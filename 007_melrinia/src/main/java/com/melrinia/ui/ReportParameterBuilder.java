package com.melrinia.ui;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills the image parameters of a report that the request does not give. A parameter named
 * "suite/file" loads file from that suite; a plain name loads from the request's MODULE_NAME.
 */
public class ReportParameterBuilder {

    private JasperReport report;
    private ImageLoader loader;
    private Map requestParams;

    public ReportParameterBuilder(JasperReport report, ImageLoader loader, Map requestParams) {
        this.report = report;
        this.loader = loader;
        this.requestParams = requestParams;
    }

    public Map buildParameters() {
        Map result = new HashMap();
        JRParameter[] params = report.getParameters();
        for (int i = 0; i < params.length; i++) {
            String key = params[i].getName();
            if (requestParams.containsKey(key) || !Image.class.equals(params[i].getValueClass())) {
                continue;
            }
            int pos = key.indexOf('/');
            String suite = pos < 0 ? (String) requestParams.get("MODULE_NAME") : key.substring(0, pos);
            String file = pos < 0 ? key : key.substring(pos + 1);
            // An image that cannot be loaded stays null, and the report prints without it.
            result.put(key, loader.loadImage(suite, file));
        }
        return result;
    }
}
