/*
 * Routes HTTP requests to a single IService instance. The constructor reads the class-level Path,
 * builds one ServiceMethodEngine for each public method marked POST, GET or DELETE using the
 * combined path, and groups those engines by verb in an unmodifiable map, with a flat unmodifiable
 * list built from that map. matches tests a URL against every engine whatever its verb. invoke
 * looks up the request's verb, picks the one engine that matches, and delegates the call to it.
 * Nothing changes after construction.
 */
package com.melrinia.sinker.services.rest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Движок конкретного экземпляра сервиса
 */
public class ServiceEngine {

    private final IService service;  //Сервис
    private final String urlMeta;    //Мета-информация url

    //Все функции сервиса разбитые на группы в зависимости от http-метода (POST, GET, DELETE)
    private final Map<String /*httpMethod*/, List<ServiceMethodEngine>> httpMethod2serviceMethod;
    //Все движки сервисных функций
    private final List<ServiceMethodEngine> serviceMethodEngines;

    /**
     * The service class must carry a Path annotation; otherwise getAnnotation returns null and the
     * value() call throws a NullPointerException during construction.
     */
    public ServiceEngine(final IService service) {

        this.service = service;

        //meta url
        urlMeta = service.getClass().getAnnotation(Path.class).value();

        //Map функций сервиса
        httpMethod2serviceMethod = Collections.unmodifiableMap(initServiceMethodMap(urlMeta, service));

        //Список всех движков функций
        serviceMethodEngines = Collections.unmodifiableList(getAllServiceEngines(httpMethod2serviceMethod));
    }

    /**
     * Есть ли в сервисе подходящий  url-метод, способный обработать строку
     *
     * @param url строка
     * @return есть/нет
     */
    public boolean matches(final String url) {
        // The verb is not checked here, so a URL that is handled only by GET still matches for a
        // POST, and invoke then throws.
        return serviceMethodEngines.stream().anyMatch(methodEngine -> methodEngine.matches(url));
    }

    /**
     * Запуск обработки http-запроса в сервисе
     *
     * @param request запрос
     * @return результат работы метода сервиса
     */
    public Object invoke(final ServiceRequest request) {
        // The verb is upper-cased so that "get" finds the "GET" key used by getHttpMethod.
        final String httpMethod = request.getHttpMethod().toUpperCase();
        final List<ServiceMethodEngine> methods = httpMethod2serviceMethod.get(httpMethod);
        if (methods == null) {
            throw new IllegalStateException("Сервис для http запроса типа " + httpMethod + " в сервисе " + service.getClass() + " не найден. Url: " + request.getUrl());
        }

        // This call throws IllegalStateException when no engine for the verb matches or when the
        // best two tie.
        final ServiceMethodEngine serviceMethod = findServiceMethodEngine(request.getUrl(), methods);

        return serviceMethod.invoke(request);
    }

    @Override
    public String toString() {
        return urlMeta;
    }

    static String[] getUrlParts(final String url) {
        // For example, "/webtext/ru/x/" becomes "webtext/ru/x" and then ["webtext","ru","x"].
        return normalizeUrl(url).split("/");
    }

    /**
     * Removes at most one leading slash and one trailing slash: "//a/" becomes "/a", and "/"
     * becomes an empty string.
     */
    static String normalizeUrl(final String url) {
        String res = url;
        if (url.startsWith("/")) {
            res = res.substring(1);
        }
        if (res.endsWith("/")) {
            res = res.substring(0, res.length() - 1);
        }

        return res;
    }

    private ServiceMethodEngine findServiceMethodEngine(final String url, final List<ServiceMethodEngine> methods) {

        final List<ServiceMethodEngine> suitable = new ArrayList<>();
        for (final ServiceMethodEngine methodEngine : methods) {
            if (methodEngine.matches(url)) {
                suitable.add(methodEngine);
            }
        }

        if (suitable.isEmpty()) {
            throw new IllegalStateException("Сервис для http запроса c url " + url + " в сервисе " + service.getClass() + " не найден");
        }

        // Several engines can match the same URL; after sorting, the first one wins only if its
        // priority differs from the second, otherwise the request is rejected as ambiguous.
        if (suitable.size() > 1) {
            suitable.sort(new ServiceMethodEngine.ServiceMethodEngineComparator(url));
            final ServiceMethodEngine m1 = suitable.get(0);
            final ServiceMethodEngine m2 = suitable.get(1);
            if (m1.getPriority(url) == m2.getPriority(url)) {
                throw new IllegalStateException("Найдено более одного метода для http запроса c url " + url + " в сервисе " + service.getClass());
            }
            return m1;
        }

        return suitable.get(0);
    }

    private static Map<String /*httpMethod*/, List<ServiceMethodEngine>> initServiceMethodMap(
            final String urlMeta, final IService service) {

        // Counts methods that have no Path; the second such method throws, and the first one is
        // routed by the service prefix alone.
        int pathTotal = 0;
        final Map<String /*httpMethod*/, List<ServiceMethodEngine>> map = new HashMap<>();
        // getMethods also returns inherited public methods, so verb-annotated methods from a
        // superclass are registered too.
        for (final Method method : service.getClass().getMethods()) {
            final String httpMethod = getHttpMethod(method);
            if (httpMethod != null) {
                String path = null;
                final Path pathAnnotation = method.getAnnotation(Path.class);
                if (pathAnnotation != null) {
                    path = pathAnnotation.value();
                } else if (++pathTotal != 1)
                    //Имеем 2 метода, где не указан Path. Мы не можем понять, к кому относится список параметров в url --> ошибка
                    throw new IllegalStateException("Не допускается более 1го метода с пустым Path. Сервис " + service.getClass());

                final String fullPath = ServiceEngine.getFullPath(urlMeta, path);

                List<ServiceMethodEngine> methodList = map.get(httpMethod);
                if (methodList == null) {
                    methodList = new ArrayList<>();
                    map.put(httpMethod, methodList);
                }

                methodList.add(new ServiceMethodEngine(fullPath, method, service));
            }
        }

        return map;
    }

    private static List<ServiceMethodEngine> getAllServiceEngines(final Map<String /*httpMethod*/, List<ServiceMethodEngine>> map) {
        final List<ServiceMethodEngine> list = new ArrayList<>();
        for (final List<ServiceMethodEngine> methodEngines : map.values()) {
            list.addAll(methodEngines);
        }
        return list;
    }

    /**
     * For example, prefix "/webtext" and postfix "/{locale}/{webTextName}" give
     * "/webtext/{locale}/{webTextName}"; a null postfix returns the prefix unchanged.
     */
    private static String getFullPath(final String prefix, final String postfix) {
        if (postfix == null) {
            return prefix;
        }

        String s = prefix;
        if (!prefix.endsWith("/")) {
            s += "/";
        }

        return s + normalizeUrl(postfix);
    }

    /**
     * A method annotated with more than one verb is registered only under the first of POST, GET
     * and DELETE, in that order.
     */
    public static String getHttpMethod(final Method method) {
        if (method.getAnnotation(POST.class) != null) {
            return "POST";
        }
        if (method.getAnnotation(GET.class) != null) {
            return "GET";
        }
        if (method.getAnnotation(DELETE.class) != null) {
            return "DELETE";
        }
        return null;
    }
}
