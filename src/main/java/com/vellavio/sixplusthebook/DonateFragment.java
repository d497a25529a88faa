/*
 * Shows the donate layout under a toolbar with an empty options menu; the toolbar's home icon
 * hands control back through the inherited listener's onPersonReady.
 */
package com.vellavio.sixplusthebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.helper.AppUtils;

/**
 * The donate page of the person drawer: how to support the book.
 */
public class DonateFragment extends PersonFragment {

    public DonateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_donate, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.menu, R.string.nav_donate);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected below to be called.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu, so this page shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's navigation icon; with no listener the event falls
        // through to super.
        if (item.getItemId() == android.R.id.home && listener != null) {
            listener.onPersonReady();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
