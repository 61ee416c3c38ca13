package com.melrinia.imp.core.phase;

/**
 * Тип подключаемой фазы:
 * INSTEAD_STRATEGY - стандартная фаза полностью заменяется целевой;
 * BEFORE_STRATEGY - целевая фаза выполняется до стандартной;
 * AFTER_STRATEGY -  целевая фаза выполняется после стандартной.
 */
public enum PrepareContentPhaseStrategy {
    /**
     * ENABLER_STRATEGY is not described in the type comment above; the other three match its
     * wording.
     */
    ENABLER_STRATEGY, BEFORE_STRATEGY, INSTEAD_STRATEGY, AFTER_STRATEGY
}
