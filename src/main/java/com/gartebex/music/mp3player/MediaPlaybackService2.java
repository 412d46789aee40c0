package com.gartebex.music.mp3player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls into the playback service. The service runs in the app's own process, so asInterface
 * hands back the service's binder itself; no calls are marshalled.
 */
public interface MediaPlaybackService2 extends IInterface {

    /** Replaces the queue with list and plays the track at position. */
    void open(long[] list, int position) throws RemoteException;

    /** action is one of the MediaPlaybackService queue actions NOW, NEXT or LAST. */
    void enqueue(long[] list, int action) throws RemoteException;

    long[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    void setQueuePosition(int position) throws RemoteException;

    void moveQueueItem(int from, int to) throws RemoteException;

    /** Removes the tracks between first and last, both included, from the queue. */
    int removeTracks(int first, int last) throws RemoteException;

    /** Removes every occurrence of id from the queue. */
    int removeTrack(long id) throws RemoteException;

    void clearQueue() throws RemoteException;

    long getAudioId() throws RemoteException;

    long getAlbumId() throws RemoteException;

    long getArtistId() throws RemoteException;

    long getDuration() throws RemoteException;

    int getState() throws RemoteException;



    void saveState() throws RemoteException;

    void quit() throws RemoteException;

    abstract class Stub extends Binder implements MediaPlaybackService2 {

        public static MediaPlaybackService2 asInterface(IBinder binder) {
            if (binder instanceof MediaPlaybackService2) {
                return (MediaPlaybackService2) binder;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
