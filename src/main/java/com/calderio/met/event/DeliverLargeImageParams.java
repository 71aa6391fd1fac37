/*
 * Wraps a list of image strings; the constructor keeps the caller's list reference rather than a
 * copy, so later changes by the caller show through.
 */
package com.calderio.met.event;

import java.util.LinkedList;
import java.util.List;

public class DeliverLargeImageParams {
    public List<String> unSelectImg = new LinkedList<>();

    public DeliverLargeImageParams(List<String> unSelectImg) {
        this.unSelectImg.clear();
        this.unSelectImg = unSelectImg;
    }
}
