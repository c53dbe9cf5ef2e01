/*
 * Plays a stream URL through an ExoPlayer built per instance and keeps one static alarm player
 * shared by the whole process. play builds a new player only when none exists, and stop releases
 * it and clears the reference so a later play can build again. Every constructed instance
 * registers in a static list so stopAll can reach them all. The alarm player is independent:
 * playAlarm and stopAlarm guard only on its static field.
 */
package com.elravio;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.LinkedList;
import java.util.List;

public class RadioService {

    private SimpleExoPlayer player;
    /**
     * Kept per instance and reused by every player that play builds for it.
     */
    private DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Set and cleared together with player, so the guards in play and stop agree.
     */
    private boolean isPlaying = false;
    private static SimpleExoPlayer alarmPlayer;
    /**
     * Grows with every construction; nothing in this class removes entries.
     */
    private static List<RadioService> radios =new LinkedList<RadioService>();

    public RadioService(){
        radios.add(this);
    }


    public static void stopAll(){
        for(RadioService radioService: radios){
            if(radioService!=null){
                radioService.stop();
            }
        }
    }

    public void stop() {
        // A no-op on an instance that never played; nulling player after release lets the next
        // play build a fresh one.
        if (player != null && isPlaying) {
            player.stop();
            player.release();
            player=null;
            isPlaying = false;
        }
    }


    public void play(String streamUrl, Context context) {

        // A second play while one is running is ignored, so changing the URL needs a stop first; a
        // null URL is ignored too.
        if (streamUrl != null && player == null && !isPlaying) {

            TrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,"ExoplayerDemo");
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            // ProgressiveMediaSource reads the URL as one continuous file or stream, with the
            // extractors picking the container format from the bytes.
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));

            player.prepare(mediaSource);
            // Playback starts by itself once enough data is buffered.
            player.setPlayWhenReady(true);
            isPlaying = true;
        }
    }


    public static void playAlarm(String alarmSound, Context context) {
        // While an alarm exists further calls are ignored; each new alarm player gets its own
        // bandwidth meter.
        if (alarmSound != null && alarmPlayer == null) {

            TrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
            alarmPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setBandwidthMeter(new DefaultBandwidthMeter()).build();
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,"ExoplayerDemo");
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(alarmSound)));

            alarmPlayer.prepare(mediaSource);
            alarmPlayer.setPlayWhenReady(true);

        }
    }

    public static void stopAlarm() {
        // Clearing the field lets the next playAlarm create a new player.
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer=null;
        }
    }
}
