/*
 * Declares four thread modes as enum constants for event bus code.
 */
package com.calderio.met.eventbus;

public enum ThreadMode {

    PostThread,

    MainThread,

    BackgroundThread,

    Async

}
