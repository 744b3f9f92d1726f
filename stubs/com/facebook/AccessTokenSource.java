// Stand-in for the Facebook SDK's AccessTokenSource: where an AccessToken came from.
package com.facebook;

public enum AccessTokenSource {
    NONE,
    FACEBOOK_APPLICATION_WEB,
    FACEBOOK_APPLICATION_NATIVE,
    WEB_VIEW,
    TEST_USER
}
