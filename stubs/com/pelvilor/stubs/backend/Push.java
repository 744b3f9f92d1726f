// Stand-in for the push servers (Firebase Cloud Messaging, Amazon Device Messaging) and the push
// agent on the phone: Backend hands each push to send(type, regid, data); a registration id that
// belongs to this phone (the Firebase messaging stand-in's token for "google", the ADM stand-in's
// registration id for "amazon") gets the message as the phone's agent delivers it: "google" starts
// the app's service for com.google.firebase.MESSAGING_EVENT with the data as string extras, "amazon"
// broadcasts com.amazon.device.messaging.intent.RECEIVE to the app with the data as extras. Ids of
// other phones reach nobody here.
package com.pelvilor.stubs.backend;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

final class Push {

    private Push() {
    }

    /** True when the message was handed to this phone. */
    static boolean send(String type, String regid, Map<String, String> data) {
        Application app = ActivityThread.currentApplication();
        if (app == null || regid == null) return false;
        Intent intent;
        if ("google".equals(type) && regid.equals(FirebaseInstanceId.getInstance().getToken())) {
            intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
            intent.putExtra("from", "backend");
        } else if ("amazon".equals(type) && regid.equals(new ADM(app).getRegistrationId())) {
            intent = new Intent(ADM.ACTION_RECEIVE).setPackage(app.getPackageName());
        } else {
            return false;
        }
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        if ("google".equals(type)) app.startService(intent);
        else app.sendBroadcast(intent);
        return true;
    }
}
