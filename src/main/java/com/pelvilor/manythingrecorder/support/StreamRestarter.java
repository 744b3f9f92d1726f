/*
 * Decides when the live stream should be restarted and sends two kinds of server notices on
 * background threads. shouldRestart() is meant to be polled with the current sample queue: it
 * compares the time since a shared static check mark with three- and six-minute limits and the
 * queued frame count, and resets the mark whenever it returns true. SessionTask posts the session
 * start to the stream server, and SplitStreamTask asks the logger to split the stream, optionally
 * with alert details. Both tasks swallow every exception and return null.
 */
package com.pelvilor.manythingrecorder.support;

import android.os.AsyncTask;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;

public class StreamRestarter {
    /**
     * Set to true only on the forced path of shouldRestart(); nothing in this class clears it.
     */
    public boolean restartRequested = false;
    private static final String TAG = StreamRestarter.class.getSimpleName();
    /**
     * Static, so the timing window is shared by every instance and starts when the class is
     * loaded.
     */
    private static long lastCheckMillis = System.currentTimeMillis();
    public static long lastForcedRestartMillis;
    public static long restartCount;
    public static long lastRestartMillis;

    public boolean shouldRestart(net.ixvaza.streaming.g.a sampleQueue){
        //Restart after six minutes or when too many video samples are queued;
        //after three minutes only while the queue is nearly empty
        boolean shouldRestart = false;
        // 180000 ms is three minutes and 360000 ms six, both measured from lastCheckMillis.
        boolean threeMinutesReached = System.currentTimeMillis() - lastCheckMillis > 180000L;
        boolean sixMinutesReached = System.currentTimeMillis() - lastCheckMillis > 360000L;

        int numVideoSamplesInQueue = 0;
        // A null queue counts as empty, so only the time limits can then trigger a restart.
        if(sampleQueue != null){
            numVideoSamplesInQueue = sampleQueue.queuedFrames();
        }
        boolean tooManyInQueue = numVideoSamplesInQueue > 250;
        // Forced path, which also sets restartRequested. restartCount and lastRestartMillis change
        // only when the queue alone triggered it, so timed six-minute restarts are not counted.
        if(sixMinutesReached || tooManyInQueue){
            StringBuilder sb = new StringBuilder();
            sb.append("Restarting stream... SixMinutesLimitReached: ")
                    .append(sixMinutesReached)
                    .append(" Session.sAmountOfVideoSamplesInQueue > VIDEO_SAMPLE_QUEUE_TOLERANCE: ");
            sb.append(numVideoSamplesInQueue > 50);
            StringBuilder sb1 = new StringBuilder()
                    .append("Session.sAmountOfVideoSamplesInQueue: ")
                    .append(numVideoSamplesInQueue)
                    .append(" VIDEO_SAMPLE_QUEUE_TOLERANCE 50");
            shouldRestart = true;
            restartRequested = true;
            lastCheckMillis = System.currentTimeMillis();
            if(!sixMinutesReached) {
                lastRestartMillis = System.currentTimeMillis();
                StreamRestarter.restartCount += 1;
            }
        } else if(threeMinutesReached && numVideoSamplesInQueue < 50){
            shouldRestart = true;
            lastCheckMillis = System.currentTimeMillis();
        }
        return shouldRestart;
    }

    /**
     * Starts a new timing window, so the next restart is at least three minutes away.
     */
    public static void resetLastCheck(){
        lastCheckMillis = System.currentTimeMillis();
    }

     public final class SessionTask
             extends AsyncTask<Object, Object, String> {
         public SessionTask() {
         }

         @Override
         protected final String doInBackground(Object[] paramArrayOfVarArgs) {
             return sendSession();
         }

         private String sendSession() {
             try {
                 String str6 = (new StringBuilder())
                         .append("?SessionID=")
                         .append(ActivityCamera.sessionStartSeconds)
                         .toString();
                 String str4 = (new StringBuilder())
                         .append("&Timestamp=")
                         .append(MetadataQueue.toSeconds(System.currentTimeMillis()))
                         .toString();
                 String str2 = (new StringBuilder())
                         .append("&Username=")
                         .append(UserSession.instance.userId)
                         .toString();
                 String str5 = (new StringBuilder())
                         .append("https://")
                         .append(UserSession.instance.wowzaServer)
                         .append("/session")
                         .append(str6).append(str4).append(str2)
                         .toString();
                 PelvilorHttpClient.getBody(str5, "POST", new String());
             } catch (Exception httpException2) {
                 httpException2.getMessage();
             }
             return null;
         }
     }

    public final class SplitStreamTask
            extends AsyncTask<Object, Object, String> {
        private boolean isSplit = false;
        private long splitId;
        private long endTime;

        public SplitStreamTask() { }

        /**
         * Only this constructor sets isSplit, which adds the alert fields to the request; the
         * no-argument form sends just uid, time and token.
         */
        public SplitStreamTask(long splitId, long endTime) {
            this.isSplit = true;
            this.splitId = splitId;
            this.endTime = endTime;
        }

        @Override
        protected final String doInBackground(Object[] paramArrayOfVarArgs) {
            return sendRequest();
        }

        private String sendRequest() {
            try {
                String uid = "?uid=" + UserSession.instance.userId;
                String time = "&time=" + System.currentTimeMillis();
                String token = "&token=" + AccountManager.instance.authToken;
                if (isSplit) {
                    String aid = "&a_id=" + splitId;
                    String atype = "&a_type=" + ActivityCamera.alertReason;
                    // a_startt is splitId times 1000, so splitId 12 gives 12000, while a_endt is
                    // passed as given.
                    String startt = "&a_startt=" + splitId*1000;
                    String endt = "&a_endt=" + endTime;
                    // The motion score as at least two lowercase hex digits, so 10 gives 0a and
                    // 255 gives ff; a_rom is 1 or 0 from recordOnMotion.
                    String smx = "&a_smx=" + String.format("%02x", MetadataQueue.INSTANCE.motionScore);
                    String rom = "&a_rom=" + (ActivityCamera.recordOnMotion ? 1 : 0);
                    String url = UserSession.instance.logger + "/splitstream" + uid + time + aid + atype + startt + endt + smx + rom + token;
                    PelvilorHttpClient.getBody(url, "GET", new String());

                } else {
                    String url = UserSession.instance.logger + "/splitstream" + uid + time + token;
                    PelvilorHttpClient.getBody(url, "GET", new String());
                }
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }
    }
}
