package com.gartebex.music.mp3player;

/**
 * Implemented by a fragment that can show a search for the query typed in the main screen.
 */
public interface OnSubFragmentListener {
    void openSubFragment(String query);
}
