package com.pelvilor.manythingviewer.Classes;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one shared image loader, configured on first use.
 */
public final class ImageLoaderProvider {
   private static ImageLoader imageLoader;

   public static ImageLoader getImageLoader() {
      // Built only on the first call. Later calls return the same configured instance.
      if (imageLoader == null) {
         imageLoader = ImageLoader.getInstance();
         // configuration: five worker threads, a fifth of the heap for the memory cache, 3000 files on disk
         ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(PelvilorApplication.getAppContext());
         builder.imageDownloader(new ImageDownloader(PelvilorApplication.getAppContext()));
         ExecutorService executor = Executors.newFixedThreadPool(5);
         // The builder's overlap checks only log a warning. The values set after them still apply.
         builder.taskExecutor(executor);
         // Five matches the fixed pool above, so both use the same thread count.
         builder.threadPoolSize(5);
         // A fifth of the maximum heap, truncated to int: a 256 MB heap gives about 53.7 million.
         builder.memoryCacheSize((int) (Runtime.getRuntime().maxMemory() * 0.2F));
         builder.imageDownloader(new ImageDownloader(PelvilorApplication.getAppContext()));
         builder.diskCacheFileCount(3000);
         // build() keeps the five-thread pool as the task executor and fills every field left
         // unset with the library's defaults.
         ImageLoaderConfiguration config = builder.build();
         imageLoader.init(config);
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
