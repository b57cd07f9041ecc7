/*
 * Builds request strings through native methods from a library loaded when the class first
 * initializes.
 */
package com.garmenix.likegram.app.managers;

public class StringManager {
    static {
        System.loadLibrary("cppmodule");
    }

    public native String getIABRequest(String str);
    public native String getLoginRequest(String str);
    public native String getUserChangeRequest(String str, String str2);
}
