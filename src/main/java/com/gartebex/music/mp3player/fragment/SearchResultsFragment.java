package com.gartebex.music.mp3player.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.adapter.SearchAdapter;
import com.gartebex.music.mp3player.o.LibraryItem;
import com.gartebex.music.mp3player.o.LibraryLoader;
import com.gartebex.music.mp3player.o.MusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import b.l.a.a_2;
import b.l.a.a_2.a_3;
import b.l.b.c_2;

/**
 * 
 * Search returns back results. 
 */
public class SearchResultsFragment extends FragmentContainerFragment implements
		a_3<List<LibraryItem>> {

	/**
	 * listView is the ListView from R.layout.search_list_view; every new adapter is set on it
	 * directly as well as through setListAdapter.
	 */
	private ListView listView;
	private List<LibraryItem> results;
	/**
	 * -1 means no id has been chosen yet; getRequestId picks one lazily and n0 sets it back to -1.
	 */
	private int requestId = -1;
	private String keyword;
	private SearchAdapter adapter;

	public static SearchResultsFragment newInstance(String keyword,
			Bundle extras) {
		SearchResultsFragment fragment = new SearchResultsFragment();
		// The keyword is written into the caller's bundle in place, so extras must not be null.
		extras.putString("search.keyword", keyword);
		fragment.n1(extras);
		return fragment;
	}

	@Override
	public void i0(Bundle savedInstanceState) {
		super.i0(savedInstanceState);

		Bundle args = r();
		if (args != null) {
			// Without arguments keyword stays null, and g passes that null to LibraryLoader.
			keyword = args.getString("search.keyword");
		}
	}

	@Override
	public void c0(Bundle savedInstanceState) {
		super.c0(savedInstanceState);
		a_2.c(this).d(getRequestId(), null, this);
	}

	@Override
	public void D0() {
		super.D0();
	}

	@Override
	public View m0(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.search_list_view, null);
		listView = (ListView) rootView
				.findViewById(android.R.id.list);

		// The divider is black at alpha 0x22 out of 0xFF, one pixel high.
		listView.setDivider(new ColorDrawable(0x22000000));
		listView.setDividerHeight(1);

		return rootView;
	}

	@Override
	public void n0() {
		super.n0();
		a_2.c(this).a(getRequestId());
		requestId = -1;
	}

	public int getRequestId() {
		// Seeded from the clock, nextInt yields 0 to 99999998, so a chosen id never equals the -1
		// sentinel. It is kept until n0 clears it.
		if (requestId == -1) {
			requestId = new Random(System.currentTimeMillis())
					.nextInt(99999999);
		}
		return requestId;
	}

	@Override
	public c_2<List<LibraryItem>> g(int id,
			Bundle args) {
		return new LibraryLoader(m(), keyword);
	}

	@Override
	public void d(c_2<List<LibraryItem>> loader,
			List<LibraryItem> items) {
		// The same list instance delivered again keeps the current adapter.
		if (results == items) {
			return;
		}

		results = items;

		// A fresh adapter is built for each new list of results.
		adapter = new SearchAdapter(m(), items);
		setListAdapter(adapter);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void h(c_2<List<LibraryItem>> loader) {
		adapter = new SearchAdapter(m(),
				new ArrayList<LibraryItem>());
		setListAdapter(adapter);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSearchSubmitted(String keyword) {
		// g reads keyword when it builds the LibraryLoader, so the new keyword is stored before
		// restartLoader.
		this.keyword = keyword;
		restartLoader();
	}

	public void restartLoader() {
		a_2.c(this).f(getRequestId(), null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		LibraryItem item = adapter.getItem(position);
		FragmentManager fm = null;
		FragmentTransaction ft = null;
		// GROUP rows do nothing. Artist and album rows replace this fragment under the back stack
		// name "tag_subfragment", and songs play at once.
		switch (item.type) {
		case GROUP:
			break;
		case ARTIST:
			String artistId = item.artistId;
			String artistName = item.artist;
			fm = z();
			ft = fm
					.a();
			Bundle extras = new Bundle();

			ft.o(
					B(),
					ArtistDetailFragment.newInstance(artistId, artistName, extras));
			ft.addToBackStack("tag_subfragment");

			ft.n(this);

			ft.h();
			break;
		case ALBUM:
			String albumId = item.albumId;
			String albumName = item.album;
			fm = z();
			ft = fm
					.a();
			Bundle arguments = new Bundle();

			ft.o(B(), AlbumSongsFragment
					.newInstance(item.id, albumName, albumId, null));
			ft.addToBackStack("tag_subfragment");

			ft.n(this);

			ft	.h();
			break;
		case SONG:
			// A single song is played as a one-element list, starting at index 0.
			long[] list = { item.id };
			MusicUtils.playAll(t(), list, 0, false);
			break;
		}
	}

	@Override
	public void y0() {
		// adapter is null until d or h has run. The popup and dialog it opened are dismissed
		// before super.y0.
		if (adapter != null) {
			if (adapter.popupMenu != null) {
				adapter.popupMenu.dismiss();
			}
		}
		if (adapter != null) {
			if (adapter.dialog != null) {
				adapter.dialog.dismiss();
			}
		}
		super.y0();
	}

}
