/*
 * Carries out a delete once the user confirms it. For a folder row it deletes every track id
 * captured beneath the folder and drops each captured child path from the fragment's path list.
 * For a file row it deletes only the first captured id and drops that one path. In both cases the
 * row is then removed from the adapter at the stored position, without rebuilding the list.
 */
package com.gartebex.music.mp3player.fragment;

import android.content.DialogInterface;

import com.gartebex.music.mp3player.o.MusicUtils;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final MenuItemListener menuListener;

    DeleteConfirmListener(MenuItemListener menuItemListener) {
        this.menuListener = menuItemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The folder-or-file test reuses the label captured when the menu opened, joined to the
        // fragment's current path.
        if (!this.menuListener.adapter.getFragment().isMediaFile(this.menuListener.adapter.getFragment().currentPath + this.menuListener.name)) {
            MusicUtils.deleteTracks(this.menuListener.adapter.getFragment().getActivity().getApplicationContext(), this.menuListener.ids);
            // Rewinds the shared iterator slot over the captured child paths, because the walk
            // that built the menu left it exhausted.
            this.menuListener.iterators[0] = this.menuListener.childPaths.iterator();
            while (this.menuListener.iterators[0].hasNext()) {
                this.menuListener.pathHolder[0] = (String) this.menuListener.iterators[0].next();
                this.menuListener.adapter.getFragment().allPaths.remove(this.menuListener.pathHolder[0]);
            }
        } else {
            // Here the first captured id string is parsed into a one-element array.
            long[] currentItemId = {Long.parseLong((String) this.menuListener.mediaIdList.get(0))};
            MusicUtils.deleteTracks(this.menuListener.adapter.getFragment().getActivity().getApplicationContext(), currentItemId);
            this.menuListener.adapter.getFragment().allPaths.remove(this.menuListener.path);
        }
        // Runs for both branches, so the row disappears even though refreshList is not called.
        this.menuListener.adapter.removeItem(this.menuListener.position);
    }
}
