/*
 * Shows library search results for a keyword in a ListView, loaded by a LibraryLoader registered
 * under a random request id. The keyword comes from the arguments in onCreate, or later from
 * onSearchSubmitted, which restarts the loader. Each list delivered replaces the SearchAdapter.
 * Tapping a row opens an artist or album fragment in this fragment's place on the back stack, or
 * plays a single song; group rows do nothing. onPause closes any popup or dialog the adapter left
 * open.
 */
package com.gartebex.music.mp3player.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.adapter.SearchAdapter;
import com.gartebex.music.mp3player.o.LibraryItem;
import com.gartebex.music.mp3player.o.LibraryLoader;
import com.gartebex.music.mp3player.o.MusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
 * Search returns back results. 
 */
public class SearchResultsFragment extends FragmentContainerFragment implements
		LoaderCallbacks<List<LibraryItem>> {

	private ListView listView;
	private List<LibraryItem> results;
	/**
	 * -1 means no id has been chosen yet; getRequestId picks one lazily and onDestroy sets it
	 * back to -1.
	 */
	private int requestId = -1;
	private String keyword;
	private SearchAdapter adapter;

	/**
	 * The caller's extras Bundle is changed in place and becomes the arguments, so a null extras
	 * throws.
	 */
	public static SearchResultsFragment newInstance(String keyword,
			Bundle extras) {
		SearchResultsFragment fragment = new SearchResultsFragment();
		extras.putString("search.keyword", keyword);
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Without arguments keyword stays null, and onCreateLoader passes that null to LibraryLoader.
			keyword = args.getString("search.keyword");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the load once the activity exists; the results come back through onLoadFinished.
		LoaderManager.getInstance(this).initLoader(getRequestId(), null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so layout params from the XML root are not applied.
		View rootView = inflater.inflate(
				R.layout.search_list_view, null);
		listView = (ListView) rootView
				.findViewById(android.R.id.list);

		listView.setDivider(new ColorDrawable(0x22000000));
		listView.setDividerHeight(1);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// getRequestId runs before the reset below, so the id that was registered is the one
		// destroyed.
		LoaderManager.getInstance(this).destroyLoader(getRequestId());
		requestId = -1;
	}

	public int getRequestId() {
		// Seeded from the clock, nextInt yields 0 to 99999998, so a chosen id never equals the -1
		// sentinel. It is kept until onDestroy clears it.
		if (requestId == -1) {
			requestId = new Random(System.currentTimeMillis())
					.nextInt(99999999);
		}
		return requestId;
	}

	@Override
	public Loader<List<LibraryItem>> onCreateLoader(int id,
			Bundle args) {
		// args is ignored; the keyword field alone decides the query.
		return new LibraryLoader(getActivity(), keyword);
	}

	@Override
	public void onLoadFinished(Loader<List<LibraryItem>> loader,
			List<LibraryItem> items) {
		// A repeat delivery of the same list instance is ignored. Otherwise a new adapter goes
		// both to setListAdapter and directly to listView.
		if (results == items) {
			return;
		}

		results = items;

		adapter = new SearchAdapter(getActivity(), items);
		setListAdapter(adapter);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<LibraryItem>> loader) {
		// On reset an empty adapter replaces the old one, so the list no longer refers to the
		// released data.
		adapter = new SearchAdapter(getActivity(),
				new ArrayList<LibraryItem>());
		setListAdapter(adapter);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSearchSubmitted(String keyword) {
		// onCreateLoader reads keyword when it builds the LibraryLoader, so the new keyword is
		// stored before restartLoader.
		this.keyword = keyword;
		restartLoader();
	}

	public void restartLoader() {
		LoaderManager.getInstance(this).restartLoader(getRequestId(), null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		LibraryItem item = adapter.getItem(position);
		FragmentManager fm = null;
		FragmentTransaction ft = null;
		// Each result's type picks the action.
		switch (item.type) {
		case GROUP:
			break;
		case ARTIST:
			String artistId = item.artistId;
			String artistName = item.artist;
			fm = getParentFragmentManager();
			ft = fm
					.beginTransaction();

			// Replacing this fragment's own container id puts the artist screen in its place.
			// hide(this) and the "tag_subfragment" back-stack entry let Back restore the results.
			ft.replace(
					getId(),
					ArtistSongsFragment.newInstance(Long.parseLong(artistId), artistName));
			ft.addToBackStack("tag_subfragment");

			ft.hide(this);

			ft.commit();
			break;
		case ALBUM:
			String albumId = item.albumId;
			String albumName = item.album;
			fm = getParentFragmentManager();
			ft = fm
					.beginTransaction();

			// The item's id and album strings go to AlbumSongsFragment with no transition name.
			ft.replace(getId(), AlbumSongsFragment
					.newInstance(item.id, albumName, albumId, null));
			ft.addToBackStack("tag_subfragment");

			ft.hide(this);

			ft	.commit();
			break;
		case SONG:
			// The song is played as a one-element list starting at index 0.
			long[] list = { item.id };
			MusicUtils.playAll(getContext(), list, 0, false);
			break;
		}
	}

	@Override
	public void onPause() {
		// adapter is null until onLoadFinished or onLoaderReset has run. The popup and dialog it
		// opened are dismissed before super.onPause.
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
		super.onPause();
	}

}
