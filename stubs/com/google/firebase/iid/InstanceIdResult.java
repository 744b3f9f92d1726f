// Stand-in for Firebase instance ids (com.google.firebase:firebase-iid): the instance id and its
// push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
