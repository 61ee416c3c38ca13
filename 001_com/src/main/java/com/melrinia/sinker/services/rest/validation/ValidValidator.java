/*
 * Cascades validation into an object and runs last, since its priority is Integer.MAX_VALUE. For
 * each declared field it passes the field's value and annotations back to
 * ValidationUtils.validate, so nested Valid fields recurse.
 */
package com.melrinia.sinker.services.rest.validation;

import java.lang.reflect.Field;
import java.util.Collection;

class ValidValidator extends AbstractValidator {

    ValidValidator() {
        super(Integer.MAX_VALUE);
    }

    @Override
    void valid(Object object) throws IllegalArgumentException {
        if (object == null) {
            return;
        }
        // The collection is not checked itself; each element is validated as a separate object.
        if (object instanceof Collection) {
            Collection coll = (Collection) object;
            for (Object item : coll) {
                validateFields(item);
            }
        } else {
            validateFields(object);
        }
    }

    private void validateFields(Object object) {
        Class<?> dtoClazz = object.getClass();
        // getDeclaredFields returns only fields of the runtime class, not inherited ones, and
        // setAccessible allows private fields to be read.
        Field[] fields = dtoClazz.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Ошибка при получении значения поля объекта", e);
            }
            ValidationUtils.validate(value, field.getAnnotations());
        }
    }
}
