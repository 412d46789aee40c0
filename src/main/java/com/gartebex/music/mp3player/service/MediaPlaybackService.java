/*
 * Plays a queue of media store audio ids through one MediaPlayer, which binder calls, widget start
 * intents and the player's completion callback all drive. Every path to a new track goes through
 * playAt, which sets the position, reads the file path, album and artist from the media store,
 * starts the player and broadcasts META_CHANGED; queue edits broadcast QUEUE_CHANGED. saveState
 * writes the queue and position to shared preferences and reschedules the auto-off runnable on the
 * main-looper handler. onCreate reads the queue and position back without starting playback.
 */
package com.gartebex.music.mp3player.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.gartebex.music.mp3player.MediaPlaybackService2;
import com.gartebex.music.mp3player.RemoteControlClientWrapper;
import com.gartebex.music.mp3player.RemoteControlHelper;
import com.gartebex.music.mp3player.SharedPreferencesCompat;

import java.util.ArrayList;

/**
 * Plays a queue of media store track ids with one MediaPlayer. Lists listen for the metachanged
 * and queuechanged broadcasts to mark what plays.
 */
public class MediaPlaybackService extends Service {
    public static final String META_CHANGED = "com.gartebex.music.mp3player.metachanged";
    public static final String QUEUE_CHANGED = "com.gartebex.music.mp3player.queuechanged";

    /** Queue actions for enqueue. */
    public static final int NOW = 1;
    public static final int NEXT = 2;
    public static final int LAST = 3;

    /**
     * getState returns one of these two values, the only ones state is ever set to.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;

    /** The running service, for the equalizer, which needs its audio session. */
    public static MediaPlaybackService instance;

    /**
     * Created in onCreate and released in onDestroy; the same instance is reset and reused for
     * each track.
     */
    private MediaPlayer player;
    /**
     * Media store audio ids in play order; the same id may appear more than once, which
     * removeTrack handles.
     */
    private final ArrayList<Long> queue = new ArrayList<>();
    /**
     * -1 means no position, as after clearQueue or a restore with nothing stored; a restored
     * position may point at a track that playAt has not yet loaded.
     */
    private int queuePosition = -1;
    private int state = STATE_STOPPED;
    /**
     * Stays -1 until playAt runs, and goes back to -1 when the queue is cleared or the playing
     * track is removed with nothing after it.
     */
    private long audioId = -1;
    private long albumId = -1;
    private long artistId = -1;
    /**
     * Bound to the main looper, so autoOff runs on the main thread whichever thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted by saveState and removed by the next saveState or by onDestroy, so at most one
     * auto-off is pending.
     */
    private final Runnable autoOff = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    private final MediaPlaybackService2.Stub binder = new MediaPlaybackService2.Stub() {
        @Override
        public void open(long[] list, int position) {
            queue.clear();
            for (long id : list) {
                queue.add(id);
            }
            notifyChange(QUEUE_CHANGED);
            playAt(position);
        }

        @Override
        public void enqueue(long[] list, int action) {
            boolean wasEmpty = queue.isEmpty();
            // NOW and NEXT put the tracks right after the one playing, LAST at the end.
            int at = action == LAST || wasEmpty ? queue.size() : queuePosition + 1;
            for (int i = 0; i < list.length; i++) {
                queue.add(at + i, list[i]);
            }
            notifyChange(QUEUE_CHANGED);
            // NOW plays the first inserted track; NEXT and LAST start playback only when the queue
            // was empty, and then index 0 is the first inserted track.
            if (action == NOW) {
                playAt(at);
            } else if (wasEmpty) {
                playAt(0);
            }
        }

        @Override
        public long[] getQueue() {
            // Copied into a new array, so callers can't change the service's queue through it.
            long[] list = new long[queue.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = queue.get(i);
            }
            return list;
        }

        @Override
        public int getQueuePosition() {
            return queuePosition;
        }

        @Override
        public void setQueuePosition(int position) {
            playAt(position);
        }

        @Override
        public void moveQueueItem(int from, int to) {
            if (from < 0 || to < 0 || from >= queue.size() || to >= queue.size()) {
                return;
            }
            // Removing before inserting shifts the items between from and to by one, which the
            // position updates below follow. Example: [a,b,c,d] with b playing at 1, moving 0 to 2
            // gives [b,c,a,d], and the position drops to 0.
            queue.add(to, queue.remove(from));
            // The playing track keeps playing wherever it moves to.
            if (queuePosition == from) {
                queuePosition = to;
            } else if (from < queuePosition && to >= queuePosition) {
                queuePosition--;
            } else if (from > queuePosition && to <= queuePosition) {
                queuePosition++;
            }
            notifyChange(QUEUE_CHANGED);
        }

        @Override
        public int removeTracks(int first, int last) {
            // The range is clamped to the queue; on an empty queue last becomes -1, so first >
            // last and nothing is removed.
            first = Math.max(first, 0);
            last = Math.min(last, queue.size() - 1);
            if (first > last) {
                return 0;
            }
            boolean removedPlaying = queuePosition >= first && queuePosition <= last;
            queue.subList(first, last + 1).clear();
            // Only removals before the playing track shift it. Example: six tracks with 4 playing,
            // removing 1..2 moves the position to 2.
            if (queuePosition > last) {
                queuePosition -= last - first + 1;
            }
            notifyChange(QUEUE_CHANGED);
            if (removedPlaying) {
                // The track after the removed ones plays; with none left, playback stops.
                if (first < queue.size()) {
                    playAt(first);
                } else {
                    // The removed range ran to the end of the queue, so the position goes to the
                    // new last track, or to -1 when the queue is now empty.
                    audioId = albumId = artistId = -1;
                    queuePosition = queue.isEmpty() ? -1 : queue.size() - 1;
                    stop();
                }
            }
            // Counts the tracks in the clamped range, not the range the caller asked for.
            return last - first + 1;
        }

        @Override
        public int removeTrack(long id) {
            int removed = 0;
            // Scanning from the end means each removal shifts only indices already checked, so no
            // match is skipped.
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (queue.get(i) == id) {
                    removed += removeTracks(i, i);
                }
            }
            return removed;
        }

        @Override
        public void clearQueue() {
            // Ids are cleared before stop so that its META_CHANGED broadcast already reports no
            // track.
            audioId = albumId = artistId = -1;
            stop();
            queue.clear();
            queuePosition = -1;
            notifyChange(QUEUE_CHANGED);
        }

        @Override
        public long getAudioId() {
            return audioId;
        }

        @Override
        public long getAlbumId() {
            return albumId;
        }

        @Override
        public long getArtistId() {
            return artistId;
        }

        @Override
        public long getDuration() {
            // Milliseconds from the player while playing; -1 when stopped, without asking the
            // player.
            return state == STATE_PLAYING ? player.getDuration() : -1;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public void saveState() {
            MediaPlaybackService.this.saveState();
        }

        @Override
        public void quit() {
            stop();
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The equalizer screen reads this for the audio session; onDestroy clears it again.
        instance = this;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the queue playback stops, and the position stays on the last
                // track.
                if (queuePosition + 1 < queue.size()) {
                    playAt(queuePosition + 1);
                } else {
                    stop();
                }
            }
        });
        // setPackage keeps the media button broadcast inside this app; the pending intent wraps it
        // for the remote control client.
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(getPackageName());
        RemoteControlHelper.registerClient((AudioManager) getSystemService(Context.AUDIO_SERVICE),
                new RemoteControlClientWrapper(PendingIntent.getBroadcast(this, 0, mediaButton, PendingIntent.FLAG_IMMUTABLE)));
        // Only the queue and position come back; nothing plays until a client or the widget asks.
        restoreState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** A tapped row of the queue widget starts the service with the queue position to play. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("EXTRA_PLAYBACK_ID")) {
            // The extra is read as a long and cast to a queue index; playAt ignores an index
            // outside the queue.
            playAt((int) intent.getLongExtra("EXTRA_PLAYBACK_ID", 0));
        }
        // START_STICKY lets the system restart the service with a null intent, which the check
        // above allows for.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(autoOff);
        player.release();
        // Cleared only if no newer service instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /**
     * Plays the queued track at position from its file, as the media store gives its path. A
     * track that can't be played stops playback.
     */
    private void playAt(int position) {
        // An out-of-range position changes nothing and sends no broadcast.
        if (position < 0 || position >= queue.size()) {
            return;
        }
        queuePosition = position;
        audioId = queue.get(position);
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID};
        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId), projection, null, null, null);
        // If the media store has no row for the id, path stays null and the album and artist ids
        // keep their earlier values.
        String path = null;
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
                albumId = c.getLong(1);
                artistId = c.getLong(2);
            }
            c.close();
        }
        try {
            // reset brings the player back to idle from any earlier state, which setDataSource
            // requires; prepare is synchronous and blocks the calling thread while the file is
            // opened.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
            state = STATE_PLAYING;
        } catch (Exception e) {
            Log.e("MediaPlaybackService", "can't play " + path, e);
            // After any failure the player is reset and the state is stopped, yet META_CHANGED is
            // still sent below so listeners see that nothing plays.
            player.reset();
            state = STATE_STOPPED;
        }
        notifyChange(META_CHANGED);
    }

    private void stop() {
        // MediaPlayer.stop is called only while a track has been started; in other cases just the
        // state and the broadcast change.
        if (state == STATE_PLAYING) {
            player.stop();
        }
        state = STATE_STOPPED;
        notifyChange(META_CHANGED);
    }

    private void notifyChange(String what) {
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(new Intent(what).setPackage(getPackageName()));
    }

    /**
     * Keeps the queue and its position, and takes up the auto-off time the settings stored, in
     * seconds from now; 0 turns it off.
     */
    private void saveState() {
        SharedPreferences.Editor editor = getSharedPreferences("prefs.playback", MODE_PRIVATE).edit();
        // Example: the queue [12,7,30] is stored as "12,7,30".
        editor.putString("queue", TextUtils.join(",", queue));
        editor.putInt("position", queuePosition);
        SharedPreferencesCompat.applyEditor(editor);

        handler.removeCallbacks(autoOff);
        // The setting is a string of seconds, so "90" posts autoOff 90000 ms from now; a text that
        // isn't a whole number makes parseLong throw, and 0 or less leaves no auto-off pending.
        long seconds = Long.parseLong(getSharedPreferences("prefs.autoofftime", MODE_PRIVATE).getString("autooff_time", "0"));
        if (seconds > 0) {
            handler.postDelayed(autoOff, seconds * 1000);
        }
    }

    private void restoreState() {
        SharedPreferences prefs = getSharedPreferences("prefs.playback", MODE_PRIVATE);
        // TextUtils.split returns an empty array for an empty string, so nothing stored gives an
        // empty queue.
        for (String id : TextUtils.split(prefs.getString("queue", ""), ",")) {
            queue.add(Long.parseLong(id));
        }
        // Clamped to the restored queue: a stored 5 with three ids gives 2, and an empty queue
        // gives -1.
        queuePosition = Math.min(prefs.getInt("position", -1), queue.size() - 1);
    }
}
