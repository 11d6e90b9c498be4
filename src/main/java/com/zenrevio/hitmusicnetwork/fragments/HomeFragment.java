/*
 * Shows the home menu and hands each button tap to the hosting HomeActivity, which performs the
 * navigation.
 */
package com.zenrevio.hitmusicnetwork.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrevio.hitmusicnetwork.HomeActivity;
import com.zenrevio.hitmusicnetwork.R;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The cast makes HomeActivity the required host; any other activity throws
        // ClassCastException as the view is created.
        HomeActivity home = (HomeActivity) requireActivity();
        // The listeners capture this activity reference, so taps go to the activity that created
        // this view.
        view.findViewById(R.id.btn_listen_now).setOnClickListener(v -> home.FireListennow());
        view.findViewById(R.id.btn_website).setOnClickListener(v -> home.FireWebSite());
        view.findViewById(R.id.btn_facebook).setOnClickListener(v -> home.FireWebSite_Facebook());
        view.findViewById(R.id.btn_twitter).setOnClickListener(v -> home.FireWebSite_Twitter());
        view.findViewById(R.id.btn_contact).setOnClickListener(v -> home.FireContact());
        return view;
    }
}
