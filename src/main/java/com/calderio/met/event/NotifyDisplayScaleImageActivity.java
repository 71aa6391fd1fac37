/*
 * An empty event class; ScaleImageFragment posts a new instance on each tap of its image.
 */
package com.calderio.met.event;

public class NotifyDisplayScaleImageActivity {
}
