/*
 * Plays the "radio_playlist" sound list from MobileApp one URL at a time through a single
 * MediaPlayer. mState tracks the player's stage and mCurrentSong the playlist position. playAudio
 * either restarts an existing, ready player or, if there is none, builds one through
 * playAudioFromUrl, which prepares asynchronously. onPrepared then starts playback and notifies
 * the song listener, and onCompletion moves to the next entry. Changing tracks discards the player
 * through stopAudio and builds a new one, and playAudio wraps mCurrentSong at both ends of the
 * playlist.
 */
package com.meltaren.canall;

import android.media.MediaPlayer;

import com.meltaren.canall.net.ScriptSound;

import java.util.ArrayList;

public class RadioManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * isTransitioning treats every stage except PREPARED, PLAYING and PAUSED as not ready for
     * start or stop.
     */
    public enum RadioState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED,
        COMPLETED,
        ENDED,
    }
    ;

    public MediaPlayer mMediaPlayer;
    /**
     * Null before the first player is built; isTransitioning counts null as transitioning.
     */
    public RadioState mState;
    /**
     * Held here rather than only on the player, so the level carries over to each new player.
     */
    public float mAudioVolume = 1.0f;
    /**
     * Can briefly be -1 or the playlist size after playPrev or playNext; playAudio brings it back
     * into range. With 3 entries, index 2 plus next gives 3, which becomes 0, and index 0 minus
     * prev gives -1, which becomes 2.
     */
    public int mCurrentSong = 0;

    public void playAudio() {
        if (mMediaPlayer != null) {
            // An existing player is started only when it is prepared or paused; a press during
            // preparation is ignored, because onPrepared will start it.
            if (!mMediaPlayer.isPlaying() && !isTransitioning()) {
                mMediaPlayer.setVolume(mAudioVolume, mAudioVolume);
                mMediaPlayer.start();
                mState = RadioState.PLAYING;
            }
        } else {
            ArrayList<ScriptSound> sounds = MobileApp.pApp.m_ScriptSounds.get("radio_playlist");
            if (sounds != null) {
                if (mCurrentSong >= sounds.size()) {
                    mCurrentSong = 0;
                }
                if (mCurrentSong < 0) {
                    mCurrentSong = sounds.size() - 1;
                }
                ScriptSound sound = sounds.get(mCurrentSong);
                playAudioFromUrl(sound.getRef());
            }
        }
    }

    /**
     * Reads mCurrentSong without wrapping, so it relies on playAudio having already brought the
     * index into range.
     */
    public ScriptSound getCurrentAudio() {
        final ScriptSound sound;
        ArrayList<ScriptSound> sounds = MobileApp.pApp.m_ScriptSounds.get("radio_playlist");
        if (sounds != null) {
            sound = sounds.get(mCurrentSong);
        } else {
            sound = null;
        }
        return sound;
    }

    public synchronized RadioState getState() {
        return mState;
    }

    public void pauseAudio() {
        if (mMediaPlayer != null && isAudioPlaying()) {
            mMediaPlayer.pause();
            mState = RadioState.PAUSED;
        }
    }

    public boolean isAudioPlaying() {
        boolean isPlaying = false;

        if (mMediaPlayer != null) {
            isPlaying = mMediaPlayer.isPlaying();
        }

        return isPlaying;
    }

    private void playAudioFromUrl(String url) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setVolume(mAudioVolume, mAudioVolume);
            mState = RadioState.IDLE;
        }

        try {
            // setDataSource needs an idle player, which holds because stopAudio always discards
            // the old one. If any step throws, the player is discarded too, so a later playAudio
            // starts again.
            mMediaPlayer.setDataSource(url);
            mState = RadioState.INITIALIZED;
            mMediaPlayer.prepareAsync(); // prepare async to not block main thread
            mState = RadioState.PREPARING;
        } catch (Exception e) {
            e.printStackTrace();
            stopAudio();
        }
    }

    public void playPrev() {
        stopAudio();
        mCurrentSong--;
        playAudio();
    }

    public void playNext() {
        stopAudio();
        mCurrentSong++;
        playAudio();
    }

    public boolean isTransitioning() {
        // For example, PREPARING, STOPPED, ENDED or null give true, and PAUSED gives false.
        return (mState != RadioState.PREPARED && mState != RadioState.PLAYING && mState != RadioState.PAUSED);
    }

    public void resumeAudio() {
        // Same as playAudio's first branch, but it does nothing when no player exists instead of
        // starting a new one.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && !isTransitioning()) {
            mMediaPlayer.setVolume(mAudioVolume, mAudioVolume);
            mMediaPlayer.start();
            mState = RadioState.PLAYING;
        }
    }

    public void setVolume(float volume) {
        // Clamped to 0 to 1; for example, 1.3 becomes 1 and -0.2 becomes 0.
        volume = Math.min(1, Math.max(0, volume));

        mAudioVolume = volume;

        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(mAudioVolume, mAudioVolume);
        }
    }

    public void stopAudio() {
        if (mMediaPlayer != null) {
            // stop is called only on a player that finished preparing; reset and release run in
            // every case, so the player is always discarded and the state ends at ENDED.
            if (!isTransitioning()) {
                mMediaPlayer.stop();
                mState = RadioState.STOPPED;
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mState = RadioState.ENDED;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks the start of every track, including tracks reached through next, previous or
        // completion; the listener is told the track changed.
        mState = RadioState.PREPARED;

        mp.start();
        mState = RadioState.PLAYING;

        if(mOnSongChangedListener != null) {
            mOnSongChangedListener.SongChangedCallback(true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mState = RadioState.COMPLETED;
        // playNext discards the finished player and prepares the following entry, wrapping to the
        // first entry after the last.
        playNext();
    }

    public onSongChangedListener mOnSongChangedListener = null;

    public interface onSongChangedListener {
        public void SongChangedCallback(boolean trackChanged);
    }

    /**
     * Only one listener is held; passing null removes it.
     */
    public void setOnSongChangedListener(onSongChangedListener listener) {
        mOnSongChangedListener = listener;
    }
}
