/*
 * Shows the first welcome page. onCreateView inflates a fixed layout without attaching it to the
 * container, and the fragment keeps no state or listeners of its own.
 */
package com.zalrolix.gpacalculator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WelcomeScreen1Fragment extends Fragment {


    public WelcomeScreen1Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_screen_1, container, false);
    }

}
