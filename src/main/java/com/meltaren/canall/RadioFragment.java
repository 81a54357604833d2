/*
 * Radio screen that shows the current playlist track and drives the shared RadioManager held by
 * Home.pHome. onCreateView binds the widgets and wires the buttons to the manager's play, pause,
 * stop, next and previous calls. It also registers a song-changed listener, so every prepared
 * track refreshes the screen; onDestroyView removes that listener. UpdateDetails keeps the play
 * and pause buttons in step with the player. When asked, it also fills in the track name, artist
 * and purchase link, and fetches album art through a network callback, swapping it in on the UI
 * thread. Each place that shows one of the play and pause buttons hides the other.
 */
package com.meltaren.canall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meltaren.canall.net.NetworkConnection;
import com.meltaren.canall.net.ScriptSound;

public class RadioFragment extends Fragment {

    public RadioManager mRadioManager;

    public Button mExitButton;
    public ImageView mAlbumImageView;
    public TextView mArtistTextView;
    public TextView mSongTextView;
    public SeekBar mVolumeSeekBar;
    public Button mStopButton;
    public Button mPlayButton;
    public Button mPauseButton;
    public Button mNextButton;
    public Button mPrevButton;
    public Button mPlayStoreButton;

    /**
     * Kept so the previously shown album art can be recycled when new art arrives.
     */
    public Bitmap mAlbumBitmap;
    /**
     * Null until a track with details has been shown; until then the store button does nothing.
     */
    public String mPurchaseURL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.radio, container, false);

        mExitButton = view.findViewById(R.id.radioExitButton);
        mAlbumImageView = view.findViewById(R.id.radioAlbumImageView);
        mArtistTextView = view.findViewById(R.id.radioArtistTextView);
        mSongTextView = view.findViewById(R.id.radioSongTextView);
        mVolumeSeekBar = view.findViewById(R.id.radioVolumeSeekBar);
        mStopButton = view.findViewById(R.id.radioStopButton);
        mPlayButton = view.findViewById(R.id.radioPlayButton);
        mPauseButton = view.findViewById(R.id.radioPauseButton);
        mNextButton = view.findViewById(R.id.radioNextButton);
        mPrevButton = view.findViewById(R.id.radioPrevButton);
        mPlayStoreButton = view.findViewById(R.id.radioPlayStoreButton);

        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.pHome.closeRadio();
            }
        });

        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the slider to the manager's 0 to 1 range; for example, progress 25 of max
                // 100 gives 0.25. Programmatic changes are applied too, because fromUser is not
                // checked.
                float volume = (float) progress / (float) seekBar.getMax();
                mRadioManager.setVolume(volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.GONE);
                // The manager discards its player on stop, so the next Play press starts the
                // current playlist entry again from the beginning.
                mRadioManager.stopAudio();
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayButton.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.VISIBLE);
                // playAudio either restarts a ready player or begins preparing a new one; the
                // volume is then re-applied from the slider's current position.
                mRadioManager.playAudio();

                float volume = (float) mVolumeSeekBar.getProgress() / (float) mVolumeSeekBar.getMax();
                mRadioManager.setVolume(volume);
            }
        });

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a track is still preparing, isAudioPlaying is false, so the press is
                // ignored and the buttons stay as they are.
                if (mRadioManager.isAudioPlaying()) {
                    mPlayButton.setVisibility(View.VISIBLE);
                    mPauseButton.setVisibility(View.GONE);
                    mRadioManager.pauseAudio();
                }
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioManager.RadioState state = mRadioManager.getState();
                // From a stopped or idle state the press is ignored. playNext wraps the playlist
                // index inside playAudio before UpdateDetails reads it. Because the new player is
                // still preparing at that point, UpdateDetails shows the new track's text at once
                // but shows the Play button, until onPrepared's callback refreshes the screen
                // again.
                if(state == RadioManager.RadioState.PLAYING || state == RadioManager.RadioState.PAUSED) {
                    mPlayButton.setVisibility(View.GONE);
                    mPauseButton.setVisibility(View.VISIBLE);
                    mRadioManager.playNext();
                    UpdateDetails(true);
                }
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioManager.RadioState state = mRadioManager.getState();
                if(state == RadioManager.RadioState.PLAYING || state == RadioManager.RadioState.PAUSED) {
                    mPlayButton.setVisibility(View.GONE);
                    mPauseButton.setVisibility(View.VISIBLE);
                    mRadioManager.playPrev();
                    UpdateDetails(true);
                }
            }
        });

        mPlayStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPurchaseURL != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPurchaseURL));
                    startActivity(intent);
                }
            }
        });

        // Assigned after the handlers above are wired, but no click can arrive before this method
        // returns the view, so the handlers always find it set.
        mRadioManager = Home.pHome.mRadioManager;
        mRadioManager.setOnSongChangedListener(new RadioManager.onSongChangedListener() {
            @Override
            public void SongChangedCallback(boolean changed) {
                UpdateDetails(changed);
            }
        });

        // Fills the screen for whatever the manager is already doing when the view is created.
        UpdateDetails(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the listener so the manager, which keeps playing, no longer calls into a
        // destroyed view.
        mRadioManager.setOnSongChangedListener(null);
        super.onDestroyView();
    }

    /**
     * With false, only the play/pause buttons are synced; with true, the text, purchase link and
     * album art are refreshed as well. If there is no playlist, the track fields keep their
     * previous contents.
     */
    public void UpdateDetails(boolean updateTrackInfo) {
        if (mRadioManager.isAudioPlaying()) {
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.VISIBLE);
        } else {
            mPlayButton.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.GONE);
        }

        if (updateTrackInfo) {
            final ScriptSound sound;

            sound = mRadioManager.getCurrentAudio();
            if (sound != null) {
                mSongTextView.setText(sound.getTrackName());
                mArtistTextView.setText(sound.getArtist());
                mPurchaseURL = sound.getPurchase();

                // Each refresh uses its own connection, which is released inside its own callback
                // once the bitmap has been handed to the UI thread.
                final NetworkConnection connection = new NetworkConnection();
                connection.setOnBitmapDownloadListener(new NetworkConnection.onBitmapDownloadListener() {
                    @Override
                    public void BitmapDownloadCallback(final Bitmap bitmap) {
                        // The download callback is posted to the UI thread because views may only
                        // be changed there.
                        Home.pHome.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The old bitmap is detached from the view before it is recycled,
                                // so the view never draws a recycled bitmap.
                                if (mAlbumBitmap != null) {
                                    mAlbumImageView.setImageDrawable(null);
                                    mAlbumBitmap.recycle();
                                    mAlbumBitmap = null;
                                }
                                mAlbumImageView.setImageBitmap(bitmap);
                                mAlbumBitmap = bitmap;
                            }
                        });
                        connection.done();
                    }
                });
                connection.getBitmap(sound.getAlbumArt());
            }
        }
    }
}
