/*
 * Fails with the NotNull message when the value is null; its priority of 0 makes it the first
 * check ValidationUtils runs.
 */
package com.melrinia.sinker.services.rest.validation;

class NotNullValidator extends AbstractValidator {

    private final NotNull constraint;

    NotNullValidator(NotNull constraint) {
        super(0);
        this.constraint = constraint;
    }

    @Override
    void valid(Object object) throws IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException(constraint.message());
        }
    }
}
