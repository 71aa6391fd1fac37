/*
 * Holds one image's smallUrl, thumbUrl and image strings, the same trio DynamicInfo keeps per
 * slot; toString puts each on its own line.
 */
package com.calderio.met.model;

public class ImageModel {
    public String smallUrl;
    public String thumbUrl;
    public String image;

    @Override
    public String toString() {
        return "ImageModel{" +
                "smallUrl='" + smallUrl + '\'' +
                '\n' + ", thumbUrl='" + thumbUrl + '\'' +
                '\n' + ", image='" + image + '\'' +
                '\n' + '}';
    }
}
