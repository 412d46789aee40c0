/*
 * A small stand-in for the tag library the app imports (tagging.audio.id3): only the members the
 * app calls, each handing the work on to jaudiotagger (net.jthink:jaudiotagger).
 */
package tagging.audio.id3.errors;

/**
 * Thrown when edited tags cannot be written into the target file. The jaudiotagger exception is
 * kept as the cause.
 */
public class TagWriteException extends Exception {

    public TagWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
