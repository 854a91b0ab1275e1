/*
 * A compound LinearLayout that records a voice clip from the microphone, plays it back, and passes
 * the finished clip to a listener as a Base64 string. startRecording creates a temp .m4a file in
 * the app's files directory and starts a FileObserver on it. It then starts a MediaRecorder capped
 * at 120 s and a one-second ticker that shows elapsed/maximum time. When the recorder closes the
 * file, the observer reads it, wraps the encoded bytes in a RequestRecording, deletes the file and
 * posts the result to the main thread. mRecordingFilePath and mRecordingLength are shared between
 * the UI thread and the observer's thread.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RequestRecorderView extends LinearLayout {
    /**
     * File.createTempFile puts random digits between this prefix and the extension, so each
     * recording gets its own file name.
     */
    private static final String RECORDING_FILE_NAME = "RentCafeResidentRequestRecording";
    /**
     * Matches the MPEG_4 container and AAC encoder set on the recorder.
     */
    private static final String RECORDING_FILE_EXTENSION = ".m4a";
    // Maximum recording length in milliseconds
    private static final int RECORDING_LIMIT_MIL = 120000;
    /**
     * Ticker that advances mRecordingLength while recording; kept in fields so stopRecording can
     * cancel it.
     */
    @Nullable private Handler mMediaRecorderProgressHandler;
    @Nullable private Runnable mMediaRecorderProgressRunnable;
    /**
     * Non-null only while a clip is loaded for playback; each media path releases it and sets it
     * to null before building a new one.
     */
    @Nullable private MediaPlayer mMediaPlayer;
    /**
     * Non-null from startRecording until stopRecording, playRecording or a failed start clears it.
     */
    @Nullable private MediaRecorder mMediaRecorder;
    /**
     * Holding the observer in a field keeps it from being garbage collected, which would silently
     * stop its events.
     */
    @Nullable private FileObserver mFileObserver;
    @Nullable private RequestRecorderListener mListener;
    @Nullable private TextView mCurrentProgress;
    @Nullable private ImageButton mRecordButton;
    @Nullable private ImageButton mPlayButton;
    @Nullable private ImageButton mStopButton;

    /**
     * Worked example: 120000 ms gives 2 minutes and 120 - 2*60 = 0 seconds, so the text is "2:00".
     */
    @NonNull
    private final String mMaxProgress = String.format(Locale.US, "%d:%02d",
        TimeUnit.MILLISECONDS.toMinutes(RECORDING_LIMIT_MIL),
        TimeUnit.MILLISECONDS.toSeconds(RECORDING_LIMIT_MIL) - TimeUnit
            .MINUTES.toSeconds(TimeUnit.MILLISECONDS
            .toMinutes(RECORDING_LIMIT_MIL)));

    /**
     * Volatile because the FileObserver callback reads it on another thread; it stays "" until the
     * first startRecording.
     */
    private volatile String mRecordingFilePath = "";
    /**
     * Elapsed time counted by the ticker in 1000 ms steps, not read from the recorder; 0 means
     * there is no usable recording.
     */
    private volatile int mRecordingLength;
    /**
     * Kept so the observer callback can reach the main looper from its own thread.
     */
    @NonNull private final Context mContext;

    /**
     * Every constructor calls setupRecorder, so the buttons and progress label exist before any
     * other method uses them.
     */
    public RequestRecorderView(@NonNull final Context context) {
        super(context);
        mContext = context;
        setupRecorder();
    }

    public RequestRecorderView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupRecorder();
    }

    public RequestRecorderView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setupRecorder();
    }

    /**
     * startRecording skips the listener when it is null.
     */
    public void setRequestRecorderListener(@Nullable final RequestRecorderListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRecording();

        // The path is empty until a recording has been started, so there is nothing to delete
        // before that.
        if (mRecordingFilePath != null && mRecordingFilePath.length() > 0) {
            File recordingFile = new File(mRecordingFilePath);

            if (recordingFile.exists()) {
                recordingFile.delete();
            }
        }
    }

    public void setupRecorder() {
        // Clears earlier children so a repeated call does not inflate a second copy of the layout.
        removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_voice_recorder, this, true);

        mRecordingLength = 0;
        mCurrentProgress = findViewById(R.id.lbl_list_item_request_recorder_current_progress);
        mRecordButton = findViewById(R.id.btn_list_item_request_recorder_record);
        mPlayButton = findViewById(R.id.btn_list_item_request_recorder_play);
        mStopButton = findViewById(R.id.btn_list_item_request_recorder_stop);

        // A tap starts recording only if the listener reports microphone permission and room for
        // another recording. Without permission it asks the listener to request it. With
        // permission but no room, the tap does nothing.
        mRecordButton.setOnClickListener(view -> {
            if (mListener.hasAudioPermission()) {
                if (mListener.canAddNewRecording()) {
                    startRecording();
                }
            } else {
                mListener.requestAudioPermission();
            }
        });

        mPlayButton.setOnClickListener(view -> playRecording());

        mStopButton.setOnClickListener(view -> stopRecording());
    }

    @SuppressWarnings("ThrowablePrintedToSystemOut")
    public void startRecording() {
        if (mListener != null && !mListener.hasAudioPermission()) {
            mListener.requestAudioPermission();
        } else {
            // Drops a previous recorder so only one MediaRecorder ever writes to the file.
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }

            // Playback is torn down first so the player is not left holding a previous clip.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            // Resetting to 0 keeps the observer from acting on this file until the first tick.
            mRecordingLength = 0;
            // While recording, only the stop button and the progress label are shown.
            mRecordButton.setVisibility(GONE);
            mPlayButton.setVisibility(GONE);
            mStopButton.setVisibility(VISIBLE);
            mCurrentProgress.setVisibility(VISIBLE);
            mCurrentProgress.setText(String.format("%s/%s", "0:00", mMaxProgress));

            if (mListener != null) {
                mListener.onRecorderStartedRecording();
            }

            try {
                // The file is created empty in internal storage; the recorder later writes into it
                // through the same path.
                File tmpFile = File.createTempFile(RECORDING_FILE_NAME,
                    RECORDING_FILE_EXTENSION, getContext().getFilesDir());

                // The file can also be removed by the observer after encoding, or by
                // onDetachedFromWindow.
                tmpFile.deleteOnExit();

                mRecordingFilePath = tmpFile.getAbsolutePath();

                // Once the recorder closes the file, encode it and hand it to the listener
                @SuppressWarnings("deprecation")
                FileObserver fileObserver = new FileObserver(mRecordingFilePath, FileObserver.CLOSE_WRITE) {
                    // Runs on the FileObserver's own thread, not the UI thread, whenever a writer
                    // closes the watched file.
                    @Override
                    public void onEvent(final int event, @Nullable String path) {
                        File recordingFile = new File(mRecordingFilePath);

                        // Skips close events that arrive before one second has been counted, and
                        // any event after a save has already reset the length to 0.
                        if (recordingFile.exists() && mRecordingLength > 0) {
                            FileInputStream fis = null;

                            try {
                                fis = new FileInputStream(recordingFile);

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                byte[] buf = new byte[1024];

                                // Copies the whole file into memory in 1024-byte chunks until read
                                // returns -1.
                                for (int read = fis.read(buf); read != -1; read = fis.read(buf)) {
                                    baos.write(buf, 0, read);
                                }

                                final RequestRecording requestRecording = new RequestRecording();
                                requestRecording.setIsNew(true);
                                // Base64.DEFAULT wraps the output with line breaks, so the string
                                // contains newlines.
                                requestRecording.setEncodedRecordingString(Base64.encodeToString(baos
                                    .toByteArray(), Base64.DEFAULT));

                                // After the file is deleted and the length reset, both this guard
                                // and playRecording's check see no recording.
                                recordingFile.delete();

                                mRecordingLength = 0;

                                // The listener is called on the main looper because this callback
                                // runs off the UI thread.
                                Handler handler = new Handler(mContext.getMainLooper());
                                handler.post(() -> {
                                    if (mListener != null) {
                                        mListener.onRecorderSavedRecording(requestRecording);
                                    }
                                });
                            } catch (Exception ex) {
                                // On a read failure the error is only logged and the listener gets
                                // no callback.
                                Common.logException(ex);
                            } finally {
                                if (fis != null) {
                                    try {
                                        fis.close();
                                    } catch (Exception exFinally) {
                                        Common.logException(exFinally);
                                    }
                                }
                            }
                        }
                    }
                };
                // Watching starts before the recorder opens the file, so the close produced by
                // stopping the recorder is not missed.
                fileObserver.startWatching();
                mFileObserver = fileObserver;

                mMediaRecorder = new MediaRecorder();
                // MediaRecorder needs this order (source, format, encoder, output file, prepare);
                // calling a setter out of order throws IllegalStateException.
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setOutputFile(mRecordingFilePath);
                // The recorder stops on its own once it reaches 120 s, the same limit the
                // on-screen ticker stops at.
                mMediaRecorder.setMaxDuration(RECORDING_LIMIT_MIL);
                mMediaRecorder.prepare();

                try {
                    mMediaRecorder.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fileObserver.stopWatching();
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    mRecordButton.setVisibility(VISIBLE);
                    mStopButton.setVisibility(GONE);
                    mCurrentProgress.setVisibility(GONE);
                    // Rethrown so the outer catch shows the message as a toast and logs it.
                    throw ex;
                }

                mCurrentProgress.setText(String.format("%s/%s", "0:00", mMaxProgress));
                // The no-argument Handler binds to the calling thread's looper, so this method
                // must run on a looper thread, such as the UI thread in the record click.
                mMediaRecorderProgressHandler = new Handler();
                mMediaRecorderProgressRunnable = () -> {
                    // Adds 1000 ms per tick and re-posts itself until the limit. After 65 ticks,
                    // 65000 ms shows "1:05/2:00"; at 120000 ms it shows "2:00/2:00" and stops
                    // re-posting.
                    if (mRecordingLength < RECORDING_LIMIT_MIL) {
                        mRecordingLength += 1000;

                        String current = String.format(Locale.US, "%d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(mRecordingLength),
                            TimeUnit.MILLISECONDS.toSeconds(mRecordingLength) - TimeUnit
                                .MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mRecordingLength)));
                        mCurrentProgress.setText(String.format("%s/%s", current, mMaxProgress));

                        mMediaRecorderProgressHandler.postDelayed(mMediaRecorderProgressRunnable, 1000);
                    }
                };
                mMediaRecorderProgressHandler.postDelayed(mMediaRecorderProgressRunnable, 1000);
            } catch (Exception ex) {
                // Any failure in file creation, observer setup, prepare or start ends up here as a
                // short toast plus a log entry.
                Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Common.logException(ex);
            }
        }
    }

    @SuppressWarnings("ThrowablePrintedToSystemOut")
    public void stopRecording() {
        if (mMediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no audio data has arrived yet,
                // for example when stop comes right after start.
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            } catch (IllegalStateException IllegalStateException) {
                IllegalStateException.printStackTrace();
                mMediaRecorder = null;
            } catch (RuntimeException RuntimeException) {
                RuntimeException.printStackTrace();
                mMediaRecorder = null;
            } catch (Exception ex) {
                Common.logException(ex);
                mMediaRecorder = null;
            } finally {
                // Whatever happens, the recorder reference is cleared, so a later call does not
                // reuse it.
                mMediaRecorder = null;
            }
        }

        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (IllegalStateException IllegalStateException) {
                IllegalStateException.printStackTrace();
                mMediaPlayer = null;
            } catch (Exception ex) {
                Common.logException(ex);
                mMediaPlayer = null;
            } finally {
                mMediaPlayer = null;
            }
        }

        // Afterwards only the play button is visible, so the view offers playback rather than a
        // new recording.
        mRecordButton.setVisibility(GONE);
        mPlayButton.setVisibility(VISIBLE);
        mStopButton.setVisibility(GONE);
        mCurrentProgress.setVisibility(GONE);
        mCurrentProgress.setText(String.format("%s/%s", "0:00", mMaxProgress));

        // Only the recording ticker is cancelled here; the playback ticker ends itself once
        // mMediaPlayer is null.
        if (mMediaRecorderProgressHandler != null && mMediaRecorderProgressRunnable != null) {
            mMediaRecorderProgressHandler.removeCallbacks(mMediaRecorderProgressRunnable);
        }
    }

    /**
     * Plays the recorded file from the start, after releasing any active recorder or player.
     */
    private void playRecording() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            } catch (IllegalStateException IllegalStateException) {
                IllegalStateException.printStackTrace();
                mMediaRecorder = null;
            } catch (Exception ex) {
                Common.logException(ex);
                mMediaRecorder = null;
            } finally {
                mMediaRecorder = null;
            }
        }

        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (IllegalStateException IllegalStateException) {
                IllegalStateException.printStackTrace();
                mMediaPlayer = null;
            } catch (Exception ex) {
                Common.logException(ex);
                mMediaPlayer = null;
            } finally {
                mMediaPlayer = null;
            }
        }

        File recordingFile = new File(mRecordingFilePath);

        // Plays only while the file still exists and at least one tick was counted; otherwise the
        // method returns after the teardown and leaves the buttons unchanged.
        if (recordingFile.exists() && mRecordingLength > 0) {
            mRecordButton.setVisibility(GONE);
            mPlayButton.setVisibility(GONE);
            mStopButton.setVisibility(VISIBLE);

            // Same "2:00" text as mMaxProgress, computed again here.
            final String max = String.format(Locale.US, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(RECORDING_LIMIT_MIL),
                TimeUnit.MILLISECONDS.toSeconds(RECORDING_LIMIT_MIL) - TimeUnit
                    .MINUTES.toSeconds(TimeUnit.MILLISECONDS
                    .toMinutes(RECORDING_LIMIT_MIL)));
            mCurrentProgress.setText(String.format("%s/%s", "0:00", max));
            mCurrentProgress.setVisibility(VISIBLE);
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(mRecordingFilePath);
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The descriptor can be closed as soon as setDataSource returns, which is why the
                // finally block closes the stream after prepare.
                mMediaPlayer.setDataSource(fis.getFD());
                mMediaPlayer.setVolume(1.0f, 1.0f);
                mMediaPlayer.setLooping(false);
                // prepare is synchronous, so start below can follow at once.
                mMediaPlayer.prepare();

                final Handler handler = new Handler();
                // Updates the label once per second from the player's position; for example, 75000
                // ms shows "1:15/2:00".
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Re-posting stops as soon as completion or stopRecording clears
                        // mMediaPlayer.
                        if (mMediaPlayer != null) {
                            String current = String.format(Locale.US, "%d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()),
                                TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) - TimeUnit
                                    .MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer
                                        .getCurrentPosition())));
                            mCurrentProgress.setText(String.format("%s/%s", current, max));
                            handler.postDelayed(this, 1000);
                        }
                    }
                };

                // With looping off, completion fires once. It releases the player, resets the
                // controls through stopRecording and cancels the playback ticker.
                mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mMediaPlayer = null;

                    stopRecording();
                    handler.removeCallbacks(runnable);
                });

                mMediaPlayer.start();
                handler.postDelayed(runnable, 1000);
            } catch (Exception ex) {
                // Failures in opening, preparing or starting playback are shown as a toast and
                // logged.
                Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Common.logException(ex);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception exFinally) {
                        Common.logException(exFinally);
                    }
                }
            }
        }
    }

    /**
     * Callbacks from the host. The permission and capacity queries decide whether recording may
     * start, and requestAudioPermission is called whenever permission is missing.
     */
    public interface RequestRecorderListener {
        void onRecorderStartedRecording();

        /**
         * Called on the main thread with a recording marked as new and holding the Base64 text of
         * the .m4a file.
         */
        void onRecorderSavedRecording(@NonNull final RequestRecording requestRecording);

        boolean hasAudioPermission();

        boolean canAddNewRecording();

        void requestAudioPermission();
    }
}
