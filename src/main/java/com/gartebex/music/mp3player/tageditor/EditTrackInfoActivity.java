/*
 * Shows an audio file's tag in an editing screen and writes the edits back to that file. onCreate
 * reads the file named by the "Filename" extra into audioFile and tagData, then fills the text
 * fields, the genre spinner and the art view from them; every later step works on these two
 * fields. Saving goes from onClick(null) to a background task that calls saveTagsToFile, which
 * copies the fields into tagData, writes the tag to a temporary file, copies that over the
 * original and requests a rescan. Picking a gallery image sets editedBitmap, which the next save
 * embeds, and the picture button exports the art read from the file.
 */
package com.gartebex.music.mp3player.tageditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gartebex.music.mp3player.MediaUris;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MediaScanner;
import com.gartebex.music.mp3player.o.MusicUtils;

import tagging.audio.id3.errors.TagException;
import tagging.audio.id3.errors.TagWriteException;
import tagging.audio.id3.metadata.Artwork;
import tagging.audio.id3.metadata.AudioFile;
import tagging.audio.id3.metadata.TagData;
import tagging.audio.id3.io.AudioFileReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/***
 * Edit track info like, title, album, artist and year. Edited save to the file
 * and media store
 *
 */

public class EditTrackInfoActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Saving writes the selected entry's text back as the genre, so the entries' order must match
	 * the indexes chosen in onCreate.
	 */
	Spinner genreSpinner;
	EditText titleEdit;
	EditText artistEdit;
	EditText albumEdit;
	EditText yearEdit;
	ImageView albumArtView;
	/**
	 * Album id from the "AlbumId" extra, or 0 when that extra is absent. It keys the album-art row
	 * replaced on save and the artwork passed to MusicUtils.invalidateArtwork.
	 */
	long albumId;
	/**
	 * Album field text at save time, compared with originalAlbum to decide whether the album-art
	 * row is rewritten.
	 */
	String currentAlbum;
	ProgressDialog progressDialog;
	/**
	 * Album-art rows live under this URI. The album id is appended to it for the delete during
	 * save, and the insert targets it directly.
	 */
	Uri albumArtUri = MediaUris.baseUri;
	/**
	 * Art decoded from the first picture in the file's tag. It stays null when the tag has no
	 * picture or the picture cannot be decoded, and in that case the picture button writes
	 * nothing.
	 */
	Bitmap originalBitmap;
	Button savePictureButton;
	/**
	 * Image picked from the gallery, already downsampled and capped at 600 pixels on its longer
	 * side. It is null until a pick succeeds; once it is set, a save embeds new art and the back
	 * key asks before leaving.
	 */
	Bitmap editedBitmap;
	String filePath;
	ImageButton saveButton;
	/**
	 * Tag read from the file in onCreate. It is null when reading failed; then saving returns
	 * false and the back key closes the screen at once.
	 */
	private TagData tagData;
	private AudioFile audioFile;
	/**
	 * Album name as read from the tag, or null if the tag had none. The album-art row is rewritten
	 * only while the album field still equals it.
	 */
	String originalAlbum;

	/**
	 * Request code for the gallery pick; onActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int PICK_IMAGE_REQUEST = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so it takes effect before the layout is
		// inflated.
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_tag_view);
		Intent intent = getIntent();
		filePath = intent.getStringExtra("Filename");

		// A missing extra yields 0, and the int is widened into the long field.
		albumId = intent.getIntExtra("AlbumId", 0);

		TextView title = (TextView) findViewById(R.id.Title);
		TextView artist = (TextView) findViewById(R.id.artist);
		TextView album = (TextView) findViewById(R.id.album);
		TextView year = (TextView) findViewById(R.id.year);
		TextView genre = (TextView) findViewById(R.id.genre);
		titleEdit = (EditText) findViewById(R.id.title_edit);
		artistEdit = (EditText) findViewById(R.id.artist_edit);
		albumEdit = (EditText) findViewById(R.id.album_edit);
		yearEdit = (EditText) findViewById(R.id.year_edit);
		genreSpinner = (Spinner) findViewById(R.id.spinner1);
		TextView artworkTitle = (TextView) findViewById(R.id.artwork);
		TextView heading = (TextView) findViewById(R.id.title);

		saveButton = (ImageButton) findViewById(R.id.save);
		// The save button goes through saveTrackInfo, the same path the back-key dialog's Yes
		// takes.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTrackInfo();
			}
		});

		albumArtView = (ImageView) findViewById(R.id.albumart);
		// Both views share this activity's onClick, which tells them apart by identity; null is
		// reserved for the save path.
		albumArtView.setOnClickListener(this);
		savePictureButton = (Button) findViewById(R.id.save_image);
		savePictureButton.setOnClickListener(this);

		File audio = new File(filePath);
		audioFile = null;
		try {
			AudioFileReader reader = new AudioFileReader();
			// On an IOException or TagException, audioFile stays null. None of the fields below is
			// then filled, and tagData remains null.
			audioFile = reader.read(audio);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (TagException e) {
			e.printStackTrace();
		}

		// Any other exception while the views are being filled is printed. Fields not yet set keep
		// their layout defaults.
		try {
			if (audioFile != null) {
				tagData = audioFile.getTag();

				// Song title
				if (tagData.getTitle() != null)
					titleEdit.setText(tagData.getTitle());

				// album name
				if (tagData.getAlbum() != null) {
					albumEdit.setText(tagData.getAlbum());
					// This is kept only when the tag has an album, so a file without one never
					// takes the album-art branch on save.
					originalAlbum = tagData.getAlbum();
				}

				// artist name
				if (tagData.getArtist() != null)
					artistEdit.setText(tagData.getArtist());

				// year number
				if (tagData.getYear() != null)
					yearEdit.setText(tagData.getYear().toString());

				// genre name
				if (tagData.getGenre() != null) {
					// Matching is exact and case-sensitive, because compareTo returns 0 only for
					// identical strings. Each index must equal the position of the same name in
					// the spinner's entries, since saving reads the selected entry's text back. A
					// name outside this chain, such as "rock" in lower case, leaves the spinner at
					// its default selection.
					if (tagData.getGenre().compareTo("Unknown") == 0) {
						genreSpinner.setSelection(0);
					} else if (tagData.getGenre().compareTo("Classic Rock") == 0) {
						genreSpinner.setSelection(1);
					} else if (tagData.getGenre().compareTo("Country") == 0) {
						genreSpinner.setSelection(2);
					} else if (tagData.getGenre().compareTo("Dance") == 0) {
						genreSpinner.setSelection(3);
					} else if (tagData.getGenre().compareTo("Disco") == 0) {
						genreSpinner.setSelection(4);
					} else if (tagData.getGenre().compareTo("Funk") == 0) {
						genreSpinner.setSelection(5);
					} else if (tagData.getGenre().compareTo("Grunge") == 0) {
						genreSpinner.setSelection(6);
					} else if (tagData.getGenre().compareTo("Hip-Hop") == 0) {
						genreSpinner.setSelection(7);
					} else if (tagData.getGenre().compareTo("Jazz") == 0) {
						genreSpinner.setSelection(8);
					} else if (tagData.getGenre().compareTo("Metal") == 0) {
						genreSpinner.setSelection(9);
					} else if (tagData.getGenre().compareTo("New Age") == 0) {
						genreSpinner.setSelection(10);
					} else if (tagData.getGenre().compareTo("Oldies") == 0) {
						genreSpinner.setSelection(11);
					} else if (tagData.getGenre().compareTo("Other") == 0) {
						genreSpinner.setSelection(12);
					} else if (tagData.getGenre().compareTo("Pop") == 0) {
						genreSpinner.setSelection(13);
					} else if (tagData.getGenre().compareTo("R&B") == 0) {
						genreSpinner.setSelection(14);
					} else if (tagData.getGenre().compareTo("Rap") == 0) {
						genreSpinner.setSelection(15);
					} else if (tagData.getGenre().compareTo("Reggae") == 0) {
						genreSpinner.setSelection(16);
					} else if (tagData.getGenre().compareTo("Rock") == 0) {
						genreSpinner.setSelection(17);
					} else if (tagData.getGenre().compareTo("Techno") == 0) {
						genreSpinner.setSelection(18);
					} else if (tagData.getGenre().compareTo("Industrial") == 0) {
						genreSpinner.setSelection(19);
					} else if (tagData.getGenre().compareTo("Alternative") == 0) {
						genreSpinner.setSelection(20);
					} else if (tagData.getGenre().compareTo("Ska") == 0) {
						genreSpinner.setSelection(21);
					} else if (tagData.getGenre().compareTo("Death Metal") == 0) {
						genreSpinner.setSelection(22);
					} else if (tagData.getGenre().compareTo("Pranks") == 0) {
						genreSpinner.setSelection(23);
					} else if (tagData.getGenre().compareTo("Soundtrack") == 0) {
						genreSpinner.setSelection(24);
					} else if (tagData.getGenre().compareTo("Euro-Techno") == 0) {
						genreSpinner.setSelection(25);
					} else if (tagData.getGenre().compareTo("Ambient") == 0) {
						genreSpinner.setSelection(26);
					} else if (tagData.getGenre().compareTo("Trip-Hop") == 0) {
						genreSpinner.setSelection(27);
					} else if (tagData.getGenre().compareTo("Vocal") == 0) {
						genreSpinner.setSelection(28);
					} else if (tagData.getGenre().compareTo("Jazz+Funk") == 0) {
						genreSpinner.setSelection(29);
					} else if (tagData.getGenre().compareTo("Fusion") == 0) {
						genreSpinner.setSelection(30);
					} else if (tagData.getGenre().compareTo("Trance") == 0) {
						genreSpinner.setSelection(31);
					} else if (tagData.getGenre().compareTo("Classical") == 0) {
						genreSpinner.setSelection(32);
					} else if (tagData.getGenre().compareTo("Instrumental") == 0) {
						genreSpinner.setSelection(33);
					} else if (tagData.getGenre().compareTo("Acid") == 0) {
						genreSpinner.setSelection(34);
					} else if (tagData.getGenre().compareTo("House") == 0) {
						genreSpinner.setSelection(35);
					} else if (tagData.getGenre().compareTo("Game") == 0) {
						genreSpinner.setSelection(36);
					} else if (tagData.getGenre().compareTo("Sound Clip") == 0) {
						genreSpinner.setSelection(37);
					} else if (tagData.getGenre().compareTo("Gospel") == 0) {
						genreSpinner.setSelection(38);
					} else if (tagData.getGenre().compareTo("Noise") == 0) {
						genreSpinner.setSelection(39);
					} else if (tagData.getGenre().compareTo("AlternRock") == 0) {
						genreSpinner.setSelection(40);
					} else if (tagData.getGenre().compareTo("Bass") == 0) {
						genreSpinner.setSelection(41);
					} else if (tagData.getGenre().compareTo("Soul") == 0) {
						genreSpinner.setSelection(42);
					} else if (tagData.getGenre().compareTo("Punk") == 0) {
						genreSpinner.setSelection(43);
					} else if (tagData.getGenre().compareTo("Space") == 0) {
						genreSpinner.setSelection(44);
					} else if (tagData.getGenre().compareTo("Meditative") == 0) {
						genreSpinner.setSelection(45);
					} else if (tagData.getGenre().compareTo("Instrumental Pop") == 0) {
						genreSpinner.setSelection(46);
					} else if (tagData.getGenre().compareTo("Instrumental Rock") == 0) {
						genreSpinner.setSelection(47);
					} else if (tagData.getGenre().compareTo("Ethnic") == 0) {
						genreSpinner.setSelection(48);
					} else if (tagData.getGenre().compareTo("Gothic") == 0) {
						genreSpinner.setSelection(49);
					} else if (tagData.getGenre().compareTo("Darkwave") == 0) {
						genreSpinner.setSelection(50);
					} else if (tagData.getGenre().compareTo("Techno-Industrial") == 0) {
						genreSpinner.setSelection(51);
					} else if (tagData.getGenre().compareTo("Electronic") == 0) {
						genreSpinner.setSelection(52);
					} else if (tagData.getGenre().compareTo("Pop-Folk") == 0) {
						genreSpinner.setSelection(53);
					} else if (tagData.getGenre().compareTo("Eurodance") == 0) {
						genreSpinner.setSelection(54);
					} else if (tagData.getGenre().compareTo("Dream") == 0) {
						genreSpinner.setSelection(55);
					} else if (tagData.getGenre().compareTo("Southern Rock") == 0) {
						genreSpinner.setSelection(56);
					} else if (tagData.getGenre().compareTo("Comedy") == 0) {
						genreSpinner.setSelection(57);
					} else if (tagData.getGenre().compareTo("Cult") == 0) {
						genreSpinner.setSelection(58);
					} else if (tagData.getGenre().compareTo("Gangsta") == 0) {
						genreSpinner.setSelection(59);
					} else if (tagData.getGenre().compareTo("Top") == 0) {
						genreSpinner.setSelection(60);
					} else if (tagData.getGenre().compareTo("Christian Rap") == 0) {
						genreSpinner.setSelection(61);
					} else if (tagData.getGenre().compareTo("Pop/Funk") == 0) {
						genreSpinner.setSelection(62);
					} else if (tagData.getGenre().compareTo("Jungle") == 0) {
						genreSpinner.setSelection(63);
					} else if (tagData.getGenre().compareTo("Native American") == 0) {
						genreSpinner.setSelection(64);
					} else if (tagData.getGenre().compareTo("Cabaret") == 0) {
						genreSpinner.setSelection(65);
					} else if (tagData.getGenre().compareTo("New Wave") == 0) {
						genreSpinner.setSelection(66);
					} else if (tagData.getGenre().compareTo("Psychadelic") == 0) {
						genreSpinner.setSelection(67);
					} else if (tagData.getGenre().compareTo("Rave") == 0) {
						genreSpinner.setSelection(68);
					} else if (tagData.getGenre().compareTo("Showtunes") == 0) {
						genreSpinner.setSelection(69);
					} else if (tagData.getGenre().compareTo("Trailer") == 0) {
						genreSpinner.setSelection(70);
					} else if (tagData.getGenre().compareTo("Lo-Fi") == 0) {
						genreSpinner.setSelection(71);
					} else if (tagData.getGenre().compareTo("Tribal") == 0) {
						genreSpinner.setSelection(72);
					} else if (tagData.getGenre().compareTo("Acid Punk") == 0) {
						genreSpinner.setSelection(73);
					} else if (tagData.getGenre().compareTo("Acid Jazz") == 0) {
						genreSpinner.setSelection(74);
					} else if (tagData.getGenre().compareTo("Polka") == 0) {
						genreSpinner.setSelection(75);
					} else if (tagData.getGenre().compareTo("Retro") == 0) {
						genreSpinner.setSelection(76);
					} else if (tagData.getGenre().compareTo("Musical") == 0) {
						genreSpinner.setSelection(77);
					} else if (tagData.getGenre().compareTo("Rock & Roll") == 0) {
						genreSpinner.setSelection(78);
					} else if (tagData.getGenre().compareTo("Hard Rock") == 0) {
						genreSpinner.setSelection(79);
					} else if (tagData.getGenre().compareTo("Folk") == 0) {
						genreSpinner.setSelection(80);
					} else if (tagData.getGenre().compareTo("Folk-Rock") == 0) {
						genreSpinner.setSelection(81);
					} else if (tagData.getGenre().compareTo("National Folk") == 0) {
						genreSpinner.setSelection(82);
					} else if (tagData.getGenre().compareTo("Swing") == 0) {
						genreSpinner.setSelection(83);
					} else if (tagData.getGenre().compareTo("Fast Fusion") == 0) {
						genreSpinner.setSelection(84);
					} else if (tagData.getGenre().compareTo("Bebob") == 0) {
						genreSpinner.setSelection(85);
					} else if (tagData.getGenre().compareTo("Latin") == 0) {
						genreSpinner.setSelection(86);
					} else if (tagData.getGenre().compareTo("Revival") == 0) {
						genreSpinner.setSelection(87);
					} else if (tagData.getGenre().compareTo("Celtic") == 0) {
						genreSpinner.setSelection(88);
					} else if (tagData.getGenre().compareTo("Bluegrass") == 0) {
						genreSpinner.setSelection(89);
					} else if (tagData.getGenre().compareTo("Avantgarde") == 0) {
						genreSpinner.setSelection(90);
					} else if (tagData.getGenre().compareTo("Gothic Rock") == 0) {
						genreSpinner.setSelection(91);
					} else if (tagData.getGenre().compareTo("Progressive Rock") == 0) {
						genreSpinner.setSelection(92);
					} else if (tagData.getGenre().compareTo("Psychedelic Rock") == 0) {
						genreSpinner.setSelection(93);
					} else if (tagData.getGenre().compareTo("Symphonic Rock") == 0) {
						genreSpinner.setSelection(94);
					} else if (tagData.getGenre().compareTo("Slow Rock") == 0) {
						genreSpinner.setSelection(95);
					} else if (tagData.getGenre().compareTo("Big Band") == 0) {
						genreSpinner.setSelection(96);
					} else if (tagData.getGenre().compareTo("Chorus") == 0) {
						genreSpinner.setSelection(97);
					} else if (tagData.getGenre().compareTo("Easy Listening") == 0) {
						genreSpinner.setSelection(98);
					} else if (tagData.getGenre().compareTo("Acoustic") == 0) {
						genreSpinner.setSelection(99);
					} else if (tagData.getGenre().compareTo("Humour") == 0) {
						genreSpinner.setSelection(100);
					} else if (tagData.getGenre().compareTo("Speech") == 0) {
						genreSpinner.setSelection(101);
					} else if (tagData.getGenre().compareTo("Chanson") == 0) {
						genreSpinner.setSelection(102);
					} else if (tagData.getGenre().compareTo("Opera") == 0) {
						genreSpinner.setSelection(103);
					} else if (tagData.getGenre().compareTo("Chamber Music") == 0) {
						genreSpinner.setSelection(104);
					} else if (tagData.getGenre().compareTo("Sonata") == 0) {
						genreSpinner.setSelection(105);
					} else if (tagData.getGenre().compareTo("Symphony") == 0) {
						genreSpinner.setSelection(106);
					} else if (tagData.getGenre().compareTo("Booty Bass") == 0) {
						genreSpinner.setSelection(107);
					} else if (tagData.getGenre().compareTo("Primus") == 0) {
						genreSpinner.setSelection(108);
					} else if (tagData.getGenre().compareTo("Porn Groove") == 0) {
						genreSpinner.setSelection(109);
					} else if (tagData.getGenre().compareTo("Satire") == 0) {
						genreSpinner.setSelection(110);
					} else if (tagData.getGenre().compareTo("Slow Jam") == 0) {
						genreSpinner.setSelection(111);
					} else if (tagData.getGenre().compareTo("Club") == 0) {
						genreSpinner.setSelection(112);
					} else if (tagData.getGenre().compareTo("Tango") == 0) {
						genreSpinner.setSelection(113);
					} else if (tagData.getGenre().compareTo("Samba") == 0) {
						genreSpinner.setSelection(114);
					} else if (tagData.getGenre().compareTo("Folklore") == 0) {
						genreSpinner.setSelection(115);
					} else if (tagData.getGenre().compareTo("Ballad") == 0) {
						genreSpinner.setSelection(116);
					} else if (tagData.getGenre().compareTo("Power Ballad") == 0) {
						genreSpinner.setSelection(117);
					} else if (tagData.getGenre().compareTo("Rhythmic Soul") == 0) {
						genreSpinner.setSelection(118);
					} else if (tagData.getGenre().compareTo("Freestyle") == 0) {
						genreSpinner.setSelection(119);
					} else if (tagData.getGenre().compareTo("Duet") == 0) {
						genreSpinner.setSelection(120);
					} else if (tagData.getGenre().compareTo("Punk Rock") == 0) {
						genreSpinner.setSelection(121);
					} else if (tagData.getGenre().compareTo("Drum Solo") == 0) {
						genreSpinner.setSelection(122);
					} else if (tagData.getGenre().compareTo("A capella") == 0) {
						genreSpinner.setSelection(123);
					} else if (tagData.getGenre().compareTo("Euro-House") == 0) {
						genreSpinner.setSelection(124);
					} else if (tagData.getGenre().compareTo("Dance Hall") == 0) {
						genreSpinner.setSelection(125);
					} else if (tagData.getGenre().compareTo("Indie") == 0) {
						genreSpinner.setSelection(126);
					} else if (tagData.getGenre().compareTo("Alt. Rock") == 0) {
						genreSpinner.setSelection(127);
					} else if (tagData.getGenre().compareTo("Blues") == 0) {
						genreSpinner.setSelection(128);
					}
				}

				// artwork / album art image
				Vector<Artwork> artworkList = tagData.getArtworks();
				// Only the first picture in the tag is shown and later exported; any others are
				// ignored here.
				if (!artworkList.isEmpty()) {
					Artwork artwork = artworkList.get(0);
					try {
						// decodeByteArray returns null for bytes it cannot decode. The null check
						// below then leaves the view's own image in place.
						originalBitmap = BitmapFactory.decodeByteArray(artwork.data, 0,
								artwork.data.length);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						// A picture too large to decode in memory is reported with a toast, and
						// originalBitmap stays null.
						Toast.makeText(getApplicationContext(),R.string.albumart_unable_fetch,Toast.LENGTH_SHORT).show();
					}
					if (originalBitmap != null)
						albumArtView.setImageBitmap(originalBitmap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * Save tags when save button is clicked
	 *
	 */
	public void saveTrackInfo() {
		// A null view is the save signal in onClick, so this shares that method's empty-album
		// check and background task.
		onClick(null);

	}

	/***
	 * Save tags to File; false when nothing was written
	 *
	 */
	public boolean saveTagsToFile() {

		// Holds the JPEG bytes for new art; it is filled only when a picked image is embedded.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// Without a tag read in onCreate, nothing is written and false is returned.
		if (tagData != null) {
			tagData.setTitle(titleEdit.getText().toString());
			tagData.setAlbum(albumEdit.getText().toString());
			tagData.setArtist(artistEdit.getText().toString());
			try {
				// Surrounding spaces are trimmed before parsing. Empty or non-numeric text throws
				// here, and the tag keeps the year it already had.
				tagData.setYear(Integer.parseInt(yearEdit.getText().toString().trim()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// The genre is stored as the name the spinner shows; a genre missing from the list shows,
			// and is saved, as Unknown.
			tagData.setGenre(genreSpinner.getSelectedItem().toString());

			currentAlbum = albumEdit.getText().toString();

			// Only a picked image is embedded. With editedBitmap null, setArtworks is never called
			// and tagData keeps the artworks it was read with.
			if (editedBitmap != null && editedBitmap != originalBitmap) {

				// The new list holds only the picked image, so setArtworks replaces every picture
				// the tag had.
				Vector<Artwork> artworks = new Vector<Artwork>();

				// The bytes compressed here become the data of the single new artwork.
				editedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes); // quality
																				// =
																				// 80
				Artwork artwork = new Artwork(bytes.toByteArray(), "image/jpg",
						"", 3);

				artworks.add(artwork);
				tagData.setArtworks(artworks);

				// The album-art row is rewritten only when the album name is unchanged. For
				// example, album "A" edited to "B" skips this block, but invalidateArtwork below
				// still runs.
				if (originalAlbum != null && originalAlbum.equals(currentAlbum)) {
					// for artwork caching in media store(album art)

					getContentResolver().delete(
							ContentUris.withAppendedId(albumArtUri, albumId),
							null, null);
					
					// The file name is the current time in milliseconds, so each save writes a new
					// file instead of overwriting an earlier one.
					String mediaStoreArtworkPath = Environment.getExternalStorageDirectory()+"/Android/data/com.android.providers.media/albumthumbs/"+System.currentTimeMillis();
					try {
						OutputStream out = new FileOutputStream(mediaStoreArtworkPath);
						// Same bitmap and same quality as the copy embedded in the tag.
						editedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
						ContentValues values = new ContentValues();
						values.put("album_id", albumId);
						values.put("_data", mediaStoreArtworkPath);
						// The row is inserted only after the file was written and closed. An
						// IOException here is caught and ignored, and the tag write below still
						// goes ahead.
						getContentResolver().insert(albumArtUri, values);
					} catch (IOException e) {
					}
				}
				// Runs for every embedded pick, whether or not the album-art row was rewritten.
				MusicUtils.invalidateArtwork(albumId);
			}

			AudioFileReader reader = new AudioFileReader();
			File addTagsTo = new File(filePath);
			File tempFile = null;
			// The temporary file is created in the app's cache directory and named from the audio
			// file's name with a "temp" suffix.
			File tempDirectory = this.getCacheDir();
			try {
				tempFile = File.createTempFile(addTagsTo.getName(), "temp",
						tempDirectory);
			} catch (IOException e1) {
				e1.printStackTrace();
				// With no temporary file there is no write, and the audio file is left untouched.
				return false;
			}

			try {
				// A failed write leaves the original file as it is.
				reader.write(addTagsTo, tempFile, audioFile, tagData);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (TagWriteException e) {
				e.printStackTrace();
				return false;
			}

			try {
				// The original is overwritten by copying the temporary file's bytes into it; any
				// exception during the copy returns false.
				replaceFile(tempFile, addTagsTo);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// rescan the updated media file from sd card
			new MediaScanner(EditTrackInfoActivity.this, new File(filePath));
			// Reached only after the tag was written and copied over the original without an
			// exception.
			return true;
		}
		return false;
	}

	// copy the temp file over the old one and delete the temp file
	private void replaceFile(File source, File dest) throws IOException {

		// The temporary file is deleted only after the copy returns without an exception.
		copyFile(source, dest);
		source.delete();
	}

	/**
	 * Streams source into dest in 1024-byte chunks. Opening dest with FileOutputStream truncates
	 * it first, so dest ends up holding exactly the bytes of source.
	 */
	private void copyFile(File source, File dest) throws IOException {
		InputStream is = null;
		OutputStream os = null;

		try {
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the file, which ends the loop.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} finally {
			// Both streams are closed however the loop ends; a stream that was never opened is
			// still null and is skipped.
			if (is != null)
				is.close();

			if (os != null)
				os.close();
		}

	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column. It returns null
	 * when the query gives no cursor.
	 */
	public String getRealPathFromUri(Context context, Uri contentUri) {

		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = 0;

			if (cursor != null) {
				column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// The first row of the result is taken as the answer.
				cursor.moveToFirst();
			}

			if (cursor != null)
				return cursor.getString(column_index);
			else
				return null;
		} finally {
			// Closed in finally, after getString has already copied the value out.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Picks a power-of-two downsampling factor from bounds already decoded into options. Example
	 * with 4000 by 3000 and a 1200 by 1200 request: the halves are 2000 and 1500. Factor 1 gives
	 * 2000 and 1500, both at least 1200, so the factor doubles to 2. Factor 2 gives 1000 and 750,
	 * which fail, so 2 is returned and the image decodes at 2000 by 1500. An image within both
	 * limits gets 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
	 * for calculateInSampleSize; the second decodes the pixels at the reduced size.
	 */
	private Bitmap decodeSampledBitmap(String pathName, int reqWidth,
			int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// This must be reset, or the second call would also return no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	/***
	 * Replace the image after selection resized and resized to fit the imageview
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result for another request code, changes nothing.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {

			Uri uri = data.getData();
			String path = getRealPathFromUri(getApplicationContext(), uri);
			// Downsamples a large photo before its pixels reach memory. The result can still
			// exceed 1200 on a side because the factor is a power of two, as in the 2000 by 1500
			// case.
			Bitmap picked = decodeSampledBitmap(path, 1200, 1200);
			// A picture with no file path, or one that cannot be decoded, leaves the art as it was.
			if (picked == null) {
				Toast.makeText(getApplicationContext(), R.string.albumart_unable_fetch, Toast.LENGTH_SHORT).show();
				return;
			}
			editedBitmap = picked;

			int scaledWidth;
			int scaledHeight;
			int imgWidth = editedBitmap.getWidth();
			int imgHeight = editedBitmap.getHeight();
			// Only the longer side is fixed at 600, and the shorter side is scaled in proportion
			// with integer division, which rounds down: 1201 by 700 becomes 600 by 349. A square
			// image over 600 takes the else branch, and both sides stay at 600.
			if (imgWidth > 600 || imgHeight > 600) {
				// resizing the bitmap and set it to view
				if (imgWidth > imgHeight) {
					scaledWidth = 600;
					scaledHeight = imgHeight * scaledWidth / imgWidth;
				} else {
					scaledHeight = 600;
					scaledWidth = 600;
					if (imgHeight > imgWidth)
						scaledWidth = imgWidth * scaledHeight / imgHeight;
				}
				// A 2000x1500 bitmap is scaled to 600 wide by 450 tall; a 1500x2000 one to 450 by 600.
				editedBitmap = Bitmap.createScaledBitmap(editedBitmap, scaledWidth,
						scaledHeight, true);

				// The view shows the scaled copy, and this same copy is what a save embeds.
				albumArtView.setImageBitmap(editedBitmap);
			} else {
				albumArtView.setImageBitmap(editedBitmap);
			}
		}

	}

	/**
	 * A tag whose title or album is null never equals the field text, so such a file always asks
	 * before leaving.
	 */
	@Override
	public void onBackPressed() {

		// Only title, album and a newly picked picture count as changes here; edits to artist,
		// year or genre alone close without asking, as does a file that could not be read.
		if (tagData == null || (titleEdit.getText().toString().equals(tagData.getTitle())
				&& albumEdit.getText().toString().equals(tagData.getAlbum())
				&& editedBitmap == null)) {
            finish();
        }else{
			// Yes goes through saveTrackInfo. The screen then closes only if the save succeeds and
			// the user confirms the follow-up dialog; with an empty album field, only a toast
			// appears and the screen stays.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.edittrack_info_alert);
			alert.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveTrackInfo();
				}
			});
            alert.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }

	}

	/***
	 * Click listener for saving the tags, picking artwork from the gallery and
	 * saving the artwork as a picture
	 *
	 */
	@Override
	public void onClick(View v) {
		// An empty album field blocks all three actions, including picking art and exporting the
		// picture, and shows one toast instead.
		if (!albumEdit.getText().toString().isEmpty()) {
			// A null view comes only from saveTrackInfo and means save.
			if (v == null) {
				// saveTagsToFile runs in doInBackground, while a non-cancelable spinner dialog
				// covers the screen.
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(EditTrackInfoActivity.this);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setTitle(R.string.updating_tag);
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						return saveTagsToFile();
					}

					@Override
					protected void onPostExecute(Boolean saved) {
						// After saving, Yes closes the screen and No keeps it open for further
						// edits; a failed save keeps it open with a toast.
						progressDialog.dismiss();
						if (!saved) {
							Toast.makeText(getApplicationContext(), R.string.tags_not_saved, Toast.LENGTH_SHORT).show();
							return;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								EditTrackInfoActivity.this)
								.setTitle(R.string.updated_tags)
								.setMessage(R.string.msg_tags_updated)
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												finish();
											}
										})
								.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
						builder.show();
					}
				}.execute();
			} else if (v == albumArtView) {
				// The picked image comes back to onActivityResult under PICK_IMAGE_REQUEST.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE_REQUEST);
			} else if (v == savePictureButton) {

				// The stamp has minute resolution. A second export within the same minute finds
				// the name taken, createNewFile returns false, and nothing is written or shown.
				String timeStamp = new SimpleDateFormat("yyyyMMddHHmm",
						Locale.getDefault()).format(new Date());
				// The album field's text goes into the file name as typed.
				String imgName = albumEdit.getText().toString() + "_"
						+ timeStamp + ".jpg";
				String picturePath = Environment
						.getExternalStorageDirectory().toString()
						+ File.separator + "Pictures";
				String fullPath = picturePath + File.separator + imgName;

				File folder = new File(picturePath);
				// The result of mkdirs is not checked; if the folder still does not exist,
				// createNewFile throws an IOException, which is printed.
				if (!folder.exists()) {
					folder.mkdirs();
				}

				File img = new File(picturePath, imgName);
				try {
					// Exports the art read from the tag at quality 95, not a newly picked image;
					// when the tag had no decodable art, nothing is written.
					if (originalBitmap != null && img.createNewFile()) {

						OutputStream out = new FileOutputStream(img);
						originalBitmap.compress(Bitmap.CompressFormat.JPEG, 95,
								out);
						out.close();

						// The row records the name, type, time and full path of the saved file
						// under the external images URI.
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,
								imgName);
						values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
								"image/jpeg");
						values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
								System.currentTimeMillis());
						values.put(MediaStore.Images.ImageColumns.DATA,
								fullPath);

						getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								values);

						// rescan the saved image file from sd card
						new MediaScanner(EditTrackInfoActivity.this, new File(
								fullPath));

						// The toast shows the full path where the file was saved.
						String message = getApplicationContext().getString(
								R.string.albumart_saved, fullPath);

						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_SHORT).show();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else {
			Toast.makeText(getApplicationContext(),R.string.album_edittext,Toast.LENGTH_SHORT).show();
		}
	}
}
