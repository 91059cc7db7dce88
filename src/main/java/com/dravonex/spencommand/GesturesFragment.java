/*
 * Fragment that shows the fragment_gestures layout and, when attached, reports its section number
 * to the host activity.
 */
package com.dravonex.spencommand;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class GesturesFragment extends Fragment {
    @Override
    public final void onAttach(Activity activity) {
        // The host must be a MainActivity and the arguments must hold "section_number"; otherwise
        // this cast or lookup throws.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Passing false leaves attaching the returned view to the fragment system rather than
        // adding it to viewGroup here.
        return layoutInflater.inflate(R.layout.fragment_gestures, viewGroup, false);
    }
}
