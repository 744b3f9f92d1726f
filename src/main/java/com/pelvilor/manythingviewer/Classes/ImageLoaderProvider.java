package com.pelvilor.manythingviewer.Classes;

import android.content.Context;

import com.c.a.a.b.a.a;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one shared image loader, configured on first use.
 */
public final class ImageLoaderProvider {
   private static d_2 imageLoader;

   public static d_2 getImageLoader() {
      // Built only on the first call. Later calls return the same configured instance.
      if (imageLoader == null) {
         imageLoader = d_2.a();
         // configuration: five worker threads, a fifth of the heap for the memory cache, 3000 files on disk
         e_2.a builder = new e_2.a(PelvilorApplication.getAppContext());
         builder.q = new ImageDownloader(PelvilorApplication.getAppContext());
         ExecutorService executor = Executors.newFixedThreadPool(5);
         // These checks only log a warning. The values set after them still apply.
         if (builder.g_3 != 3 || builder.h != 4 || builder.j != e_2.a.a) {
            com.c.a.c.c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
         }
         builder.c = executor;
         if (builder.c != null || builder.d != null) {
            com.c.a.c.c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
         }
         // Five matches the fixed pool above, so both use the same thread count.
         builder.g_3 = 5;
         if (builder.n != null) {
            com.c.a.c.c.c("memoryCache() and memoryCacheSize() calls overlap each other");
         }
         // A fifth of the maximum heap, truncated to int: a 256 MB heap gives about 53.7 million.
         builder.k = (int) (Runtime.getRuntime().maxMemory() * 0.2F);
         builder.q = new ImageDownloader(PelvilorApplication.getAppContext());
         if (builder.o != null) {
            com.c.a.c.c.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
         }
         builder.m = 3000;
         // builder.c already holds the five-thread pool, so the else branch runs and sets
         // builder.e.
         if (builder.c == null) {
            builder.c = com.c.a.b.a_2.a(builder.g_3, builder.h, builder.j);
         } else {
            builder.e = true;
         }
         if (builder.d == null) {
            builder.d = com.c.a.b.a_2.a(builder.g_3, builder.h, builder.j);
         } else {
            builder.f = true;
         }
         if (builder.o == null) {
            if (builder.p == null) {
               builder.p = new com.c.a.a.a.b.b();
            }
            builder.o = com.c.a.b.a_2.a(builder.b, builder.p, builder.l, builder.m);
         }
         if (builder.n == null) {
            int configuredSize = builder.k;
            // Zero falls back to an eighth of the maximum heap, e.g. 32 MB of a 256 MB heap.
            int cacheSize = configuredSize == 0 ? (int) (Runtime.getRuntime().maxMemory() / 8L) : configuredSize;
            builder.n = new com.c.a.a.b.a.b(cacheSize);
         }
         if (builder.i) {
            builder.n = new a(builder.n, new com.c.a.c.d$1());
         }
         if (builder.q == null) {
            Context context = builder.b;
            builder.q = new com.c.a.b.d.a(context);
         }
         if (builder.r == null) {
            boolean decoderOption = builder.t;
            builder.r = new com.c.a.b.b.a(decoderOption);
         }
         if (builder.s == null) {
            builder.s = new c_2.a().a();
         }
         e_2 config = new e_2(builder, (byte) 0);
         imageLoader.a(config);
      }

      return imageLoader;
   }

   /**
    * A new map on each call. The token is read at call time, so a changed token is sent on the
    * next request.
    */
   public static Map<String, String> getRequestHeaders() {
      Map<String, String> headers = new HashMap<>();
      headers.put("x-token", AccountManager.instance.authToken);
      return headers;
   }
}
