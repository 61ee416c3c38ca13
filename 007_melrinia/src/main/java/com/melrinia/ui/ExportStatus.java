package com.melrinia.ui;

import java.util.Locale;
import java.util.Objects;

/**
 * Статусы выполнения экспорта. 
 * Хранит все локализованные значения статуса одновременно.
 *
 */
public enum ExportStatus{
	OK("OK","OK"), //$NON-NLS-1$
	ERROR("Ошибка","Error"),  //$NON-NLS-1$
	NO_DATA("Нет данных для экспорта","No data to export"), //$NON-NLS-1$
	NO_OPERATION("Нет операций","No operations");
		
	private final String ruLabel;
	private final String enLabel;
	
	private ExportStatus(String ruLabel, String enLabel) {
        this.ruLabel = ruLabel;
        this.enLabel = enLabel;
    }
	
	/**
	 * Возвращает локализованный статус выполнения экспорта
	 * @param locale локаль
	 * @return локализованное значение статуса
	 */
	public String getLabel(Locale locale){
		Objects.requireNonNull(locale, "Необходимо указать локаль");
		// Only the language is checked, so "ru" and "ru_RU" both give the Russian label.
		String loc = locale.getLanguage();
		if("ru".equals(loc)){ //$NON-NLS-1$
			return ruLabel;
		}else if("en".equals(loc)){ //$NON-NLS-1$
			return enLabel;
		}else{
			// Any language other than ru or en throws.
			throw new IllegalArgumentException("Неподдерживаемая локаль: "+loc); //$NON-NLS-1$
		}
	}
}
