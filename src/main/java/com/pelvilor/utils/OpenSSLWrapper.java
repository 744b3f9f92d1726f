/*
 * Loads the native OpenSSLWrapper library when the class is first initialized, runs its testABI
 * check, and exposes a native static password-encryption method.
 */
package com.pelvilor.utils;

public class OpenSSLWrapper {
    private static String className = OpenSSLWrapper.class.getSimpleName();

    static {
        try{
            System.loadLibrary("OpenSSLWrapper");
            testABI();
        }catch(Exception e){
            e.toString();
        }
    }

    public OpenSSLWrapper() {
    }

    public static native String encryptPassword(String passwordString, String applicationKey, String recordingKey);

    private static native String testABI();
}
