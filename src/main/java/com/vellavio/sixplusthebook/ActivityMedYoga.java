/*
 * Runs a timed meditation or yoga session: an optional preparation countdown (step 0) is followed
 * by the main countdown (step 1), during which a video, an audio track or an image plays. A
 * Handler re-posts tickRunnable once a second to drive onTick, which switches steps, plays a ding
 * and ends media-less sessions, while media sessions end from onCompletion. Player setup waits for
 * the TextureView surface: onSurfaceTextureAvailable prepares the player, then onPrepared and
 * onInfo start it, pause it at the first frame and hand control to advanceStep or
 * resumeFromPosition. Pause, backgrounding and restored state share tickElapsedMillis,
 * playPosition, step and remainingSeconds so the countdown resumes mid-second. Every ending posts
 * the session through SaveSessionTask, and RotationListener turns and scales the video for
 * landscape viewing.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.helper.AppConstants;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.prefs.AppPrefs;

/**
 * Acts as its own MediaPlayer, TextureView and message-finish listener, so all playback callbacks
 * arrive on the methods below and share the activity's fields.
 */
public class ActivityMedYoga extends AppCompatActivity implements MessageFragment.FinishListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, TextureView.SurfaceTextureListener {
    /**
     * Set to null by finishSession; other methods read a null handler as "session already ended"
     * and stop scheduling ticks.
     */
    private Handler handler = new Handler();
    private Runnable tickRunnable = null;
    /**
     * Set when the activity is rebuilt from saved state, so the first rendered frame resumes at
     * the saved position instead of starting a new step.
     */
    private boolean pendingResume = false;
    /**
     * Non-null while a save request is in flight; the null checks before creating one keep a
     * session from being posted twice.
     */
    private ActivityMedYoga.SaveSessionTask saveTask = null;
    private SoundPool soundPool = null;
    /**
     * -1 means no ding sample has been requested yet, and playDingSound does nothing in that
     * state.
     */
    private int soundId = -1;
    private RotationListener orientationListener = null;
    private TextView countdownText = null;
    private ImageView imageView = null;
    private TextureView textureView = null;
    private MediaPlayer mediaPlayer = null;
    private Surface surface = null;
    private FrameLayout mediaContainer = null;
    private Button pauseButton = null;
    private Button exitButton = null;
    private ConstraintLayout mediaLayout = null;
    private boolean isMeditation = false;
    private boolean isFullMoon = false;
    /**
     * True until the first rendered frame; onInfo uses it to tell the initial start from a later
     * re-render after buffering or a resume.
     */
    private boolean initialPrepare = true;
    private String mediaId = "";
    private String caption = "";
    private int prepareSeconds = 0;
    private int lengthSeconds = 0;
    private int remainingSeconds = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int videoHeight = 0;
    /**
     * Player position in milliseconds, captured in onPause and saved across recreation.
     */
    private int playPosition = 0;
    private String videoUrl = "";
    private String imageUrl = "";
    /**
     * 0 during the preparation countdown, 1 during the main session; onTick and SaveSessionTask
     * both branch on it.
     */
    private int step = 0;
    /**
     * tickStartMillis marks when the last tick ran; tickElapsedMillis holds how far into the
     * current second a pause happened.
     */
    private long tickStartMillis = 0L;
    private long tickElapsedMillis = 0L;
    private boolean paused = false;
    private boolean soundLoadPending = false;
    private boolean pausedInBackground = false;
    private boolean bufferingDone = false;
    /**
     * True when the media URL has an audio extension; such media play without a surface and keep
     * the animation image visible.
     */
    private boolean imageOnly = false;
    private boolean hasVideo = false;
    /**
     * Guards RotationListener against handling a new orientation while the previous one is still
     * being processed.
     */
    private boolean rotating = false;

    /**
     * Ends the session once: stops the tick, clears handler, starts the save request and sets the
     * result. A completed session shows a message overlay whose finish callback closes the
     * activity; a cancelled one closes only when SaveSessionTask succeeds.
     */
    private void finishSession(boolean completed) {
        if (this.tickRunnable != null) {
            Handler tickHandler = this.handler;
            if (tickHandler != null) {
                tickHandler.removeCallbacks(this.tickRunnable);
                this.tickRunnable = null;
            }
        }

        // Clearing the handler after removing the callback stops any later schedulePostTick or
        // onTick from reviving the countdown.
        this.handler = null;
        if (this.saveTask == null) {
            this.saveTask = new ActivityMedYoga.SaveSessionTask();
            this.saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        if (completed) {
            this.setResult(RESULT_FIRST_USER);
            MessageFragment fragment = MessageFragment.newInstanceWithoutPlant();
            fragment.setMessage(this.getString(this.isMeditation ? R.string.seed_finish_meditation : R.string.seed_finish_yoga));
            fragment.setFinishListener(this);
            this.getSupportFragmentManager().beginTransaction().replace(R.id.llMainOverlay, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
        } else {
            this.setResult(RESULT_CANCELED);
        }
    }

    /**
     * Runs once per second. At zero during step 0 it switches to step 1 with the full length; at
     * zero during step 1 it ends the session only when there is no video, because media sessions
     * end through onCompletion and the tick simply stops re-posting.
     */
    private void onTick() {
        if (this.remainingSeconds <= 0) {
            if (this.step != 0) {
                if (this.videoUrl.isEmpty()) {
                    this.playDingSound();
                    this.finishSession(true);
                }

                return;
            }

            // Example: with lengthSeconds 300, remainingSeconds becomes 300 here and the decrement
            // below shows 04:59 straight away.
            ++this.step;
            this.remainingSeconds = this.lengthSeconds;
            this.startMedia(0);
            this.playDingSound();
        }
        // Re-posting before the decrement keeps a steady one-second rhythm; the post is skipped
        // once finishSession has cleared handler.
        if (this.handler != null && this.tickRunnable != null) {
            this.handler.postDelayed(tickRunnable, 1000L);
        }

        // Recorded so a pause can measure how much of this second has already passed.
        this.tickStartMillis = System.currentTimeMillis();
        this.updateCountdownText(--this.remainingSeconds);
    }

    /**
     * Points the reused player at a local copy when AppPrefs has one, otherwise at the remote
     * file, and starts asynchronous preparation that ends in onPrepared. Only an illegal state is
     * left without ending the session; bad sources, permission and I/O errors end it as cancelled.
     */
    private void initMediaPlayer() {
        if (this.textureView == null) {
            return;
        }
        try {
            // reset returns a player that may already hold a source to the idle state, which
            // setDataSource requires.
            this.mediaPlayer.reset();
            String source = "http://server.example/frontend/web/files/" + this.videoUrl;
            AppPrefs prefs = AppPrefs.getInstance();
            if (prefs.hasLocalMedia(this.videoUrl)) {
                source = prefs.getLocalMediaUrl(this.videoUrl);
            }

            this.mediaPlayer.setDataSource(source);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnVideoSizeChangedListener(this);
            this.mediaPlayer.setScreenOnWhilePlaying(true);
            this.mediaPlayer.setOnBufferingUpdateListener(this);
            this.mediaPlayer.setOnInfoListener(this);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setVolume(1.0F, 1.0F);
            // The surface is attached only for real video, so audio tracks play with the image
            // layer left on top.
            if (this.hasVideo && !this.imageOnly && this.surface != null) {
                this.mediaPlayer.setSurface(this.surface);
            }

            this.mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            this.finishSession(false);
        } catch (SecurityException e) {
            this.finishSession(false);
        } catch (IllegalStateException e) {
            this.logPlaybackError("initMediaPlayer");
        } catch (IOException e) {
            this.finishSession(false);
        }

    }

    /**
     * Loads the ding into a single-stream pool; load finishes asynchronously, which is why
     * advanceStep may wait for onLoadComplete.
     */
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.soundPool = (new SoundPool.Builder()).setMaxStreams(1).setAudioAttributes((new AudioAttributes.Builder()).setLegacyStreamType(AudioManager.STREAM_MUSIC).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).build();
        } else {
            this.soundPool = new SoundPool(1, AudioManager.STREAM_RING, 5);
        }

        this.soundId = this.soundPool.load(this.getBaseContext(), R.raw.sound_ding, 1);
    }

    /**
     * Continues the countdown, and the player at playPosition during step 1, unless the user has
     * paused; if the player is not in a playable state it is prepared again.
     */
    private void resumeFromPosition() {
        if (!this.paused) {
            try {
                if (this.step == 1 && this.mediaPlayer != null) {
                    this.mediaPlayer.seekTo(this.playPosition);
                    this.startPlayback();
                }

                this.schedulePostTick();
            } catch (IllegalStateException e) {
                this.mediaPlayer.prepareAsync();
                this.logPlaybackError("normalBufferEnd");
            }
        }

    }

    /**
     * Called on the first rendered frame or after an audio track is prepared: the player is paused
     * at once so the timer logic decides when media really plays.
     */
    private void onPlaybackStarted() {
        this.initialPrepare = false;
        this.pausePlayer();
        if (this.pendingResume) {
            this.pendingResume = false;
            this.resumeFromPosition();
        } else {
            this.advanceStep();
        }

    }

    /**
     * Keeps the video hidden during the preparation step so the background animation shows until
     * step 1.
     */
    private void updateVideoVisibility(MediaPlayer player) {
        if (this.hasVideo) {
            this.textureView.setVisibility(this.step == 0 ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Freezes the countdown mid-second. Example: a tick at time t and a pause at t+400 ms store
     * 400, so resuming posts the next tick after 600 ms.
     */
    private void pauseTicking() {
        this.tickElapsedMillis = System.currentTimeMillis() - this.tickStartMillis;
        if (this.handler != null && this.tickRunnable != null) {
            this.handler.removeCallbacks(tickRunnable);
        }

        if (!this.videoUrl.isEmpty()) {
            this.pausePlayer();
        }

    }

    private void pausePlayer() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }

    }

    /**
     * The assignment inside the condition flips paused and then tests its new value, so true means
     * the user just paused.
     */
    private void togglePause() {
        if (this.paused = !this.paused) {
            this.pauseTicking();
        } else {
            this.schedulePostTick();
            // The player is restarted only in the main step, since it stays paused during
            // preparation.
            if (this.step == 1 && !this.videoUrl.isEmpty()) {
                this.startPlayer();
            }
        }

        this.updatePauseButton();
    }

    private void playDingSound() {
        if (this.soundPool != null && this.soundId != -1) {
            this.soundPool.play(this.soundId, 0.99F, 0.99F, 0, 0, 0.99F);
        }

    }

    /**
     * Starts the session after media are ready. With a preparation time only that countdown starts
     * and step stays 0 until onTick moves it on; otherwise step 1 begins right away with a ding
     * and the media, starting at playPosition.
     */
    private void advanceStep() {
        if (this.prepareSeconds > 0) {
            this.remainingSeconds = this.prepareSeconds;
            this.schedulePostTick();
        } else {
            ++this.step;
            this.remainingSeconds = this.lengthSeconds;
            if (this.soundPool != null && this.soundId != -1) {
                if (this.soundLoadPending) {
                    // The sound may still be loading right after start; play it once loaded
                    this.soundLoadPending = false;
                    // The listener is registered once; when loading finishes the ding plays for
                    // the start of step 1.
                    this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                            ActivityMedYoga.this.playDingSound();
                        }
                    });
                } else {
                    this.playDingSound();
                }
            }

            this.schedulePostTick();
            this.startMedia(this.playPosition);
            // Reset so a later start of the media begins at the beginning instead of a stale
            // position.
            this.playPosition = 0;
        }
    }

    /**
     * Detaches the surface before releasing; mediaPlayer becomes null, which onResume uses to know
     * a new player must be built.
     */
    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setSurface(null);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

    }

    private void logPlaybackError(String source) {
    }

    private void startPlayer() {
        if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.start();
        }

    }

    private void setBlackBackground() {
        this.mediaContainer.setBackground(null);
        this.mediaContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
    }

    private void updatePauseButton() {
        this.pauseButton.setText(this.paused ? R.string.text_continue : R.string.text_pause);
    }

    /**
     * Audio tracks show the image layer; video is sized to the computed videoHeight, or to the
     * full screen height until onPrepared has measured the video.
     */
    private void showVideoLayout() {
        if (this.imageOnly) {
            this.imageView.setVisibility(View.VISIBLE);
        } else {
            if (this.videoHeight == 0) {
                this.textureView.getLayoutParams().height = this.screenHeight;
            } else {
                this.textureView.getLayoutParams().height = this.videoHeight;
            }

            this.imageView.setVisibility(View.GONE);
            this.setBlackBackground();
        }

    }

    private void updateControlsVisibility(boolean visible) {
        this.exitButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts the next tick for the rest of the interrupted second and then clears the carried time
     * so later ticks use a full second.
     */
    private void schedulePostTick() {
        if (this.handler != null && this.tickRunnable != null) {
            this.handler.postDelayed(tickRunnable, 1000L - this.tickElapsedMillis);
            this.tickElapsedMillis = 0L;
        }

    }

    /**
     * Without a video the image URL is shown through Glide, animated if it ends in .gif; with
     * neither URL the default animation loaded in onCreate stays. With a video the layout is set
     * up and the player seeks to position in milliseconds before starting.
     */
    private void startMedia(int position) {
        if (this.videoUrl.isEmpty()) {
            if (!this.imageUrl.isEmpty()) {
                DrawableTypeRequest<String> request = Glide.with(this).load("http://server.example/frontend/web/files/" + this.imageUrl);
                if (this.imageUrl.endsWith(".gif")) {
                    this.setBlackBackground();
                    request.asGif().into(this.imageView);
                } else {
                    request.into(this.imageView);
                }
            }
        } else {
            this.showVideoLayout();
            this.mediaPlayer.seekTo(position);
            this.startPlayback();
        }

    }

    /**
     * Starts only when the user has not paused; visibility is updated first so the texture is
     * hidden in step 0 even if the player runs to render its first frame.
     */
    private void startPlayback() {
        if (this.mediaPlayer != null) {
            this.updateVideoVisibility(this.mediaPlayer);

            try {
                if (!this.paused) {
                    this.mediaPlayer.start();
                }
            } catch (IllegalStateException e) {
                this.mediaPlayer.prepareAsync();
                this.logPlaybackError("startPlayback");
            }
        }

    }

    private void updateCountdownText(int seconds) {
        // Formats whole seconds as minutes and seconds, for example 125 gives 02:05.
        this.countdownText.setText(String.format("%02d:%02d", new Object[]{seconds / 60, seconds % 60}));
    }

    /**
     * Called when the finish message overlay closes; the checks avoid finishing an activity that
     * is already going away.
     */
    @Override
    public void onFinished() {
        if (!this.isFinishing() && !this.isDestroyed()) {
            this.finish();
        }

    }

    /**
     * A null handler means finishSession already ran and the done overlay is showing.
     */
    @Override
    public void onBackPressed() {
        if (this.handler == null) {
            // the session is over (its done screen shows): back closes it as OK does
            this.onFinished();
            return;
        }
        // Ends the session as cancelled; the later save-task check only starts a task if none is
        // running.
        this.finishSession(false);
        this.setResult(RESULT_CANCELED);
        if (this.saveTask == null) {
            this.saveTask = new ActivityMedYoga.SaveSessionTask();
            this.saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        super.onBackPressed();
    }

    /**
     * Records a fully buffered stream so the next rendered frame can resync the countdown from the
     * player position.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        if (percent == 100) {
            this.bufferingDone = true;
        }

    }

    /**
     * The end of the media ends the session; remainingSeconds is forced to 0 so SaveSessionTask,
     * reading it with step 1, reports the session as finished.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d("videoViewPlay", "complete " + this.mediaPlayer.getDuration() + (this.mediaPlayer.isPlaying() ? "play:" : "stop:") + this.mediaPlayer.getCurrentPosition());
        this.remainingSeconds = 0;
        this.playDingSound();
        this.finishSession(true);
    }

    /**
     * Reads session settings from the intent extras, sizes the media area as a square of the
     * screen width and wires the buttons and tick. Sessions without a video start the timer
     * immediately; video and audio sessions wait for the surface and player callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_med_yoga);
        Toolbar toolbar = this.findViewById(R.id.toolbarMedYoga);
        this.setSupportActionBar(toolbar);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.isMeditation = extras.getBoolean("is_med");
            this.isFullMoon = extras.getBoolean("is_fullmoon");
            this.mediaId = extras.getString("media");
            this.caption = extras.getString("caption");
            this.prepareSeconds = extras.getInt("prepare");
            this.lengthSeconds = extras.getInt("length");
            this.videoUrl = extras.getString("url");
            this.imageUrl = extras.getString("img_url");
        }

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.action_back);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.mediaContainer = this.findViewById(R.id.fl_med_yoga);
        // Height equals the screen width, so the media area is a square above the controls.
        this.mediaContainer.getLayoutParams().height = this.screenWidth;
        this.exitButton = this.findViewById(R.id.btnMedYogaExit);
        this.pauseButton = this.findViewById(R.id.btnMedYogaPause);
        this.countdownText = this.findViewById(R.id.tvMedYogaCountdown);
        this.imageView = this.findViewById(R.id.iv_med_yoga);
        this.textureView = this.findViewById(R.id.texture_view_med_yoga);
        this.mediaLayout = this.findViewById(R.id.cl_med_yoga_media);
        this.textureView.setSurfaceTextureListener(this);
        this.mediaPlayer = new MediaPlayer();
        int initialSeconds;
        // A fresh start shows the preparation time if there is one, else the session length; a
        // restored one shows the saved remaining seconds.
        if (savedInstanceState == null) {
            initialSeconds = this.prepareSeconds > 0 ? this.prepareSeconds : this.lengthSeconds;
        } else {
            this.paused = savedInstanceState.getBoolean("is_pause");
            this.step = savedInstanceState.getInt("step");
            this.remainingSeconds = savedInstanceState.getInt("second");
            if (!this.videoUrl.isEmpty()) {
                this.playPosition = savedInstanceState.getInt("play_position");
            }

            // Tells onPlaybackStarted to continue from the saved step and position instead of
            // starting over.
            this.pendingResume = true;
            initialSeconds = this.remainingSeconds;
        }

        this.updateCountdownText(initialSeconds);
        int animationRes = R.drawable.default_ani_meditation;
        int backgroundRes;
        int defaultAnimationRes;
        if (this.isMeditation) {
            backgroundRes = R.drawable.default_bg_meditation;
            defaultAnimationRes = R.drawable.default_ani_meditation;
        } else {
            backgroundRes = R.drawable.default_bg_yoga;
            defaultAnimationRes = R.drawable.default_ani_yoga;
        }

        // A full moon session swaps only the background and keeps the meditation animation;
        // otherwise the animation matches the session type.
        if (this.isFullMoon) {
            backgroundRes = R.drawable.default_bg_fullmoon;
        } else {
            animationRes = defaultAnimationRes;
        }

        this.mediaContainer.setBackgroundResource(backgroundRes);
        this.exitButton.setTransformationMethod(null);
        this.pauseButton.setTransformationMethod(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.exitButton.setStateListAnimator(null);
            this.pauseButton.setStateListAnimator(null);
        }

        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMedYoga.this.finishSession(false);
            }
        });
        this.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMedYoga.this.togglePause();
            }
        });
        this.updatePauseButton();
        Glide.with(this).load(animationRes).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(this.imageView);
        this.initSoundPool();
        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                ActivityMedYoga.this.onTick();
            }
        };
        // Media-less sessions have no player callbacks, so the timer starts here; the ding waits
        // for the sample to load on the first start.
        if (this.videoUrl.isEmpty()) {
            this.soundLoadPending = true;
            this.textureView.setVisibility(View.GONE);
            if (savedInstanceState == null) {
                this.advanceStep();
            } else if (!this.paused) {
                this.schedulePostTick();
            }
        } else {
            // Audio tracks count as imageOnly and never set hasVideo, which keeps the rotation
            // listener and surface use limited to real video.
            this.imageOnly = AppUtils.hasExtension(this.videoUrl, AppConstants.audioExtensions);
            this.hasVideo = !this.imageOnly;
            this.textureView.setVisibility(View.VISIBLE);
            // A fresh start with no preparation time, or a restored session already past step 0,
            // shows the video layout at once.
            if (savedInstanceState == null ? this.prepareSeconds == 0 : this.step != 0) {
                this.showVideoLayout();
            }

            if (!this.imageOnly) {
                this.orientationListener = new RotationListener(this, SensorManager.SENSOR_DELAY_NORMAL);
                if (this.orientationListener.canDetectOrientation()) {
                    this.orientationListener.enable();
                } else {
                    this.orientationListener.disable();
                }
            }
        }

    }

    /**
     * Releases the player and orientation sensor; cancel(false) lets a running save finish its
     * request but routes its result to onCancelled instead of onPostExecute.
     */
    @Override
    protected void onDestroy() {
        this.releasePlayer();
        if (this.orientationListener != null) {
            this.orientationListener.disable();
            this.orientationListener = null;
        }

        if (this.saveTask != null) {
            this.saveTask.cancel(false);
            this.saveTask = null;
        }

        super.onDestroy();
    }

    /**
     * Any playback error ends a still-running session as cancelled. Returning true marks the error
     * as handled, so MediaPlayer does not go on to call onCompletion, which would end the session
     * as completed.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.d("mediaTest", "ERR " + what + " " + extra);
        if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                Log.d("mediaTest", "Media service died unexpectedly");
            } else {
                Log.w("mediaTest", "Unknown media error");
            }
        }
        // A null handler means the session already ended, so a second finish and save are not
        // started.
        if (this.handler != null) {
            this.finishSession(false);
        }
        return true;
    }

    /**
     * Only the first-frame event matters: during the initial preparation it starts the session,
     * afterwards it resumes from playPosition after a re-render.
     */
    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        Log.d("videoViewTest", "INFO " + what + " " + extra);
        if (this.initialPrepare) {
            Log.d("videoView", "on create " + what);
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                this.onPlaybackStarted();
            }
        } else {
            Log.d("videoView", "not create " + what);
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                this.resumeFromPosition();
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finishSession(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the tick with the same mid-second bookkeeping as pauseTicking and records the player
     * position so onResume and onSaveInstanceState can continue from it.
     */
    @Override
    protected void onPause() {
        this.pausedInBackground = true;
        this.pausePlayer();
        this.tickElapsedMillis = System.currentTimeMillis() - this.tickStartMillis;
        if (this.handler != null && this.tickRunnable != null) {
            this.handler.removeCallbacks(tickRunnable);
        }

        if (!this.videoUrl.isEmpty()) {
            this.playPosition = this.mediaPlayer.getCurrentPosition();
        }

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Audio tracks are ready once prepared, so they seek and either resume or start the session
     * here. Video is started so a frame renders, and onInfo then takes over.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        if (this.imageOnly) {
            this.mediaPlayer.seekTo(this.playPosition);
            if (this.pausedInBackground) {
                this.pausedInBackground = false;
                this.resumeFromPosition();
            } else {
                this.onPlaybackStarted();
            }
        } else {
            int sourceHeight = this.mediaPlayer.getVideoHeight();
            int sourceWidth = this.mediaPlayer.getVideoWidth();
            // Scale the video to the screen width, keeping its aspect ratio
            this.videoHeight = sourceWidth == 0 ? 0 : sourceHeight * this.screenWidth / sourceWidth;
            this.textureView.getLayoutParams().height = this.videoHeight == 0 ? this.screenHeight : this.videoHeight;
            this.startPlayback();
        }

    }

    /**
     * Resumes only after onPause. A player released when the surface was destroyed is rebuilt with
     * pausedInBackground set again, so the new preparation path resumes from playPosition rather
     * than starting a new step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.pausedInBackground) {
            this.pausedInBackground = false;
            if (this.videoUrl.isEmpty()) {
                if (!this.paused) {
                    this.schedulePostTick();
                }
            } else if (this.mediaPlayer == null) {
                this.pausedInBackground = true;
                this.textureView.setSurfaceTextureListener(this);
                this.mediaPlayer = new MediaPlayer();
            } else {
                this.resumeFromPosition();
            }
        }

    }

    /**
     * play_position is written only for media sessions, matching the read in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_pause", this.paused);
        if (!this.videoUrl.isEmpty()) {
            outState.putInt("play_position", this.playPosition);
        }

        outState.putInt("step", this.step);
        outState.putInt("second", this.remainingSeconds);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The player can only be prepared once a surface exists, so surface availability is what
     * starts media loading.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        this.surface = new Surface(texture);
        this.initMediaPlayer();
    }

    /**
     * Releasing the player here makes onResume rebuild it; returning true lets the TextureView
     * release its SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (this.surface != null) {
            this.releasePlayer();
            this.surface.release();
            this.surface = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    /**
     * After full buffering, the countdown is recomputed from the player. Example: length 600 and
     * position 125000 ms give 600 - 125 = 475 seconds left.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        if (this.bufferingDone) {
            int currentPosition = this.mediaPlayer.getCurrentPosition();
            this.remainingSeconds = this.lengthSeconds - currentPosition / 1000;
            this.bufferingDone = false;
        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
    }

    /**
     * Posts the session record to the meditation or yoga endpoint on a pool thread. doInBackground
     * returns null on success, an empty string when a cancelled task should stay silent, and an
     * error message otherwise; onPostExecute acts on these three cases.
     */
    public class SaveSessionTask extends AsyncTask<String, Void, String> {
        private AppSingleton apiClient = new AppSingleton();
        private int volumePercent = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject body = new JSONObject();
                body.put("token", AppPrefs.getInstance().getToken());
                body.put("media_id", ActivityMedYoga.this.mediaId);
                body.put("front_length", ActivityMedYoga.this.prepareSeconds);
                body.put("length", ActivityMedYoga.this.lengthSeconds);
                body.put("caption", ActivityMedYoga.this.caption);
                body.put("volume", this.volumePercent);
                boolean finished;
                // A session counts as finished only when the main step ran down to zero, which
                // onCompletion or the last tick guarantees.
                if (ActivityMedYoga.this.remainingSeconds <= 0 && ActivityMedYoga.this.step == 1) {
                    finished = true;
                } else {
                    finished = false;
                }

                body.put("is_finish", finished);
                body.put("date", DateUtils.today());
                if (ActivityMedYoga.this.isMeditation) {
                    body.put("is_fullmoon", ActivityMedYoga.this.isFullMoon);
                }

                JSONObject response = this.apiClient.requestJson(ActivityMedYoga.this.isMeditation ? "https://server.example:8080/meditation/create" : "https://server.example:8080/yoga/create", "POST", body);
                if (response == null) {
                    // A cancelled task returns an empty string so no toast is shown for an
                    // activity being destroyed.
                    return this.isCancelled() ? "" : ActivityMedYoga.this.getString(R.string.error_try_again_later);
                } else if (response.has("errcode") && response.getInt("errcode") != 0) {
                    return this.isCancelled() ? "" : AppUtils.getErrorMessage(ActivityMedYoga.this, response);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return ActivityMedYoga.this.getString(R.string.error_try_again_later);
            }
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            ActivityMedYoga.this.saveTask = null;
        }

        /**
         * Success marks the pending flags and closes the activity when the session was cut short;
         * a completed session stays open for the finish overlay, which closes it itself.
         */
        @Override
        protected void onPostExecute(String result) {
            ActivityMedYoga.this.saveTask = null;
            if (result == null) {
                AppPrefs prefs = AppPrefs.getInstance();
                prefs.markPending(1);
                prefs.markPending(3);
                if (this.isCancelled()) {
                    return;
                }

                if (ActivityMedYoga.this.remainingSeconds > 0 || ActivityMedYoga.this.step == 0) {
                    ActivityMedYoga.this.finish();
                }
            } else if (!result.isEmpty()) {
                if (this.isCancelled()) {
                    return;
                }

                Toast.makeText(ActivityMedYoga.this, result, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Measures the music volume as a percentage on the main thread before the request is
         * built. Example: volume 7 of a maximum 15 gives 700 / 15 = 46; any failure leaves 0.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.isCancelled()) {
                return;
            }

            try {
                AudioManager audioManager = (AudioManager)ActivityMedYoga.this.getSystemService("audio");
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                this.volumePercent = volume * 100 / maxVolume;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Maps device orientation to a rotation of 0, 90, 180 or 270 degrees and animates the video
     * there, scaling it to fill the screen in landscape.
     */
    class RotationListener extends OrientationEventListener {
        private float lastRotation = 0.0F;

        public RotationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (!ActivityMedYoga.this.rotating) {
                ActivityMedYoga.this.rotating = true;
                if (orientation != ORIENTATION_UNKNOWN) {
                    float targetRotation;
                    // Within 35 degrees of upright counts as portrait; the gaps between the bands
                    // below give -1, so small tilts near a boundary never change the rotation.
                    if (!(orientation >= 35 && orientation <= 325)) {
                        if (this.lastRotation != 0.0F) {
                            targetRotation = 0.0F;
                        } else {
                            targetRotation = -1.0F;
                        }
                    } else {
                        if (orientation > 55 && orientation < 125) {
                            if (this.lastRotation != 270.0F) {
                                targetRotation = 270.0F;
                            } else {
                                targetRotation = -1.0F;
                            }
                        } else if (orientation > 145 && orientation < 215) {
                            if (this.lastRotation != 180.0F) {
                                targetRotation = 180.0F;
                            } else {
                                targetRotation = -1.0F;
                            }
                        } else if (orientation > 235 && orientation < 305 && this.lastRotation != 90.0F) {
                            targetRotation = 90.0F;
                        } else {
                            targetRotation = -1.0F;
                        }
                    }

                    // -1 means no change, either because the angle fell in a gap or the band
                    // matches lastRotation.
                    if (targetRotation != -1.0F) {
                        ViewPropertyAnimator animator = null;
                        float delta = targetRotation - this.lastRotation;
                        // Quarter turns in either direction run for 200 ms; any other change, a
                        // half turn, runs for 1000 ms.
                        if (delta != 90.0F && delta != -270.0F) {
                            if (delta != -90.0F && delta != 270.0F) {
                                Log.d("rotateTest", "# " + delta + " " + this.lastRotation + ">" + targetRotation);
                                if (ActivityMedYoga.this.hasVideo) {
                                    animator = ActivityMedYoga.this.textureView.animate().setDuration(1000L).rotation(targetRotation);
                                }
                            } else {
                                Log.d("rotateTest", "- " + delta + " " + this.lastRotation + ">" + targetRotation);
                                if (ActivityMedYoga.this.hasVideo) {
                                    animator = ActivityMedYoga.this.textureView.animate().setDuration(200L);
                                    // Targets are absolute view rotations, so 270 is written as
                                    // -90 to turn the short way from 0. Example: going from 0 to
                                    // 270 animates to -90 instead of three quarters round.
                                    float rotation = targetRotation != 0.0F ? targetRotation - 360.0F : 0.0F;
                                    animator = animator.rotation(rotation);
                                }
                            }
                        } else {
                            Log.d("rotateTest", "+ " + delta + " " + this.lastRotation + ">" + targetRotation);
                            if (ActivityMedYoga.this.hasVideo) {
                                animator = ActivityMedYoga.this.textureView.animate().setDuration(200L).rotation(targetRotation);
                            }
                        }

                        // Vertical offset that centers the rotated video on the screen
                        float offsetY = (float)(ActivityMedYoga.this.screenHeight - ActivityMedYoga.this.screenWidth) / 2.0F;
                        // Sideways targets hide the controls, black out the layout and scale the
                        // video by screenWidth / videoHeight. Example: 1080 / 607 gives about
                        // 1.78, with a 420-pixel shift on a 1920-pixel-tall screen.
                        if (targetRotation != 0.0F && targetRotation != 180.0F) {
                            Log.d("rotateTest", ActivityMedYoga.this.textureView.getLayoutParams().height + " > " + ActivityMedYoga.this.screenHeight + " / " + ActivityMedYoga.this.videoHeight);
                            ActivityMedYoga.this.updateControlsVisibility(false);
                            ActivityMedYoga.this.mediaLayout.setBackgroundColor(ContextCompat.getColor(ActivityMedYoga.this, R.color.black));
                            if (animator != null) {
                                float scale = (float)ActivityMedYoga.this.screenWidth / (float)ActivityMedYoga.this.videoHeight;
                                animator.scaleX(scale).scaleY(scale).translationYBy(offsetY).start();
                            }
                        } else {
                            Log.d("rotateTest", ActivityMedYoga.this.textureView.getLayoutParams().height + " > " + ActivityMedYoga.this.screenWidth);
                            ActivityMedYoga.this.updateControlsVisibility(true);
                            ActivityMedYoga.this.mediaLayout.setBackgroundColor(ContextCompat.getColor(ActivityMedYoga.this, R.color.white));
                            if (animator != null) {
                                animator = animator.scaleX(1.0F).scaleY(1.0F);
                                // A half turn between 0 and 180 stays in portrait, so the offset
                                // was never added and must not be taken back.
                                if (delta != 180.0F && delta != -180.0F) {
                                    animator = animator.translationYBy(-offsetY);
                                }

                                animator.start();
                            }
                        }

                        this.lastRotation = targetRotation;
                    }

                }
                // Cleared on every pass, including unknown orientations, so the next event is
                // handled.
                ActivityMedYoga.this.rotating = false;
            }
        }
    }
}
