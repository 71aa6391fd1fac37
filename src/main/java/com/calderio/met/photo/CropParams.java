package com.calderio.met.photo;

/**
 * Settings of a head-picture crop: a square of outputX by outputY pixels.
 */
public class CropParams {

    public int aspectX = 1;
    public int aspectY = 1;
    public int outputX = 200;
    public int outputY = 200;
}
