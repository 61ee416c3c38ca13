/*
 * Holds one command of a transaction (a client id, the command kind and a parameter map) and
 * resolves parameter values either directly or from results of earlier commands. getValue looks
 * for the plain key first. Only when that key is absent does it read the same key with the suffix
 * ":resultRef", whose string value "requestId.property" is looked up in the given responses. Both
 * paths check the value against the requested class and throw IllegalStateException on a mismatch,
 * and getRequiredValue adds a null check on top.
 */
package com.melrinia.sinker.services.impl.transaction;

import com.melrinia.sinker.services.rest.validation.Pattern;

import java.util.List;
import java.util.Map;

/**
 * Класс, содержащий информацию о параметрах команды.
 */
public class CommandRequest {

    /**
     * Declared to match \w+, which contains no dot, so the first dot in a reference such as
     * "save1.id" always ends the id.
     */
    @Pattern(regexp = "\\w+", message = "Идентификатор запроса должен содержать только буквы и цифры")
    private String id;
    private CommandName commandName;
    private Map<String, Object> params;

    @SuppressWarnings("unchecked")
    public <T> T getRequiredValue(final String paramName, final Class<T> type, final List<CommandResponse> responses) {
        final T value = getValue(paramName, type, responses);
        if (value == null) {
            throw new IllegalStateException("Параметр является обязательным: " + paramName);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(final String paramName, final Class<T> type, final List<CommandResponse> responses) {
        // A plain key wins even when its value is null: the reference key is then never consulted
        // and null is returned.
        if (params.containsKey(paramName)) {
            final Object param = params.get(paramName);
            // Only the outer class is checked; element types of a requested Map or List are not,
            // so casts to parameterized types stay unchecked.
            if (param != null && !type.isAssignableFrom(param.getClass())) {
                throw new IllegalStateException("Значение параметра " + paramName + " должно быть типа " + type.getSimpleName());
            }
            return type.cast(param);
        }
        final String propertyRefId = paramName + ":resultRef";
        if (params.containsKey(propertyRefId)) {
            final Object propertyRef = params.get(propertyRefId);
            if (!(propertyRef instanceof String)) {
                throw new IllegalStateException("Значение ссылочного параметра " + propertyRefId + " должно быть строкой");
            }
            final String refId = (String) propertyRef;
            final int index = refId.indexOf('.');
            // index <= 0 rejects both a missing dot (-1) and a leading dot (0); with "a.b.c" the
            // request id is "a" and the property is "b.c".
            if (index <= 0) {
                throw new IllegalStateException("Некорректное значение ссылочного параметра " + propertyRefId + ": " + refId);
            }
            final String requestId = refId.substring(0, index);
            // The first response whose request id matches wins; responses with a null request id
            // can never match, because requestId here is non-empty.
            CommandResponse refRequest = responses.stream()
                    .filter(request -> requestId.equals(request.getRequestId()))
                    .findFirst()
                    .orElse(null);
            if (refRequest == null) {
                throw new IllegalStateException("Некорректное значение ссылочного параметра " + propertyRefId
                        + ": Запрос с идентификатором " + requestId + " не найден");
            }
            // A property the referenced command never set yields null rather than an error, and
            // getRequiredValue then turns that into an exception.
            final Object propertyRefValue = refRequest.getValue(refId.substring(index + 1));
            if (propertyRefValue != null && !type.isAssignableFrom(propertyRefValue.getClass())) {
                throw new IllegalStateException("Значение по ссылке " + refId + " должно быть типа " + type.getName());
            }
            return type.cast(propertyRefValue);
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CommandName getCommandName() {
        return commandName;
    }

    public void setCommandName(CommandName commandName) {
        this.commandName = commandName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "CommandRequest{" +
                "id='" + id + '\'' +
                ", commandName=" + commandName +
                ", params=" + params +
                '}';
    }
}
