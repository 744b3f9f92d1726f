package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class o implements com.google.firebase.a.c, com.google.firebase.a.d {
   private final Executor c;
   /**
    * The outer HashMap is only touched inside synchronized methods. Each inner map holds one
    * executor per handler.
    */
   private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> b = new HashMap();
   public Queue<com.google.firebase.a.a<?>> a = new ArrayDeque();

   o(Executor executor) {
      this.c = executor;
   }

   /**
    * Returns a live view of the handler map rather than a copy. Iterating over a ConcurrentHashMap
    * view never throws ConcurrentModificationException, even when subscriptions change meanwhile.
    */
   public final synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> a(com.google.firebase.a.a<?> event) {
      ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor> handlersForType = this.b.get(event.a);
      Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> handlers;
      if (handlersForType == null) {
         handlers = Collections.emptySet();
      } else {
         handlers = handlersForType.entrySet();
      }

      return handlers;
   }

   @Override
   public final synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      Preconditions.checkNotNull(executor);
      if (!this.b.containsKey(type)) {
         this.b.put(type, new ConcurrentHashMap());
      }

      ConcurrentHashMap handlers = (ConcurrentHashMap)this.b.get(type);
      // A handler that subscribes again keeps a single entry, and its executor is replaced.
      handlers.put(handler, executor);
   }

   @Override
   public final <T> void a(Class<T> type, com.google.firebase.a.b<? super T> handler) {
      // Uses the executor given to the constructor.
      this.a(type, this.c, handler);
   }
}
