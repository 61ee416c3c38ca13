/*
 * Routes a request to the one service whose engine accepts its URL. At construction, each IService
 * implementation found by ServiceLoader is wrapped in a ServiceEngine, and that list is then
 * reused for every request. process keeps the engines whose matches(url) is true and invokes the
 * single match. It throws IllegalStateException when none or several engines match.
 */
package com.melrinia.sinker.services.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

public class ServiceProcessor {

    private final List<ServiceEngine> serviceEngines;

    public ServiceProcessor() {
        this.serviceEngines = loadServiceEngines(loadServiceImpls());
    }

    public Object process(ServiceRequest serviceRequest) {
        ServiceEngine serviceEngine = findServiceEngine(serviceRequest.getUrl(), serviceEngines);
        return serviceEngine.invoke(serviceRequest);
    }

    /**
     * This is called from the constructor, so an override runs before any subclass field
     * initialisers have run. The returned list is read-only.
     */
    protected List<IService> loadServiceImpls() {
        List<IService> serviceList = new ArrayList<>();
        ServiceLoader<IService> serviceLoader = ServiceLoader.load(IService.class);
        serviceLoader.forEach(serviceList::add);
        return Collections.unmodifiableList(serviceList);
    }



    /**
     * Exactly one match is required. With two matches, the exception message lists each engine's
     * toString value followed by a semicolon.
     */
    private ServiceEngine findServiceEngine(String url, List<ServiceEngine> serviceEngineList) {
        final List<ServiceEngine> serviceEngines = filterServiceEngines(url, serviceEngineList);
        if (serviceEngines.isEmpty()) {
            throw new IllegalStateException("Не удалось найти сервис по указанному url: " + url);
        } else if (serviceEngines.size() > 1) {
            StringBuilder serviceNames = new StringBuilder();
            serviceEngines.forEach(serviceEngine -> serviceNames.append(serviceEngine).append(";"));
            throw new IllegalStateException("По указанному url: " + url +
                    " найдено более 1го сервиса: " + serviceNames);
        } else {
            return serviceEngines.get(0);
        }
    }

    private List<ServiceEngine> filterServiceEngines(String url, List<ServiceEngine> serviceEngineList) {
        List<ServiceEngine> serviceEngines = new ArrayList<>();
        for (ServiceEngine serviceEngine : serviceEngineList) {
            if (serviceEngine.matches(url)) {
                serviceEngines.add(serviceEngine);
            }
        }
        return serviceEngines;
    }

    private List<ServiceEngine> loadServiceEngines(List<IService> serviceList) {
        List<ServiceEngine> serviceEngines = new ArrayList<>();
        for (IService service : serviceList) {
            serviceEngines.add(new ServiceEngine(service));
        }
        return serviceEngines;
    }

}
