/*
 * Runs the content-preparation lifecycle for one import document. Each call builds a fresh IoC
 * container over the shared context container. It registers the document, the result and one
 * field-name collection per FieldsType, then walks nine phases in a fixed order. For each phase,
 * the custom adapter's strategy decides whether its own step, the base step, or both run, and in
 * which order.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.ioc.ImportIocContainer;
import com.melrinia.imp.core.ioc.IocContainer;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;

import java.util.Collection;
import java.util.Collections;

public final class LifecycleContentPreparerHandler implements IContentPrepareHandler {

    /**
     * Holds the document-specific steps; this adapter decides which phases run at all and with
     * which strategy.
     */
    private final PrepareContentPhaseAdapter customPrepareContentAdapter;

    /**
     * Holds the default steps, used only where the custom adapter's strategy allows them.
     */
    private final PrepareContentPhaseAdapter basePrepareContentAdapter;

    private final IocContainer contextIoc;

    public LifecycleContentPreparerHandler(PrepareContentPhaseAdapter customPrepareContentAdapter,
                                           PrepareContentPhaseAdapter basePrepareContentAdapter, IocContainer contextIoc) {
        this.contextIoc = contextIoc;
        this.customPrepareContentAdapter = customPrepareContentAdapter;
        this.basePrepareContentAdapter = basePrepareContentAdapter;
    }

    @Override
    public final void prepareContent(ImportDocument document, ImportResult result) {
        // A new container per call keeps the document, result and field lists registered here
        // local to this call; it is built over the shared contextIoc.
        final ImportIocContainer internalContainer = new ImportIocContainer(contextIoc);
        internalContainer.init(document);
        internalContainer.init(result);

        // Fields are registered before any phase runs, so phase methods can receive them under
        // their FieldsType name.
        processFields(internalContainer);
        processPhases(internalContainer);
    }

    private void processFields(ImportIocContainer internalContainer) {
        for (FieldsType type : FieldsType.CACHED_VALUES) {
            internalContainer.init(type.name(), getFields(type, internalContainer));
        }
    }

    /**
     * Phases run strictly in this order, so each phase sees earlier changes; for example, trimming
     * precedes number and amount preparation, and validation precedes PREPARE_CONTENT_PHASE.
     */
    private void processPhases(IocContainer internalContainer) {
        processPhase(PrepareContentPhase.REMOVE_UNUSED_FIELDS_PHASE, internalContainer);
        processPhase(PrepareContentPhase.TRIM_CONTENT_PHASE, internalContainer);
        processPhase(PrepareContentPhase.PREPARE_NUMBER_FIELDS_PHASE, internalContainer);
        processPhase(PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE, internalContainer);
        processPhase(PrepareContentPhase.PREPARE_AMOUNT_FIELDS_PHASE, internalContainer);
        processPhase(PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE, internalContainer);
        processPhase(PrepareContentPhase.ADAPT_CONTENT_PHASE, internalContainer);
        processPhase(PrepareContentPhase.VALIDATE_CONTENT_PHASE, internalContainer);
        processPhase(PrepareContentPhase.PREPARE_CONTENT_PHASE,  internalContainer);
    }

    private void processPhase(PrepareContentPhase phase, IocContainer internalContainer) {
        // A phase the custom adapter does not support is skipped entirely, base step included; a
        // supported phase with no custom step runs the base step alone.
        if (customPrepareContentAdapter.isPhaseSupported(phase)) {
            if (customPrepareContentAdapter.hasPhase(phase)) {
                final PrepareContentPhaseStrategy phaseStrategy = customPrepareContentAdapter.getPhaseStrategy(phase);
                // BEFORE runs custom then base, INSTEAD runs custom only, and AFTER runs base then
                // custom. ENABLER runs base only when the custom step returns true. A strategy
                // matching none of these runs nothing.
                if (phaseStrategy == PrepareContentPhaseStrategy.BEFORE_STRATEGY) {
                    customPrepareContentAdapter.applyPhase(phase, internalContainer);
                    applyBase(phase, internalContainer);
                }
                if (phaseStrategy == PrepareContentPhaseStrategy.INSTEAD_STRATEGY) {
                    customPrepareContentAdapter.applyPhase(phase, internalContainer);
                }
                if (phaseStrategy == PrepareContentPhaseStrategy.AFTER_STRATEGY) {
                    applyBase(phase, internalContainer);
                    customPrepareContentAdapter.applyPhase(phase, internalContainer);
                }
                if (phaseStrategy == PrepareContentPhaseStrategy.ENABLER_STRATEGY) {
                    // ENABLER requires a custom step that yields a boolean; otherwise the whole
                    // preparation fails with ImportCoreException.
                    if (customPrepareContentAdapter.isPhaseEnabler(phase)) {
                        if (customPrepareContentAdapter.applyPhase(phase, internalContainer)) {
                            applyBase(phase, internalContainer);
                        }
                    } else {
                        throw new ImportCoreException("Для фазы " + phase + " со стратегией " + phaseStrategy
                                + " отсутствует возвращаемое значение true/false");
                    }
                }
            } else {
                applyBase(phase, internalContainer);
            }
        }
    }

    private void applyBase(PrepareContentPhase phase, IocContainer internalContainer) {
        // A missing base step is skipped without error.
        if (basePrepareContentAdapter.hasPhase(phase)) {
            basePrepareContentAdapter.applyPhase(phase, internalContainer);
        }
    }

    private Collection<String> getFields(FieldsType type, IocContainer internalContainer) {
        // Declared fields take precedence over a field-producing method; with neither, an empty
        // list is returned, so every FieldsType name is still registered.
        if (customPrepareContentAdapter.hasFields(type)) {
            return customPrepareContentAdapter.getFields(type, internalContainer);
        } else if (customPrepareContentAdapter.hasFieldMethod(type)) {
            return customPrepareContentAdapter.getFieldsFromMethod(type, internalContainer);
        } else {
            return Collections.emptyList();
        }
    }

}
