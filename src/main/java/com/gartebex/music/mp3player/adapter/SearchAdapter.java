/*
 * Backs a search result list whose rows are group headers, albums, artists or songs, all sharing
 * one layout. Each row type shows only the parts of that layout it uses. For album and song rows,
 * getView reads art straight from the artwork cache. For artist rows, it starts an AlbumArtLoader
 * that searches that artist's albums for one with art. Each row's overflow button calls
 * showItemMenu, which collects the row's track ids, builds a popup menu matching its type and
 * passes those values to a MenuItemClickListener. The newest popup menu and dialog stay in public
 * fields.
 */
package com.gartebex.music.mp3player.adapter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.LibraryItem;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;
import com.gartebex.music.mp3player.view.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchAdapter extends ArrayAdapter<LibraryItem> {
    /**
     * Same list object handed to the superclass, so removing from it changes what the adapter
     * shows once notifyDataSetChanged runs.
     */
    List<LibraryItem> items;
    private LayoutInflater inflater;

    public PopupMenu popupMenu;
    /**
     * Placeholder decoded once in the constructor. Its size sets the size requested from
     * getArtwork, and art lookups compare results with it by reference.
     */
    private Bitmap defaultArt;
    public AlertDialog dialog;

    public SearchAdapter(Context context, List<LibraryItem> items) {
        super(context, R.layout.search_list_item, items);
        this.items = items;
        defaultArt = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.albumart_mp_unknown_list);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds and shows the popup menu for the row at position, anchored on button.
     */
    public void showItemMenu(final View button, final int position) {
        // Fields a type does not use keep these defaults: an empty id array for songs, and songId
        // 0 with a null song name for albums and artists. A group row keeps all of them, and its
        // menu gets no entries.
        long[] songIDArray = {};
        long songId = 0;
        String itemName = null;
        String songName = null;

        // Get the variables that we will use for just about all menu items.
        final LibraryItem listObject = getItem(position);

        if (listObject.type == LibraryItem.ItemType.ALBUM) {
            // Album and artist ids are held as strings, so Long.parseLong throws
            // NumberFormatException if one is not a number.
            Long albumId = Long.parseLong(listObject.albumId);
            itemName = listObject.album;
            songIDArray = MusicUtils.getSongListForAlbum(this.getContext(), albumId);
        } else if (listObject.type == LibraryItem.ItemType.ARTIST) {
            Long artistId = Long.parseLong(listObject.artistId);
            itemName = listObject.artist;
            songIDArray = MusicUtils.getSongListForArtist(this.getContext(), artistId);
        } else if (listObject.type == LibraryItem.ItemType.SONG) {
            songId = listObject.id;
            songName = listObject.title;
        }

        // The constructor taking a gravity exists from KitKat on; Gravity.END aligns the menu with
        // the anchor's end edge.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            popupMenu = new PopupMenu(this.getContext(), button, Gravity.END);
        }else{
            popupMenu = new PopupMenu(this.getContext(), button);
        }
        if (listObject.type == LibraryItem.ItemType.ALBUM ||
                listObject.type == LibraryItem.ItemType.ARTIST) {
            final Menu menu = popupMenu.getMenu();
            menu.add(0, R.id.play_selection, 0, R.string.play_selection);
            SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.add_to_playlist, Menu.NONE, R.string.add_to_playlist);
            // Fills the add-to-playlist submenu with entries read through the content resolver;
            // MenuItemClickListener handles their clicks.
            MusicUtils.makePlaylistMenu(this.getContext().getContentResolver(), subMenu);
            menu.add(0, R.id.add_to_queue, 0, R.string.add_to_queue);
            menu.add(0, R.id.play_next, 0, R.string.play_next);
            menu.add(0, R.id.delete_item, 0, R.string.delete_item);
        } else if (listObject.type == LibraryItem.ItemType.SONG) {
            final Menu menu = popupMenu.getMenu();
            SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.add_to_playlist, Menu.NONE, R.string.add_to_playlist);
            MusicUtils.makePlaylistMenu(this.getContext().getContentResolver(), subMenu);
            menu.add(0, R.id.add_to_queue, 0, R.string.add_to_queue);
            menu.add(0, R.id.play_next, 0, R.string.play_next);
            // Share is offered only when the device reports a Bluetooth adapter.
            if(BluetoothAdapter.getDefaultAdapter() != null){
                menu.add(0, R.id.share_music, 0, R.string.share_menu);
            }
            menu.add(0, R.id.use_as_ringtone, 0, R.string.ringtone_menu);
            menu.add(0, R.id.delete_item, 0, R.string.delete_item);
        }
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this, songIDArray, listObject, songId, itemName, songName, position));
        popupMenu.show();
    }

    /**
     * Tries the artist's albums in cursor order and returns the first album id whose art loads. If
     * no album has art, it returns the last one tried, and if the query gives null or no rows, it
     * returns 0. Example: with A (no art), B (art), C, it returns B after two lookups. With A and
     * C both lacking art, it returns C.
     */
    public long findAlbumIdForArtist(Context context, long artistId, Bitmap defaultArt) {
        long artistAlbumId = 0;
        // From Android Q on the artist-albums query reads the ALBUM_ID column; earlier versions
        // read _ID.
        String idColumn = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)?MediaStore.Audio.Albums.ALBUM_ID:MediaStore.Audio.Media._ID;
        String[] columns = new String[] {idColumn};
        Uri albumDirectory = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(albumDirectory, columns, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int indexColumn = cursor.getColumnIndexOrThrow(idColumn);
                artistAlbumId = cursor.getLong(indexColumn);
                Bitmap albumArt = getAlbumArtOrDefault(context, artistAlbumId, defaultArt);
                // Compared by reference, because getAlbumArtOrDefault returns this exact object
                // when an album has no art.
                if (albumArt != defaultArt) {
                    // Closing the cursor and returning since we found a good result
                    cursor.close();
                    return artistAlbumId;
                } else {
                    // We found an album, but it has no art. If it's got siblings, check 'em
                    if (cursor.getCount() > 1) {
                        // The loop stops at the first album with art and falls through to the
                        // close below. Reaching the last row without art returns that last id.
                        while (albumArt == defaultArt && cursor.moveToNext()) {
                            artistAlbumId = cursor.getLong(indexColumn);
                            albumArt = getAlbumArtOrDefault(context, artistAlbumId,
                                    defaultArt);
                            if (cursor.isLast()) {
                                // We exhausted the list, so close the cursor and return
                                cursor.close();
                                return artistAlbumId;
                            }
                        }
                    }
                }
            }
            cursor.close();
        }
        return artistAlbumId;
    }

    public Bitmap getAlbumArtOrDefault(Context context, long albumId, Bitmap defaultArt) {
        // Requests art scaled to the placeholder's width and height, and substitutes the
        // placeholder object itself on null so callers can test with ==.
        Bitmap albumArt = MusicUtils.getArtwork(context, albumId, defaultArt.getWidth(), defaultArt.getHeight());
        if (albumArt != null) {
            return albumArt;
        } else {
            return defaultArt;
        }
    }

    /**
     * Holds a row's child views on the row through setTag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        View groupLayout;
        View itemLayout;
        TextView firstLine;
        TextView secondLine;
        TextView thirdLine;
        TextView fourthLine;
        RoundedImageView albumArt;
        ImageView overflowButton;
        /** The artist picture still loading for this row, if any. */
        AlbumArtLoader artTask;
    }

    /**
     * Finds art for an artist row off the UI thread: doInBackground picks an album id with art and
     * reads its cached artwork, then onPostExecute shows it or the placeholder.
     */
    class AlbumArtLoader extends AsyncTask<Long, Void, Bitmap> {
        /**
         * Held weakly so a pending task does not keep a discarded row's view alive; a cleared
         * reference skips the update.
         */
        private final WeakReference<ImageView> imageRef;

        public AlbumArtLoader(ImageView imageView) {
            imageRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            long albumId = findAlbumIdForArtist(SearchAdapter.this.getContext(), params[0], defaultArt);
            return MusicUtils.getCachedArtwork(SearchAdapter.this.getContext(), albumId);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = imageRef.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(defaultArt);
                }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated without a parent and given a fresh holder; a recycled row reuses
        // the holder in its tag.
        if (convertView == null) {
            // Create holder
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.search_list_item, null, false);
            convertView.setTag(holder);

            holder.groupLayout = convertView.findViewById(R.id.layoutGroup);
            holder.itemLayout = convertView.findViewById(R.id.layoutItem);
            holder.firstLine = (TextView)convertView.findViewById(R.id.text0);
            holder.secondLine = (TextView)convertView.findViewById(R.id.text1);
            holder.thirdLine = (TextView)convertView.findViewById(R.id.text2);
            holder.fourthLine = (TextView)convertView.findViewById(R.id.text3);
            holder.albumArt  = (RoundedImageView) convertView.findViewById(R.id.imgCache);
            holder.overflowButton = (ImageView)convertView.findViewById(R.id.overflow_menu);


            // The theme preference defaults to the third pref_theme entry. Only when it equals the
            // first entry does the button get the tint and the light background.
            if (PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2])
                    .equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])) {
                holder.overflowButton.setColorFilter(ContextCompat.getColor(holder.overflowButton.getContext(), R.color.overflowmenu_color), PorterDuff.Mode.SRC_ATOP);

                holder.overflowButton.setBackgroundResource(R.drawable.menu_background_light);
            } else {
                holder.overflowButton.setBackgroundResource(R.drawable.menu_background_dark);
            }
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Each branch sets the visibility of the parts it uses, because a recycled row may last
        // have shown another item type. An artist picture still loading for the row's last item
        // is dropped.
        LibraryItem item = getItem(position);
        if (holder.artTask != null) {
            // cancel(false) lets a running search finish, but a cancelled AsyncTask skips
            // onPostExecute, so stale art never reaches the reused view.
            holder.artTask.cancel(false);
        }
        if(item.type == LibraryItem.ItemType.GROUP) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);

            holder.firstLine.setText(item.title);
        }
        else{
            holder.groupLayout.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);

            if(item.type == LibraryItem.ItemType.ALBUM){

                holder.thirdLine.setVisibility(View.VISIBLE);
                holder.fourthLine.setVisibility(View.GONE);
                holder.albumArt.setVisibility(View.VISIBLE);

                String albumId = item.albumId;
                // Only the cache is read here, on the UI thread; a miss shows the placeholder.
                Bitmap bitmap = MusicUtils.getCachedArtwork(this.getContext(), Long.parseLong(albumId));
                if (bitmap != null)
                    holder.albumArt.setImageBitmap(bitmap);
                else
                    holder.albumArt.setImageResource(R.drawable.albumart_mp_unknown_list);

                holder.secondLine.setText(item.album );
                holder.thirdLine.setText(item.artist);
                // The listener captures position, so the menu opens for the item this view showed
                // when it was bound.
                holder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenu(v, position);
                    }
                });
            }
            else if (item.type == LibraryItem.ItemType.ARTIST) {

                holder.thirdLine.setVisibility(View.GONE);
                holder.fourthLine.setVisibility(View.GONE);
                holder.albumArt.setVisibility(View.VISIBLE);

                holder.secondLine.setText(item.artist);
                long artistId = Long.parseLong(item.artistId);
                // The task is stored on the holder so the next bind of this view can cancel it.
                AlbumArtLoader task = holder.artTask = new AlbumArtLoader(holder.albumArt);
                task.execute(artistId);

                holder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenu(v, position);
                    }
                });
            } else if (item.type == LibraryItem.ItemType.SONG) {

                holder.thirdLine.setVisibility(View.VISIBLE);
                holder.fourthLine.setVisibility(View.VISIBLE);
                holder.albumArt.setVisibility(View.VISIBLE);
                String albumId = item.albumId;
                String albumName = item.album;
                // A null album name or MediaStore.UNKNOWN_STRING skips the cache lookup and its
                // parse of albumId, showing the placeholder.
                if (albumName != null && !albumName.equals(MediaStore.UNKNOWN_STRING)) {
                    Bitmap bitmap = MusicUtils.getCachedArtwork(this.getContext(), Long.parseLong(albumId));
                    if (bitmap != null)
                        holder.albumArt.setImageBitmap(bitmap);
                    else
                        holder.albumArt.setImageResource(R.drawable.albumart_mp_unknown_list);
                } else {
                    holder.albumArt.setImageResource(R.drawable.albumart_mp_unknown_list);
                }
                holder.secondLine.setText(item.title);
                holder.thirdLine.setText(item.album);
                holder.fourthLine.setText(item.artist);
                holder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(position != -1) showItemMenu(v, position);
                    }
                });
            }
        }

        return convertView;
    }

}
