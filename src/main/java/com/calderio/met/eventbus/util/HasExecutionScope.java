/*
 * Contract for objects whose execution scope can be read and replaced.
 */
package com.calderio.met.eventbus.util;

public interface HasExecutionScope {
    Object getExecutionScope();

    void setExecutionScope(Object executionScope);
}
