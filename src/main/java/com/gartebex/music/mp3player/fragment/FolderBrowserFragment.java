/*
 * Presents the device's music tracks as a folder tree derived only from their file paths.
 * onCreateView queries MediaStore for music, stores every track path in allPaths and maps each
 * path to its media id. refreshList then turns the paths under currentPath into sorted rows, with
 * folders before files. Tapping a folder appends its name to currentPath and raises currentLevel,
 * the back key undoes one step, and tapping a file plays every file of the current folder starting
 * from it. A long press or the overflow icon opens a popup menu handled by MenuItemListener, which
 * receives the track ids beneath the row.
 */
package com.gartebex.music.mp3player.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.n.SongDetails;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.NamedValue;
import com.gartebex.music.mp3player.o.PrefsReader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderBrowserFragment extends Fragment {
    /**
     * Full file path of every music track the query returned; every row and count in the tree is
     * computed from these strings.
     */
    ArrayList<String> allPaths;
    FolderAdapter adapter;
    /**
     * Rows the adapter shows. refreshList clears and refills this same list, and the adapter reads
     * it through the fragment.
     */
    ArrayList<NamedValue> displayItems;
    private ArrayList<NamedValue> fileItems;
    private ArrayList<NamedValue> folderItems;
    /**
     * Media ids of the file rows in the current folder, in display order; they serve as the play
     * queue and as the index source for a clicked file.
     */
    ArrayList<String> mediaIds;
    private PopupMenu popupMenu;
    private View rootView;
    RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Kept with a leading and trailing slash, e.g. "/storage/Music/", so that appending a name
     * gives a full path.
     */
    String currentPath = "/";
    /**
     * Index into a track path split on "/" that gives the row names at currentPath. The leading
     * slash makes index 0 an empty string: "/storage/emulated/0/a.mp3" splits to "", "storage",
     * "emulated", "0", "a.mp3", so level 1 at "/" yields "storage".
     */
    private int currentLevel = 1;
    private String stateKeyPath = "CurrentPath";
    private String stateKeyLevel = "CurrentLevel";
    private int pathCount;
    /**
     * Set by MenuItemListener to the playlist or delete dialog it shows.
     */
    AlertDialog dialog = null;
    /**
     * Static, so it is shared by every instance and outlives the view. In the code here entries
     * are only added, never removed.
     */
    public static HashMap<String, String> mediaIdByPath = new HashMap<>();

    /**
     * A path is a file only when the exact string is a key. Keys are full track paths, so folder
     * paths never match.
     */
    public boolean isMediaFile(String path) {
        return mediaIdByPath.get(path) != null;
    }

    /**
     * Returns only rows flagged as music, ordered by title, with all columns. The result may be
     * null, and the caller must close it.
     */
    private Cursor queryAudioFiles(Context context) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return context.getApplicationContext().getContentResolver().query(uri, null, "is_music!= 0", null, "title ASC");
    }

    /**
     * Rebuilds the rows for currentPath and currentLevel from allPaths, then sets the toolbar
     * title. It needs the lists and toolbar that onCreateView creates.
     */
    private void refreshList() {
        this.displayItems.clear();
        this.folderItems.clear();
        this.fileItems.clear();
        this.pathCount = this.allPaths.size();
        HashSet<String> folderNames = new HashSet<>();
        this.mediaIds = new ArrayList<>();
        for (int i = 0; i < this.pathCount; i++) {
            String path = this.allPaths.get(i);
            // Acts as a prefix test: only paths starting with currentPath contribute. At
            // "/storage/" with level 2, "/storage/emulated/0/a.mp3" gives "emulated". The set
            // keeps each folder once no matter how many tracks it holds.
            if (path.indexOf(this.currentPath) == 0 && this.currentLevel >= 0) {
                folderNames.add(Arrays.asList(path.split("/")).get(this.currentLevel));
            }
        }
        for (String name : folderNames) {
            NamedValue nameValue = new NamedValue(name);
            // A name counts as a file when currentPath plus the name is a known track path. Files
            // get their media id as value and folders keep a null value, which onBindViewHolder
            // uses to pick the icon.
            if (isMediaFile(this.currentPath + name)) {
                nameValue.setValue(mediaIdByPath.get(this.currentPath + name));
                this.fileItems.add(nameValue);
            } else {
                this.folderItems.add(nameValue);
            }
        }
        // Both groups sort by label with String.compareTo, which is case-sensitive, so "Zed" comes
        // before "abc".
        NameComparator comp = new NameComparator();
        Collections.sort(this.folderItems, comp);
        Collections.sort(this.fileItems, comp);
        // mediaIds follows the sorted file order, so an index into it matches the row order a tap
        // plays in.
        Iterator<NamedValue> it = this.fileItems.iterator();
        while (it.hasNext()) {
            NamedValue n = it.next();
            this.mediaIds.add(n.getValue());
        }
        // Folders are listed before files.
        this.displayItems.addAll(this.folderItems);
        this.displayItems.addAll(this.fileItems);
        // The adapter is still null on the first call from onCreateView, which creates it
        // afterwards.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        // Shows only the last two path segments in the toolbar title.
        Pattern pathPattern = Pattern.compile("\\/([^\\/]+)\\/([^\\/]+)\\/$");
        Matcher pathMatcher = pathPattern.matcher(this.currentPath);
        // The pattern needs at least two segments: "/storage/emulated/0/" gives "emulated" and
        // "0". At level 3 the path is exactly two segments deep, so nothing is cut and the title
        // starts with "/". Deeper paths get "./" to show that leading segments are hidden. Level 2
        // paths fail the match and are shown whole.
        if (pathMatcher.find()) {
            for (int i = 1; i <= pathMatcher.groupCount(); i++) {
                if (this.currentLevel == 3) {
                    this.toolbar.setTitle("/" + pathMatcher.group(1) + "/" + pathMatcher.group(2) + "/");
                } else {
                    this.toolbar.setTitle("./" + pathMatcher.group(1) + "/" + pathMatcher.group(2) + "/");
                }
            }
        } else {
            this.toolbar.setTitle(this.currentPath);
        }
    }

    /**
     * Saves the browsing position. onCreate reads it back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(this.stateKeyPath, this.currentPath);
        savedInstanceState.putInt(this.stateKeyLevel, this.currentLevel);
    }

    /**
     * Collects every track path that starts with parentPath, at any depth. Folder paths passed in
     * end with a slash, so "/Music/" does not also pick up "/Music2/...".
     */
    public HashSet<String> getChildPaths(String parentPath) {
        HashSet<String> childPaths = new HashSet<>();
        for (int i = 0; i < this.allPaths.size(); i++) {
            String path = this.allPaths.get(i);
            if (path.indexOf(parentPath) == 0) {
                childPaths.add(path);
            }
        }
        return childPaths;
    }

    /**
     * Restores the position saved by onSaveInstanceState. Without a saved state the root
     * defaults stay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.currentPath = savedInstanceState.getString(this.stateKeyPath);
            this.currentLevel = savedInstanceState.getInt(this.stateKeyLevel);
        }
    }

    private class NameComparator implements Comparator<NamedValue> {
        NameComparator() {
        }

        @Override
        public int compare(NamedValue first, NamedValue second) {
            return first.getLabel().compareTo(second.getLabel());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Rebuilds the whole track list from MediaStore each time the view is created. The lists
        // are created here, so refreshList and the adapter depend on this running first.
        View view = layoutInflater.inflate(R.layout.folder_main, viewGroup, false);
        this.rootView = view;
        this.allPaths = new ArrayList<>();
        this.displayItems = new ArrayList<>();
        this.folderItems = new ArrayList<>();
        this.fileItems = new ArrayList<>();
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        this.toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        Cursor cursor = queryAudioFiles(getActivity());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // _data holds the file path and _id the media id. Rows without a path are skipped,
                // so each entry in allPaths has a key in the map.
                String trackPath = cursor.getString(cursor.getColumnIndex("_data"));
                String trackId = cursor.getString(cursor.getColumnIndex("_id"));
                if (trackPath != null) {
                    this.allPaths.add(trackPath);
                    mediaIdByPath.put(trackPath, trackId);
                }
            }
            cursor.close();
        }
        // Fills displayItems before the adapter exists; the new adapter then shows those rows.
        refreshList();
        this.adapter = new FolderAdapter(this.displayItems, getActivity());
        this.recyclerView.setAdapter(this.adapter);
        // The root view takes focus so the back-key listener receives key events.
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.requestFocus();
        this.rootView.setOnKeyListener(new BackKeyListener());
        return this.rootView;
    }

    // Navigates one folder level up when the back key is released.
    private class BackKeyListener implements View.OnKeyListener {
        BackKeyListener() {
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Acts only on key-up, so one press moves one level, and returns true to consume it.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                FolderBrowserFragment.this.currentLevel--;
                // At the root, level 1 drops to 0. The press is then handed to the activity and
                // the level is held at 0 instead of going negative.
                if (FolderBrowserFragment.this.currentLevel <= 0) {
                    FolderBrowserFragment.this.currentLevel = 0;
                    FolderBrowserFragment.this.getActivity().onBackPressed();
                } else {
                    FolderBrowserFragment.this.getActivity().getFragmentManager().popBackStack();
                    // Drops the last segment. "/a/b/".split("/") gives "", "a", "b"; removing the
                    // leading empty entry and the last one leaves "a", which is rebuilt as "/a/".
                    List<String> currentPathList = Arrays.asList(FolderBrowserFragment.this.currentPath.split("/"));
                    ArrayList<String> pathSegments = new ArrayList<>();
                    pathSegments.addAll(currentPathList);
                    pathSegments.remove(0);
                    pathSegments.remove(pathSegments.size() - 1);
                    FolderBrowserFragment.this.currentPath = "/";
                    Iterator<String> it = pathSegments.iterator();
                    while (it.hasNext()) {
                        String s = it.next();
                        FolderBrowserFragment.this.currentPath = FolderBrowserFragment.this.currentPath + s + "/";
                    }
                    FolderBrowserFragment.this.refreshList();
                }
                return true;
            }
            return false;
        }
    }

    class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ItemViewHolder> {
        /**
         * Overwritten on every bind, so these fields hold only the last bound row's values.
         */
        String currentItemName;
        String currentItemPath;
        HashSet<String> currentItemChildPaths;
        /**
         * Both icons are picked once in the constructor, from the theme setting.
         */
        Drawable folderIcon;
        Drawable musicIcon;
        String themeValue;

        public void showItemMenu(View view, NamedValue value, int position) {
            String label = value.getLabel();
            // Files are addressed by their exact path, and folders by the path plus a slash, so
            // that the prefix match in getChildPaths stays inside the folder.
            String path = isMediaFile(getFragment().currentPath + label) ? getFragment().currentPath + label : getFragment().currentPath + label + "/";
            HashSet<String> childPaths = getFragment().getChildPaths(path);
            ArrayList<String> childIds = new ArrayList<>();
            long[] ids = null;
            // Single-element holders shared with the menu listener.
            Iterator[] iterators = new Iterator[1];
            String[] pathHolder = new String[1];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getFragment().popupMenu = new PopupMenu(getFragment().getActivity(), view, Gravity.END);
            } else {
                getFragment().popupMenu = new PopupMenu(getFragment().getActivity(), view);
            }
            // Ids are gathered in HashSet order, so the order given to playlist, queue and play
            // actions is not the folder's display order.
            iterators[0] = childPaths.iterator();
            while (iterators[0].hasNext()) {
                pathHolder[0] = (String) iterators[0].next();
                childIds.add(FolderBrowserFragment.mediaIdByPath.get(pathHolder[0]));
            }
            // Each child path came from allPaths, which was filled together with the map, so each
            // lookup here finds an id to parse.
            ids = new long[childIds.size()];
            for (int k = 0; k < childIds.size(); k++) {
                ids[k] = Long.parseLong(childIds.get(k));
            }
            // Play selection is added only for folders, and share and ringtone only for files;
            // share also needs a Bluetooth adapter on the device. The playlist, queue, play-next
            // and delete items appear for both.
            if (!isMediaFile(getFragment().currentPath + label)) {
                getFragment().popupMenu.getMenu().add(0, R.id.play_selection, 0, R.string.play_selection);
            }
            SubMenu sub = getFragment().popupMenu.getMenu().addSubMenu(0, R.id.add_to_playlist, 0, R.string.add_to_playlist);
            MusicUtils.makePlaylistMenu(getFragment().getActivity().getContentResolver(), sub);
            getFragment().popupMenu.getMenu().add(0, R.id.add_to_queue, 0, R.string.add_to_queue);
            getFragment().popupMenu.getMenu().add(0, R.id.play_next, 0, R.string.play_next);
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (isMediaFile(getFragment().currentPath + label) && btAdapter != null) {
                getFragment().popupMenu.getMenu().add(0, R.id.share_music, 0, R.string.share_menu);
            }
            if (isMediaFile(getFragment().currentPath + label)) {
                getFragment().popupMenu.getMenu().add(0, R.id.use_as_ringtone, 0, R.string.ringtone_menu);
            }
            getFragment().popupMenu.getMenu().add(0, R.id.delete_item, 0, R.string.delete_item);
            // The listener gets the label, ids, position and path captured here, so its actions
            // apply to the row as it was when the menu opened.
            getFragment().popupMenu.setOnMenuItemClickListener(new MenuItemListener(this, label, ids, position, childIds, iterators, childPaths, pathHolder, path));
            getFragment().popupMenu.show();
        }

        final FolderBrowserFragment getFragment() {
            return FolderBrowserFragment.this;
        }

        /**
         * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored. The range change
         * makes the following rows rebind, which refreshes the position each bind captures for its
         * overflow listener.
         */
        void removeItem(int position) {
            if (position >= 0) {
                FolderBrowserFragment.this.displayItems.remove(position);
                FolderAdapter.this.notifyItemRemoved(position);
                FolderAdapter.this.notifyItemRangeChanged(position, FolderBrowserFragment.this.displayItems.size());
            }
        }

        /**
         * The theme setting defaults to the third entry of pref_theme. Only when it equals the
         * first entry are the light icon variants loaded; otherwise the standard ones are used.
         */
        FolderAdapter(List<NamedValue> pathValues, Activity context) {
            this.themeValue = PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);
            if (this.themeValue.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])) {
                this.musicIcon = ContextCompat.getDrawable(FolderBrowserFragment.this.getActivity(), R.drawable.ic_music_file_listview_light);
                this.folderIcon = ContextCompat.getDrawable(FolderBrowserFragment.this.getActivity(), R.drawable.ic_folder_listview_light);
                return;
            }
            this.musicIcon = ContextCompat.getDrawable(FolderBrowserFragment.this.getActivity(), R.drawable.ic_music_file_listview);
            this.folderIcon = ContextCompat.getDrawable(FolderBrowserFragment.this.getActivity(), R.drawable.ic_folder_listview);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fileview, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, final int position) {
            // Folder rows have a null value, as set by refreshList.
            if (FolderBrowserFragment.this.displayItems.get(position).getValue() == null) {
                viewHolder.iconView.setImageDrawable(this.folderIcon);
            } else {
                viewHolder.iconView.setImageDrawable(this.musicIcon);
            }
            viewHolder.titleView.setText(FolderBrowserFragment.this.displayItems.get(position).getLabel());
            this.currentItemName = FolderBrowserFragment.this.displayItems.get(position).getLabel();
            // For a folder, the subtitle is the number of tracks at any depth beneath it,
            // formatted with the plural resource. For a file, it is the artist, looked up by media
            // id.
            if (!isMediaFile(FolderBrowserFragment.this.currentPath + this.currentItemName)) {
                String folderPath = FolderBrowserFragment.this.currentPath + this.currentItemName + "/";
                this.currentItemPath = folderPath;
                this.currentItemChildPaths = getFragment().getChildPaths(folderPath);
                int songCount = this.currentItemChildPaths.size();
                String songCountText = FolderBrowserFragment.this.getResources().getQuantityString(R.plurals.Nsongs, songCount, songCount);
                viewHolder.subtitleView.setText(songCountText);
            } else {
                ImageView iconView = viewHolder.iconView;
                String id = FolderBrowserFragment.mediaIdByPath.get(FolderBrowserFragment.this.currentPath + this.currentItemName);
                SongDetails songDetails = MusicUtils.getSongDetails(FolderBrowserFragment.this.getActivity().getContentResolver(), id);
                viewHolder.subtitleView.setText(songDetails.artist);
                // Cached artwork is applied at once. On a cache miss an AsyncTask loads it, and
                // the music icon set above stays until it arrives.
                Bitmap artwork = MusicUtils.getCachedArtwork(FolderBrowserFragment.this.getActivity(), songDetails.albumId);
                if (artwork != null) {
                    iconView.setImageBitmap(artwork);
                } else {
                    new ArtworkLoadTask(iconView).execute(viewHolder, position, songDetails.albumId);
                }
            }
            // A new listener is attached on each bind and captures this bind's position.
            viewHolder.overflowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position != RecyclerView.NO_POSITION) {
                        FolderAdapter.this.showItemMenu(view, FolderAdapter.this.getFragment().displayItems.get(position), position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return FolderBrowserFragment.this.displayItems.size();
        }

        /**
         * Loads album art off the main thread and applies it only while the view still exists and
         * still shows the same row.
         */
        private class ArtworkLoadTask extends AsyncTask<Object, Void, Bitmap> {
            private final WeakReference<ImageView> iconRef;
            private long albumId;
            private int position;
            private ItemViewHolder holder;

            ArtworkLoadTask(ImageView iconView) {
                // Held weakly so a pending task does not keep the ImageView alive.
                this.iconRef = new WeakReference<>(iconView);
            }

            @Override
            protected Bitmap doInBackground(Object... values) {
                // The arguments arrive in execute's order: holder, row position, album id.
                this.holder = (ItemViewHolder) values[0];
                this.position = (Integer) values[1];
                this.albumId = (Long) values[2];
                return MusicUtils.getArtwork(FolderAdapter.this.getFragment().getActivity(), this.albumId);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                ImageView iconView = this.iconRef.get();
                // Skips the result if the holder was rebound to another row meanwhile.
                if (this.holder.getAdapterPosition() == this.position && iconView != null && result != null) {
                    iconView.setImageBitmap(result);
                }
            }
        }

        /**
         * Row views; each holder is its own click and long-click listener.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            ImageView iconView;
            ImageView overflowView;
            TextView subtitleView;
            TextView titleView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.line1);
                this.subtitleView = (TextView) itemView.findViewById(R.id.line2);
                this.iconView = (ImageView) itemView.findViewById(R.id.icon);
                this.overflowView = (ImageView) itemView.findViewById(R.id.overflow_menu);
                // Uses the same theme test as the adapter constructor: the light theme gets a
                // tinted overflow icon on a light background, and any other theme gets the dark
                // background.
                if (PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]).equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])) {
                    this.overflowView.setColorFilter(ContextCompat.getColor(this.overflowView.getContext(), R.color.overflowmenu_color), PorterDuff.Mode.SRC_ATOP);
                    this.overflowView.setBackgroundResource(R.drawable.menu_background_light);
                } else {
                    this.overflowView.setBackgroundResource(R.drawable.menu_background_dark);
                }
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View clickedView) {
                // Reads the row at the holder's current adapter position. clickedPosition is the
                // file's index in mediaIds; for a folder the map has no key, so it is -1 and
                // unused.
                String label = FolderAdapter.this.getFragment().displayItems.get(getAdapterPosition()).getLabel();
                int clickedPosition = FolderAdapter.this.getFragment().mediaIds.indexOf(FolderBrowserFragment.mediaIdByPath.get(FolderAdapter.this.getFragment().currentPath + label));
                if (FolderAdapter.this.getFragment().isMediaFile(FolderAdapter.this.getFragment().currentPath + label)) {
                    // A file tap queues every file of the current folder in display order and
                    // starts at the tapped one. With files sorted a, b, c, tapping b starts at
                    // index 1.
                    int i = 0;
                    long[] ids = new long[FolderAdapter.this.getFragment().mediaIds.size()];
                    while (i < FolderAdapter.this.getFragment().mediaIds.size()) {
                        ids[i] = Long.parseLong(FolderAdapter.this.getFragment().mediaIds.get(i));
                        i++;
                    }
                    MusicUtils.playAll(FolderAdapter.this.getFragment().getActivity(), ids, clickedPosition, false);
                    return;
                }
                // A folder tap goes one level deeper and keeps the trailing-slash form that
                // refreshList expects.
                FolderAdapter.this.getFragment().currentLevel++;
                FolderAdapter.this.getFragment().currentPath = FolderAdapter.this.getFragment().currentPath + label + "/";
                FolderAdapter.this.getFragment().refreshList();
            }

            /**
             * Opens the same menu as the overflow icon, and returns true to consume the long
             * press.
             */
            @Override
            public boolean onLongClick(View view) {
                int clickedPosition = getAdapterPosition();
                FolderAdapter.this.showItemMenu(view, FolderAdapter.this.getFragment().displayItems.get(clickedPosition), clickedPosition);
                return true;
            }
        }
    }
}
