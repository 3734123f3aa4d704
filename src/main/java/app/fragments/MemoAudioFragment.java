/*
 * Records and plays one audio memo with a single MediaRecorder and MediaPlayer that live from
 * onCreate to onDestroy. A new recording goes to a fixed temporary file whose path is kept in
 * pendingPath. savedPath holds the audio path of a memo loaded from the database by the "id"
 * argument, and playback prefers the pending file. The recording and playing flags drive
 * updateButtons, which sets button states and status text and starts or stops the blinking status
 * while recording. onStop ends any playback or recording so neither keeps running off screen.
 */
package app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import app.data.Memo;
import util.ExportUtils;

import java.io.File;

public final class MemoAudioFragment extends Fragment implements Page, View.OnClickListener {

    public interface MemoNameListener {

        void onNameSubmitted();

    }

    public boolean recording;

    public boolean playing;

    public MediaRecorder recorder;

    public MediaPlayer player;

    /**
     * Audio file path of an existing memo, read from the database in onStart; null for a new memo.
     */
    public String savedPath;

    /**
     * Path of the temporary recording made on this screen; cleared in onStart and after a stop
     * that captured nothing.
     */
    public String pendingPath;

    public EditText nameEdit;

    public TextView statusText;

    public Button playButton;

    public Button recordButton;

    public Button stopButton;


    /**
     * The "id" key is written only when a memo is given, and its presence is what onStart uses to
     * tell an existing memo from a new one.
     */
    public static MemoAudioFragment newInstance(Memo memo, boolean edit) {
        MemoAudioFragment fragment = new MemoAudioFragment();

        Bundle args = new Bundle(2);
        if (memo != null) {
            args.putInt("id", memo.id); //$NON-NLS-1$
        }
        args.putBoolean("c", edit); //$NON-NLS-1$
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final int getPageId() {
        return 8;
    }

    public final String getMemoName() {
        String name = nameEdit.getText().toString();
        // An empty field falls back to a generated default name; MemoTextFragment passes true here
        // where this passes false.
        return "".equals(name) ? Memo.defaultMemoText(getActivity(), false) : name; //$NON-NLS-1$
    }

    public final File getMemoDir() {
        File dir = new File(getActivity().getFilesDir(), "memos"); //$NON-NLS-1$
        // Runs before each recording, so the output file's parent directory is created when it is
        // missing.
        dir.mkdirs();
        return dir;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recorder = new MediaRecorder();
        player = new MediaPlayer();
        // Completion resets the player and clears the flag, so the buttons return to idle once a
        // memo plays to its end.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
                player.reset();
                playing = false;
                updateButtons();
            }
        });

        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_memo_audio_edit, container, false);

        nameEdit = v.findViewById(R.id.fragment_memo_audio_edit_name);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent kEvent) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                ((MemoNameListener) getActivity()).onNameSubmitted();

                return true;
            }
        });

        statusText = v.findViewById(R.id.fragment_memo_audio_edit_status);
        playButton = v.findViewById(R.id.fragment_memo_audio_edit_play);
        recordButton = v.findViewById(R.id.fragment_memo_audio_edit_record);
        stopButton = v.findViewById(R.id.fragment_memo_audio_edit_stop);

        playButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Clearing pendingPath here drops any unsaved recording from an earlier start, so only the
        // stored file remains playable.
        pendingPath = null;

        Bundle args = getArguments();

        if (args != null && args.containsKey("id")) { //$NON-NLS-1$
            int memoId = args.getInt("id"); //$NON-NLS-1$
            Memo memo = TabletMeasure.getDatabase(getActivity()).getMemo(memoId);

            nameEdit.setText(memo.name);
            savedPath = memo.data;
        } else {
            // pendingPath was just set to null, so a new memo has no playable file and play stays
            // disabled until something is recorded.
            savedPath = pendingPath;
        }

        updateButtons();
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Playing and recording never run together, since updateButtons disables record during
        // playback and play during recording, so one branch is enough.
        if (playing) {
            player.stop();
            player.reset();
            playing = false;
            updateButtons();
        } else if (recording) {
            recorder.stop();
            recorder.reset();
            recording = false;
            updateButtons();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Release frees the native players; both fields are then null, so no other method may
        // touch them after this point.
        recorder.release();
        recorder = null;
        player.release();
        player = null;
    }

    public boolean blinkOn;

    /**
     * While recording, fades the status text between full and 30% opacity over one second and
     * reposts itself every second; it stops once recording is false or updateButtons removes the
     * pending post.
     */
    public final Runnable blinkTask = new Runnable() {

        @Override
        public final void run() {
            if (recording) {
                Animation anim;
                if (blinkOn) {
                    anim = new AlphaAnimation(1.0f, 0.3f);
                } else {
                    anim = new AlphaAnimation(0.3f, 1.0f);
                }
                anim.setDuration(1000);
                statusText.startAnimation(anim);

                blinkOn = !blinkOn;

                statusText.postDelayed(this, 1000);
            }
        }

    };


    public final void updateButtons() {
        // Removing the pending blink first keeps at most one blink loop running, since the
        // recording branch starts a new one.
        statusText.removeCallbacks(blinkTask);

        // Every button is disabled and deactivated first, so each branch only turns on what its
        // state allows.
        playButton.setEnabled(false);
        playButton.setActivated(false);
        recordButton.setEnabled(false);
        recordButton.setActivated(false);
        stopButton.setEnabled(false);

        if (playing) {
            statusText.setText(R.string.memo_audio_playing);
            statusText.setTextColor(Color.GREEN);

            playButton.setActivated(true);
            stopButton.setEnabled(true);
        } else if (recording) {
            statusText.setText(R.string.memo_audio_recording);
            statusText.setTextColor(Color.RED);

            recordButton.setActivated(true);
            stopButton.setEnabled(true);

            blinkTask.run();
        } else {
            statusText.setText(R.string.memo_audio_idle);
            statusText.setTextColor(Color.WHITE);

            // In the idle state, play is offered only when a new or a stored recording path
            // exists.
            playButton.setEnabled(pendingPath != null || savedPath != null);
            recordButton.setEnabled(true);
        }
    }

    @Override
    public final void onClick(View v) {
        if (v == playButton) {
            try {
                // A recording made on this screen takes precedence over the stored file, so it can
                // be heard before it is saved.
                String path = pendingPath;
                if (path == null) {
                    path = savedPath;
                }
                Uri fileUri = Uri.fromFile(new File(path));

                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(getActivity(), fileUri);
                // prepare runs synchronously, so start is reached only once the data source is
                // ready; any failure lands in the catch below.
                player.prepare();
                player.start();

                playing = true;

                updateButtons();
            } catch (Exception e) {
                e.printStackTrace();
                // back to idle, so the next play can set a data source again
                player.reset();
                ExportUtils.showMessage(getActivity(), R.string.memo_audio_edit_play_error);
            }
        } else if (v == recordButton) {
            try {
                // Every recording reuses the same "tmp" file in the memo directory, deleted first
                // so no earlier audio remains in it.
                pendingPath = new File(getMemoDir(), "tmp").getAbsolutePath(); //$NON-NLS-1$
                new File(pendingPath).delete();
                // MediaRecorder needs this order: audio source, then output format, then encoder
                // and output file, then prepare and start; 3GPP with AMR narrowband is used.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(pendingPath);
                recorder.prepare();
                recorder.start();

                recording = true;

                updateButtons();
            } catch (Exception e) {
                e.printStackTrace();
                // back to idle, so the next recording can be configured again
                recorder.reset();
                ExportUtils.showMessage(getActivity(), R.string.memo_audio_edit_record_error);
            }
        } else if (v == stopButton) {
            if (recording) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // stopped before anything was captured: there is no recording
                    new File(pendingPath).delete();
                    pendingPath = null;
                }
                // reset returns the recorder to its initial state, so the next record click can
                // configure it from the start.
                recorder.reset();
                recording = false;
                updateButtons();
            } else if (playing) {
                player.stop();
                player.reset();
                playing = false;
                updateButtons();
            }
        }
    }

}
