package com.gartebex.music.mp3player.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.k.DragStartListener;
import com.gartebex.music.mp3player.k.ItemTouchAdapter;
import com.gartebex.music.mp3player.k.ItemTouchCallback;
import com.gartebex.music.mp3player.k.ItemTouchViewHolder;
import com.gartebex.music.mp3player.n.SongDetails;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;

/**
 * The play queue: a row is dragged by its handle to move the track, swiped away to drop it, and
 * tapped to play it.
 */
public class PlayQueueActivity extends AppCompatActivity implements DragStartListener {
    private MusicUtils.ServiceHandle serviceHandle;
    private final QueueAdapter adapter = new QueueAdapter();
    private ItemTouchHelper touchHelper;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            adapter.reload();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            finish();
        }
    };

    /** Moves and removals made here update the list themselves; a new track only marks another row. */
    private final BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyPlaybackViewerTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_queue);
        RecyclerView list = findViewById(R.id.queue_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        touchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter));
        touchHelper.attachToRecyclerView(list);
        registerReceiver(metaChangedReceiver, new IntentFilter("com.gartebex.music.mp3player.metachanged"));
        serviceHandle = MusicUtils.bindToService(this, serviceConnection);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(metaChangedReceiver);
        MusicUtils.unbindFromService(serviceHandle);
        super.onDestroy();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> implements ItemTouchAdapter {
        private long[] queue = new long[0];
        private int playing = -1;

        void reload() {
            try {
                readQueue();
            } catch (RemoteException ignored) {
            }
            notifyDataSetChanged();
        }

        private void readQueue() throws RemoteException {
            if (MusicUtils.service != null) {
                queue = MusicUtils.service.getQueue();
                playing = MusicUtils.service.getQueuePosition();
            }
        }

        @Override
        public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new QueueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_queue, parent, false));
        }

        @Override
        public void onBindViewHolder(QueueViewHolder holder, int position) {
            SongDetails song = MusicUtils.getSongDetails(getContentResolver(), String.valueOf(queue[position]));
            holder.title.setText(song.title);
            holder.artist.setText(song.artist);
            holder.title.setTextColor(position == playing ? AppUtils.getThemeAccentColor(PlayQueueActivity.this) : holder.artist.getCurrentTextColor());
        }

        @Override
        public int getItemCount() {
            return queue.length;
        }

        @Override
        public boolean onItemMove(int from, int to) {
            try {
                MusicUtils.service.moveQueueItem(from, to);
                readQueue();
            } catch (RemoteException ignored) {
            }
            notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
            try {
                MusicUtils.service.removeTracks(position, position);
                readQueue();
            } catch (RemoteException ignored) {
            }
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemClear(int position) {
            return true;
        }

        class QueueViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder, View.OnClickListener {
            final TextView title;
            final TextView artist;

            @SuppressLint("ClickableViewAccessibility")
            QueueViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.line1);
                artist = itemView.findViewById(R.id.line2);
                itemView.setOnClickListener(this);
                itemView.findViewById(R.id.drag_handle).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            onStartDrag(QueueViewHolder.this);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onClick(View v) {
                try {
                    MusicUtils.service.setQueuePosition(getAdapterPosition());
                } catch (RemoteException ignored) {
                }
            }

            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
