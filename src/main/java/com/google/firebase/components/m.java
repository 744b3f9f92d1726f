package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class m extends i {
   private final Map<Class<?>, q<?>> c = new HashMap();
   public final List<a<?>> a_4;
   public final o b;

   public m(Executor executor, Iterable<d> registrars, a<?>... additionalComponents) {
      this.b = new o(executor);
      ArrayList list = new ArrayList();
      // Registers the event bus itself as a component for both interfaces, so other components can
      // depend on it like any other.
      list.add(a.a(this.b, o.class, new Class[]{com.google.firebase.a.d.class, com.google.firebase.a.c.class}));
      Iterator iterator = registrars.iterator();

      while(iterator.hasNext()) {
         d registrar = (d)iterator.next();
         list.addAll(registrar.getComponents());
      }

      Collections.addAll(list, additionalComponents);
      this.a_4 = Collections.unmodifiableList(a$1.b(list));
      iterator = this.a_4.iterator();

      while(iterator.hasNext()) {
         a<?> component = (a)iterator.next();
         this.a(component);
      }

      // Runs only after every component is registered, because a dependency may come later in the
      // list than the component needing it.
      this.a();
   }

   // Every dependency of type 1 must be provided by a registered component.
   private void a() {

      for (a<?> component : a_4) {
         for (e dependency : component.b) {
            // Dependencies whose b is not 1 may stay unprovided without an error.
            if (dependency.b == 1 && !c.containsKey(dependency.a)) {
               throw new h(String.format("Unsatisfied dependency for component %s: %s", component, dependency.a));
            }
         }
      }

   }

   @Override
   public final <T> com.google.firebase.b.a<T> b(Class<T> type) {
      Preconditions.checkNotNull(type, "Null interface requested.");
      // Returns null for a type that no component registered.
      return (com.google.firebase.b.a)this.c.get(type);
   }

   private <T> void a(a<T> component) {
      // All interface types of one component share this one provider.
      q provider = new q(component.d, new s(component, this));

      for (Class<? super T> type : component.a) {
         // If two components register the same type, the later one in a_4 replaces the earlier
         // one.
         this.c.put(type, provider);
      }
   }
}
