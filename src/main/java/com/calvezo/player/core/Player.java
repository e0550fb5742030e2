/*
 * Contract that each output device's player fulfils: it opens a data source, plays, pauses and
 * seeks it, reports position, duration, buffering and state, shares a timeline, and supplies the
 * view to show.
 */
package com.calvezo.player.core;

import android.view.View;

import com.calvezo.player.source.DataSource;

/**
 * A media player of one output device.
 */
public interface Player {

    void open(DataSource dataSource);

    void play();

    boolean canPlay();

    void pause();

    boolean canPause();

    void release();

    void seekTo(int millis);

    int getPosition();

    int getDuration();

    int getBufferedPercent();

    PlaybackState getPlaybackState();

    void setPlaybackTimeline(PlaybackTimeline playbackTimeline);

    PlaybackTimeline getPlaybackTimeline();

    View getView();
}
