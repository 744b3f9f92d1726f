/*
 * Single-method callback that hands back a text result as a String.
 */
package com.pelvilor.manythingrecorder.account.timezone;

public interface TextCallback {
    void onResult(String result);
}
