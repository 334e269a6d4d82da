/*
 * Final welcome page, where the user picks a GPA calculation scale from a spinner and sees that
 * scale's panel. Each spinner position matches a child of the viewFlipper frame, and choosing a
 * new position animates the current panel out and the new one in. getStarted saves the chosen
 * scale to default shared preferences, marks setup as done and opens MainActivity.
 */
package com.zalrolix.gpacalculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

public class WelcomeScreen4Fragment extends Fragment {
    private SharedPreferences preferences;

    private FrameLayout viewFlipper;
    private Spinner calculationScale;
    /**
     * Spinner position of the panel on screen. It starts at 0, so child 0 is taken as visible at
     * first, and it changes only when an out-animation ends.
     */
    private int selectedScale = 0;

    public WelcomeScreen4Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_screen_4, container, false);

        calculationScale = view.findViewById(R.id.calculationScale);
        viewFlipper = view.findViewById(R.id.viewFlipper);
        CustomScaleTable scaleTable = view.findViewById(R.id.scaleTable);
        final ScrollView scrollView = view.findViewById(R.id.scrollView);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.view_flipper_in);
        final Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.view_flipper_out);

        scaleTable.setScrollView(scrollView);

        calculationScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                // Reselecting the position already shown does nothing.
                if (position != selectedScale) {

                    out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The old panel is hidden and selectedScale moved only after the old
                            // panel has animated out, so the index still points at the outgoing
                            // child while the animation plays.
                            viewFlipper.getChildAt(selectedScale).setVisibility(View.GONE);
                            selectedScale = position;
                        }
                    });

                    viewFlipper.getChildAt(selectedScale).startAnimation(out);
                    viewFlipper.getChildAt(position).setVisibility(View.VISIBLE);
                    viewFlipper.getChildAt(position).startAnimation(in);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The listener is set first, so restoring a saved scale can drive the same panel swap; "3"
        // becomes position 2.
        calculationScale.setSelection(Integer.parseInt(preferences.getString("calculation_scale", "1")) - 1);

        return view;
    }

    public void getStarted() {
        // Spinner positions are 0-based and stored scales are 1-based, so position 0 becomes scale
        // 1.
        int calculationScale = this.calculationScale.getSelectedItemPosition() + 1;

        // The database scale is updated only when a scale was already saved and differs from the
        // choice, so a first setup with no saved key skips it. This comparison must run before the
        // new value is written below.
        if (preferences.contains("calculation_scale")
                && !preferences.getString("calculation_scale", "1").equals(String.valueOf(calculationScale)))
            new DatabaseHelper(getActivity()).updateGPAScale();

        // Clearing first_time makes SplashActivity skip the welcome screens on later launches.
        preferences.edit().putBoolean("first_time", false).apply();
        preferences.edit().putString("calculation_scale", String.valueOf(calculationScale)).apply();

        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
}
