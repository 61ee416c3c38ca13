/*
 * Reflectively indexes one handler class so the phase engine can call it. The constructor reads
 * the class-level @Phases list and indexes fields and methods carrying @Fields or @Phase into enum
 * maps; nothing modifies the maps afterwards. Each accessor checks presence with the matching has*
 * method and throws ImportCoreException if the member is absent. It then reads or invokes the
 * member through ClassReflector with the IoC container and converts the result to a boolean or a
 * collection of strings.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.ioc.ClassReflector;
import com.melrinia.imp.core.ioc.IocContainer;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.Phases;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

class PrepareContentPhaseAdapter {

    /**
     * One field per FieldsType. putIfAbsent keeps the first one ClassReflector yields, and later
     * duplicates are silently ignored.
     */
    private final Map<FieldsType, Field> fields = new EnumMap<>(FieldsType.class);
    private final Map<FieldsType, Method> fieldMethods = new EnumMap<>(FieldsType.class);
    /**
     * Used as a set. When it is empty, every phase is considered supported.
     */
    private final Map<PrepareContentPhase, PrepareContentPhase> supportedPhases = new EnumMap<>(PrepareContentPhase.class);
    /**
     * One method per phase, first one found wins. Method and field maps are filled independently,
     * so one method may appear in both.
     */
    private final Map<PrepareContentPhase, Method> phaseMethods = new EnumMap<>(PrepareContentPhase.class);
    private final ClassReflector cReflector;

    PrepareContentPhaseAdapter(Class<?> clazz) {
        cReflector = new ClassReflector(clazz);
        if(clazz.isAnnotationPresent(Phases.class)) {
            Phases phases = clazz.getAnnotation(Phases.class);
            for(PrepareContentPhase phase : phases.value()) {
                supportedPhases.put(phase, phase);
            }
        }
        cReflector.processFields(field -> {
                                     if (field.isAnnotationPresent(Fields.class)) {
                                         Fields fAnnotation = field.getAnnotation(Fields.class);
                                         // Made accessible so private annotated fields can be read
                                         // later without access errors.
                                         field.setAccessible(true);
                                         fields.putIfAbsent(fAnnotation.value(), field);
                                     }
        });
        cReflector.processMethods(method -> {
                                      if (method.isAnnotationPresent(Phase.class)) {
                                          Phase phaseAnnotation = method.getAnnotation(Phase.class);
                                          PrepareContentPhase phase = phaseAnnotation.phase();
                                          // The phase attribute takes precedence. When it reads
                                          // NOTHING_PHASE, value() supplies the key, which covers
                                          // handlers written either as @Phase(X) or as
                                          // @Phase(phase = X).
                                          if (phase == PrepareContentPhase.NOTHING_PHASE) {
                                              phase = phaseAnnotation.value();
                                          }
                                          method.setAccessible(true);
                                          phaseMethods.putIfAbsent(phase, method);
                                      }
                                      if (method.isAnnotationPresent(Fields.class)) {
                                          Fields fieldsAnnotation = method.getAnnotation(Fields.class);
                                          method.setAccessible(true);
                                          fieldMethods.putIfAbsent(fieldsAnnotation.value(), method);
                                      }
        });
    }

    boolean isPhaseSupported(PrepareContentPhase phase) {
        if(!supportedPhases.isEmpty()) {
            PrepareContentPhase foundPhase = supportedPhases.get(phase);
            if(foundPhase == null) {
                return false;
            }
        }
        return true;
    }

    boolean hasPhase(PrepareContentPhase phase) {
        Method method = phaseMethods.get(phase);
        if(method != null) {
            return true;
        }
        return false;
    }

    PrepareContentPhaseStrategy getPhaseStrategy(PrepareContentPhase phase) {
        if(!hasPhase(phase)) {
            throw new ImportCoreException("Вызов метода getPhaseStrategy для типа "
                    +  cReflector.getClazz() + " для фазы " + phase + " недоступен");
        }
        Method method =  phaseMethods.get(phase);
        Phase pAnnotation = method.getAnnotation(Phase.class);
        return pAnnotation.strategy();
    }

    /**
     * Needs both a boolean or Boolean return type and ENABLER_STRATEGY. For example,
     * enableFillNumAndDoc qualifies, while a void prepareContent does not.
     */
    boolean isPhaseEnabler(PrepareContentPhase phase) {
        if(!hasPhase(phase)) {
            throw new ImportCoreException("Вызов метода isPhaseEnabler для типа "
                    +  cReflector.getClazz() + " для фазы " + phase + " недоступен");
        }
        Method method = phaseMethods.get(phase);
        if((method.getReturnType() == Boolean.class || method.getReturnType() == boolean.class)
                && getPhaseStrategy(phase) == PrepareContentPhaseStrategy.ENABLER_STRATEGY) {
            return true;
        }
        return false;
    }

    /**
     * Always invokes the method. A non-enabler's result is discarded and false is returned, so
     * false means either "disabled" or "not an enabler". A null from an enabler also yields false.
     */
    boolean applyPhase(PrepareContentPhase phase, IocContainer iocContainer) {
        if(!hasPhase(phase)) {
            throw new ImportCoreException("Вызов метода applyPhase для типа "
                    + cReflector.getClazz() + " для фазы " + phase + " недоступен");
        }
        Method method = phaseMethods.get(phase);
        Object result = cReflector.invokeMethod(method, iocContainer);
        if(isPhaseEnabler(phase)) {
            return addaptResultToBoolean(result);
        }
        return false;
    }

    boolean hasFields(FieldsType fieldType) {
        Field field = fields.get(fieldType);
        if(field != null) {
            return true;
        }
        return false;
    }

    /**
     * Reads the field's value through the reflector with the container and converts it with the
     * same rules as method results.
     */
    Collection<String> getFields(FieldsType fieldType, IocContainer iocContainer) {
        if(!hasFields(fieldType)) {
            throw new ImportCoreException("Вызов метода getFields для типа "
                    + cReflector.getClazz() + " с полем " + fieldType + " недоступен");
        }
        Field field = fields.get(fieldType);
        return addaptResultToCollection(cReflector.getFieldValue(field, iocContainer));
    }

    boolean hasFieldMethod(FieldsType fieldType) {
        Method method = fieldMethods.get(fieldType);
        if(method != null) {
            return true;
        }
        return false;
    }

    Collection<String> getFieldsFromMethod(FieldsType fieldType, IocContainer iocContainer) {
        if(!hasFieldMethod(fieldType)) {
            throw new ImportCoreException("Вызов метода getFieldsFromMethod для типа "
                    + cReflector.getClazz() + " с полем " + fieldType + " недоступен");
        }
        Method method = fieldMethods.get(fieldType);
        return addaptResultToCollection(cReflector.invokeMethod(method, iocContainer));
    }

    /**
     * Null becomes an empty list. Any Collection is returned via an unchecked cast without
     * checking its elements. Only an array whose component type is exactly String is wrapped with
     * Arrays.asList, so an Object[] holding strings still throws.
     */
    private Collection<String> addaptResultToCollection(Object result) {
        if(result == null) {
            return Collections.emptyList();
        } else if(result instanceof Collection) {
            return  (Collection<String>) Collection.class.cast(result);
        } else if(result.getClass().isArray() && result.getClass().getComponentType() == String.class) {
            return Arrays.asList((String[])result);
        } else {
            throw new ImportCoreException("Не возможно преобразовать тип " + result.getClass() + " к коллекции строк");
        }
    }

    /**
     * Null counts as false; any type other than Boolean throws.
     */
    private boolean addaptResultToBoolean(Object result) {
        if(result == null) {
            return false;
        } else if(result instanceof Boolean) {
            return (Boolean) result;
        } else {
            throw new ImportCoreException("Не возможно преобразовать тип " + result.getClass()
                    + " к Boolean типу");
        }
    }
}
