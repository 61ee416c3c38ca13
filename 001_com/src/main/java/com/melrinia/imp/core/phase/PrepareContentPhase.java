/*
 * Names the content-preparation phases that @Phase and @Phases refer to; NOTHING_PHASE is the
 * default for @Phase.
 */
package com.melrinia.imp.core.phase;

public enum PrepareContentPhase {
    NOTHING_PHASE, REMOVE_UNUSED_FIELDS_PHASE, TRIM_CONTENT_PHASE, PREPARE_NUMBER_FIELDS_PHASE,
    PREPARE_NUM_AND_DOC_PHASE, PREPARE_AMOUNT_FIELDS_PHASE,
    REPLACE_INCORRECT_VALUES_PHASE, ADAPT_CONTENT_PHASE,
    VALIDATE_CONTENT_PHASE, PREPARE_CONTENT_PHASE
}
