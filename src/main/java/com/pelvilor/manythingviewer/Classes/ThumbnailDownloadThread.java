/*
 * Downloads one URL to a file path off the calling thread, then hands that path to the OnPathReady
 * callback.
 */
package com.pelvilor.manythingviewer.Classes;

final class ThumbnailDownloadThread extends Thread {
  final ThumbnailLoader loader;
  final String url;
  final String path;
  final ThumbnailLoader.OnPathReady callback;

  ThumbnailDownloadThread(ThumbnailLoader loader, String url, String path, ThumbnailLoader.OnPathReady onReady) {
    super();
    this.loader = loader;
    this.url = url;
    this.path = path;
    callback = onReady;
  }

  @Override
  public final void run() {
    PelvilorHttpClient.downloadFile(url, path);
    // Runs on this worker thread once downloadFile returns, whatever its outcome.
    callback.onReady(path);
  }
}
