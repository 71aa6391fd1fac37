/*
 * Declares an empty class with no fields, state or behaviour.
 */
package com.calderio.met.view;

public class StaticLayoutView {
}
