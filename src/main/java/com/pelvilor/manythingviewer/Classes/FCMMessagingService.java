/*
 * Receives Firebase Cloud Messaging pushes and token changes. Data payloads go to PushNotifier,
 * which decides whether to show a notification. A new token is stored and sent for registration
 * only when a user session exists.
 */
package com.pelvilor.manythingviewer.Classes;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

public class FCMMessagingService extends FirebaseMessagingService {
    private final String TAG = FirebaseMessagingService.class.getSimpleName();

    /**
     * Handle any send messages received.
     *
     * @param message - the message received.
     */
    @Override
    public final void onMessageReceived(com.google.firebase.messaging.RemoteMessage message) {
        new StringBuilder().append("From: ").append(message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            // An empty data map is skipped, so notification-only messages never reach
            // PushNotifier.
            PushNotifier.handleMessage(message.getData());
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            new StringBuilder().append("Message Notification Body: ").append(message.getNotification().getBody());
        }
    }

    @Override
    public final void onNewToken(String registrationId) {
        String uid = UserSession.instance.userId;
        String loggy = UserSession.instance.logger;
        boolean uidExists = uid != null && !uid.isEmpty();
        boolean loggyExists = loggy != null && !loggy.isEmpty();
        // Both session values are needed to build the registration; without them the new token is
        // neither stored nor sent.
        if (uidExists && loggyExists) {
            DeviceRegistration reg = new DeviceRegistration(PelvilorApplication.getAppContext(), uid, loggy);
            DeviceRegistration.storeRegistrationId(PelvilorApplication.getAppContext(), registrationId);
            // The token is stored locally first, then sent with the google provider name.
            reg.sendRegistration("google", registrationId);
        }
    }
}
