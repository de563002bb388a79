package com.belbelix.example;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.BelbelixCustomListener;
import com.belbelix.androidsdk.BelbelixInstreamListener;
import com.belbelix.androidsdk.BelbelixInterstitialListener;
import com.belbelix.androidsdk.custom.BelbelixCustom;
import com.belbelix.androidsdk.custom.CustomAdItem;
import com.belbelix.androidsdk.instream.BelbelixInstream;
import com.belbelix.androidsdk.interstitial.BelbelixInterstitial;
import com.belbelix.stubs.AdServer;

import java.util.ArrayList;
import java.util.List;

/**
 * An example app: it does the host's part (the stand-in ad server, the device's ANDROID_ID), starts
 * the SDK, and shows an interstitial, a custom ad and an in-stream list, printing what each
 * listener receives.
 */
public class ExampleActivity extends Activity {

    private static final String PLACEMENT = "main";

    private AdServer mAdServer;
    /**
     * The custom ad fills this top row; ExampleRun clicks it as the first child of the layout.
     */
    private TextView mCustomAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The port comes from the system property belbelix.adserver.port, else 0, which takes
            // any free port, so the URL is only known after the start.
            mAdServer = AdServer.start(Integer.getInteger(AdServer.PORT_PROPERTY, 0));
        } catch (Exception e) {
            // onCreate cannot throw checked exceptions, so a failed start is rethrown unchecked
            // and the activity is not created.
            throw new IllegalStateException("Could not start the stand-in ad server", e);
        }
        System.setProperty("belbelix.adserver.url", mAdServer.getUrl());
        // A device always has an ANDROID_ID; Robolectric's device gets one here.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Belbelix.initWithKey(this, "example-api-key");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mCustomAdView = new TextView(this);
        // 120 is in pixels, not dp, so the row's size on screen changes with density.
        layout.addView(mCustomAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        ListView list = new ListView(this);
        // A height of 0 with weight 1 gives the list all the height left below the 120-pixel row.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        BelbelixCustom custom = new BelbelixCustom();
        custom.setAdListener(new Printer("custom") {
            @Override
            public void adDidLoad(CustomAdItem item) {
                super.adDidLoad(item);
                mCustomAdView.setText(item.getHeadline() + ": " + item.getSubHeadline() + " [" + item.getCTAText() + "]");
                // Wrapping the icon with the activity's resources scales it for density; it is
                // drawn left of the text at its own size.
                mCustomAdView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), item.getIcon()), null, null, null);
                // A tap is handed to the ad item; ExampleRun performs this click and then reads
                // the activity that was started.
                mCustomAdView.setOnClickListener(view -> item.handleClick());
                item.bindView(mCustomAdView);
            }
        });
        custom.loadAdForPlacement(this, PLACEMENT);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            rows.add("Row " + i);
        }
        BelbelixInstream instream = new BelbelixInstream(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        instream.setLayout(R.layout.ad_cell, R.id.ad_container, R.id.ad_headline, R.id.ad_image, R.id.ad_action);
        instream.setFrequency(1, 3);
        instream.setAdListener(new Printer("in-stream"));
        list.setAdapter(instream);
        instream.loadAdForPlacement(this, PLACEMENT);

        BelbelixInterstitial interstitial = new BelbelixInterstitial();
        interstitial.setAdListener(new Printer("interstitial"));
        interstitial.showAd(this, PLACEMENT);
    }

    @Override
    protected void onDestroy() {
        // Each onCreate starts a new server, so stopping it here frees its port when the activity
        // goes.
        mAdServer.stop();
        super.onDestroy();
    }

    /**
     * Prints each event a listener receives, after the name of its format.
     */
    private static class Printer implements BelbelixInterstitialListener, BelbelixCustomListener, BelbelixInstreamListener {
        private final String mFormat;

        Printer(String format) {
            mFormat = format;
        }

        private void print(String event) {
            System.out.println(mFormat + ": " + event);
        }

        /**
         * One Printer type implements all three listener interfaces, so a single method may answer
         * a callback of more than one of them.
         */
        public void adDidLoad() { print("adDidLoad"); }
        public void adDidLoad(CustomAdItem item) { print("adDidLoad " + item.getHeadline()); }
        public void adDidNotLoad(String message) { print("adDidNotLoad " + message); }
        /**
         * getMessage may be null, which is printed as the word null.
         */
        public void adDidFailToLoad(Exception exception) { print("adDidFailToLoad " + exception.getMessage()); }
        public void userWillLeaveApp() { print("userWillLeaveApp"); }
        public void onAdImpression(String message) { print("onAdImpression " + message); }
        public void onAdClick(String message) { print("onAdClick " + message); }
        public void adWillAppear() { print("adWillAppear"); }
        public void adDidAppear() { print("adDidAppear"); }
        public void adWillDisappear() { print("adWillDisappear"); }
        public void adDidDisappear() { print("adDidDisappear"); }
    }
}
