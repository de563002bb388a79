/*
 * Framework Fragment that hosts a RedirectWebView for a URL given through newInstance. The URL
 * travels in the arguments bundle and is read back in onCreateView. When the web view asks to
 * close, the fragment removes itself through its activity's fragment manager.
 */
package com.belbelix.androidsdk;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RedirectFragment extends Fragment {

    /**
     * Build through this method, so the URL sits in the arguments, which the framework keeps when
     * it recreates the fragment.
     */
    public static RedirectFragment newInstance(String url) {
        RedirectFragment fragment = new RedirectFragment();

        Bundle data = new Bundle();
        data.putString(ARG_URL, url);

        fragment.setArguments(data);
        return fragment;
    }

    private static final String ARG_URL = "ArgumentUrl";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stays "" if reading the arguments throws, and becomes null if the bundle has no URL key.
        // Unlike RedirectActivity, neither case is checked here before the web view is built.
        String url = "";
        try {
            url = getArguments().getString(ARG_URL);
        }
        catch (Exception e) {
            /* Possible NullPointer or Bundle unmarshalling exception */
        }

        RedirectWebView webView = new RedirectWebView(inflater.getContext(), url) {
            @Override
            void onNeedToClose() {
                closeMe();
            }
        };

        return webView;
    }

    /**
     * A detached fragment has no activity, and a commit after the state is saved throws. Both land
     * in the catch and are only logged, and the fragment then stays in place.
     */
    void closeMe() {
        try {
            getActivity().getFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
        }
        catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Could not remove RedirectFragment" , "RedirectFragment", e);
        }

    }
}
