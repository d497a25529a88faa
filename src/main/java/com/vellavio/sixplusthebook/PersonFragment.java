/*
 * Base fragment for person screens. It holds a PersonListener and a contentView that are shown or
 * hidden by network state each time the options menu is prepared. When recreated inside
 * MainActivity, it reattaches the listener by looking up the fragment tagged "person".
 */
package com.vellavio.sixplusthebook;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.helper.OfflineSyncManager;

public class PersonFragment extends Fragment {
    public interface PersonListener {
        void onPersonReady();
    }

    protected PersonListener listener = null;
    /**
     * Shown only while offline and hidden when the network is available. While it is null,
     * onPrepareOptionsMenu changes nothing.
     */
    protected View contentView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only after recreation; on first creation the listener comes through setListener. The
        // fragment tagged "person" must be a PersonHostFragment, or the cast throws.
        if (savedInstanceState != null) {
            if (getActivity() instanceof MainActivity) {
                // Get listener in MainActivity
                FragmentManager fragmentManager = getParentFragmentManager();
                PersonHostFragment listener = (PersonHostFragment) fragmentManager.findFragmentByTag("person");
                if (listener != null) {
                    setListener(listener);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Detect network availability
        if (contentView != null) {
            boolean hasNetwork = OfflineSyncManager.isNetworkAvailable();
            contentView.setVisibility((hasNetwork) ? View.GONE : View.VISIBLE);

            // Show the first menu item only when online
            if (menu.size() > 0) {
                // Only the first menu item is toggled: visible online, hidden offline. An empty
                // menu is left alone.
                MenuItem saveItem = menu.getItem(0);
                saveItem.setVisible(hasNetwork ? true : false);
            }
        }
    }

    public void setListener(PersonListener listener) {
        this.listener = listener;
    }
}
