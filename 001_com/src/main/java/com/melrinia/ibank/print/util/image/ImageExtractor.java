package com.melrinia.ibank.print.util.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRChild;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRElementGroup;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Отвечает за логику по поиску всех изображений в файле печатной формы типа .jrxml и получению
 * для них рендереров
 */

public class ImageExtractor {

	private static final String LISP_EXPORTER_PROPERTIES_PREFIX = "net.sf.jasperreports.export.lisp.";
	private static final String MODULE_NAME_PROPERTY = LISP_EXPORTER_PROPERTIES_PREFIX + "module.name";
	private static final String FIRMWARE_PATH_PROPERTY = LISP_EXPORTER_PROPERTIES_PREFIX + "firmware.path";

	private BiFunction<String, String, JRImageRenderer> renderer;

	public ImageExtractor(BiFunction<String, String, JRImageRenderer> renderer) {
		this.renderer = renderer;
	}

	public Map<String, JRImageRenderer> getImages(JasperReport jasperReport) {
		Map<String, JRImageRenderer> poolImages = new HashMap<>();

		// Some bands of a report can be null, so those are skipped.
		for (JRBand jrBand : jasperReport.getAllBands()) {
			if (jrBand != null) {
				//хранилище JRImage вне зависимости от вложенности блока
				List<JRImage> images = new ArrayList<>();
				//поиск объектов изображений в jasper по всем элементам report и сохранение в
				// images
				for (JRElement element : jrBand.getElements()) {
					// Each element is searched with its own fresh list, and that list is then
					// added to the band's images.
					images.addAll(findImages(element, new ArrayList<>()));
				}
				// Images with the same parameter name in later bands replace earlier entries.
				poolImages.putAll(loadImages(images));
			}
		}
		return poolImages;
	}

	private List<JRImage> findImages(
			JRChild jrChild,
			List<JRImage> storage
	) {
		// ищет все изображения в файле .jrxml по вложенности блоков
		if (jrChild instanceof JRElementGroup) {
			// Images nested at any depth inside groups are collected in the same storage list.
			for (JRChild child : ((JRElementGroup) jrChild).getChildren()) {
				if (child instanceof JRImage)
					storage.add((JRImage) child);
				if (child instanceof JRElementGroup) {
					findImages(child, storage);
				}
			}
			return storage;
		}
		if (jrChild instanceof JRImage)
			storage.add((JRImage) jrChild);
		return storage;
	}

	private Map<String, JRImageRenderer> loadImages(
			List<JRImage> jrImages
	) {
		// Without a renderer factory no images are loaded, yet the tree has already been searched.
		if (renderer == null) {
			return Collections.emptyMap();
		}
		Map<String, JRImageRenderer> result = new HashMap<>();
		//обработка изображений, у которых заданы свойства
		for (JRImage image : jrImages) {
			JRPropertiesMap propertiesMap = image.getPropertiesMap();
			// Images without properties cannot carry a module name or path, so they are skipped
			// before lookup.
			if (propertiesMap != null && propertiesMap.hasProperties()) {
				result.putAll(handleImage(image));
			}

		}
		return result;
	}

	private Map<String, JRImageRenderer> handleImage(JRImage image) {
		JRPropertiesMap propertiesMap = image.getPropertiesMap();

		String moduleName = propertiesMap.getProperty(MODULE_NAME_PROPERTY);
		String imagePath = propertiesMap.getProperty(FIRMWARE_PATH_PROPERTY);

		//если заданы имя модуля и путь, каждому параметру выражения изображения сопоставляется рендерер
		if (moduleName != null && imagePath != null) {
			JRExpression expression = image.getExpression();
			if (expression != null && expression.getChunks().length != 0) {
				Map<String, JRImageRenderer> poolImages = new HashMap<>();
				for (JRExpressionChunk expressionChunk : expression.getChunks()) {
					// Only parameter chunks become keys, so an expression like $P{logo} maps
					// "logo" to the renderer; field, variable and text chunks are ignored.
					if (expressionChunk.getType() == JRExpressionChunk.TYPE_PARAMETER) {
						//рендерер по имени модуля и пути из свойств
						JRImageRenderer imageRenderer = renderer.apply(moduleName, imagePath);
						poolImages.put(expressionChunk.getText(), imageRenderer);
					}
				}
				return poolImages;
			}
		}
		return Collections.emptyMap();
	}
}
