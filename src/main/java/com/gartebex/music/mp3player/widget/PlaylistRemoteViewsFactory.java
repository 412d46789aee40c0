package com.gartebex.music.mp3player.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gartebex.music.mp3player.MediaPlaybackService2;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.service.MediaPlaybackService;

import java.util.Arrays;

/**
 * Factory to provide the list of tracks in the playlist for the widgets
 * ListView
 * 
 */
class PlaylistRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{

   private Context context;
   private int appWidgetId;
   private Cursor cursor;

   /**
    * Keep a refence to the service
    */
   private MediaPlaybackService2 playbackService = null;

   private String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
         MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION };

   /**
    * Connection to the service
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // When the service is connected, set the reference to the service
         playbackService = MediaPlaybackService2.Stub.asInterface(service);
         // A load before the connection built no cursor, so ask the widget to load again
         AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // When the service is disconected, clear th reference
         playbackService = null;
      }
   };
   
   
   

   public PlaylistRemoteViewsFactory(Context context, Intent intent) {
      this.context = context;
      appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
   }

   /**
    * Ensure that the service is running and bind to it
    */
   private boolean startAndBindService() {
      // Start playback service
      Intent bind = new Intent(context, MediaPlaybackService.class);
      // The bind below passes no BIND_AUTO_CREATE flag, so it only connects to a service that is
      // already running; starting it first ensures there is one.
      context.startService(bind);

      // Bind to playback service
      return context.bindService(bind, serviceConnection, 0);
   }

   /**
    * Ensure the track number is 2 digits
    * 
    * @param trackNum Track number to format
    * @return a string containing the formatted track number
    */
   private String formatTrackNumber(int trackNum) {
      // Numbers under 10 get a leading zero, so 7 becomes "07". Numbers of 100 or more are shown
      // in full.
      return String.format("%1$02d", trackNum);
   }

   /**
    * Returns a formatted time using mm:ss format. The duration stream is in milliseconds.
    * 
    * @param duration The duration in milliseconds
    * @return The formatted duration
    */
   public static String formatDuration(long duration, boolean zeroIfInvalid)

   {
      String DEFAULT_DURATION_DELIMITER = ":";

      // A zero or negative duration is treated as invalid and gets a placeholder instead.
      if (duration > 0) {
         // For example, 125000 ms gives 125 seconds and " 2:05"; the minutes field is padded with
         // a space to width 2.
         long total = duration / DateUtils.SECOND_IN_MILLIS;
         StringBuilder sb = new StringBuilder();

         sb.append(String.format("%1$2d", total / 60));
         sb.append(DEFAULT_DURATION_DELIMITER);
         sb.append(String.format("%1$02d", total % 60));

         return sb.toString();
      } else {
         // Invalid duration
         if (zeroIfInvalid) {
            return "0:00";
         } else {
            return "--:--";
         }
      }
   }

   private void unbindPlaybackService() {
      // Unbind from the service
      context.unbindService(serviceConnection);
      // An explicit unbind does not trigger onServiceDisconnected, so the reference is cleared
      // here.
      playbackService = null;
   }

   @Override
   public int getCount() {
      // A missing or closed cursor shows an empty list rather than throwing.
      return (cursor == null || cursor.isClosed() ? 0 : cursor.getCount());
   }

   @Override
   public RemoteViews getViewAt(int position) {
      // Create a RemoteViews to represent the list item.
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);

      views.setInt(R.id.text1, "setTextColor", Color.BLACK);
      views.setInt(R.id.text2, "setTextColor", Color.BLACK);
      views.setInt(R.id.text3, "setTextColor", Color.BLACK);
      views.setInt(R.id.text4, "setTextColor", Color.BLACK);

      String title = context.getString(R.string.unknown_title_name), artist = context
            .getString(R.string.unknown_artist_name);
      long duration = 0;

      // Sanity-check position
      if (position < 0)
         position = 0;

      // If the row cannot be reached, the unknown title and artist and a zero duration are shown.
      if (cursor != null && cursor.moveToPosition(position)) {
         // Get the data from appropriate columns
         title = this.cursor.getString(this.cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
         artist = this.cursor.getString(this.cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
         duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
      }

      // Positions are zero-based, so position 0 is shown as track "01".
      views.setTextViewText(R.id.text1, formatTrackNumber(position + 1));
      views.setTextViewText(R.id.text2, title);
      views.setTextViewText(R.id.text3, artist);

      // A zero duration, whether missing or unreadable, leaves the time field blank.
      if (duration == 0)
         views.setTextViewText(R.id.text4, " ");
      else
         views.setTextViewText(R.id.text4, formatDuration(duration, false));

      // Pass the clicked position on to the widget's click intent
      Intent fillInIntent = new Intent();
      Bundle extras = new Bundle();
      // The click intent receives the list position, stored as a long, not a media ID.
      extras.putLong("EXTRA_PLAYBACK_ID", position);
      fillInIntent.putExtras(extras);
      views.setOnClickFillInIntent(R.id.widget_list_item, fillInIntent);

      return views;
   }

   @Override
   public int getViewTypeCount() {
      return 1;
   }

   @Override
   public boolean hasStableIds() {
      // getItemId returns the position itself as the id.
      return true;
   }

   @Override
   public void onCreate() {
      startAndBindService();
   }

   @Override
   public void onDataSetChanged() {
      // Refresh the cursor
      if (playbackService != null) {
         if (cursor != null) {
            cursor.close();
         }
         cursor = new PlaylistCursor(this.context, this.projection);
      }
   }

   @Override
   public void onDestroy() {
      unbindPlaybackService();
      if (cursor != null) {
         cursor.close();
      }
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public RemoteViews getLoadingView() {
      return null;
   }

   /**
    * Custom cursor for the playlist, exposing the player's current queue in queue order
    * 
    */
   private class PlaylistCursor extends AbstractCursor
   {

      /**
       * List of playlist songs IDs from the player
       */
      private long[] playlistIds = new long[0];

      /**
       * List of cursor IDs in the cursor
       */
      private long[] cursorIds;

      /**
       * Cursor for the queued songs found in the MediaStore
       */
      private Cursor cursor;

      private String[] columnNames = null;
      private Context context;

      /**
       * Size of the playlist
       */
      private int count;

      public PlaylistCursor(Context ctx, String[] projection) {
         super();
         columnNames = projection;

         context = ctx;
         queryTracks();
      }

      /**
       * Queries the playlist and the MediaStore for the appropriate tracks. Since the media cursor will not contain all
       * tracks, its size will not reflect the players size.
       */
      private void queryTracks() {
         cursor = null;

         // Get the queue
         try {
            // Needs a bound service: playbackService is used without a null check, so callers must
            // only build this cursor while it is connected.
            playlistIds = playbackService.getQueue();
         } catch (RemoteException e) {
            e.printStackTrace();
         }
         // The count follows the queue length, not the MediaStore result, so the list shows one
         // row per queued track even when a track has no MediaStore row.
         count = playlistIds.length;

         // If there are no tracks in the playlist, leave the cursor empty.
         if (count == 0) {
            return;
         }

         // For each queue track, get their ID add them to a new selection query
         StringBuilder selection = new StringBuilder();
         // For queue IDs 5, 9 and 12 this builds "_id IN (5,9,12)". Duplicate queue IDs are
         // matched by one row.
         selection.append(MediaStore.Audio.Media._ID + " IN (");
         for (int i = 0; i < count; i++) {
            selection.append(playlistIds[i]);
            if (i < count - 1)
               selection.append(",");
         }
         selection.append(")");

         cursor = context.getContentResolver().query(
               android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columnNames, selection.toString(), null,
               MediaStore.Audio.Media._ID);
         if (cursor == null) {
            count = 0;
            return;
         }

         // Record the IDs of the tracks in the cursor, in cursor order (sorted by ID)
         int size = cursor.getCount();
         cursorIds = new long[size];
         // Walks the whole result once to collect IDs in cursor order, then rewinds to the first
         // row.
         cursor.moveToFirst();
         int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
         for (int i = 0; i < size; i++) {
            cursorIds[i] = cursor.getLong(columnIndex);
            cursor.moveToNext();
         }
         cursor.moveToFirst();
      }

      @Override
      public String[] getColumnNames() {
         return this.columnNames;
      }

      @Override
      public int getCount() {
         return count;
      }

      @Override
      public double getDouble(int column) {
         return cursor.getDouble(column);
      }

      @Override
      public float getFloat(int column) {
         return cursor.getFloat(column);
      }

      @Override
      public int getInt(int column) {
         return cursor.getInt(column);
      }

      @Override
      public long getLong(int column) {
         return cursor.getLong(column);
      }

      @Override
      public short getShort(int column) {
         return cursor.getShort(column);
      }

      @Override
      public String getString(int column) {
         return cursor.getString(column);
      }

      @Override
      public boolean isNull(int column) {
         return cursor.isNull(column);
      }

      @Override
      public boolean onMove(int oldPosition, int newPosition) {

         // Staying at the same position needs no lookup in the inner cursor.
         if (oldPosition == newPosition) {
            return true;
         }

         // A position past the end of the queue, or a missing ID list, fails the move.
         if (playlistIds == null || cursorIds == null || newPosition >= playlistIds.length) {
            return false;
         }

         long queuedId = playlistIds[newPosition];
         // cursorIds is sorted ascending because the query orders by _ID, which is what lets
         // binarySearch map a queue position to its MediaStore row. A negative result means the
         // queued ID has no row there.
         int cursorpos = Arrays.binarySearch(cursorIds, queuedId);

         if (cursorpos > -1) {
            cursor.moveToPosition(cursorpos);
         } else {
            // the track is not in the MediaStore cursor
            return false;
         }

         return true;
      }

      @Override
      public void close() {
         super.close();
         if (cursor != null) {
            cursor.close();
         }
      }

      @Override
      public boolean requery() {
         this.queryTracks();
         return true;
      }
   }
}
