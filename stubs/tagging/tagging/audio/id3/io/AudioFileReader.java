/*
 * A small stand-in for the tag library the app imports (tagging.audio.id3): only the members the
 * app calls, each handing the work on to jaudiotagger (net.jthink:jaudiotagger).
 */
package tagging.audio.id3.io;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tagging.audio.id3.errors.TagException;
import tagging.audio.id3.errors.TagWriteException;
import tagging.audio.id3.metadata.AudioFile;
import tagging.audio.id3.metadata.TagData;

/**
 * Reads a file's tags and writes edited tags into a copy of it.
 */
public class AudioFileReader {

    static {
        // jaudiotagger must not touch javax.imageio or java.awt on Android.
        TagOptionSingleton.getInstance().setAndroid(true);
    }

    public AudioFileReader() {
    }

    /**
     * Reads the file's audio header and tag; the format is taken from the file name's extension.
     */
    public AudioFile read(File file) throws IOException, TagException {
        try {
            return new AudioFile(AudioFileIO.read(file));
        } catch (CannotReadException e) {
            throw new TagException("Cannot read " + file, e);
        } catch (org.jaudiotagger.tag.TagException e) {
            throw new TagException("Bad tag in " + file, e);
        } catch (ReadOnlyFileException e) {
            throw new TagException("Read-only file " + file, e);
        } catch (InvalidAudioFrameException e) {
            throw new TagException("Bad audio frames in " + file, e);
        }
    }

    /**
     * Writes source's audio with tagData's tag into target, leaving source as it is. target may be
     * an empty file of any name: the format is taken from source's extension.
     */
    public void write(File source, File target, AudioFile audioFile, TagData tagData)
            throws IOException, TagWriteException {
        copy(source, target);
        String name = source.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        try {
            org.jaudiotagger.audio.AudioFile copy = AudioFileIO.readAs(target, extension);
            copy.setTag(tagData.toJaudiotagger());
            copy.commit();
        } catch (CannotWriteException e) {
            throw new TagWriteException("Cannot write tags to " + target, e);
        } catch (CannotReadException | org.jaudiotagger.tag.TagException | ReadOnlyFileException
                | InvalidAudioFrameException e) {
            throw new TagWriteException("Cannot read back " + target, e);
        }
    }

    private static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
