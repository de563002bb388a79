/*
 * Tests BelbelixInstream as a list adapter wrapping the app's ArrayAdapter. After a load it puts
 * ad rows among the app's rows by setFrequency(start, repeat), maps positions back to the app's
 * rows for getItem and getItemId, and renders each ad in the layout given to setLayout. renderAll
 * walks every position in order, rendering each before reading its view type, where 0 marks an ad.
 * The first test follows one ad cell from its loading spinner to its styled, tracked state and its
 * collapse after a click.
 */
package com.belbelix.androidsdk.instream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.SdkHost;
import com.belbelix.example.R;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BelbelixInstreamTest extends SdkHost {

    private ListView list;
    private BelbelixInstream instream;

    @Before
    public void wrapTheAppsAdapter() {
        Belbelix.initWithKey(activity, API_KEY);
        list = new ListView(activity);
        activity.setContentView(list);
    }

    private void wrap(int rows) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            items.add("item " + i);
        }
        instream = new BelbelixInstream(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        // The layout and the ids where container, headline, image and action go; the lookups below
        // use the same ids.
        instream.setLayout(R.layout.ad_cell, R.id.ad_container, R.id.ad_headline, R.id.ad_image, R.id.ad_action);
        instream.setAdListener(events);
    }

    private View row(int position) {
        // A ListView holds children only for visible rows, so the position is shifted by the first
        // visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void adsFillTheListCountTheirImpressionAndCollapseOnAClick() throws Exception {
        wrap(20);
        // Start 1, repeat 3: ads at 1 and 5, four positions apart, with three content rows
        // between.
        instream.setFrequency(1, 3);
        final View[] firstRender = new View[1];
        Events heard = new Events() {
            @Override
            public void adDidLoad() {
                // Rendered inside the load callback, before the ad's image can arrive, to catch
                // the cell in its loading state.
                firstRender[0] = instream.getView(1, null, list);
                super.adDidLoad();
            }
        };
        instream.setAdListener(heard);
        list.setAdapter(instream);
        instream.loadAdForPlacement(activity, "main");
        waitFor(() -> firstRender[0] != null);

        ImageView loading = firstRender[0].findViewById(R.id.ad_image);
        ViewGroup cell = (ViewGroup) loading.getParent();
        // The spinner is the first child of the view group just before the image in the cell.
        View spinner = ((ViewGroup) cell.getChildAt(cell.indexOfChild(loading) - 1)).getChildAt(0);
        assertTrue(spinner instanceof ProgressBar);

        // The cell is ready once its image view holds a drawable.
        waitFor(() -> {
            ImageView image = row(1).findViewById(R.id.ad_image);
            return image != null && image.getDrawable() != null;
        });
        // Ad rows at 1 and 5 (view type 0); content rows map back to the app's rows.
        assertEquals(Arrays.asList(1, 0, 1, 1, 1, 0), Arrays.asList(instream.getItemViewType(0), instream.getItemViewType(1),
                instream.getItemViewType(2), instream.getItemViewType(3), instream.getItemViewType(4), instream.getItemViewType(5)));
        // One ad precedes positions 2 and 4, so they give items 1 and 3; two precede 6, so it
        // gives item 4.
        assertEquals(Arrays.asList("item 0", "item 1", "item 3", "item 4"),
                Arrays.asList(instream.getItem(0), instream.getItem(2), instream.getItem(4), instream.getItem(6)));
        View ad = row(1);
        TextView headline = ad.findViewById(R.id.ad_headline);
        Button action = ad.findViewById(R.id.ad_action);
        assertEquals("Fresh coffee every morning", headline.getText().toString());
        assertEquals(Color.parseColor("#222222"), headline.getCurrentTextColor());
        assertEquals("Order", action.getText().toString());
        assertEquals(Color.parseColor("#FFFFFF"), action.getCurrentTextColor());
        assertEquals(Color.parseColor("#FF8800"), ((ColorDrawable) action.getBackground()).getColor());
        assertEquals(Color.parseColor("#F4F4F4"),
                ((GradientDrawable) ad.findViewById(R.id.ad_container).getBackground()).getColor().getDefaultColor());
        assertEquals(64, ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.ad_image)).getDrawable()).getBitmap().getWidth());

        // The first ad's tracker, for the row at 1.
        waitFor(() -> server.getImpressions().stream().anyMatch(path -> path.endsWith("/0")));

        action.performClick();
        // This format's listener hears no impression or click event, only the load and leaving the
        // app.
        assertEquals(Arrays.asList("adDidLoad", "userWillLeaveApp"), heard.heard);
        assertBrowserOpened("https://coffee.example/order");
        // The clicked ad's row collapses to GONE some time after the click, hence the wait.
        waitFor(() -> row(1).getVisibility() == View.GONE);
    }

    /** Renders every row in order, as a list does, and names each: "ad" or the app's item. */
    private List<Object> renderAll() {
        List<Object> rows = new ArrayList<>();
        for (int position = 0; position < instream.getCount(); position++) {
            // Each row is rendered before it is named, as a list would.
            instream.getView(position, null, list);
            rows.add(instream.getItemViewType(position) == 0 ? "ad" : instream.getItem(position));
        }
        return rows;
    }

    private void load() throws Exception {
        instream.loadAdForPlacement(activity, "main");
        waitFor(() -> events.heard.contains("adDidLoad"));
    }

    @Test
    public void adsStandFromTheStartEveryRepeatPlusOneRowsButNeverLast() throws Exception {
        wrap(6);
        instream.setFrequency(2, 1);
        // Before the load there are no ad rows.
        assertEquals(Arrays.asList("item 0", "item 1", "item 2", "item 3", "item 4", "item 5"), renderAll());
        load();

        // Start 2, repeat 1: ads at 2, 4 and 6; the next, 8, would be the last row, so item 5
        // stays there.
        assertEquals(Arrays.asList("item 0", "item 1", "ad", "item 2", "ad", "item 3", "ad", "item 4", "item 5"), renderAll());
        assertEquals(9, instream.getCount());
        // Three ads precede position 7, so its id is the app's row 7 - 3 = 4.
        assertEquals(4, instream.getItemId(7));
    }

    @Test
    public void onceTheFiveAdsAreBoundFurtherSlotsAreContentRows() throws Exception {
        wrap(8);
        instream.setFrequency(0, 1);
        load();

        // Start 0, repeat 1: ads at 0, 2, 4, 6 and 8; after the fifth the pattern ends and items 5
        // to 7 follow, giving 8 + 5 = 13 rows.
        assertEquals(Arrays.asList("ad", "item 0", "ad", "item 1", "ad", "item 2", "ad", "item 3", "ad", "item 4",
                "item 5", "item 6", "item 7"), renderAll());
    }

    @Test
    public void aNegativeStartOrARepeatBelowOneIsRefused() throws Exception {
        wrap(3);
        instream.setFrequency(-2, 1);
        instream.setFrequency(1, 0);
        load();

        // Both calls were refused, and the setting in effect still puts an ad at 1 and none at 3,
        // the last row.
        assertEquals(Arrays.asList("item 0", "ad", "item 1", "item 2"), renderAll());
    }
}
