/*
 * Asks the system media scanner to index one file: the constructor connects, the connected
 * callback scans the file with a null MIME type so the scanner infers it, and completion
 * disconnects, so each instance serves one scan.
 */
package com.gartebex.music.mp3player.o;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scanner;
    private File file;

    public MediaScanner(Context context, File file) {
        this.file = file;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    public void onMediaScannerConnected() {
        scanner.scanFile(file.getAbsolutePath(), null);
    }

    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }
}
