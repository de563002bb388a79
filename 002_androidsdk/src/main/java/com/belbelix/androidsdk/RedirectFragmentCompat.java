/*
 * Shows a RedirectWebView inside a support-library fragment. newInstance stores the URL and the
 * tracker map in the fragment's argument bundle. onCreateView reads them back and builds the web
 * view. When the view asks to close, the fragment removes itself through the activity's fragment
 * manager.
 */
package com.belbelix.androidsdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.HashMap;
import java.util.List;

public class RedirectFragmentCompat extends Fragment {
    private static final String EXTRA_URL = "URL";
    private static final String EXTRA_URL_TRACKERS = "urlTrackers";

    /**
     * The tracker map is stored as a Serializable, so it stays with the arguments when the
     * fragment is recreated.
     */
    public static RedirectFragmentCompat newInstance(String url, HashMap<String, List<String>> keywordTrackers) {
        RedirectFragmentCompat fragment = new RedirectFragmentCompat();
        Bundle data = new Bundle();
        data.putString(EXTRA_URL, url);
        data.putSerializable(EXTRA_URL_TRACKERS, keywordTrackers);
        fragment.setArguments(data);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = "";
        HashMap<String, List<String>> keywordTrackers = null;
        // Any failure while unpacking is ignored. If there are no arguments, url stays "" and
        // keywordTrackers stays null, and the web view is still built with these values.
        try {
            Bundle arguments = getArguments();
            url = arguments.getString(EXTRA_URL);
            keywordTrackers = (HashMap<String, List<String>>) arguments.getSerializable(EXTRA_URL_TRACKERS);
        } catch (Exception e) {
            // do nothing
        }

        // The anonymous subclass maps the view's close request to removing this fragment.
        RedirectWebView webView = new RedirectWebView(inflater.getContext(), url, keywordTrackers) {
            @Override
            void onNeedToClose() {
                closeMe();
            }
        };
        return webView;
    }

    void closeMe() {
        try {
            // If the fragment is already detached, getActivity() returns null. The resulting
            // exception is logged instead of crashing.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Could not remove RedirectFragmentCompat", e);
        }
    }
}
