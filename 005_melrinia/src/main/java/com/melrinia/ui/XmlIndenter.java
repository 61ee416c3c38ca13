package com.melrinia.ui;

import com.melrinia.util.XmlElement;

// Класс-декоратор отступов XmlElement
class XmlIndenter {

    private String indent;
    private StringBuffer buffer;
    final XmlElement node;

    /**
     * The indent is size spaces; for example, size 4 gives "    ".
     */
    public XmlIndenter(XmlElement node, int size) {
        this.node = node;
        this.buffer = new StringBuffer();

        StringBuffer sb = new StringBuffer(size);

        // Заполняем буффер пробелами
        for (int i = 0; i < size; i++)
            sb.append(' ');
        
        // Сохраняем отступ
        indent = sb.toString();
    }

    // Получение отступа
    public String getIndent() {
        return indent;
    }
    
    // Добавление в буффер отступа
    public void appendIndent() {
        buffer.append(indent);
    }
    
    // Удаление одного отступа из буффера
    public void clear() {
        // Removes indent.length() characters from the start of the buffer, not the end.
        buffer.delete(0, indent.length());
    }
    
    // Возвращает строку буффера
    public String getText() {
        return buffer.toString();
    }
	
} // End of XmlIndenter;
