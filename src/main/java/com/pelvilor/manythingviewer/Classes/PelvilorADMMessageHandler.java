/*
 * Connects Amazon Device Messaging to the app. Receiver routes ADM broadcasts to this handler,
 * messages go to PushNotifier, and new registration ids go to the listener that was set last.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class PelvilorADMMessageHandler extends ADMMessageHandlerBase {

    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(PelvilorADMMessageHandler.class);
        }
    }

    public interface RegistrationListener {
        void onRegistered2(String registrationId);
    }

    /**
     * Static, so every handler instance shares it; an id that arrives while it is null is dropped.
     */
    private static RegistrationListener listener;

    public static void setRegistrationListener(RegistrationListener listener2) {
        listener = null;
        listener = listener2;
    }

    public PelvilorADMMessageHandler() {
        super("PelvilorADMMessageHandler");
    }

    protected void onMessage(Intent intent) {
        // The handler itself serves as the Context for the notification.
        PushNotifier.handleIntent(intent, this);
    }

    protected void onRegistered(final String newRegistrationId) {
        if (listener != null) {
            listener.onRegistered2(newRegistrationId);
        }
    }

    protected void onRegistrationError(final String error) {

    }

    protected void onUnregistered(final String oldRegistrationId) {

    }
}
