/*
 * Runs a local HTTP server that proxies one event's HLS playlist and transport-stream segments.
 * Each file is served from a per-event folder on disk when present; otherwise it is downloaded
 * with the account's token, saved, and served from the saved copy. Two maps are kept in shared
 * preferences as key:value strings: one maps event time to end time, the other maps event time to
 * last watch time. Construction clears the event's folder if its end time changed or the folder is
 * older than 12 hours, stamps the watch time, then trims the cache to the 20 most recently watched
 * events. stop sets a flag that aborts copies in progress and deletes their partial files.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.content.Context;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class PelvilorCache extends NanoHTTPD {

	private static final String TAG = PelvilorCache.class.getSimpleName();

	public interface CacheListener {
		void onCacheHit();
	}

	private String userId;
	private long alertId;
	public long alertTime;
	private long endTime;
	/**
	 * Chooses which constant offsets the playlist start time, and is sent to the server as rom=1
	 * or rom=0.
	 */
	private boolean isPreRoll;
	private File cacheDir;
	private final Context context;
	public CacheListener listener;
	/**
	 * Set by stop and never cleared, so a stopped instance discards any further downloads.
	 */
	private boolean cancelled = false;
	private String baseUrl;

	public PelvilorCache(int port, Context _context, String _baseUrl, String _userId, long _alertTime, long _endTime, boolean _isPreRoll, long _alertId) throws FileNotFoundException {

		// Only binds the port number; nothing here starts the server.
		super(port);

		context = _context;
		baseUrl = _baseUrl;
		userId = _userId;
		alertTime = _alertTime;
		endTime = _endTime;
		isPreRoll = _isPreRoll;
		alertId = _alertId;
		cacheDir = getCacheRoot();

		// if this event is already in the list, check if it has been expired
		Map<String, Long> cacheTimeMap = loadCacheMap(1);
		// The end-time map (index 1) is checked before this event's entry is overwritten, so a
		// changed end time can still be detected.
		if (cacheTimeMap.containsKey(Long.toString(alertTime))) {
			File dir = new File(getEventDir());
			new StringBuilder("Folder modified: ").append(System.currentTimeMillis() - dir.lastModified()).append("ms ago");
			boolean expired = false;
			// 43200000 ms is 12 hours since the folder's last modification.
			if (System.currentTimeMillis() - dir.lastModified() > 43200000) {
				new StringBuilder("File expired, last modification: ").append(dir.lastModified());
				expired = true;
			}

			// if this event's end time has changed or it has expired, clear its cache
			if (cacheTimeMap.get(Long.toString(alertTime)) != endTime || expired) {
				// Example: a stored end time of 5000 against a new one of 6000 means the cached
				// playlist was fetched with a different endt, so the folder is emptied.
				clearEntry();
			}
		}
		// Written after any clear, so the map records the end time this cache was created with.
		cacheTimeMap.put(Long.toString(alertTime), endTime);
		saveCacheMap(cacheTimeMap, 1);

		// update the time the user last watched this event
		Map<String, Long> watchTimeMap = loadCacheMap(0);
		// The watch-time map (index 0) decides evictions in trimCache; stamping this event with
		// the current time makes it the newest entry.
		if (watchTimeMap.containsKey(Long.toString(alertTime))) {
			watchTimeMap.remove(Long.toString(alertTime));
			watchTimeMap.put(Long.toString(alertTime), System.currentTimeMillis());
		} else {
			watchTimeMap.put(Long.toString(alertTime), System.currentTimeMillis());
		}
		saveCacheMap(watchTimeMap, 0);

		try {
			// Runs after the stamp above, so the current event carries the newest time when the
			// oldest entry is chosen for eviction.
			trimCache();
		} catch (FileNotFoundException ex) {
			new StringBuilder("Couldn't delete least recent: ").append(ex.toString());
		}
	}

	@Override
	public final Response serve(IHTTPSession session) {

		InputStream is;
		Response response = null;
		HttpURLConnection urlConnection = null;

		// Wait if the user hasn't had a session token yet
		while (!AccountManager.instance.hasValidToken()) {
			// Polls once a second until the account holds a valid token; an interrupt restores the
			// thread's interrupted flag and returns null.
			try {
				Thread.sleep(1000);
			} catch (final InterruptedException ex) {
				ex.getMessage();
				Thread.currentThread().interrupt();
				return response;
			}
		}

		// The extension is the text after the last dot of the URI; only m3u8 and ts are handled,
		// and any other request gets a null response.
		String[] fileArray = session.getUri().split("\\.");
		String fileExtension = fileArray[fileArray.length - 1];
		if (fileExtension.equals("m3u8")) {
			try {
				// This shifted start time is used both as the cached playlist's file name and as
				// the startt query parameter.
				long fileName = isPreRoll ? (alertTime - AppConstants.threadCount) : (alertTime - AppConstants.bufferCount);
				try {
					is = openCachedFile(Long.toString(fileName) + ".m3u8");
					if (listener != null)
						listener.onCacheHit();
				} catch (IOException ex) {
					is = null;
					IoUtils.closeQuietly(is);
				}

				if (is != null){
					response = new Response(Response.Status.OK, "application/x-mpegURL", is);
				}
				else {
					// Cache miss: the playlist is requested with the token in the x-token header,
					// written into the event folder, then served by reopening that file rather
					// than from the network stream.
					int boolAsInt = isPreRoll ? 1 : 0;
					final String urlStr = baseUrl + "/alerturl.m3u8?uid=" + userId + "&startt="
							+ fileName + "&endt=" + endTime + "&rom=" + boolAsInt + "&id=" + alertId;
					URL url = new URL(urlStr);
					String authToken = AccountManager.instance.authToken;
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(false);
					urlConnection.addRequestProperty("x-token", authToken);
					urlConnection.connect();
					// writeStream closes the network stream and deletes the file if copying fails
					// or is cancelled, so the following open throws and the response stays null.
					writeStream(urlConnection.getInputStream(), fileName + ".m3u8");
					response = new Response(Response.Status.OK, "application/x-mpegURL", openCachedFile(Long.toString(fileName) + ".m3u8"));
				}
			} catch (IOException ex) {
				// Any IOException leaves the response null; the finally block disconnects any
				// connection that was opened.
				ex.getMessage();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		} else if (fileExtension.equals("ts")) {
			try {

				InputStream tsImage = null;
				// Example: URI /seg/a12.ts becomes baseUrl/seg/a12.ts?uid=<user>; splitting on
				// slashes and then on ? leaves a12.ts as the cache file name.
				String videoStr = (baseUrl + session.getUri()) + "?uid=" + userId;
				final String[] fileAddress = videoStr.split("\\/");
				final String[] fileName = fileAddress[fileAddress.length - 1].split("\\?");

				try {
					tsImage = openCachedFile(fileName[0]);
				} catch (IOException ex) {
					tsImage = null;
					IoUtils.closeQuietly(tsImage);
				}

				if (tsImage != null) {
					response = new Response(Response.Status.OK, "video/MP2T", tsImage);
				} else {
					URL url = new URL(videoStr);
					String authToken = AccountManager.instance.authToken;
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(false);
					urlConnection.addRequestProperty("x-token", authToken);
					urlConnection.connect();
					writeStream(urlConnection.getInputStream(), fileName[0]);
					response = new Response(Response.Status.OK, "video/MP2T", openCachedFile(fileName[0]));
				}
			} catch (IOException ex) {
				ex.getMessage();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}
		return response;
	}

	@Override
	public final void stop() {
		// Set before stopping, so a writeStream loop still copying sees it and deletes its partial
		// file.
		cancelled = true;
		super.stop();
	}

	/**
	 * Removes the event from the watch-time map only, and deletes the folder's files before the
	 * folder, because File.delete fails on a non-empty directory.
	 */
	public final void clearEntry() throws FileNotFoundException {

		Map<String, Long> eventMap = loadCacheMap(0);
		eventMap.remove(Long.toString(alertTime));
		File dir = new File(getEventDir());

		if (dir.exists()) {
			File[] contents = dir.listFiles();
			for (File f : contents)
				f.delete();
			dir.delete();
			new StringBuilder().append(Long.toString(alertTime)).append(" file deleted.");
		}
		saveCacheMap(eventMap, 0);
	}

	/**
	 * Copies the stream into the event folder under the given name in 4096-byte chunks, stopping
	 * at end of stream or once cancelled is set.
	 */
	private void writeStream(InputStream stream, String string) throws FileNotFoundException {

		BufferedOutputStream bos = null;
		String filename = null;
		String fileDir = getEventDir();
		boolean failed = false;

		try {
			if (!fileDir.equals("")) {
				filename = fileDir + "/" + string;
				bos = new BufferedOutputStream(new FileOutputStream(filename));
				byte[] data = new byte[4096];
				int read;
				while ((read = stream.read(data)) != -1 && !cancelled) {
					bos.write(data, 0, read);
				}
			} else {
				filename = null;
			}
		} catch (Exception ex) {
			ex.toString();
			failed = true;
		} finally {
			IoUtils.closeQuietly(stream);
			IoUtils.closeQuietly(bos);
			// A cancelled or failed copy removes its file, so a later lookup counts as a miss
			// instead of serving a truncated file.
			if (filename != null && (cancelled || failed)) {
				try {
					File file = new File(filename);
					if (file.exists())
						file.delete();
				} catch (Exception ex) {
					new StringBuilder("Couldn't delete file: ").append(ex.toString());
				}
			}
		}
	}

	private InputStream openCachedFile(String fileName) throws FileNotFoundException {
		// Throws FileNotFoundException when the file is absent, which serve treats as a cache
		// miss.
		return new FileInputStream(new File(getEventDir() + "/" + fileName).getPath());
	}

	private static File getCacheRoot() throws FileNotFoundException {
		// Mode 0 is Context.MODE_PRIVATE, so the root lives in app-private storage; it is created
		// on first use.
		final File dir = new File(PelvilorApplication.getAppContext().getDir("manyevents", 0) + "/manythingvideos");
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new FileNotFoundException("Couldn't find alert folders");
			}
		}
		return dir;
	}

	private String getEventDir() throws FileNotFoundException {
		// The folder is named from the event time and user id, and is created on demand by every
		// lookup, write or clear.
		File dir = new File(cacheDir.getPath() + "/" + Long.toString(alertTime) + "-" + userId);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new FileNotFoundException("Couldn't create directories.");
			}
		}
		return dir.getPath();
	}

	/**
	 * Deletes every event folder under the root together with its files; the preference maps are
	 * left as they are.
	 */
	public static void clearAll() {

		try {
			final File dir = getCacheRoot();
			for (File x : dir.listFiles()) {
				File[] tsFiles = x.listFiles();
				for (File y : tsFiles)
					y.delete();
				x.delete();
			}
		} catch (FileNotFoundException ex) {
			new StringBuilder("Couldn't clear cache: ").append(ex.toString());
		}
	}

	/**
	 * Evicts the least recently watched event until at most 20 remain. Example: with times {A:100,
	 * B:50, C:300}, sorting puts 50 first, so B and its folder are removed. On equal oldest times,
	 * the last matching key in iteration order wins. Each pass reloads the map the previous pass
	 * saved.
	 */
	private void trimCache() throws FileNotFoundException {

		while (loadCacheMap(0).size() > 20) {

			// Get the least recent file
			Map<String, Long> cacheMap = loadCacheMap(0);

			long[] timesArray = new long[cacheMap.size()];
			int i = 0;
			String timeString = "";
			for (String key : cacheMap.keySet()) {
				timesArray[i] = cacheMap.get(key);
				i = i + 1;
			}
			Arrays.sort(timesArray);
			final long stamp = timesArray[0];
			for (String key : cacheMap.keySet()) {
				if (cacheMap.get(key) == stamp)
					timeString = key;
			}

			// Remove that file from the cache map
			cacheMap.remove(timeString);

			// delete that directory
			File dir = new File(cacheDir.getPath() + "/" + timeString + "-" + userId);
			if (dir.exists()) {
				File[] contents = dir.listFiles();
				for (File f : contents)
					f.delete();
				dir.delete();
			}

			saveCacheMap(cacheMap, 0);
		}
	}

	/**
	 * Parses pairs separated by *, e.g. 1500:1600*1700:1800* gives {1500=1600, 1700=1800}; split
	 * drops the trailing empty piece. Index 0 reads the watch-time string, index 1 the end-time
	 * string, and any other index returns an empty map.
	 */
	private static Map<String, Long> loadCacheMap(int index) {

		Map<String, Long> cacheMap = new HashMap<String, Long>();

		switch (index) {
			case 0:
				final String timestampsString = AccountManager.instance.prefs.getString("cachedmap", "");
				if (!timestampsString.equals("")) {
					final String[] timestamps = timestampsString.split("\\*");
					for (final String timestamp : timestamps) {
						final String[] timestampSplit = timestamp.split("\\:");
						cacheMap.put(timestampSplit[0], Long.parseLong(timestampSplit[1]));
					}
				}
				break;
			case 1:
				final String timestampsString1 = AccountManager.instance.prefs.getString("cachedtimemap", "");
				if (!timestampsString1.equals("")) {
					final String[] timestamps1 = timestampsString1.split("\\*");
					for (final String timestamp : timestamps1) {
						final String[] timestampSplit = timestamp.split("\\:");
						cacheMap.put(timestampSplit[0], Long.parseLong(timestampSplit[1]));
					}
				}
				break;
		}
		return cacheMap;
	}

	/**
	 * Serialises each entry as key:value* and commits synchronously. Nothing is written for a null
	 * or empty map, or for an index other than 0 or 1.
	 */
	private static void saveCacheMap(Map<String, Long> theMap, int index) {
		if (theMap != null && theMap.size() > 0) {
			String timestamp = "";
			for (final String key : theMap.keySet()) {
				timestamp = timestamp + key + ":" + String.valueOf(theMap.get(key)) + "*";
			}
			switch (index) {
				case 0:
					AccountManager.instance.prefsEditor.putString("cachedmap", timestamp);
					AccountManager.instance.prefsEditor.commit();
					break;
				case 1:
					AccountManager.instance.prefsEditor.putString("cachedtimemap", timestamp);
					AccountManager.instance.prefsEditor.commit();
					break;
			}
		}
	}
}
