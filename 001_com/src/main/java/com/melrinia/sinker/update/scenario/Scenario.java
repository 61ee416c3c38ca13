/*
 * Holds one parsed local update scenario (its version, action list, update state and always flag)
 * in final fields set by a package-private constructor, so only code in this package, such as the
 * parser, can create one. getOsActions narrows the stored actions to those meant for the running
 * operating system.
 */
package com.melrinia.sinker.update.scenario;

import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.util.OSType;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Сценарий локального обновления.
 */
public class Scenario {

    /**
     * Версия сценария.
     */
    private final int version;
    /**
     * Список действий.
     */
    private final List<ActionContext> actions;
    /**
     * Состояние обновления сценария.
     */
    private final UpdateState updateState;
    /**
     * Выполнять всегда.
     */
    private final boolean always;

    Scenario(int version, List<ActionContext> actions, UpdateState updateState, boolean always) {
        this.version = version;
        this.actions = actions;
        this.updateState = updateState;
        this.always = always;
    }

    public int getVersion() {
        return version;
    }

    public List<ActionContext> getActions() {
        return actions;
    }

    /**
     * An action without a "win" attribute is kept on every OS. An action with one is kept only
     * when its boolean value matches OSType.isWindows(), so win="true" is dropped off Windows. A
     * new list is built on each call, while getActions returns the stored list itself.
     */
    public List<ActionContext> getOsActions() {
        return actions.stream()
                .filter(context -> {
                    if (context.getAttr("win") != null) {
                        if (context.getBoolAttr("win") != OSType.isWindows()) { // действия для другой ОС
                            return false;
                        }
                    }
                    return true;
                })
                .collect(Collectors.toList());
    }

    public UpdateState getUpdateState() {
        return updateState;
    }

    public boolean isAlways() {
        return always;
    }

}
