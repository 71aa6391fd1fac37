/*
 * Declares an empty generic interface in the Volley toolbox package.
 */
package com.android.volley.toolbox;

public interface MyResponseListener<T> {

}
