/*
 * Keeps the scenarios in an unmodifiable copy sorted by ascending version and answers queries over
 * them. These are: scenarios from a given version up, the one with an exact version, the highest
 * version, and an action found by its id attribute across all scenarios.
 */
package com.melrinia.sinker.update.scenario;

import com.melrinia.sinker.update.action.ActionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Локальные сценарии обновления.
 */
public class Scenarios {

    private List<Scenario> scenarios;

    Scenarios(List<Scenario> scenarios) {
        this.scenarios = sort(scenarios);
    }

    /**
     * Возвращает локальные сценарии версии {@code from} и выше.
     * 
     * @param from младшая версия сценария
     */
    public Iterable<Scenario> from(final int from) {
        // The returned Iterable filters the list again on every iterator() call, so it can be
        // looped over more than once. With versions 1, 3 and 5 and from=3, it yields 3 then 5.
        return () -> scenarios.stream().filter(sc -> sc.getVersion() >= from).iterator();
    }

    /**
     * Возвращает сценарий указанной версии.
     * 
     * @param ver версия
     */
    public Scenario get(int ver) {
        return scenarios.stream()
                .filter(sc -> sc.getVersion() == ver)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Не существует сценария для версии " + ver));
    }

    /**
     * Размер списка.
     */
    public int size() {
        return scenarios.size();
    }

    /**
     * Возвращает описание действия.
     *
     * @param actionId уникальный код действия
     * @return действие
     */
    public ActionContext findAction(String actionId) {
        if (actionId == null) {
            return null;
        }
        ActionContext ctx = null;
        // Scenarios are scanned in ascending version order and the loop stops at the first hit, so
        // if several scenarios contain an action with the same id, the lowest-version one wins.
        // Actions for another OS are skipped through getOsActions.
        for (Iterator<Scenario> it = scenarios.iterator(); it.hasNext() && ctx == null;) {
            Scenario scenario = it.next();
            ctx = scenario.getOsActions().stream().filter(o -> actionId.equals(o.getAttr("id"))).findFirst().orElse(null);
        }
        return ctx;
    }

    /**
     * Возвращает последнюю версию локального сценария.
     */
    public int getLastVersion() {
        if (scenarios.isEmpty()) {
            throw new IllegalStateException("Список сценариев пуст");
        }
        // Since the constructor sorted the list ascending, the last element carries the highest
        // version.
        Scenario scenario = scenarios.get(scenarios.size() - 1);
        return scenario.getVersion();
    }

    private static List<Scenario> sort(List<Scenario> scenarios) {
        List<Scenario> list = new ArrayList<>(scenarios);
        list.sort((sc1, sc2) -> Integer.compare(sc1.getVersion(), sc2.getVersion()));
        return Collections.unmodifiableList(list);
    }

}
