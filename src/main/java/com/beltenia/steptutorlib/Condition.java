package com.beltenia.steptutorlib;

/**
 * Condition of a step; a step whose condition is met is skipped
 */
public interface Condition {
    /**
     * Check condition
     * @return true if condition is met, false otherwise
     */
    boolean check();
}
