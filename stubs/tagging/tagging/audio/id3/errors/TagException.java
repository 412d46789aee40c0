/*
 * A small stand-in for the tag library the app imports (tagging.audio.id3): only the members the
 * app calls, each handing the work on to jaudiotagger (net.jthink:jaudiotagger).
 */
package tagging.audio.id3.errors;

/**
 * Thrown when a file's tags cannot be read: the format is unknown or the tag or audio frames are
 * damaged. The jaudiotagger exception is kept as the cause.
 */
public class TagException extends Exception {

    public TagException(String message, Throwable cause) {
        super(message, cause);
    }
}
