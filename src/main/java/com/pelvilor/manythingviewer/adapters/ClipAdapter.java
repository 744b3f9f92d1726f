/*
 * Extends ClipListAdapter rows with share and like buttons and a tap handler for each clip.
 * getView takes the row built by the superclass, binds the buttons and the row click to the clip
 * at that position, and returns it. Like and view taps update the clip's counters locally at once
 * and send the matching request in the background, the like through LikeTask on an AsyncTask and
 * the view log on a plain thread. createPlaceholder replaces the superclass's bitmap with a
 * 192x144 rounded-corner mask.
 */
package com.pelvilor.manythingviewer.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityVideoPlayer;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ClipAdapter extends ClipListAdapter {

    private final String tag = ClipAdapter.class.getSimpleName();

    /**
     * Used to start the share chooser and the video player.
     */
    private Activity activity;

    /**
     * Constructor
     *
     * @param activity Activity extending activity
     * @param clips    list
     */
    public ClipAdapter(Activity activity, ArrayList<Clip2> clips) {
        super(activity, clips);
        this.activity = activity;
    }

    /**
     * Get the row view for a clip
     *
     * @param position    position in array
     * @param convertView convertView, maybe null
     * @param parent      parent view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = super.getView(position, convertView, parent);
        // Set on every call because the row may be a reused convertView.
        row.setBackground(null);
        final ImageView likeButton = (ImageView) row.findViewById(R.id.likeButton);
        likeButton.setVisibility(View.VISIBLE);

        final ImageView shareButton = (ImageView) row.findViewById(R.id.shareButton);
        shareButton.setVisibility(View.VISIBLE);

        // The listeners capture this clip and are set again on every bind, so a reused row acts on
        // its current clip.
        final Clip2 clip = clips.get(position);

        AppUtils.expandTouchArea(shareButton.getRootView(), shareButton, 75);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clipId = clip.id;
                // The link is built from the server host and the clip id; passing it through
                // Html.fromHtml makes EXTRA_TEXT a Spanned, not a plain String.
                String shareUrl = "http://" + AppConstants.serverHost + "/" + clipId;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareUrl));
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.custom_clip_chart_adapter_pelvilor_clip_link_subject_text));
                sharingIntent.setType("text/html");
                Intent chooser = Intent.createChooser(sharingIntent, AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.shared_link));
                activity.startActivityForResult(chooser, 1);
            }
        });

        // The icon follows the liked state on every bind, so a liked clip stays greyed after
        // scrolling.
        if (clip.liked) {
            likeButton.setImageResource(R.drawable.thumbs_up_greyed);
        } else {
            likeButton.setImageResource(R.drawable.thumbs_up);
        }

        AppUtils.expandTouchArea(likeButton.getRootView(), likeButton, 75);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first like does anything. The icon, the count and the flag change at
                // once and are never rolled back, since postLike swallows any failure.
                if (!clip.liked) {
                    new LikeTask(clip).execute();
                    likeButton.setImageResource(R.drawable.thumbs_up_greyed);
                    clip.likeCount++;
                    notifyDataSetChanged();
                    clip.liked = true;
                }
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count rises locally before the log request; that request runs on its own
                // thread and its result is ignored.
                clip.viewCount++;
                final String clipId = clip.id;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        String url = UserSession.instance.logger + "/clipview?uid=" + UserSession.instance.userId + "&clipid=" + clipId + "&token=" + AccountManager.instance.authToken;
                        PelvilorHttpClient.getBody(url, "GET", new String());
                    }
                };
                t.start();
                notifyDataSetChanged();
                // The player receives the clip id under the extra "clip_id".
                activity.startActivity(new Intent(activity, ActivityVideoPlayer.class).putExtra("clip_id", clip.id));
            }
        });

        return row;
    }

    /**
     * Create a place holder
     */
    @Override
    protected Bitmap createPlaceholder() {
        // Fills the bitmap white, then clears a rounded rectangle of radius 10 covering all of it,
        // so the inside becomes transparent and only the four corners stay white.
        Paint paint = new Paint();
        RectF rectF = new RectF();
        Bitmap output = Bitmap.createBitmap(192, 144, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int pelvilor_white = PelvilorApplication.getAppContext().getResources().getColor(R.color.white);
        canvas.drawColor(pelvilor_white);
        paint.setAntiAlias(true);
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        rectF.set(0, 0, 192, 144);
        canvas.drawRoundRect(rectF, 10, 10, paint);
        return output;
    }

    /**
     * Perform a like action
     */
    private final class LikeTask extends AsyncTask {

        private Clip2 clip;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Always returns null; the request's result is not used.
            return postLike();
        }

        /**
         * Constructor
         *
         * @param clip the clip to like
         */
        public LikeTask(Clip2 clip) {
            this.clip = clip;
        }

        /**
         * Called on the main thread to prepare for long-running tasks
         */
        @Override
        protected final void onPreExecute() {

        }

        /**
         * Perform a like action
         */
        private String postLike() {
            try {
                // The token travels both in the query and in an x-token header, and any exception
                // is swallowed, so the method returns null either way.
                String likeUrl = UserSession.instance.logger + "/cliplike?uid=" + UserSession.instance.userId + "&clipid=" +
                        clip.id + "&token=" + AccountManager.instance.authToken;
                HashMap<String, String> props = new HashMap<>();
                props.put("x-token", AccountManager.instance.authToken);
                PelvilorHttpClient.getBodyWithHeaders(likeUrl, "GET", props);
            } catch (Exception ex) {
                new StringBuilder("Failed to download event: ").append(ex.toString());
            }
            return null;
        }
    }
}
