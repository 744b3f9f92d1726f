package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.a.at;
import com.google.android.gms.measurement.a.l;
import com.google.firebase.a.d;
import com.google.firebase.a_2;
import com.google.firebase.b_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide connector that checks origins, event names and user properties before passing them
 * to one AppMeasurement instance.
 */
public class b implements a {
   private static volatile a b_3;
   private final AppMeasurement c;
   final Map<String, Object> a;

   private b(AppMeasurement appMeasurement) {
      Preconditions.checkNotNull(appMeasurement);
      this.c = appMeasurement;
      this.a = new ConcurrentHashMap();
   }

   public static a a(b_2 app, Context context, d subscriber) {
      Preconditions.checkNotNull(app);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(subscriber);
      Preconditions.checkNotNull(context.getApplicationContext());
      // Double-checked locking on the volatile b_3. The outer check skips the lock once the
      // instance exists, and the inner check stops two threads from each building one.
      if (b_3 == null) {
         synchronized (b.class) {
            if (b_3 == null) {
               Bundle bundle = new Bundle(1);
               // The subscription and the dataCollectionDefaultEnabled bundle entry exist only
               // when app.e() is true.
               if (app.e()) {
                  // Forwards changes of the data collection default to the measurement instance.
                  subscriber.a(a_2.class, Runnable::run, event -> {
                     boolean enabled = ((a_2) event.b).a;
                     // Taking the class lock makes the handler wait until the block that
                     // registered it has assigned b_3.
                     synchronized (b.class) {
                        ((b) b_3).c.a.c().a(enabled);
                     }
                  });
                  bundle.putBoolean("dataCollectionDefaultEnabled", app.d());
               }

               b_3 = new b(at.a(context, new l(0L, 0L, true, (String) null, bundle)).i);
            }
         }
      }

      return b_3;
   }

   @Override
   public final void a(String origin, String name, Bundle bundle) {
      // The event is logged only if all three checks pass. Otherwise it is dropped without any
      // error.
      if (com.google.firebase.analytics.connector.internal.b.a(origin)
            && com.google.firebase.analytics.connector.internal.b.a(name, bundle)
            && com.google.firebase.analytics.connector.internal.b.a(origin, name, bundle)) {
         this.c.logEventInternal(origin, name, bundle);
      }
   }

   @Override
   public final void a(String origin, String name, Object value) {
      // The user property is set only if both the origin and the name checks pass.
      if (com.google.firebase.analytics.connector.internal.b.a(origin)
            && com.google.firebase.analytics.connector.internal.b.a(origin, name)) {
         this.c.a(origin, name, value);
      }
   }
}
