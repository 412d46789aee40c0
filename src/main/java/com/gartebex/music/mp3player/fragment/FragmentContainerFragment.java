/*
 * Base list fragment that routes a search query into the container slot this fragment occupies. If
 * that slot already holds a SearchResultsFragment, the query is forwarded to it; otherwise earlier
 * search entries are popped and a new results fragment replaces this one on the back stack. The
 * lifecycle overrides only call through to super.
 */
package com.gartebex.music.mp3player.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.gartebex.music.mp3player.OnSubFragmentListener;

public abstract class FragmentContainerFragment extends ListFragment implements OnSubFragmentListener {

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    public abstract void onSearchSubmitted(String query);

    @Override public void openSubFragment(String query) {
        // Looks up whichever fragment currently occupies the container this fragment lives in.
        Fragment f = getParentFragmentManager().findFragmentById(getId());
        if (f instanceof SearchResultsFragment) {
            ((SearchResultsFragment) f).onSearchSubmitted(query);
        } else {
            Bundle bundle = new Bundle();
            // POP_BACK_STACK_INCLUSIVE also removes the named entry itself, so repeated searches
            // leave at most one search entry on the stack.
            getParentFragmentManager().popBackStack("tag_subfragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            androidx.fragment.app.FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.setReorderingAllowed(true);
            transaction.replace(getId(), SearchResultsFragment.newInstance(query, bundle));
            // Pressing back reverses this transaction, which removes the results and shows this
            // hidden fragment again.
            transaction.addToBackStack("tag_subfragment");
            transaction.hide(this);
            transaction.commit();
        }
    }
}
