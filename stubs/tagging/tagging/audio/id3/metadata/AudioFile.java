/*
 * A small stand-in for the tag library the app imports (tagging.audio.id3): only the members the
 * app calls, each handing the work on to jaudiotagger (net.jthink:jaudiotagger).
 */
package tagging.audio.id3.metadata;

/**
 * An audio file as read by AudioFileReader, holding its tag.
 */
public class AudioFile {

    private final TagData tag;

    public AudioFile(org.jaudiotagger.audio.AudioFile file) {
        // A file with no tag (or only an ID3v1 tag) gets a fresh default tag to edit, holding any
        // ID3v1 fields it had.
        this.tag = new TagData(file.getTagAndConvertOrCreateAndSetDefault());
    }

    /**
     * The same TagData on every call, so edits made through it are what write() saves.
     */
    public TagData getTag() {
        return tag;
    }
}
