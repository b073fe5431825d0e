/*
 * Fragment that only inflates the pw_webview_fragment layout and returns it, with no state or
 * content loading of its own.
 */
package com.fendavan.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendavan.bow.R;

public class PWWebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.pw_webview_fragment, container, false);
    }
}
