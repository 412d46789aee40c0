/*
 * Carries out the action picked from a row's popup menu. Each instance holds what showItemMenu
 * captured when the menu opened: the row's label, position and path, the track ids under it as
 * longs and as strings, the child paths, and the one-slot iterator and path holders. The
 * new-playlist and delete choices open a dialog whose button listener reads these fields back. The
 * other choices call MusicUtils directly. Every branch returns true, so each click is reported as
 * handled.
 */
package com.gartebex.music.mp3player.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.fragment.FolderBrowserFragment.FolderAdapter;
import com.gartebex.music.mp3player.o.MusicUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final FolderAdapter adapter;

    final String name;

    /**
     * All tracks beneath a folder row, or the file's own id for a file row, parsed to longs.
     */
    final long[] ids;

    final int position;

    /**
     * The same ids as strings; the file actions use its first entry.
     */
    final ArrayList mediaIdList;

    /**
     * One-slot array shared with showItemMenu; DeleteConfirmListener reuses it to walk childPaths.
     */
    final Iterator[] iterators;

    final HashSet childPaths;

    final String[] pathHolder;

    final String path;

    MenuItemListener(FolderAdapter folderAdapter,
                     String itemName,
                     long[] itemIds,
                     int itemPosition,
                     ArrayList currentMediaIdList,
                     Iterator[] itemIterator,
                     HashSet currentChildPaths,
                     String[] itemPathHolder,
                     String itemPath) {
        this.adapter = folderAdapter;
        this.name = itemName;
        this.ids = itemIds;
        this.position = itemPosition;
        this.mediaIdList = currentMediaIdList;
        this.iterators = itemIterator;
        this.childPaths = currentChildPaths;
        this.pathHolder = itemPathHolder;
        this.path = itemPath;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 129: {
                // New playlist from the selected tracks.
                EditText text = new EditText(this.adapter.getFragment().getActivity());
                text.setWidth(this.adapter.getFragment().getResources().getDimensionPixelSize(R.dimen.playlist_edittext_width));
                // The box is pre-filled with a name built by makePlaylistName from the
                // new_playlist_name_template string, and the user may edit it before confirming.
                text.setText(MusicUtils.makePlaylistName(this.adapter.getFragment().getActivity().getContentResolver(), this.adapter.getFragment().getActivity().getString(R.string.new_playlist_name_template)));
                AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.getFragment().getActivity());
                builder.setMessage(R.string.create_playlist_create_text_prompt);
                builder.setView(text);
                builder.setPositiveButton(R.string.create_playlist_create_text, new CreatePlaylistListener(this, text));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // The dialog is stored on the fragment and then shown; the playlist is created
                // only from the positive button.
                this.adapter.getFragment().dialog = builder.create();
                this.adapter.getFragment().dialog.show();
                return true;
            }
            case 130:
                // Existing playlist chosen from the submenu.
                long playlistId = item.getIntent().getLongExtra("playlist", 0L);
                MusicUtils.addToPlaylist(this.adapter.getFragment().getActivity(), playlistId, this.ids);
                return true;
            case R.id.add_to_queue:
                MusicUtils.addToQueue(this.adapter.getFragment().getActivity(), this.ids);
                return true;
            case R.id.delete_item:
                // The message uses the label currently at the captured position. Nothing is
                // deleted until OK runs DeleteConfirmListener.
                final String label = this.adapter.getFragment().displayItems.get(this.position).getLabel();
                String deleteMsg = String.format(this.adapter.getFragment().getActivity().getString(R.string.delete_song_desc), label);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.getFragment().getActivity());
                builder.setMessage(deleteMsg);
                builder.setPositiveButton(R.string.ok, new DeleteConfirmListener(this));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                this.adapter.getFragment().dialog = builder.create();
                this.adapter.getFragment().dialog.show();
                return true;
            case R.id.play_next:
                MusicUtils.playNext(this.adapter.getFragment().getActivity(), this.ids);
                return true;
            case R.id.play_selection:
                // For a folder row, all captured ids play from index 0. For a file row, the
                // current folder's files play starting at this row, like a plain tap.
                if (!this.adapter.getFragment().isMediaFile(this.adapter.getFragment().currentPath + this.name)) {
                    MusicUtils.playAll(this.adapter.getFragment().getActivity(), this.ids, 0, false);
                    return true;
                }
                long[] folderIds = new long[this.adapter.getFragment().mediaIds.size()];
                for (int i = 0; i < this.adapter.getFragment().mediaIds.size(); i++) {
                    folderIds[i] = Long.parseLong(this.adapter.getFragment().mediaIds.get(i));
                }
                String clickedLabel = this.adapter.getFragment().displayItems.get(this.position).getLabel();
                int clickedPosition = this.adapter.getFragment().mediaIds.indexOf(FolderBrowserFragment.mediaIdByPath.get(this.adapter.getFragment().currentPath + clickedLabel));
                MusicUtils.playAll(this.adapter.getFragment().getActivity(), folderIds, clickedPosition, false);
                return true;
            case R.id.share_music:
                // Share and ringtone are added only for file rows and use the first captured id
                // string.
                MusicUtils.shareTrack(this.adapter.getFragment().getActivity(), Long.parseLong((String) this.mediaIdList.get(0)));
                return true;
            case R.id.use_as_ringtone:
                // From Android M, changing the ringtone needs the write-settings grant checked by
                // Settings.System.canWrite. Without it, requestWriteSettings is called with the
                // same id instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(MainApplication.getInstance())) {
                        MusicUtils.setRingtone(this.adapter.getFragment().getActivity(), Long.parseLong((String) this.mediaIdList.get(0)));
                    } else {
                        MusicUtils.requestWriteSettings(this.adapter.getFragment().getActivity(), Long.parseLong((String) this.mediaIdList.get(0)));
                    }
                } else {
                    MusicUtils.setRingtone(this.adapter.getFragment().getActivity(), Long.parseLong((String) this.mediaIdList.get(0)));
                }
                return true;
            // Any other id is still reported as handled.
            default:
                return true;
        }
    }
}
