/*
 * Turns each recognised annotation into a validator and drops the ones it does not recognise. The
 * validators then run in priority order, NotNull 0, NotEmpty 1000, Pattern 2000 and Valid last,
 * and the first exception stops the run. A null value marked with both NotNull and Pattern
 * therefore reports the NotNull message.
 */
package com.melrinia.sinker.services.rest.validation;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public class ValidationUtils {

    private ValidationUtils() {
    }

    public static void validate(Object object, Annotation[] annotations) {
        if (annotations == null) {
            return;
        }
        Arrays.stream(annotations)
                .map(ValidationUtils::getValidator)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(AbstractValidator::getPriority))
                .forEach(validator -> validator.valid(object));
    }

    /**
     * Returns null for annotations it does not handle, and validate filters those out.
     */
    private static AbstractValidator getValidator(Annotation annotation) {
        if (annotation instanceof NotNull) {
            return new NotNullValidator((NotNull) annotation);
        } else if (annotation instanceof NotEmpty) {
            return new NotEmptyValidator((NotEmpty) annotation);
        } else if (annotation instanceof Pattern) {
            return new PatternValidator((Pattern) annotation);
        } else if (annotation instanceof Valid) {
            return new ValidValidator();
        }
        return null;
    }

}
