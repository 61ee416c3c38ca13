/*
 * Checks a NotEmpty value at priority 1000, after NotNull. Null fails with the annotation's
 * message, and maps, collections, arrays and strings fail when empty. A string counts as empty
 * after trim, so "  " fails.
 */
package com.melrinia.sinker.services.rest.validation;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

class NotEmptyValidator extends AbstractValidator {

    private final NotEmpty constraint;

    NotEmptyValidator(NotEmpty constraint) {
        super(1000);
        this.constraint = constraint;
    }

    @Override
    void valid(Object object) throws IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException(constraint.message());
        }

        boolean isEmpty;

        if (object instanceof Map) {
            isEmpty = ((Map) object).isEmpty();
        } else if (object instanceof Collection) {
            isEmpty = ((Collection) object).isEmpty();
        } else if (object.getClass().isArray()) {
            isEmpty = Array.getLength(object) == 0;
        } else if (object instanceof String) {
            isEmpty = ((String) object).trim().isEmpty();
        } else {
            // Any other type is rejected with a message naming its class instead of the
            // annotation's message, so NotEmpty on a non-null Integer always fails.
            throw new IllegalArgumentException("Неподдерживаемый тип данных для аннотации NotEmpty: "
                    + object.getClass());
        }

        if (isEmpty) {
            throw new IllegalArgumentException(constraint.message());
        }
    }
}
