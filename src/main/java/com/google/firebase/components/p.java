package com.google.firebase.components;

import java.util.Map;

/**
 * Binds one handler entry to one event, so the delivery can be run as a Runnable. The entry's
 * value is not read here.
 */
public final class p implements Runnable {
   private final Map.Entry a;
   private final com.google.firebase.a.a b;

   private p(Map.Entry entry, com.google.firebase.a.a event) {
      this.a = entry;
      this.b = event;
   }

   public static Runnable a(Map.Entry entry, com.google.firebase.a.a event) {
      return new p(entry, event);
   }

   // Delivers the event to the handler held as the entry's key.
   @Override
   public final void run() {
      ((com.google.firebase.a.b)this.a.getKey()).a(this.b);
   }
}
