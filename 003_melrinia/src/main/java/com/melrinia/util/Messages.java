package com.melrinia.util;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Компонента обеспечения интернационализации сообщений
 * Для локализации строк используются файлы свойств messages_&lt;язык&gt;.properties.
 * Если язык сообщений не задан, возвращается сам ключ.
 */
public class Messages {
    /**
     * Используемый набор сообщений
     */
    private static Properties bundle;

    /**
     * Язык загруженного набора сообщений
     */
    private static String currentLanguage = null;

    /**
     * Принудительно задаваемый язык сообщений.
     */
    private static String forcedLanguage = null;

    /**
     * Кеш хранения языковых банков по языкам
     */
    private static Hashtable bundleCache = new Hashtable();

    /**
     * Класс владелец ресурсов.
     */
    private static Class owner = new Messages().getClass();

    /**
     * Предотвращение порождения объектов класса.
     */
    private Messages() {
    }

    /**
     * Загрузка языкового банка для нового языка.
     *
     * @param language требуемый язык для сообщений
     */
    private static void loadBundle(String language) {
        try {
            // Loaded bundles are cached per language, so switching back to a language does not
            // reload its file.
            Properties loaded = (Properties) bundleCache.get(language);
            if (loaded == null) {
                loaded = new Properties();
                // A missing resource file makes load fail, which is rethrown as a
                // RuntimeException; nothing is cached in that case.
                loaded.load(owner.getResourceAsStream("messages_" + language + ".properties"));
                bundleCache.put(language, loaded);
            }
            bundle = loaded;
            currentLanguage = language;

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Локализация строки ключа.
     *
     * @param key ключ образца сообщения
     * @return значение по ключу из банка сообщений
     */
    private static synchronized String lookup(String key) {
        // With no language set, every lookup returns the key itself untranslated.
        String lang = getForcedLanguage();
        if (lang == null)
            return key;

        // The bundle is reloaded only when the language has changed; lookup is synchronized, so
        // bundle and currentLanguage are updated together.
        if (!lang.equals(currentLanguage))
            loadBundle(lang);

        // A key that is missing from the bundle falls back to the key text.
        return bundle.getProperty(key, key);
    }

    /**
     * Устанавливает жестко заданный язык сообщений.
     *
     * @param newForcedLanguage новый язык сообщений
     */
    public static void setForcedLanguage(String newForcedLanguage) {
        forcedLanguage = newForcedLanguage;
    }

    /**
     * Текущий установленный язык сообщений
     *
     * @return язык сообщений или null, если он не задан.
     */
    public static String getForcedLanguage() {
        return forcedLanguage;
    }

    /**
     * Данный по ключу текст
     *
     * @param key ключ значения
     * @return значение по ключу
     */
    public static String getMessage(String key) {
        return lookup(key);
    }

    /**
     * Получение сообщения по ключу с заменяемым аргументом(объектом а не строкой)
     *
     * @param key   ключ шаблона
     * @param value подставляемое значение
     * @return текст по шаблону сообщения
     */
    public static String getMessage(String key, Object value) {
        // The looked-up text is a MessageFormat pattern, so single quotes in it act as escape
        // characters.
        return MessageFormat.format(lookup(key), value);
    }

    /**
     * Получение сообщения по ключу с заменяемыми аргументами
     *
     * @param key    ключ шаблона
     * @param value1 первый заменяемый аргумент
     * @param value2 второй заменяемый аргумент
     * @return текст по шаблону сообщения
     */
    public static String getMessage(String key, Object value1, Object value2) {
        return MessageFormat.format(lookup(key), value1, value2);
    }

    /**
     * Получение сообщения по ключу с заменяемыми аргументами
     *
     * @param key   ключ шаблона
     * @param value объект значений
     * @return текст по шаблону сообщения
     */
    public static String getMessage(String key, Object[] value) {
        return MessageFormat.format(lookup(key), value);
    }
}
