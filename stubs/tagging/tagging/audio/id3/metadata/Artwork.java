/*
 * A small stand-in for the tag library the app imports (tagging.audio.id3): only the members the
 * app calls, each handing the work on to jaudiotagger (net.jthink:jaudiotagger).
 */
package tagging.audio.id3.metadata;

/**
 * One embedded picture: the image bytes, their MIME type, a description and the ID3 picture type
 * (3 is the front cover).
 */
public class Artwork {

    public final byte[] data;
    final String mimeType;
    final String description;
    final int pictureType;

    public Artwork(byte[] data, String mimeType, String description, int pictureType) {
        this.data = data;
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
    }
}
