/*
 * One no-argument callback that implementers run to show both layouts.
 */
package com.calderio.met.interfaces;

public interface DisplayMainActivityHeaderAndFooterLayout {
    void displayHeaderAndFooterLayout();

}
