/*
 * A small stand-in for the tag library the app imports (tagging.audio.id3): only the members the
 * app calls, each handing the work on to jaudiotagger (net.jthink:jaudiotagger).
 */
package tagging.audio.id3.metadata;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.util.Vector;

/**
 * The editable tag of an AudioFile. Getters read the jaudiotagger tag, setters change it in
 * memory; AudioFileReader.write saves it. A text field the file lacks reads as "".
 */
public class TagData {

    private final Tag tag;

    TagData(Tag tag) {
        this.tag = tag;
    }

    /**
     * The jaudiotagger tag these members read and change; AudioFileReader.write saves it.
     */
    public Tag toJaudiotagger() {
        return tag;
    }

    public String getTitle() {
        return tag.getFirst(FieldKey.TITLE);
    }

    public void setTitle(String title) {
        set(FieldKey.TITLE, title);
    }

    public String getArtist() {
        return tag.getFirst(FieldKey.ARTIST);
    }

    public void setArtist(String artist) {
        set(FieldKey.ARTIST, artist);
    }

    public String getAlbum() {
        return tag.getFirst(FieldKey.ALBUM);
    }

    public void setAlbum(String album) {
        set(FieldKey.ALBUM, album);
    }

    /**
     * The year from the leading four digits of the year field (ID3v2.4 may hold a full date), or
     * null when there is none.
     */
    public Integer getYear() {
        String year = tag.getFirst(FieldKey.YEAR);
        if (year == null || year.length() < 4) {
            return null;
        }
        try {
            return Integer.valueOf(year.substring(0, 4));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setYear(Integer year) {
        set(FieldKey.YEAR, String.valueOf(year));
    }

    /**
     * The genre name; jaudiotagger turns a numeric ID3 genre such as "(17)" into its name.
     */
    public String getGenre() {
        return tag.getFirst(FieldKey.GENRE);
    }

    /**
     * A numeric value such as "13" is stored by jaudiotagger as that ID3 genre number.
     */
    public void setGenre(String genre) {
        set(FieldKey.GENRE, genre);
    }

    /**
     * Every embedded picture, in tag order; empty when there is none.
     */
    public Vector<Artwork> getArtworks() {
        Vector<Artwork> artworks = new Vector<Artwork>();
        for (org.jaudiotagger.tag.images.Artwork artwork : tag.getArtworkList()) {
            artworks.add(new Artwork(artwork.getBinaryData(), artwork.getMimeType(),
                    artwork.getDescription(), artwork.getPictureType()));
        }
        return artworks;
    }

    /**
     * Replaces all embedded pictures with the given ones.
     */
    public void setArtworks(Vector<Artwork> artworks) {
        tag.deleteArtworkField();
        for (Artwork artwork : artworks) {
            org.jaudiotagger.tag.images.Artwork field = ArtworkFactory.getNew();
            field.setBinaryData(artwork.data);
            field.setMimeType(artwork.mimeType);
            field.setDescription(artwork.description);
            field.setPictureType(artwork.pictureType);
            try {
                tag.addField(field);
            } catch (FieldDataInvalidException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private void set(FieldKey key, String value) {
        try {
            tag.setField(key, value);
        } catch (FieldDataInvalidException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
