/*
 * Shows a list of albums as cards, each with its name, a pluralised song count and artwork, and
 * opens a songs fragment for the tapped album. onBindViewHolder fills a row from the album list.
 * It takes artwork from MusicUtils' cache when present; otherwise it shows a placeholder while
 * ArtworkLoadTask fetches the art off the main thread. The task writes into the row's image only
 * if the holder is still at the position it was started for, because RecyclerView recycles holders
 * while loads run. Clicks go through AlbumViewHolder, which swaps fragments inside the hosting
 * activity.
 */
package com.gartebex.music.mp3player.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.fragment.AlbumSongsFragment;
import com.gartebex.music.mp3player.n.MediaItem;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private List<MediaItem> albums;
    private Activity activity;
    private Bitmap placeholderBitmap;
    private long artistId;
    private String artistName;

    public AlbumAdapter(Activity activity, List<MediaItem> albumList, long artistId, String artistName){
        this.albums = albumList;
        this.activity = activity;
        this.artistId = artistId;
        this.artistName = artistName;
        // Decoded once here and shared by every row that has no cached art, so it is not decoded
        // again on each bind.
        placeholderBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.albumart_mp_unknown_list);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        MediaItem album = albums.get(position);
        holder.titleView.setText(album.name);
        // The plural form is picked from album.count, so a count of 1 and a count of 12 can use
        // different wording.
        String albumDetails = AppUtils.getQuantityText(activity, R.plurals.Nsongs, album.count);
        holder.detailsView.setText(albumDetails);

        Bitmap art = MusicUtils.getCachedArtwork(activity, album.id);
        if (art != null) {
            holder.artView.setImageBitmap(art);
        } else {
            holder.artView.setImageBitmap(placeholderBitmap);
            // The holder, position and album id must go in this order, because doInBackground
            // casts params[0], params[1] and params[2] to exactly these types.
            new ArtworkLoadTask(holder.artView).execute(holder, position, album.id);
        }
        if (AppUtils.isLollipopOrLater()) {
            // Each row gets a distinct name built from its position, e.g. "transition_album_art3",
            // so a shared-element transition can match a single image.
            holder.artView.setTransitionName("transition_album_art" + position);
        }
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_artist_album, null);
        return new AlbumViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        return albums != null ? albums.size() : 0;
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView titleView;
        protected TextView detailsView;
        ImageView artView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            CardView rootView = (CardView) itemView.findViewById(R.id.root_view);
            titleView = (TextView) itemView.findViewById(R.id.album_title);
            detailsView = (TextView) itemView.findViewById(R.id.album_details);
            artView = (ImageView) itemView.findViewById(R.id.album_art);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            MediaItem album = albums.get(position);

            // The activity must be an AppCompatActivity; the cast is needed to reach the support
            // fragment manager.
            FragmentTransaction fragmentTransaction = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();

            // The album's songs are selected by ALBUM_ID, so the id also goes in as albumKey.
            Fragment fragment = AlbumSongsFragment.newInstance(album.id, album.name, String.valueOf(album.id), null);

            // The fragment currently in the container is hidden rather than replaced, and the
            // transaction goes on the back stack. Going back therefore pops the songs fragment and
            // shows the list again as it was.
            fragmentTransaction.hide(((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            fragmentTransaction.add(R.id.fragment_container, fragment);
            fragmentTransaction.addToBackStack("tag_subfragment");

            fragmentTransaction.commit();
        }
    }

    private class ArtworkLoadTask extends AsyncTask<Object, Void, Bitmap> {

        /**
         * Held weakly so a pending load does not keep a discarded row's view in memory.
         */
        private final WeakReference<ImageView> imageRef;
        private AlbumViewHolder holder;
        private int position;
        private long albumId;

        ArtworkLoadTask(ImageView imageView) {
            imageRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            holder = (AlbumViewHolder)params[0];
            position = (int)params[1];
            albumId = (long)params[2];
            // Runs on a background thread; the result is delivered to onPostExecute on the main
            // thread.
            return MusicUtils.getArtwork(activity, albumId);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageRef.get();
            // The bitmap is applied only if holder.getAdapterPosition() still equals the position
            // passed in, the view still exists, and the load returned a bitmap. Otherwise the row
            // keeps the placeholder.
            if (holder.getAdapterPosition() == position && imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
