/*
 * One no-argument callback, dismissMask, for implementers to act on.
 */
package com.calderio.met.interfaces;

public interface ShowMaskBackgroundInterface {

    /**
     * 弹出框消失的时间，让对应的父类的蒙板消失
     */
   void dismissMask();

}
