/*
 * Composite view that wraps a streaming MediaPlayer with a preview image, a play button and a
 * progress spinner. It switches between three states: idle with the play button, loading, and
 * showing video. Its VideoPlaybackController holds the URL, the playing flag and the player, and
 * the view implements TutorialVideoView so the controller can switch the visible state back. A tap
 * on the play button opens the stream with a fresh config. The player's status callback then shows
 * the video when a surface is requested, or returns to the play button on stop, end of stream or
 * error.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.R;

import java.nio.ByteBuffer;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class MediaPlayerViewImpl extends RelativeLayout implements TutorialVideoView
{
    private MediaPlayer player;
    private ImageView previewImage;
    private ImageView playButton;
    private ProgressBar progressBar;

    /**
     * Package-private so the page fragments can reach it through their holders and call
     * stopPlayback.
     */
    VideoPlaybackController controller;

    public MediaPlayerViewImpl(Context context)
    {
        super(context);
        initView();
    }

    public MediaPlayerViewImpl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public MediaPlayerViewImpl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * All three constructors end here, so inflated and code-created instances get the same
     * children and the same idle state; the layout must contain all four ids, since their views
     * are used without null checks.
     */
    private void initView()
    {
        inflate(getContext(), R.layout.layout_installer_tutorial_video_view, this);
        player = (MediaPlayer) findViewById(R.id.installer_tut_video_view);
        previewImage = (ImageView) findViewById(R.id.installer_tut_video_view_preview);
        playButton = (ImageView) findViewById(R.id.installer_tut_video_view_play_button);
        progressBar = (ProgressBar) findViewById(R.id.installer_tut_video_view_progress_bar);

        playButton.setOnClickListener(clickListener);
        controller = new VideoPlaybackController(player, this);
        // showPlayButton posts its change, so the idle state is applied when the view's queue runs
        // it, after the view is attached if it is not attached yet.
        showPlayButton();
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            final VideoPlaybackController controller = MediaPlayerViewImpl.this.controller;
            // Blocks a second open: the flag is set true before Open, so taps while connecting or
            // playing do nothing until stopPlayback clears it.
            if (!controller.playing)
            {
                controller.playing = true;

                // A new config is built for every start and takes the URL from the controller at
                // tap time, so setVideoURL must have been called before the first tap.
                MediaPlayerConfig config = new MediaPlayerConfig();
                config.setConnectionUrl(controller.videoUrl);
                config.setConnectionNetworkProtocol(-1);
                config.setConnectionDetectionTime(5000);
                config.setConnectionTimeout(10000);
                config.setConnectionBufferingTime(3000);
                config.setDecodingType(1);
                config.setRendererType(1);
                config.setSynchroEnable(1);
                config.setSynchroNeedDropVideoFrames(1);
                config.setEnableColorVideo(1);
                config.setEnableAspectRatio(2);
                config.setDataReceiveTimeout(30000);
                config.setNumberOfCPUCores(0);

                controller.player.Open(config, new MediaPlayer.MediaPlayerCallback()
                {
                    @Override
                    public final int Status(int playerStatus)
                    {
                        // Show the video once a surface is needed, go back to the play button when playback ends or fails
                        switch (MediaPlayer.PlayerNotifyCodes.forValue(playerStatus))
                        {
                            case VDP_STOPPED:
                            case VRP_STOPPED:
                            case ADP_STOPPED:
                            case ARP_STOPPED:
                            case CP_STOPPED:
                            case PLP_CLOSE_FAILED:
                            case PLP_BUILD_FAILED:
                            case PLP_PLAY_FAILED:
                            case PLP_ERROR:
                            case CP_ERROR_DISCONNECTED:
                            case CP_ERROR_NODATA_TIMEOUT:
                            case PLP_EOS:
                            case CP_INIT_FAILED:
                            case CP_CONNECT_FAILED:
                            case CP_INTERRUPTED:
                                // Any stop, end-of-stream, failure or disconnect code resets
                                // through the controller, which closes the player and shows the
                                // play button again; all other codes fall to the default and are
                                // ignored.
                                controller.stopPlayback();
                                break;
                            case VRP_NEED_SURFACE:
                                controller.view.showVideo();
                                break;
                            default:
                                break;
                        }

                        return 0;
                    }

                    @Override
                    public final int OnReceiveData(ByteBuffer byteBuffer, int dataLength, long timestamp)
                    {
                        return 0;
                    }
                });

                // Loading shows right after Open; showVideo replaces it only when the player
                // reports that it needs a surface.
                controller.view.showLoading();
            }
        }
    };

    public void setVideoURL(String url)
    {
        controller.videoUrl = url;
    }

    public void setPreviewImage(Drawable image)
    {
        previewImage.setImageDrawable(image);
    }

    @Override
    public final void showLoading()
    {
        // Each of the three state changes posts to the view's queue, so it runs on the UI thread
        // whatever thread calls it, including the player's status callback.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                playButton.setVisibility(GONE);
                player.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                // The preview stays visible under the spinner until the video surface is shown.
                previewImage.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public final void showPlayButton()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                playButton.setVisibility(VISIBLE);
                previewImage.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                player.setVisibility(GONE);
            }
        });
    }

    @Override
    public final void showVideo()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                playButton.setVisibility(GONE);
                previewImage.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                player.setVisibility(VISIBLE);
            }
        });
    }
}
