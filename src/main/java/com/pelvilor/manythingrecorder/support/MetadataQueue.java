/*
 * Keeps four disk-backed upload queues, for metadata records, thumbnails, stills and mp4 chunks,
 * builds the JSON status and event records that feed them, and uploads them in the background.
 * Writers such as saveMetadata and saveImage store a file under app-private storage and then
 * enqueue its path, and init rebuilds the queues from those folders. A Collector thread polls
 * every 250 ms and, with a valid token, starts at most one uploader task per queue, guarded by
 * static running flags. Uploaders delete a file and its queue entry only after a successful send.
 * The shared metadata object doubles as the lock for its writers and is emptied in place after
 * each save.
 */
package com.pelvilor.manythingrecorder.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.audio.AudioTrigger;
import com.pelvilor.manythingrecorder.settings.CameraStatus;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.ExpiringToken;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.DebugLog;
import com.pelvilor.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import net.ixvaza.streaming.StreamCounts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * MetadataQueue holds all the files that the device still needs to upload and also constructs
 * the metadata fileText from the collected data.
 */
public class MetadataQueue {
    /**
     * Log prefix; Collector and Mp4Uploader build their messages from it.
     */
    private static final String logTag = MetadataQueue.class.getSimpleName();

    /**
     * Created during class initialization, while INSTANCE is still null, so the constructor's
     * guard lets init run for it.
     */
    public final static MetadataQueue INSTANCE = new MetadataQueue();

    public EventFactory eventFactory;
    /**
     * Read for the settings timestamp in each save, the DeleteWhenDiskFull preference, the device
     * name in session events and the base JSON of every metadata batch, so it must be set before
     * any of those run.
     */
    public DeviceSettingsSync settings;
    public Collector collector;

    /**
     * Record currently being filled. Its identity matters: it is the monitor for addEvent,
     * saveMetadata and flushInterval, which is why getMetadata empties it in place rather than
     * replacing it.
     */
    private JSONObject metadataJson;
    /**
     * Millisecond stamp of the last metadata save; saveMetadata keeps every new stamp strictly
     * above it.
     */
    private long lastSaveMillis;
    public static boolean stillUploadRunning = false;
    public static boolean thumbUploadRunning = false;
    /**
     * One flag per uploader kind, set in the task's onPreExecute and cleared in its onPostExecute;
     * the Collector and addEvent start a task only while its flag is false. The metadata flag is
     * read and its task started inside a lock on MetadataQueue.class, because both the Collector
     * thread and addEvent callers can start one.
     */
    public static volatile boolean metadataUploadRunning = false;
    public static boolean mp4UploadRunning = false;

    /**
     * While true the Collector leaves mp4 chunks queued; the other queues keep uploading.
     */
    public static boolean mp4Paused = false;

    /**
     * Absolute file paths in upload order, oldest first. Each list is also the lock for enqueue,
     * removal and peeking on that queue.
     */
    private ArrayList<String> metadataQueue;
    private ArrayList<String> thumbQueue;
    private ArrayList<String> stillQueue;
    private ArrayList<String> mp4Queue;

    /**
     * Index passed to getQueue. saveImage and ImageUploader use 0 for a still and 1 for a
     * thumbnail, which are not the same numbers as KIND_STILL and KIND_THUMB.
     */
    public final int KIND_METADATA = 0;
    public final int KIND_THUMB = 1;
    public final int KIND_STILL = 2;
    public final int KIND_MP4 = 3;
    /**
     * Number of queues; hasPendingUploads compares its count of empty queues against it.
     */
    private final int KIND_COUNT = 4;

    /**
     * Outer monitor of flushInterval, taken there before metadataJson.
     */
    final Object lock = new Object();

    /**
     * Interval arrays and their start time; flushInterval packs them into the record and then
     * clears them, and only when both arrays are non-null.
     */
    JSONArray videoData;
    JSONArray audioData;
    long intervalStartTime;

    /**
     * Name of the last image whose data could not be loaded; with brokenImageStreak it decides
     * when ImageUploader gives up on a file, and brokenImageCount counts the files given up on
     * since the last reset.
     */
    private String lastBrokenImageName = "default";
    /**
     * Queue path of the last mp4 entry that failed to load; consecutiveFailures counts repeated
     * failures on that same path.
     */
    private String lastFailedFile = "";
    private int brokenImageStreak = 0;
    private int brokenImageCount = 0;
    private int unusedCountF = 0;
    private int unusedCountG = 0;
    private int unusedCountH = 0;
    private int consecutiveFailures = 0;
    /**
     * Last score passed to startAlertEvent or stopAlertEvent; middleAlertEvent writes it in hex
     * into alerts embedded in image metadata.
     */
    int motionScore = 0;

    /**
     * Start and end of the latest image upload; ImageUploader.onPostExecute stores their
     * difference in lastUploadDuration.
     */
    private long uploadStartTime = 0;
    private long uploadEndTime = 0;
    public long lastUploadDuration = 0;
    // Bytes and milliseconds of the last mp4 chunk sent (the camera's debug overlay shows the rate)
    public long fileLength = 0;
    public long sendElapsedTime = 0;
    public long lastEventTime = 0;
    
    /**
     * The guard only matters for a later construction; while INSTANCE itself is built the field is
     * still null, so init runs.
     */
    private MetadataQueue() {
        boolean initCheck = INSTANCE != null;
        if (initCheck) return;

        init();
    }

    /**
     * Can be called again: queues are loaded from disk only while still null, whereas eventFactory
     * and metadataJson are replaced on every call. Queue contents come from listQueueFiles, which
     * lists each folder sorted by name. For mp4 the listed folder is mp4files, which holds the
     * data files; the videos themselves sit in the mp4 folder.
     */
    public void init() {
        eventFactory = new EventFactory();
        metadataJson = new JSONObject();
        if (metadataQueue == null) {
            metadataQueue = listQueueFiles("metadata");
        }
        if (thumbQueue == null) {
            thumbQueue = listQueueFiles("thumb");
        }
        if (stillQueue == null) {
            stillQueue = listQueueFiles("still");
        }
        if (mp4Queue == null) {
            mp4Queue = listQueueFiles("mp4files");
        }

        // Starts from an empty record.
        getMetadata(true);
    }

    // true while at least one of the upload queues still holds files
    private boolean hasPendingUploads() {
        // Counts empty queues: metadata and mp4 empty but stills and thumbs not gives 2, below the
        // 4 of KIND_COUNT, so there is still work.
        int emptyQueues = 0;
        if (getQueue(KIND_METADATA).size() <= 0) {
            emptyQueues++;
        }
        if (getQueue(KIND_STILL).size() <= 0) {
            emptyQueues++;
        }
        if (getQueue(KIND_THUMB).size() <= 0) {
            emptyQueues++;
        }
        if (getQueue(KIND_MP4).size() <= 0) {
            emptyQueues++;
        }
        return emptyQueues < KIND_COUNT;
    }

    /**
     * Folds the collected video and audio arrays into the current record as interval_data, with
     * tstart in seconds, then clears them and saves. If either array is null nothing is added, but
     * the clearing and the save still happen, so a half-filled interval is dropped. The order is
     * lock first, then metadataJson, both here and inside saveMetadata; code already holding
     * metadataJson must not then wait on lock.
     */
    public void flushInterval() {
        synchronized (lock) {
            try {
                JSONObject intervalData = new JSONObject();
                if (videoData != null && audioData != null) {
                    intervalData.put("video", videoData);
                    intervalData.put("audio", audioData);
                    synchronized(metadataJson) {
                        // tstart is fractional seconds: an intervalStartTime of 1500 gives 1.5.
                        getMetadata(false).put("tstart", toSeconds(intervalStartTime));
                        getMetadata(false).put("interval_data", intervalData);
                    }
                }
            } catch (JSONException e) {
            }
            intervalStartTime = 0;
            videoData = null;
            audioData = null;
            saveMetadata();
        }
    }

    /**
     * Appends the event to the event_data array of the current record, creating the array on first
     * use. Without triggerUpload the event just waits for the next save; with it the record is
     * written to a file at once and a MetadataUploader is started unless one runs. The check and
     * the start sit inside the MetadataQueue.class lock shared with the Collector, and
     * onPreExecute sets the flag during execute, so the two cannot both start one.
     */
    public void addEvent(JSONObject event, boolean triggerUpload) {
        synchronized(metadataJson) {
            try {
                JSONObject metadata = getMetadata(false);
                if (!metadata.has("event_data")) {
                    metadata.put("event_data", new JSONArray());
                }
                JSONArray eventData = metadata.getJSONArray("event_data");
                eventData.put(event);
            } catch (JSONException e) {
            }
            if (triggerUpload) {
                saveMetadata();
                synchronized (MetadataQueue.class) {
                    if (!metadataUploadRunning) {
                        new MetadataUploader().execute();
                    }
                }
            }
        }
    }

    /**
     * Stamps the current record with time and device status, writes it as <millis>.met in the
     * metadata folder, queues the path and empties the record for the next interval. When disk
     * space is short none of this happens, so the record and its events stay in memory and go out
     * with the next save. Failures are swallowed: a failing settings lookup only drops
     * settings_data, and a write error is handled by enqueue's existence check below.
     */
    public void saveMetadata() {
        synchronized(metadataJson) {
            // Each save gets its own millisecond, as two saves in one would write the same file.
            long timeUtcMillis = Math.max(System.currentTimeMillis(), lastSaveMillis + 1);
            lastSaveMillis = timeUtcMillis;
            if (AppUtils.isDiskSpaceAvailable(false)) {
                try {
                    metadataJson.put("time", timeUtcMillis);
                    metadataJson.put("battery", "ok");
                    // batteryvalue is only sent once a level is known; -1 and below are left out.
                    if (UserSession.instance.batteryLevel > -1) {
                        metadataJson.put("batteryvalue", UserSession.instance.batteryLevel);
                    }
                    metadataJson.put("mode", CameraStatus.getCaptureStatus());
                    metadataJson.put("rom_status", ActivityCamera.recordOnMotion ? "enabled" : "disabled");
                    metadataJson.put("power", UserSession.instance.powerSource);
                    metadataJson.put("light", "ok");
                    metadataJson.put("connection", "wifi");
                    metadataJson.put("session_id", ActivityCamera.sessionStartSeconds);
                    metadataJson.put("status", CameraStatus.getLiveStatus());
                    metadataJson.put("bandwidth", "ok");
                    try {
                        JSONObject settingsData = new JSONObject();
                        settingsData.put("timestamp", settings.getTimestamp());
                        metadataJson.put("settings_data", settingsData);
                    } catch (Exception e) {
                    }
                }
                catch (JSONException e) {
                }
                try {
                    // Serializes the same object just stamped above, as UTF-8.
                    byte[] data = getMetadata(false).toString().getBytes("UTF-8");
                    String fileName = timeUtcMillis +".met";
                    try {
                        File storageDir = getStorageDir("metadata");
                        String storagePath = storageDir.getPath();
                        if (!storagePath.equals("")) {
                            String path = storagePath+"/"+fileName;
                            BufferedOutputStream fos = null;
	                        try {
	                            File file = new File(path);
	                            fos = new BufferedOutputStream(new FileOutputStream(file));
	                            fos.write(data);
	                            fos.flush();
	                        } catch (IOException e) {
	                        } finally {
	                        	// enqueue runs in finally, so even after a write error the path is
	                        	// queued whenever the file was created; if opening it failed, no
	                        	// file exists and enqueue skips it.
	                        	IoUtils.closeQuietly(fos);
	                            enqueue(KIND_METADATA, path);
	                        }
                        }
                    } catch (Exception e) {
                    }
                }
                catch (UnsupportedEncodingException e) {
                }
                // Runs after the write attempt whatever its outcome, so a record whose write
                // failed is not kept for another try.
                getMetadata(true);
            }
        }
    }

    /**
     * With reset true, removes every key through the iterator instead of creating a new object,
     * keeping the instance that other code locks on. With false it returns the live record, which
     * callers change only while holding its lock.
     */
    private JSONObject getMetadata(boolean reset) {
        if (reset) {
            synchronized(metadataJson) {
                Iterator<?> keys = metadataJson.keys();
                while( keys.hasNext() ){
                    keys.next();
                    keys.remove();
                }
            }
        }
        return metadataJson;
    }


    /**
     * Milliseconds to fractional seconds: 1500 gives 1.5.
     */
    public static double toSeconds(long millis) {
        double seconds = (double)millis / 1000;
        return seconds;
    }

    /**
     * kind must be one of the four KIND values; anything else returns null, and the methods below
     * that synchronize on the result would then throw NullPointerException.
     */
    public ArrayList<String> getQueue(int kind) {
        switch (kind) {
	        case KIND_METADATA:
	            return metadataQueue;
	        case KIND_THUMB:
	            return thumbQueue;
	        case KIND_STILL:
	            return stillQueue;
	        case KIND_MP4:
	            return mp4Queue;
	        default:
	            return null;
        }
    }

    /**
     * Adds the path only if the file exists and the path is not listed yet, so saving the same
     * file twice does not upload it twice. New paths go to the tail, so upload order follows call
     * order.
     */
    public void enqueue(int kind, String path) {
    	synchronized (getQueue(kind)) {
    		File file = new File(path);
    		if (checkFileExists(kind, file)) {
                if (!getQueue(kind).contains(path)) {
                    getQueue(kind).add(path);
                }
            }
    	}
    }
    
    /**
     * Drops the oldest entry of a queue together with its file; saveImage uses it to make room
     * when storage is short. An empty queue is left as it is.
     */
    public void removeFirst(int kind) {
    	synchronized (getQueue(kind)) {
            if (!getQueue(kind).isEmpty()) {
                String path = getQueue(kind).get(0);
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                getQueue(kind).remove(0);
            }
    	}
    }
    
    /**
     * Deletes the file at path and takes the path out of the queue. The file is deleted even when
     * the path is not listed, but nothing at all happens while the queue is empty.
     */
    public void removeFile(int kind, String path) {
    	synchronized (getQueue(kind)) {
            if (!getQueue(kind).isEmpty()) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                getQueue(kind).remove(path);
            }
    	}
    }
    
    /**
     * The existence check runs while the queue lock is held. A missing head file is removed from the
     * queue by checkFileExists and null is returned, so the next call sees the following entry.
     */
    private String peekQueue(int kind) {
        String path = null;
    	synchronized (getQueue(kind)){
            if (getQueue(kind).size() > 0) {
                path = getQueue(kind).get(0);
            }
            if (path == null || !checkFileExists(kind, new File(path))) {
                return null;
            }
    	}
        return path;
    }

    /**
     * Returns up to 30 metadata paths from the head, read under the queue lock: 45 queued paths
     * give an array of 30, none give an empty array. Slots that are not filled, such as one whose
     * file is missing, stay null, and checkFileExists also drops a missing path from the list, so
     * callers must skip null slots.
     */
    private String[] peekBatch() {
        synchronized (getQueue(KIND_METADATA)) {
            int maxBatchSize = 30;
            int qLen = getQueue(KIND_METADATA).size();

            int batchSize = Math.min(maxBatchSize, qLen);

            String[] batch = new String[batchSize];
            int iterations = batch.length;
            for(int i=0;i<iterations;i++){
                if (checkFileExists(KIND_METADATA, new File(getQueue(KIND_METADATA).get(i)))) {
                    batch[i] = getQueue(KIND_METADATA).get(i);
                } else {
                    iterations--;
                }
            }
            return batch;
        }
    }

    /**
     * Builds a queue from the files already in a folder, as absolute paths sorted by name. Names
     * written by saveMetadata and saveImage are millisecond stamps, so with equal digit counts the
     * sort puts the oldest first. Any error, such as a folder that cannot be created, yields an
     * empty queue rather than an exception.
     */
    private static ArrayList<String> listQueueFiles(String folder) {
        File storageDir = null;
        ArrayList<String> currentQueue;
        currentQueue = new ArrayList<String>();
        try {
            storageDir = getStorageDir(folder);
            String[] newQueue = storageDir.list();

            if (newQueue != null) {
                Arrays.sort(newQueue);
                for (int i = 0; i < newQueue.length; i++) {
                    currentQueue.add(storageDir.getPath() + "/" + newQueue[i]);
                }
            }
        } catch (Exception e) {
        }
        return currentQueue;
    }

    /**
     * Callers hold the lock of the queue for kind. A missing file also has its path dropped from
     * that queue, so stale entries vanish the next time they are looked at.
     */
    private boolean checkFileExists(int kind, File file) {
        if (!file.exists()) {
            if (getQueue(kind).contains(file.getPath())) {
                getQueue(kind).remove(file.getPath());
            }
            return false;
        }
        return true;
    }


    /**
     * kind is 0 for a still and 1 for a thumbnail. Image bytes come from ThumbnailGenerator and
     * are only saved while ActivityCamera.activityVisible is true and bytes are returned. Two
     * files share the name <millis>: the .stl or .tmb image file in still or thumb, written as the
     * start of a multipart form body, and its JSON metadata in imagedata. ImageUploader later
     * pairs the two by that name.
     */
    public void saveImage(int kind, long timeUtcMillis, String imageId, boolean isHighNumber) {
        File imageFile = null;
        
        // On low disk space either give up, when DeleteWhenDiskFull is off, or drop the oldest
        // file of the same kind and carry on saving.
        if (!AppUtils.isDiskSpaceAvailable(false)) {
            if (!AppUtils.getBooleanPreference("DeleteWhenDiskFull", settings.getPreferences())) {
                return;
            }
            if (kind == 0) {
                removeFirst(KIND_STILL); 
            }
            else if (kind == 1) {
                removeFirst(KIND_THUMB);
            }
        }
        
        String imageType = null;
        if (kind == 0) {
            imageType = "Stillimage";
        } else if (kind == 1) {
            imageType = "Thumbnail";
        }
        JSONObject imageMetadata = new JSONObject();
        try {
            imageMetadata.put("uid", UserSession.instance.userId);
            imageMetadata.put("type", imageType);
            imageMetadata.put("session_id", ActivityCamera.sessionStartSeconds);
            imageMetadata.put("time", toSeconds(timeUtcMillis));
            imageMetadata.put("mode", CameraStatus.getCaptureStatus());
            imageMetadata.put("status", CameraStatus.getLiveStatus());
            imageMetadata.put("version", "1.1");
            if (imageId != null) {
                imageMetadata.put("tag", imageId);
            }
            // Only stills flagged isHighNumber, taken while an alert runs and tagged
            // in_alert_still, carry the alert record.
            if (kind == 0 && isHighNumber) {
                if (ActivityCamera.alertInProgress && imageId != null  && "in_alert_still".equals(imageId)) {
                    putAlert(ActivityCamera.alertTimestamp, ActivityCamera.alertReason, imageMetadata);
                }
            }
        } catch (JSONException e) {
        }

        if (ActivityCamera.activityVisible) {
            byte[] data = ThumbnailGenerator.getThumbnailBytes(kind);
            if (data != null) {
                BufferedOutputStream fos = null;

                // The form part names the file <millis>.jpg, while the file on disk keeps the
                // queue's extension.
                String fileName = Long.toString(timeUtcMillis) + ".jpg";
                try {
                    if (kind == 0) {
                        imageFile = new File(getStorageDir("still")+"/" + timeUtcMillis + ".stl");
                        fos = new BufferedOutputStream(new FileOutputStream(imageFile));
                    }
                    if (kind == 1) {
                        imageFile = new File(getStorageDir("thumb")+"/" + timeUtcMillis + ".tmb");
                        fos = new BufferedOutputStream(new FileOutputStream(imageFile));
                    }

                    // The body uses the boundary ***** with CRLF line ends: a file part holding
                    // the JPEG, then only the headers of a data part of type application/json. The
                    // file ends after those headers; the JSON itself goes to the imagedata file
                    // instead.
                    String formString = "*****";


                    String lineEnd = "\r\n";
                    String twoHyphens = "--";

                    fos.write((twoHyphens + formString + lineEnd).getBytes());
                    fos.write(("Content-Disposition: form-data; name=\"" + "file" + "\"; filename=\"" + fileName + "\"" + lineEnd).getBytes());
                    fos.write(("Content-Type: " + "image/jpeg" + lineEnd).getBytes());
                    // Remaining part of HTTP header
                    fos.write(lineEnd.getBytes());
                    // Write the actual file content
                    fos.write(data);

                    // end of HTTP body
                    fos.write((lineEnd).getBytes());

                    // form field 2: json text
                    fos.write((twoHyphens + formString + lineEnd).getBytes());
                    String formFieldName = "data";
                    fos.write(("Content-Disposition: form-data; name=\""
                            + formFieldName + "\"" + lineEnd).getBytes());

                    String formFieldContentType = "application/json";

                    fos.write(("Content-Type: " + formFieldContentType + lineEnd).getBytes());
                    // Remaining part of HTTP header
                    fos.write(lineEnd.getBytes());
                    fos.flush();
                }
                catch (IOException e) {
                    // A partly written image is deleted and imageFile cleared, which keeps it out
                    // of the queue in the finally below.
                    if (imageFile != null) {
                        imageFile.delete();
                        imageFile = null;
                    }
                } finally {
                	IoUtils.closeQuietly(fos);
                }
                BufferedOutputStream fos2 = null;
                try {
                    //imagedata is the JSON
                    if (kind == 0) {
                        // Writes the metadata JSON beside the image under the same name;
                        // ImageUploader refuses the image when this file is empty or missing.
                        fos2 = new BufferedOutputStream(new FileOutputStream(new File(getStorageDir("imagedata").getPath() + "/" + timeUtcMillis + ".stl")));
                    }
                    if (kind == 1) {
                        fos2 = new BufferedOutputStream(new FileOutputStream(new File(getStorageDir("imagedata") + "/" + timeUtcMillis + ".tmb")));
                    }
                    fos2.write(imageMetadata.toString().getBytes());
                    fos2.flush();
                }
                catch (IOException e) {
                }  finally {
                	IoUtils.closeQuietly(fos2);
                	// The image is queued even if writing its JSON failed; ImageUploader may then
                	// find no data and treat the image as broken.
                	if (imageFile != null) {
                        if (kind == 0) {
                            enqueue(KIND_STILL, imageFile.getPath());
                        }
                        if (kind == 1) {
                            enqueue(KIND_THUMB, imageFile.getPath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Embeds a middle alert record under alert; for audio alerts it also carries the index of
     * ActivityCamera.audioLevel.
     */
    public void putAlert(long id, String type, JSONObject metadata) throws JSONException {
        if ("audio".equals(type)) {
            metadata.put("alert", eventFactory.audioMiddleAlertEvent(id, type, ActivityCamera.audioLevel));
        } else {
            metadata.put("alert", eventFactory.middleAlertEvent(id, type));
        }
    }

    public static boolean hasDiskSpace() {
        return AppUtils.isDiskSpaceAvailable(false);
    }

    /**
     * Returns <app-private pelvilorMeta>/<queueName>/<phone uid>, creating it when needed. If it
     * cannot be created a FileNotFoundException is thrown, which callers in this class catch, so
     * the item in hand is not stored or sent.
     */
    public static File getStorageDir(String queueName) throws FileNotFoundException {
        Context context = PelvilorApplication.getAppContext();
        File file = new File(context.getDir("pelvilorMeta", Context.MODE_PRIVATE)+"/"+queueName+"/"+AppUtils.getPhoneUid());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new FileNotFoundException();
            }
        }
        return file;
    }

    /**
     * Reads the stop event kept in shared preferences under stopevent.met. Absence is reported as
     * a JSONException, so callers see no saved event and an unparseable one the same way.
     */
    public static JSONObject readStopEvent() throws JSONException {
        SharedPreferences preferences = DeviceSettingsSync.getSharedPreferences();
        String stopEvent = preferences.getString("stopevent.met", null);
        if (stopEvent == null) {
            throw new JSONException("No stop event saved");
        }
        return new JSONObject(stopEvent);
    }

    /**
     * Null is ignored. commit writes synchronously, so the value is stored when this returns.
     */
    public static void saveStopEvent(JSONObject stopEvent) {
        if (stopEvent != null) {
            SharedPreferences preferences = DeviceSettingsSync.getSharedPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("stopevent.met", stopEvent.toString()).commit();
        }
    }

    /**
     * Streams the file in blocks of up to 1024 bytes, flushing after each: a 2500-byte file goes
     * out as 1024, 1024 and 452. The size is read once up front and cast to int. Open and read
     * errors are swallowed, so the caller cannot tell a partial copy from a full one.
     */
    public static void copyFileTo(OutputStream output, String filePath) {

        File file = new File(filePath);
        int size = (int) file.length();
        byte[] bytes = new byte[1024];
        FileInputStream fis = null;
        int i = 0;

        try {
            fis = new FileInputStream(file);
            while (i < size) {
                int thisRead = (size - i) < 1024 ? (size - i) : 1024;
                fis.read(bytes,0, thisRead);
                if (output != null) {
                    output.write(bytes, 0, thisRead);
                    output.flush();
                    i += thisRead;
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
        	IoUtils.closeQuietly(fis);
        }
    }


    /**
     * Allocates a buffer of the file's length and fills it with a single read; a missing file has
     * length 0 and gives an empty array. Errors are swallowed and the buffer is returned anyway.
     */
    public static byte[] readFileBytes(String filePath) {
        File file = new File(filePath);
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            fis.read(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
        	IoUtils.closeQuietly(fis);
        }
        return bytes;
    }

    /**
     * Like readFileBytes, but decoded with the platform default charset; a missing file gives an
     * empty string, which ImageUploader treats as missing data.
     */
    public static String readFileText(File file) {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            fis.read(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
        	IoUtils.closeQuietly(fis);
        }
        return new String(bytes);
    }


    /**
     * Clears the in-memory queues at once and empties the matching folders on a background thread,
     * so the caller is not held up by disk work. The metadata queue and the metadata and
     * stopeventdata folders are only cleared when alsoStillQueue is true; still, thumb, imagedata,
     * mp4 and mp4files always are. brokenImageCount restarts at zero.
     */
    public void reset(final boolean alsoStillQueue) {
        brokenImageCount = 0;
        if (alsoStillQueue) {
            getQueue(KIND_METADATA).clear();
        }
        getQueue(KIND_MP4).clear();
        getQueue(KIND_STILL).clear();
        getQueue(KIND_THUMB).clear();
        // cleanDirectory throws on the first failure, and the catch then skips every folder after
        // it.
        Thread cleanTmp = new Thread() {
            @Override
            public void run() {
                try {
                    File metadataDir = getStorageDir("metadata");
                    File stopEventData = getStorageDir("stopeventdata");
                    File stillDir = getStorageDir("still");
                    File thumbDir = getStorageDir("thumb");
                    File imageDataDir = getStorageDir("imagedata");
                    File mp4Dir = getStorageDir("mp4");
                    File mp4FileDir = getStorageDir("mp4files");

                    if (alsoStillQueue) {
                        org.apache.commons.io.FileUtils.cleanDirectory(metadataDir);
                        org.apache.commons.io.FileUtils.cleanDirectory(stopEventData);
                    }
                    org.apache.commons.io.FileUtils.cleanDirectory(stillDir);
                    org.apache.commons.io.FileUtils.cleanDirectory(thumbDir);
                    org.apache.commons.io.FileUtils.cleanDirectory(imageDataDir);
                    org.apache.commons.io.FileUtils.cleanDirectory(mp4Dir);
                    org.apache.commons.io.FileUtils.cleanDirectory(mp4FileDir);

                } catch (IOException e) {
                }
            }
        };
        cleanTmp.start();
    }

    /**
     * Background poller that starts the uploaders. Setting running to false does not stop it at
     * once: it keeps polling until every queue is empty or BaseActivity.offline becomes true.
     */
    public class Collector extends Thread {
        private final String logTag = MetadataQueue.logTag + "."+ Collector.class.getSimpleName();

        public volatile boolean running;

        public Collector() {
            running = false;
        }

        @Override
        public void run() {
            running = true;
            while ((hasPendingUploads() && !BaseActivity.offline) || running) {
                try {
                    // Without a valid token nothing is started, but the loop still sleeps and
                    // polls.
                    if (AccountManager.instance.hasValidToken()) {
                        synchronized (MetadataQueue.class) {
                            if (!metadataUploadRunning && getQueue(KIND_METADATA).size() > 0) {
                                new MetadataUploader().execute();
                            }
                        }

                        // Stills, thumbnails and mp4 chunks wait while the camera records;
                        // metadata uploads go on.
                        if (!AppUtils.isCameraRecording()) {
                            if (!stillUploadRunning) {
                                if (getQueue(KIND_STILL).size() > 0) {
                                    // ImageUploader numbers images as saveImage does: 0 still, 1 thumbnail
                                    new ImageUploader(0).execute();
                                }
                            }
                            if (!thumbUploadRunning) {
                                if (getQueue(KIND_THUMB).size() > 0) {
                                    new ImageUploader(KIND_THUMB).execute();
                                }
                            }
                            if (!mp4UploadRunning && getQueue(KIND_MP4).size() > 0) {
                                if (!mp4Paused) {
                                    new Mp4Uploader().execute();
                                }
                            }
                        }
                    }
                    // Poll interval; an interrupt is ignored and does not end the loop.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Builds the JSON records of the event stream. Most events share newEvent's shape of type, a
     * value object and time in seconds, and only fill value. The instance methods read state of
     * the enclosing MetadataQueue, such as its settings, broken image counters or motionScore.
     */
    public final class EventFactory {
        /**
         * The value object starts empty; callers fetch it with getJSONObject and add their own
         * fields.
         */
        private static JSONObject newEvent(String type) {
            JSONObject event = new JSONObject();
            try {
                event.put("type", type);
                event.put("value", new JSONObject());
                event.put("time", toSeconds(System.currentTimeMillis()));
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Unlike newEvent, value is the given string rather than an object, so there is nothing to
         * add fields to.
         */
        public static JSONObject typedEvent(String type, String value) {
            JSONObject event = new JSONObject();
            try {
                event.put("type", type);
                event.put("value", value);
                event.put("time", toSeconds(System.currentTimeMillis()));
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Reads settings for the device name, so settings must be set first. device_model joins
         * manufacturer and model with no separator.
         */
        public JSONObject sessionStartEvent() {
            JSONObject event = newEvent("session");
            boolean recordOnMotionEnabled = ActivityCamera.recordOnMotion;
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("id", ActivityCamera.sessionStartSeconds);
                value.put("e", "start");
                value.put("record_on_motion", recordOnMotionEnabled);
                value.put("device_model", Build.MANUFACTURER + Build.MODEL);
                value.put("model_simple", Build.MODEL);
                value.put("app_version", AppUtils.getAppVersionLabel());
                value.put("device_name", "A-"+settings.getDeviceName());
                value.put("os_version", Build.VERSION.RELEASE);
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Uses ActivityCamera.sessionStartSeconds as id, the same as sessionStartEvent, so start
         * and stop can be matched.
         */
        public static JSONObject sessionStopEvent(double movement, double pastMovement) {
            JSONObject event = newEvent("session");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("id", ActivityCamera.sessionStartSeconds);
                value.put("e", "stop");
                value.put("movement", movement);
                value.put("pastMovement", pastMovement);
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Reports the broken image counters kept by ImageUploader; the queue length, delay and
         * alert fields are always 0 here.
         */
        public JSONObject imageDebugEvent() {
            JSONObject event = newEvent("android_image_debug");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("amountOfBrokenImagesDuringThisRuntime", brokenImageCount);
                value.put("nameOfLastBrokenImage", lastBrokenImageName);
                value.put("metaDataQueueLength", 0);
                value.put("imageDelay", 0);
                value.put("secondsInAlert", 0);
            } catch (JSONException e) {

            }
            return event;
        }

        public static JSONObject androidDebugEvent(String debugMessage) {
            JSONObject event = newEvent("android_debug");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("DebugMessage", debugMessage);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject appDebugEvent(String action) {
            JSONObject event = newEvent("app_debug");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", action);
            } catch (JSONException e) {
            }
            return event;
        }


        public static JSONObject uiEvent(String action) {
            JSONObject event = newEvent("ui");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", action);
            } catch (JSONException e) {
            }
            return event;
        }


        public static JSONObject appEvent(String action) {
            JSONObject event = newEvent("app");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", action);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject romFallbackEvent(String recording, int preferredNoNetworkBehaviourLevel) {
            JSONObject event = newEvent("romFallback");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("recording", recording);
                value.put("preferredNoNetworkBehaviourLevel", preferredNoNetworkBehaviourLevel);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject connectionEvent(String connectionType) {
            JSONObject event = newEvent("connection");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("connection", connectionType);
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Every interval is whole seconds from millisecond inputs. Example: now 100000, camera
         * entered at 40000 and background entered at 70000 give deltaSinceLastScreenStart 60,
         * applicationWasPausedFor 30 and timeSpentOnLastScreen 30. The heartbeat time defaults to
         * now when HearthBeat is absent, which makes estimatedPauseLength 0.
         */
        public static JSONObject resumeEvent(
                long utcNow,
                long utcApplicationLastEnteredCamera,
                long utcApplicationLastEnteredBackground,
                float distanceMovedSinceLastCheck,
                float pastMovement) {

            JSONObject event = newEvent("resume_event");
            long utcApplicationWorkerThreadLastRan = AccountManager.instance.prefs.getLong("HearthBeat", utcNow);

            long deltaSinceLastScreenStart = (utcNow - utcApplicationLastEnteredCamera)/ 1000;

            long applicationWasPausedFor = (utcNow - utcApplicationLastEnteredBackground)/ 1000;

            long estimatedPauselength = (utcNow - utcApplicationWorkerThreadLastRan)/ 1000;

            long timeSpentOnLastScreen = (utcApplicationLastEnteredBackground - utcApplicationLastEnteredCamera)/ 1000;

            long estimatedTimeSpentOnLastScreen = (utcApplicationWorkerThreadLastRan - utcApplicationLastEnteredCamera)/ 1000;
            
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("deltaSinceLastScreenStart", deltaSinceLastScreenStart);
                // The pause is only kept when shorter than the time since entering the camera,
                // that is when the background entry came after it; otherwise 0 is sent.
                value.put("applicationWasPausedFor", (applicationWasPausedFor < deltaSinceLastScreenStart ? applicationWasPausedFor : 0));
                value.put("estimatedPauseLength", estimatedPauselength);
                // A negative span, from a background entry older than the camera entry, is sent as
                // 0.
                value.put("timeSpentOnLastScreen", (timeSpentOnLastScreen > 0 ? timeSpentOnLastScreen: 0));
                value.put("estimatedTimeSpentOnLastScreen", estimatedTimeSpentOnLastScreen);
                value.put("immediateMovement", distanceMovedSinceLastCheck);
                value.put("pastMovement", pastMovement);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject restartEvent() {
            JSONObject event = newEvent("restart");
            
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("note", "Application is restarting");
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Both objects are copied into value after action and data, so a key there named action or
         * data replaces those. extraData and moreData must not be null, since only JSONException
         * is caught.
         */
        public static JSONObject timingEvent(ArrayList<Object> data, String action, JSONObject extraData, JSONObject moreData) {
            JSONObject event = newEvent("timing");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", action);
                value.put("data", new JSONArray(data));
                Iterator<?> keys = extraData.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    value.put(key, extraData.get(key));
                }

                Iterator<?> theseKeys = moreData.keys();
                while (theseKeys.hasNext()) {
                    String theseKey = (String) theseKeys.next();
                    value.put(theseKey, moreData.get(theseKey));
                }
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject appInfoEvent(String eventTag, String osVersion, String deviceModel) {
            JSONObject event = newEvent("app");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("app_version", AppUtils.getAppVersionLabel());
                value.put("action", eventTag);
                value.put("os_version", osVersion);
                value.put("device_model", deviceModel);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject streamStartEvent(String fromDevice) {
            JSONObject event = newEvent("stream_on_demand");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "start");
                value.put("from_device", fromDevice);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject streamStopEvent() {
            JSONObject event = newEvent("stream_on_demand");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "stop");
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject streamRequestEvent(String fromDevice) {
            JSONObject event = newEvent("stream_on_demand");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "request");
                value.put("from_device", fromDevice);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject chunkFailedEvent(double time_s, long startTime, long fileSizeKBytes, long endTime, int resCode, String response) {
            JSONObject event = newEvent("chunk_failed");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("time_s", time_s);
                value.put("startt", startTime);
                value.put("size_kb", fileSizeKBytes);
                value.put("endt", endTime);
                value.put("resCode", resCode);
                value.put("response", response);
            } catch (JSONException e) {
            }
            return event;
        }


        /**
         * Copies timing fields out of the chunk's data JSON; the opt getters give defaults for
         * missing keys instead of throwing. An alert attached to the data is passed through
         * unchanged.
         */
        public static JSONObject chunkEvent(JSONObject videoData, String fileName, String folder, long fileSize, double time_s, int bitrate) {
            JSONObject event = newEvent("chunk");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("startt", videoData.optLong("startt"));
                value.put("endt", videoData.optLong("endt"));
                value.put("fname", fileName);
                value.put("path", "destin://"+folder+"/");
                value.put("session", videoData.optLong("session"));
                value.put("filesize", fileSize);
                value.put("codec", videoData.optString("codec"));
                value.put("time_s", time_s);
                value.put("bitrate", bitrate);
                if (videoData.has("alert")) {
                    value.put("alert", videoData.optJSONObject("alert"));
                }
            } catch (JSONException e) {
            }
            return event;
        }


        public static JSONObject settingsReceiveEvent(Object from, Object fromDevice, String key, Object to) {
            JSONObject event = newEvent("settings");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "receive");
                value.put("from", from);
                value.put("from_device", fromDevice);
                value.put("key", key);
                value.put("to", to);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject storeSelectProductEvent(String productId) {
            JSONObject event = newEvent("ui");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "store_select_product");
                value.put("productId", productId);
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * deviceId goes under the alert key, as in the cancelled and complete events.
         */
        public static JSONObject storePurchaseFailedEvent(String failReason, String upgradeReason, long deviceId) {
            JSONObject event = newEvent("ui");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "store_purchase_failed");
                value.put("error", failReason);
                value.put("upgradeReason", upgradeReason);
                value.put("alert", deviceId);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject storePurchaseCancelledEvent(String productId, String upgradeReason, long deviceId) {
            JSONObject event = newEvent("ui");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "store_purchase_cancelled");
                value.put("productId", productId);
                value.put("upgradeReason", upgradeReason);
                value.put("alert", deviceId);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject storePurchaseCompleteEvent(String productId, String upgradeReason, long deviceId) {
            JSONObject event = newEvent("ui");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "store_purchase_complete");
                value.put("productId", productId);
                value.put("upgradeReason", upgradeReason);
                value.put("alert", deviceId);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject crashEvent(String reportedError) {
            JSONObject event = newEvent("crash");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("report", reportedError);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject streamPreventedEvent(int deviceCount) {
            JSONObject event = newEvent("account");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "stream_prevented");
                value.put("live_devices", deviceCount);
            } catch (JSONException e) {
            }
            return event;
        }


        /**
         * batLv is ActivityCamera.reserved3 divided by 100, so 85 becomes 0.85.
         */
        public static JSONObject memoryEvent(long maxRamSystem, long availRamSystem, long availRamApp,
                                   long ramApp, long ramUsed, long maxRamError, long ramSuggest,
                                   long ramBeforeError, long heapMax, double movement, double pastMovement) {

            JSONObject event = newEvent("android_memory_debug");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("TotalSystemRAM", maxRamSystem);
                value.put("AvailableSystemRAM", availRamSystem);
                value.put("AvailableAppRAM", availRamApp);
                value.put("TotalAppRAM", ramApp);
                value.put("UsedAppRAM", ramUsed);
                value.put("MaxBeforeError", maxRamError);
                value.put("SuggestedMax", ramSuggest);
                value.put("FreeMemoryBeforeError", ramBeforeError);
                value.put("backgroundKillThreshold", heapMax);
                value.put("extraMessage", "---");
                double batLevel = (double) ActivityCamera.reserved3 / 100.0;
                value.put("batLv", batLevel);
                value.put("app_version", AppUtils.getAppVersionLabel());
                value.put("device_model", android.os.Build.MODEL);
                value.put("os_version", android.os.Build.VERSION.RELEASE);
                value.put("movement", movement);
                value.put("pastMovement", pastMovement);
                value.put("videoQ", SecondTicker.getBufferedCount());

            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Stores the score in the enclosing queue so later middle alert records carry it. tz is
         * the zone offset in hours at the alert time: the id is in seconds, hence the * 1000, and
         * an offset of -5400000 ms becomes -1.5. smx is the score in at least two hex digits, so
         * 10 is 0a and 300 is 12c.
         */
        public JSONObject startAlertEvent(long theAlertStartTime, int currentMotionScore) {
            DebugLog.log();
            JSONObject event = newEvent("alert");
            MetadataQueue.this.motionScore = currentMotionScore;

            TimeZone tz = TimeZone.getDefault();

            try {
                JSONObject value = event.getJSONObject("value");
                value.put("t", "motion");
                value.put("id", theAlertStartTime);
                value.put("t", "motion");
                value.put("tz", tz.getOffset(theAlertStartTime * 1000) / (1000.0 * 60 * 60));
                value.put("loc", tz.getID());
                value.put("e", "start");
                value.put("smx", String.format("%02x", currentMotionScore));
                value.put("hasvideo", 0);
                value.put("rom", ActivityCamera.recordOnMotion);
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Same shape as startAlertEvent with t set to audio; smx is fixed at 0 and aud holds the
         * level's index from AudioTrigger in hex. The stored motion score is left as it is.
         */
        public static JSONObject audioAlertEvent(long theAlertStartTime, int currentAudioLevel) {
            DebugLog.log();

            JSONObject event = newEvent("alert");

            TimeZone tz = TimeZone.getDefault();

            try {
                JSONObject value = event.getJSONObject("value");
                value.put("t", "audio");
                value.put("id", theAlertStartTime);
                value.put("tz", tz.getOffset(theAlertStartTime * 1000) / (1000.0 * 60 * 60));
                value.put("loc", tz.getID());
                value.put("e", "start");
                value.put("smx", "0");
                value.put("hasvideo", 0);
                value.put("aud", String.format("%02x", AudioTrigger.indexForLevel(currentAudioLevel)));
                value.put("rom", ActivityCamera.recordOnMotion);
            } catch (JSONException e) {
            }

            return event;
        }


        public static JSONObject talkbackAlertEvent(long theAlertStartTime) {
            DebugLog.log();
            JSONObject event = newEvent("alert");

            TimeZone tz = TimeZone.getDefault();

            try {
                JSONObject value = event.getJSONObject("value");
                value.put("t", "talkback");

                value.put("id", theAlertStartTime);
                value.put("tz", tz.getOffset(theAlertStartTime * 1000) / (1000.0 * 60 * 60));
                value.put("loc", tz.getID());
                value.put("e", "start");
                value.put("smx", "0");
                value.put("hasvideo", 0);

                value.put("rom", ActivityCamera.recordOnMotion);
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Records the final score both in the event and in motionScore, which later middle alert
         * records use.
         */
        public JSONObject stopAlertEvent(long theAlertStartTime, long theAlertStopTime, int finalMotionScore) {
            DebugLog.log();
            JSONObject event = newEvent("alert");
            motionScore = finalMotionScore;
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("id", theAlertStartTime);
                value.put("end", theAlertStopTime);
                value.put("e", "stop");
                value.put("smx", String.format("%02x", finalMotionScore));
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject streamNotLiveEvent() {
            JSONObject event = newEvent("stream");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", "stream_not_live");
                value.put("wowza", UserSession.instance.wowzaAddress);
            } catch (JSONException e) {
            }
            return event;
        }

        /**
         * Alert summary embedded in image metadata, so it has no type/value wrapper. startt is the
         * alert id in seconds scaled to milliseconds, so 1700 becomes 1700000, and endt is the
         * current time in milliseconds.
         */
        public JSONObject middleAlertEvent(long alertId, String type) {
            JSONObject middle = new JSONObject();
            try {
                middle.put("id", alertId);
                long chunkId = alertId*1000;
                middle.put("startt", chunkId);
                middle.put("endt", System.currentTimeMillis());
                middle.put("smx", String.format("%02x", motionScore));
                middle.put("rom", ActivityCamera.recordOnMotion);
                middle.put("type", type);
            } catch (JSONException e) {
            }
            return middle;
        }

        /**
         * Same as middleAlertEvent plus aud, the level's index from AudioTrigger in hex.
         */
        public JSONObject audioMiddleAlertEvent(long alertId, String type, int audioLevel) {
            JSONObject middle = middleAlertEvent(alertId, type);
            try {
                middle.put("aud", String.format("%02x", AudioTrigger.indexForLevel(audioLevel)));
            } catch (JSONException e) {
            }
            return middle;
        }


        /**
         * Swaps the empty value object for the given one, keeping type and time from newEvent.
         */
        public static JSONObject wrapEvent(String eventType, JSONObject value) {
            JSONObject event = newEvent(eventType);
            try {
                event.remove("value");
                event.put("value", value);
            } catch (JSONException e) {
            }
            return event;
        }


        /**
         * Snapshot of device state when recording stops. Unlike most builders here, most puts sit
         * outside any catch, so a JSONException reaches the caller. Session fields are only added
         * while a session is active, and elapsed times are in milliseconds except ts and tAge,
         * which are in seconds.
         */
        public static JSONObject stopEvent(ActivityCamera camera) throws JSONException {
            Long pastTime = System.currentTimeMillis();
            JSONObject event = newEvent("stop");
            JSONObject value = event.getJSONObject("value");
            value.put("ts", pastTime /1000);

            if (ActivityCamera.sessionActive) {
                value.put("sesLen", (pastTime - ActivityCamera.sessionStartTime));
                if(ActivityCamera.lastMotionTime > 0) {
                    value.put("lastModeSw", (pastTime - ActivityCamera.lastMotionTime));
                }
                if (StreamRestarter.lastForcedRestartMillis > 0) {
                    value.put("lastRestart", (pastTime - StreamRestarter.lastForcedRestartMillis));
                }
                if (StreamRestarter.lastRestartMillis > 0) {
                    value.put("lastStrErr", ((pastTime - StreamRestarter.lastRestartMillis)));
                }
                if (StreamRestarter.restartCount > 0) {
                    value.put("strErrs", StreamRestarter.restartCount);
                }
                if (StreamRestarter.restartCount > 0) {
                    // Whole hours by integer division, so a session under an hour gives 0 and no
                    // rate is sent; 150 minutes count as 2 hours.
                    long deltaFromSessionStart = (pastTime - ActivityCamera.sessionStartTime)/1000/60/60;
                    if (deltaFromSessionStart > 0) {
                        value.put("strErrPerH", (StreamRestarter.restartCount / deltaFromSessionStart ));
                    }
                }
                if (StreamCounts.streamsStarted > 0) {
                    value.put("streams", StreamCounts.streamsStarted);
                }
                if (StreamCounts.streamsStarted > 0) {
                    long deltaFromSessionStart = (pastTime - ActivityCamera.sessionStartTime)/1000/60/60;
                    if (deltaFromSessionStart > 0) {
                        value.put("strPerH", (StreamCounts.streamsStarted / deltaFromSessionStart));
                    }
                }
                value.put("vq", SecondTicker.getBufferedCount());
                if (ActivityCamera.lastTimestampSeconds > 0) {
                    value.put("br", ActivityCamera.lastTimestampSeconds);
                }
            }
            if (!ActivityCamera.sessionActive && ActivityCamera.lastSessionStopTime > 0) {
                value.put("lastSessionStop", (pastTime - ActivityCamera.lastSessionStopTime));
            }

            value.put("camOn", ActivityCamera.sessionActive);

            try {
                ExpiringToken expiringToken = new ExpiringToken(AccountManager.instance.authToken);

                // issuedAt is in seconds; any error while reading the token just leaves tAge out.
                long tokenCreated = expiringToken.issuedAt * 1000;
                if (tokenCreated > 0) {
                    long tokenAge = System.currentTimeMillis() - tokenCreated;
                    value.put("tAge", (int) (tokenAge / 1000));
                }
            } catch (Exception e) {
            }
            value.put("mode", CameraStatus.getCaptureStatus());
            // romStatus is disabled without record on motion; otherwise standby with no active
            // session, recording during an alert and waiting between alerts.
            if (ActivityCamera.recordOnMotion) {
                if (ActivityCamera.sessionActive) {
                    if (ActivityCamera.alertInProgress) {
                        value.put("romStatus", "recording");
                    } else {
                        value.put("romStatus", "waiting");
                    }
                } else {
                    value.put("romStatus", "standby");
                }
            } else {
                value.put("romStatus", "disabled");
            }

            double backlight = -1;
            try {
                // Brightness 0 to 255 scaled to 0 to 1 and rounded, so 128 gives 0.5; -1 stays
                // when the setting cannot be read.
                backlight = Settings.System.getInt(camera.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0D;
                backlight = AppUtils.roundToTwoDecimals(backlight);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            value.put("backlight", backlight);

            // Cellular takes precedence; the offline flag only matters when not on cellular.
            if (ActivityCamera.useCellular) {
                value.put("cType", "wwan");
            } else {
                if (BaseActivity.offline) {
                    value.put("cType", "none");
                } else {
                    value.put("cType", "wifi");
                }
            }

            Context context = PelvilorApplication.getAppContext();
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            try {
                Runtime info = Runtime.getRuntime();
                long freeMemory = info.freeMemory();
                long totalAppMemory = info.totalMemory();
                long maxAppMemory = info.maxMemory();
                // Heap in use is total minus free, and memF is the room left up to the heap limit:
                // max 256 MB, total 100 MB and free 20 MB give memR 80 MB and memF 176 MB.
                long usedAppMemory = totalAppMemory - freeMemory;
                long freeAppMemory = maxAppMemory - usedAppMemory;

                value.put("memR", usedAppMemory);
                value.put("memF", freeAppMemory);
            } catch (Exception e) {
            }
            if (ActivityCamera.lastMemoryWarning > 0) {
                value.put("lastMemWrn", (pastTime - ActivityCamera.lastMemoryWarning));
            }
                
            int batteryLevel = ActivityCamera.reserved3;
            double batLevel = (double)batteryLevel / 100.0;
            value.put("batLv", batLevel);
            // Any swapState other than 0 is reported as mains.
            if (ActivityCamera.swapState == 0) {
                value.put("batSt", "unplugged");
            } else {
                value.put("batSt", "mains");
            }

            long availableDiskSpace = AppUtils.getAvailableDiskSpace();
            // space is left out when the reported size is not positive.
            if (availableDiskSpace > 0) {
                value.put("space", availableDiskSpace);
            }

            value.put("ver", "6.6.0 a(446)");

            return event;
        }

        public static JSONObject recorderSearchEvent(String action, String host, String name, int port) {
            JSONObject event = newEvent("recorder_search");
            try {
                JSONObject value = event.getJSONObject("value");
                value.put("action", action);
                value.put("host", host);
                value.put("port", port);
                value.put("identifier", name);
            } catch (JSONException e) {
            }
            return event;
        }

        public static JSONObject recorderSetupEvent(JSONObject data) {
            JSONObject event = newEvent("recorder_setup");
            try {
                event.put("value", data);
            } catch (JSONException e) {
            }
            return event;
        }
    }

    /**
     * Uploads the head of the still queue (kind 0) or thumbnail queue (kind 1) together with its
     * JSON from imagedata. The matching running flag is set in onPreExecute, on the thread calling
     * execute, and cleared in onPostExecute, so the Collector does not start a second one for the
     * same kind.
     */
    private final class ImageUploader extends AsyncTask<Object, Object, Object> {
        private int kind = 0;
        private File imageFile = null;
        private File dataFile = null;

        public ImageUploader(int kind) {
            this.kind = kind;
        }

        @Override
        protected void onPreExecute() {
            if (kind == 0) {
                stillUploadRunning = true;
            }
            if (kind == 1) {
                thumbUploadRunning = true;
            }
            uploadStartTime = System.currentTimeMillis();
        }

        @Override
        protected Object doInBackground(Object... params) {
            String response = uploadImage();
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            uploadEndTime = System.currentTimeMillis();
            lastUploadDuration = uploadEndTime - uploadStartTime;
            if (kind == 0) {
                stillUploadRunning = false;
            }
            if (kind == 1) {
                thumbUploadRunning = false;
            }
        }

        /**
         * Adds a fresh auth token to the stored JSON before sending. On success the image, its
         * JSON and the queue entry are removed; on any other outcome the entry stays at the head
         * and is tried again on the next poll.
         */
        private String uploadImage() {

            String path = null;

            if (kind == 0) {
                path = peekQueue(KIND_STILL); 
            } 
            if(kind == 1) { 
                path = peekQueue(KIND_THUMB); 
            }
            if (path != null) {
                try {
	                JSONObject jUpload;
                    imageFile = new File(path);
                    dataFile = new File(getStorageDir("imagedata").getPath()+"/"+ imageFile.getName());

                    String data = readFileText(dataFile);
                    // Empty text means the data file is missing or empty; it is turned into the
                    // same exception getStorageDir can throw and handled below as a broken image.
                    if (data.isEmpty()){
                        throw new FileNotFoundException(new String("Couldn't find image data"));
                    }

                    jUpload = new JSONObject(data);
	                // Append a current token to the metadata json
	                jUpload.put("token", AccountManager.instance.authToken);
	
	                try {
                        if (PelvilorHttpClient.sendImage(imageFile, jUpload)) {
                            deleteFiles();
                        }
	                } catch (Exception e) {
	                }
                } 
                catch (FileNotFoundException exc) {
                    // Counts repeated failures on the same file name; the streak is not reset when
                    // a different file fails. Starting from a streak of 0, the first failure only
                    // records the name, the next four raise the streak to 4, and the sixth deletes
                    // both files, counts the image as broken and logs an image debug event without
                    // starting an upload.
                    if (lastBrokenImageName.equals(imageFile.getName()) && brokenImageStreak != 4) {
                            brokenImageStreak++;
                    } else if (lastBrokenImageName.equals(imageFile.getName()) && brokenImageStreak == 4) {
                            brokenImageStreak = 0;
                            deleteFiles();
                            brokenImageCount++;
                            addEvent(MetadataQueue.this.eventFactory.imageDebugEvent(), false);
                    }
                    lastBrokenImageName = imageFile.getName();
                }
	            catch (JSONException e) {
	            } catch (Exception e) {
	            }
            }
            return null;
        }

        /**
         * Deletes whichever of the two files exist, then takes the image path out of its queue;
         * imageFile must be set, which holds whenever a path was peeked.
         */
        private void deleteFiles() {
            if (imageFile != null) {
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            }
            if (dataFile != null) {
                if (dataFile.exists()) {
                    dataFile.delete();
                }
            }
            if (kind == 0) {
                removeFile(KIND_STILL, imageFile.getPath());
            }
            if (kind == 1) {
                removeFile(KIND_THUMB, imageFile.getPath());
            }            
        }
    }

    /**
     * Sends up to 30 queued metadata records in one POST, wrapped in the settings JSON, and
     * deletes their files only after the logger accepts them. onPostExecute runs on the main
     * thread once doInBackground ends, so deletion and the flag reset follow the finished request.
     */
    private final class MetadataUploader extends AsyncTask<Object, Object, Object> {
        private boolean uploaded = false;
        private JSONObject batch;
        private ArrayList<File> files;

        @Override
        protected void onPreExecute() {
            metadataUploadRunning = true;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String response = uploadBatch();
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Deletes only files that went into the sent batch; records queued during the upload
            // wait for the next batch.
            if (uploaded && files != null) {
                for (int i = 0; i < files.size(); i++) {
                    files.get(i).delete();
                    removeFile(KIND_METADATA, files.get(i).getPath());
                }
            }
            metadataUploadRunning = false;
        }

        /**
         * Takes the settings JSON and appends each readable record to its metadata array, which is
         * sent as data. A record that cannot be read or parsed is deleted and dropped at once, so
         * it cannot block later batches. No request is made when the array ends up empty, and a
         * null or empty logger address throws before sending, leaving every file queued.
         */
        private String uploadBatch() {
            batch = settings.getSettingsJson();
            try {
                // Use the metadata array from the settings meta data.
                JSONArray metaBatch = batch.getJSONArray("metadata");

                files = new ArrayList<File>();
                String[] paths = peekBatch();
                int iterations = paths.length;
                if (paths != null) {
                    for(int i=0;i<iterations;i++){
                        if (paths[i] != null && !paths[i].isEmpty()) {
                            try {
                                String data = new String(readFileBytes(paths[i]));
                                metaBatch.put(new JSONObject(data));
                                files.add(new File(paths[i]));
                            }
                            catch (Exception exc) {
                                File fileToDelete = new File(paths[i]);
                                fileToDelete.delete();
                                removeFile(KIND_METADATA, paths[i]);
                                iterations--;
                            }
                        }
                    }
                }
                if (metaBatch != null) {
                    if (metaBatch.length() > 0) {
                        String logger = UserSession.instance.logger;
                        if (logger==null || logger.length()==0) {
                            throw new MalformedURLException("ClassCameraStash.i.logger is null");
                        }
                        JSONObject body = new JSONObject();
                        body.put("data", batch);

                        String url = UserSession.instance.logger + "/add?uid=" + AppUtils.getPhoneUid();

                        // Settings in the response are applied before err is checked, so they take
                        // effect even when the batch is rejected and its files are kept.
                        String loggerResponse = PelvilorHttpClient.getBody(url, "POST", body);
                        JSONObject loggerResponseJson = new JSONObject(loggerResponse);

                        String loggerResponseText = loggerResponseJson.toString();
                        DebugLog.log();
                        AppUtils.applySettingsResponse(loggerResponseText, MetadataQueue.this.settings);

                        if (loggerResponseJson.has("err")) {
                            throw new Exception(new String("error in logger response"));
                        }
                        uploaded = true;
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
    }


    /**
     * Uploads the oldest mp4 chunk: the queued path is a .dat JSON file in mp4files, and the video
     * sits in the mp4 folder under the same name ending in .mp4. Both files and the entry are
     * removed in onPostExecute only after a successful response.
     */
    private final class Mp4Uploader extends AsyncTask<Object, Object, Object> {
        private File mp4File;
        private File dataFile;
        private String dataText = "";
        private JSONObject dataJson = null;
        private String queuePath = null;
        private boolean uploaded = false;

        @Override
        protected void onPreExecute() {
            mp4UploadRunning = true;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String response = uploadMp4();
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (uploaded) {
                deleteFiles();
            }
            mp4UploadRunning = false;
        }

        private String uploadMp4() {

            // Nothing is tried without a stream name, and the entry stays queued.
            if (UserSession.instance.streamName == null || UserSession.instance.streamName.isEmpty()) {
                return null;
            }

            Long mp4FileSizeBytes;

            try {
                // Loading fails on a missing or unparseable data file or on a video under 10240
                // bytes.
                queuePath = peekQueue(KIND_MP4);
                dataFile = new File(queuePath);
                dataText = readFileText(dataFile);
                dataJson = new JSONObject(dataText);
                mp4File = new File(getStorageDir("mp4").getPath()+"/"
                        + dataFile.getName().replace(".dat", ".mp4"));
                mp4FileSizeBytes = mp4File.length();

                // Put a limit to empty files, let's say 10 kb
                if (mp4FileSizeBytes < 10240) {
                    throw new Exception("Can't send empty file.");
                }
            } catch (Exception e) {
                addEvent(eventFactory.appEvent(logTag + ": Failed to retrieve mp4 file or corresponding data: " + e.toString()), false);
                // Counts failures on the same queue path. A new path resets the count to 0, each
                // further failure on it adds one, and the fifth extra failure, the sixth in all,
                // deletes both files and the entry. Only loading failures count; a failed send
                // below does not.
                if (queuePath != null && !queuePath.equals(lastFailedFile)) {
                    lastFailedFile = queuePath;
                    consecutiveFailures = 0;
                } else {
                    consecutiveFailures++;
                }
                if (consecutiveFailures >= 5) {
                    consecutiveFailures = 0;
                    deleteFiles();
                }
                return null;
            }

            try {
                // Append a current token to the metadata json
                dataJson.put("token", AccountManager.instance.authToken);
                dataJson.put("filesize", mp4FileSizeBytes);
                dataJson.put("streamname", UserSession.instance.streamName);

                long stopTime = dataJson.getLong("endt");
                long startTime = dataJson.getLong("startt");

                S3AccessInfo s3Info = UserSession.instance.config;

                // Fields of a signed form POST taken from the session config. The object key is
                // built from the user id and the chunk's end time, and the full data JSON travels
                // in x-amz-meta-videodata.
                HashMap<String, String> formData = new HashMap<String, String>();
                formData.put("AWSAccessKeyId", s3Info.awsAccessKeyId);
                formData.put("acl", "private");
                formData.put("key", S3AccessInfo.buildObjectPath(UserSession.instance.userId, stopTime, ".mp4"));
                formData.put("policy", s3Info.awsPolicy);
                formData.put("signature", s3Info.awsCertificate);
                formData.put("x-amz-meta-videodata", dataJson.toString());

                Long timeBegin = System.currentTimeMillis();
                PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.sendMultipartChunked(
                            s3Info.s3BucketUrl,
                            "", mp4File, "video/mp4", null, null, formData, null);

                Long timeEnd = System.currentTimeMillis();
                fileLength = mp4FileSizeBytes;
                sendElapsedTime = timeEnd - timeBegin;
                // time_s is the send time in seconds: 2500 ms give 2.5.
                double time_s = ((Long) (timeEnd - timeBegin)).doubleValue() / 1000;

                // Whole kilobytes: 15000 bytes give 14.
                Long fileSizeKBytes = mp4FileSizeBytes / 1024;
                // Success logs a chunk event and triggers a metadata save and upload; the bitrate
                // is divided by 1000, so 800000 becomes 800. Failure logs chunk_failed without
                // triggering and leaves the chunk queued for another try.
                if (AppUtils.isSuccessStatus(response.statusCode)) {
                    uploaded = true;
                    addEvent(eventFactory.chunkEvent(dataJson, S3AccessInfo.buildFileName(stopTime, ".mp4"),
                                 UserSession.instance.userId + "/"
                                 + S3AccessInfo.formatUtcDate(stopTime),
                                 mp4FileSizeBytes, time_s,
                                 dataJson.optInt("bitrate")/1000), true);
                } else {
                    addEvent(eventFactory.chunkFailedEvent(time_s, startTime, fileSizeKBytes, stopTime, response.statusCode, response.body), false);
                }
            } catch (Exception e) {
                addEvent(eventFactory.appEvent(logTag + ": Couldn't upload mp4 file: " + e.toString()), false);
            }

            return null;
        }

        /**
         * Checks each field for null, since loading may have failed before mp4File or queuePath
         * was set.
         */
        private void deleteFiles() {
            if (dataFile != null) {
                if (dataFile.exists()) {
                    dataFile.delete();
                }
            }
            if (mp4File != null) {
                if (mp4File.exists()) {
                    mp4File.delete();
                }
            }
            if (queuePath != null) {
                removeFile(KIND_MP4, queuePath);
            }
        }
    }
}
