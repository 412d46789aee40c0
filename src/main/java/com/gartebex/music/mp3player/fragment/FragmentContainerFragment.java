package com.gartebex.music.mp3player.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.t;

import com.gartebex.music.mp3player.OnSubFragmentListener;

public class FragmentContainerFragment extends t implements OnSubFragmentListener {

    @Override public void E0(Bundle savedInstanceState) {
        super.E0(savedInstanceState);
    }

    @Override public void c0(Bundle savedInstanceState) {
        super.c0(savedInstanceState);
    }

    @Override public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);
    }

    @Override public void n0() {
        super.n0();
    }

    @Override public void openSubFragment(String query) {
        Fragment f = z().c(B());
        // Reuses a SearchResultsFragment that is already shown for a new query, rather than
        // stacking another one.
        if (f instanceof SearchResultsFragment) {
            ((SearchResultsFragment) f).setQuery(query);
        } else {
            // Otherwise a fresh search fragment goes into the container under the back-stack name
            // "tag_subfragment".
            Bundle bundle = new Bundle();
            z().i("tag_subfragment", 1);
            androidx.fragment.app.o transaction = z().a();
            transaction.q(true);
            transaction.o(B(), SearchResultsFragment.newInstance(query, bundle));
            transaction.f("tag_subfragment");
            transaction.n(this);
            transaction.h();
        }
    }
}
