package com.melrinia.sinker.services.rest.validation;

/**
 * Base for the annotation validators: ValidationUtils runs them in ascending priority, and valid
 * signals failure with IllegalArgumentException.
 */
abstract class AbstractValidator {

    private final int priority;

    AbstractValidator(int priority) {
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }

    abstract void valid(Object object) throws IllegalArgumentException;

}
