package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

/**
 * Фабрика парсеров xml-документов
 */

public class ParserFactory {
  /**
   * The only instance. The constructor is private, so use getInstance.
   */
  private
  static ParserFactory INSTANCE = new ParserFactory(); 

  private ParserFactory() {}

  /**
   * @param path путь к xml-файлу
   * @return парсер
   */
  public ResourceNode parse(String path) {
    XmlElement doc = new XmlElement();
    try {
      doc.load(path);
    } catch (Exception ex) {
      // Any load failure, whatever its type, is rethrown as LookupException with the cause
      // attached.
      throw new LookupException("Ошибка при парсинге файла", ex);
    }

    return new XmlResourceNode(doc);
  }

  /**
   * @param reader источник xml-документа
   * @return парсер
   */
  public ResourceNode parse(Reader reader) {
    XmlElement doc = new XmlElement();
    try {
      doc.read(reader);
    } catch (Exception ex) {
      throw new LookupException("Ошибка при парсинге файла", ex);
    }

    return new XmlResourceNode(doc);
  }
  
  /**
   * Парсинг файла
   * @param file xml-файл
   * @return парсер
   */
  public ResourceNode parseFile(File file) {
    try {
      try (Reader reader = new FileReader(file)) {
        return parse(reader);
      }
    } catch( LookupException ex ) {
      throw ex;
    } catch (Exception ex) {
      throw new LookupException("File error: " + file.getAbsolutePath(), ex);
    }
  }

  /**
   * Парсинг файла
   * @param fname путь к xml-файлу
   * @return парсер
   */
  public ResourceNode parseFile(String fname) {
    return parseFile(new File(fname));
  }

  /**
   * @param doc xml-документ
   * @return парсер
   */
  public ResourceNode parse(XmlElement doc) {
    // Wraps an already built document without loading or parsing anything.
    return new XmlResourceNode(doc);
  }

  /**
   * Возвращает экземпляр фабрики
   */
  public static ParserFactory getInstance() {
    return INSTANCE;
  }
}
