/*
 * Declares a bean tagged with the trim, replace-incorrect-values, validate and prepare-content
 * phases but with an empty body, so it adds no handling methods of its own to any of them.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.phase.Phases;

import static com.melrinia.imp.core.phase.PrepareContentPhase.PREPARE_CONTENT_PHASE;
import static com.melrinia.imp.core.phase.PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE;
import static com.melrinia.imp.core.phase.PrepareContentPhase.TRIM_CONTENT_PHASE;
import static com.melrinia.imp.core.phase.PrepareContentPhase.VALIDATE_CONTENT_PHASE;

@Bean
@Phases({TRIM_CONTENT_PHASE, REPLACE_INCORRECT_VALUES_PHASE, VALIDATE_CONTENT_PHASE, PREPARE_CONTENT_PHASE})
public class EmptyRefPreparerHandler {

}
