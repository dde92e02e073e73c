package com.quaritor.smartantenna.nativeapi;

/** Used to indicate that a method, attribute, or class is used by the native code. */
public @interface UsedByNativeCode {

}
