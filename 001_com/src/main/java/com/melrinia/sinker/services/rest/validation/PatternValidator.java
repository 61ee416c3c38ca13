/*
 * Checks a Pattern constraint at priority 2000, after NotNull and NotEmpty.
 */
package com.melrinia.sinker.services.rest.validation;

class PatternValidator extends AbstractValidator {

    private final Pattern constraint;

    PatternValidator(Pattern constraint) {
        super(2000);
        this.constraint = constraint;
    }

    @Override
    void valid(Object object) throws IllegalArgumentException {
        // A null value passes here; presence is left to the NotNull check.
        if (object == null) {
            return;
        }
        if (object instanceof String) {
            String str = (String) object;

            // The expression is compiled on every call, and matches() requires the whole string to
            // match: with regexp \d+, "12" passes but "12a" fails.
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile(constraint.regexp())
                    .matcher(str);

            if (!matcher.matches()) {
                throw new IllegalArgumentException(constraint.message());
            }
        } else {
            // A value that is not a string fails with a message naming its class instead of the
            // annotation's message.
            throw new IllegalArgumentException("Неподдерживаемый тип данных для аннотации Pattern: "
                    + object.getClass());
        }
    }
}
