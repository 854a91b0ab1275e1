/*
 * Plays back one recording stored as a Base64 string, inside a list-style view. setRecording
 * stores the recording and its index, then inflates the player layout and wires its buttons. Play
 * decodes the string into a temp file in the app's files directory, prepares a MediaPlayer from
 * that file and updates an "m:ss/m:ss" label once a second. Stop, completion, a click on the view
 * itself, or detaching each release the player, and detaching also deletes the last temp file.
 * deleteRecording asks the user to confirm for new recordings and then reports the index to the
 * listener.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RequestRecordingView extends LinearLayout {
    // ### Constants
    private static final String RECORDING_FILE_NAME = "RentCafeResidentMaintRecording";
    private static final String RECORDING_FILE_EXTENSION = ".m4a";

    /**
     * Absolute path of the temp file written by the latest startPlaying call; it stays empty until
     * the first playback and is replaced on each later one.
     */
    private String mRecordingFilePath = "";
    /**
     * Position handed back unchanged to the listener when the user confirms a delete.
     */
    private int mRecordingIndex = 0;
    private PlayerStateChangedListener mListener;
    private RequestRecording mRecording;
    private ImageButton mPlayButton;
    private ImageButton mStopButton;
    private TextView mCurrentProgress;
    /**
     * Non-null only while a prepared player exists. Every release path sets it to null, so the
     * null checks elsewhere skip work already done.
     */
    private MediaPlayer mMediaPlayer;

    // ### Constructors
    public RequestRecordingView(Context context) {
        super(context);
    }

    public RequestRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RequestRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // ### Public Methods
    public void setRecording(RequestRecording recording, int index) {
        mRecording = recording;
        mRecordingIndex = index;

        setupPlayer();
    }

    public void setPlayerListener(PlayerStateChangedListener listener) {
        mListener = listener;
    }


    // ### Lifecycle Methods
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // stopPlaying also returns the buttons and label to their idle state.
        if (mMediaPlayer != null) {
            stopPlaying();
        }

        // Make sure we don't leave the recording laying around on the device
        if (mRecordingFilePath != null && mRecordingFilePath.length() > 0) {
            File file = new File(mRecordingFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    // ### Private Methods
    private void setupPlayer() {
        // Clears earlier content so that a repeated setRecording call does not stack a second copy
        // of the layout.
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_voice_player, this, true);

        // Wire up references to UI controls
        mCurrentProgress = (TextView) this.findViewById(R.id.lbl_list_item_request_recording_current_progress);
        mPlayButton = (ImageButton) this.findViewById(R.id.btn_list_item_request_recording_play);
        mStopButton = (ImageButton) this.findViewById(R.id.btn_list_item_request_recording_stop);

        // Set up the parent view to stop playing audio if the parent item is clicked
        this.setOnClickListener(v -> {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();

                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        });

        // Setup click listener for player's play button
        mPlayButton.setOnClickListener(v -> startPlaying());

        // Setup click listener for player's stop button
        mStopButton.setOnClickListener(v -> stopPlaying());
    }

    private void startPlaying() {
        // Any earlier player is discarded, so pressing play always restarts from the beginning.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();

            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // A missing or empty recording only shows an error; the controls are left unchanged.
        if (mRecording == null || mRecording.getEncodedRecordingString().length() <= 0) {
            Common.showErrorMessage(getContext(), getContext().getString(R.string.err_msg_general));
        } else {
            mPlayButton.setVisibility(View.GONE);
            mStopButton.setVisibility(View.VISIBLE);
            mCurrentProgress.setVisibility(View.VISIBLE);
            mCurrentProgress.setText("");

            FileOutputStream fos = null;
            FileInputStream fis = null;

            try {
                // createTempFile adds a unique part between the name and the extension.
                // deleteOnExit is a fallback to the explicit delete in onDetachedFromWindow.
                File tempFile = File.createTempFile(RECORDING_FILE_NAME, RECORDING_FILE_EXTENSION, this.getContext().getFilesDir());
                tempFile.deleteOnExit();
                fos = new FileOutputStream(tempFile);
                fos.write(Base64.decode(mRecording.getEncodedRecordingString(), Base64.DEFAULT));
                fos.close();
                mRecordingFilePath = tempFile.getAbsolutePath();

                // The player reads the data through the descriptor of the file just written. The
                // stream is closed in the finally block, after prepare has run.
                fis = new FileInputStream(tempFile);
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(fis.getFD());
                mMediaPlayer.setVolume(1f, 1f);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();

                // Formats the total length as minutes and leftover seconds, for example 125000 ms
                // gives 2 minutes and 125 - 120 = 5 seconds, which prints as "2:05".
                String maxProgress = String.format(Locale.US, "%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getDuration()),
                        TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getDuration()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getDuration())));

                mCurrentProgress.setText(String.format("%s/%s", "0:00", maxProgress));

                // Setup the time updater
                final Handler handler = new Handler();
                final String finalMaxProgress = maxProgress;
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends on its own once the player is released or no longer
                        // playing, so it needs no explicit cancel on stop.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            String currentProgress = String.format(Locale.US, "%d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()),
                                    TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition())));

                            mCurrentProgress.setText(String.format("%s/%s", currentProgress, finalMaxProgress));

                            handler.postDelayed(this, 1000);
                        }
                    }
                };

                // The player is released first, so the following stopPlaying call finds
                // mMediaPlayer null and only resets the controls.
                mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mMediaPlayer = null;

                    stopPlaying();

                    handler.removeCallbacks(r);
                });

                mMediaPlayer.start();
                // The first tick comes one second after start, so the label shows "0:00" until
                // then.
                handler.postDelayed(r, 1000);
            } catch (Exception e) {
                // Decode, file or player errors are shown as a toast and logged.
                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Common.logException(e);
            } finally {
                // fos was already closed on the normal path; this close covers failures that
                // happen before that point.
                try {
                    if (fos != null)
                        fos.close();

                    if (fis != null)
                        fis.close();
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        }
    }

    /**
     * When nothing is playing, this only resets the controls to the idle state.
     */
    public void stopPlaying() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();

            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mStopButton.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
        mCurrentProgress.setVisibility(View.GONE);
        mCurrentProgress.setText("");
    }

    /**
     * Only recordings marked new can be deleted; for any other recording the call just stops
     * playback. The cast requires the view's context to be an Activity.
     */
    public void deleteRecording() {
        stopPlaying();

        if (mRecording.isNew()) {
            // Let the user confirm deleting the recording
            Common.createWarningDialog((Activity) getContext(), "", getContext().getString(R.string.wo_recording_delete), getContext().getString(android.R.string.ok), getContext().getString(android.R.string.cancel),
                    (dialog, which) -> {
                        // The view does not remove itself; the listener is expected to act on the
                        // index.
                        if (mListener != null)
                            mListener.onPlayerDeletedRecording(mRecordingIndex);
                    },
                    (dialog, which) -> dialog.dismiss());
        }
    }


    // ### Interfaces
    public interface PlayerStateChangedListener {
        /**
         * recordingPosition is the index given to setRecording.
         */
        void onPlayerDeletedRecording(int recordingPosition);
    }
}
