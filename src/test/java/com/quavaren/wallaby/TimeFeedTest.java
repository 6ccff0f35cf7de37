/*
 * Robolectric tests of the schedule feature: each one launches MainActivity through a PanelsHost
 * that serves a small XML schedule, then waits until the list or the current-show view is filled
 * before checking its rows. launchList builds the feature's JSON settings from shared tag mappings
 * plus the flags each test passes, so most tests differ only in those flags. Favourite and filter
 * buttons are pressed on the live views, and the adapter is read again afterwards because the
 * fragment may replace it. _host is closed after every test.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.android.volley.RequestQueue;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TimeFeedTest {
    /**
     * JSON fragment that leaves the value of output_format open. Each use appends a quoted
     * pattern, so the start tag is shown either as "HH:mm" times or, with "EEEE", as weekday names
     * such as Monday.
     */
    private static final String DATE = "\"input_format\": \"yyyy-MM-dd HH:mm\", \"output_format\": ";
    /**
     * Three shows out of time order, two on one day and one on the next, so both sorting and day
     * grouping show up. Sorted by start they run Breakfast 06:00, then Drive 16:00, then Late on
     * the following day.
     */
    private static final String SCHEDULE = "<schedule>"
            + "<show><title>Drive</title><start>2025-01-06 16:00</start><link>http://127.0.0.1/drive</link></show>"
            + "<show><title>Breakfast</title><start>2025-01-06 06:00</start><link>http://127.0.0.1/breakfast</link></show>"
            + "<show><title>Late</title><start>2025-01-07 22:00</start><link>http://127.0.0.1/late</link></show>"
            + "</schedule>";
    private final PanelsHost _host = new PanelsHost();

    @After
    public void tearDown() {
        _host.close();
    }

    /**
     * Serves the schedule and launches with title, link, start and day mapped from the show tags,
     * plus the caller's extra settings. It returns the fragment only once its adapter holds at
     * least one row, so callers always read a loaded list.
     */
    private ListFragment launchList(String settings) throws Exception {
        _host.serve("/schedule.xml", SCHEDULE);
        MainActivity activity = _host.launch(14, "{\"feed\": \"" + PanelsHost.url("/schedule.xml") + "\", \"item_name\": \"show\","
                + " \"title\": {\"tag\": \"title\"}, \"link\": {\"tag\": \"link\"}, \"start\": {\"tag\": \"start\", " + DATE
                + "\"HH:mm\"}, \"day\": {\"tag\": \"start\", " + DATE + "\"EEEE\"}, " + settings + "}", "[]");
        ListFragment fragment = (ListFragment) PanelsHost.content(activity);
        // The feed loads asynchronously, so without this wait the adapter would still be empty
        // when the assertions run.
        PanelsHost.waitFor(() -> !fragment.getListAdapter().isEmpty());
        return fragment;
    }

    /**
     * The cast only works for show rows; day header rows are read as TextViews instead.
     */
    private static String title(ListAdapter adapter, int position) {
        return ((TimeItem) adapter.getItem(position)).getTitle();
    }

    @Test
    public void scheduleIsListedInStartOrderWithDayHeaders() throws Exception {
        ListFragment fragment = launchList("\"show_days\": true");
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();

        // Two headers plus three shows give Monday, Breakfast, Drive, Tuesday, Late. So the
        // headers sit at positions 0 and 3, and the shows follow start order, not feed order.
        assertEquals(5, adapter.getCount());
        assertEquals("Monday", ((TextView) adapter.getView(0, null, list)).getText().toString());
        assertEquals("Breakfast", title(adapter, 1));
        assertEquals("Drive", title(adapter, 2));
        assertEquals("Tuesday", ((TextView) adapter.getView(3, null, list)).getText().toString());
        assertEquals("Late", title(adapter, 4));
    }

    @Test
    public void favouritedShowIsListedUnderFavourites() throws Exception {
        ListFragment fragment = launchList("\"favorite\": true");
        ListView list = fragment.getListView();

        // Without day headers the rows are Breakfast, Drive, Late, so position 1 is Drive.
        list.getAdapter().getView(1, null, list).findViewById(R.id.timeItemFavoriteButton).performClick();
        // The test relies on this button to switch to the favourites list, where only Drive should
        // remain.
        fragment.getView().findViewById(R.id.rssFeedButton3).performClick();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Drive", title(list.getAdapter(), 0));
    }

    @Test
    public void daysWithoutADayTagListTheShowsWithoutHeaders() throws Exception {
        // Same schedule, but with no day mapping and no link mapping. show_days therefore has
        // nothing to build headers from, and the three shows are listed alone in start order.
        _host.serve("/schedule.xml", SCHEDULE);
        MainActivity activity = _host.launch(14, "{\"feed\": \"" + PanelsHost.url("/schedule.xml") + "\", \"item_name\": \"show\","
                + " \"show_days\": true, \"title\": {\"tag\": \"title\"}, \"start\": {\"tag\": \"start\", " + DATE + "\"HH:mm\"}}", "[]");
        ListFragment fragment = (ListFragment) PanelsHost.content(activity);
        PanelsHost.waitFor(() -> !fragment.getListAdapter().isEmpty());
        ListAdapter adapter = fragment.getListAdapter();

        assertEquals(3, adapter.getCount());
        assertEquals("Breakfast", title(adapter, 0));
        assertEquals("Drive", title(adapter, 1));
        assertEquals("Late", title(adapter, 2));
    }

    @Test
    public void unfavouritedFirstShowOfADayLeavesTheOtherDaysRows() throws Exception {
        // The rows start as Monday, Breakfast, Drive, Tuesday, Late.
        ListFragment fragment = launchList("\"show_days\": true, \"favorite\": true");
        ListView list = fragment.getListView();
        for (int row : new int[] {4, 2, 1}) { // Late, Drive, Breakfast: favourites list the last one first
            list.getAdapter().getView(row, null, list).findViewById(R.id.timeItemFavoriteButton).performClick();
        }
        fragment.getView().findViewById(R.id.rssFeedButton3).performClick();
        // In the favourites list, position 1 is again Breakfast, the first show under Monday.
        // Unfavouriting it must drop only that row, leaving Monday with Drive and Tuesday with
        // Late: four rows in all.
        list.getAdapter().getView(1, null, list).findViewById(R.id.timeItemFavoriteButton).performClick(); // Breakfast
        ListAdapter adapter = list.getAdapter();

        assertEquals(4, adapter.getCount());
        assertEquals("Monday", ((TextView) adapter.getView(0, null, list)).getText().toString());
        assertEquals("Drive", title(adapter, 1));
        assertEquals("Tuesday", ((TextView) adapter.getView(2, null, list)).getText().toString());
        assertEquals("Late", title(adapter, 3));
    }

    @Test
    public void feedAnsweredAfterFavouritesAreShownLeavesThem() throws Exception {
        // Drive (row 1, no headers) is favourited. The list is then switched away and back while a
        // reload of the feed is in flight, and the reloaded feed must not replace the favourites
        // view.
        ListFragment fragment = launchList("\"favorite\": true");
        ListView list = fragment.getListView();
        list.getAdapter().getView(1, null, list).findViewById(R.id.timeItemFavoriteButton).performClick();
        // Set by the listener when a request for the schedule finishes. The listener is registered
        // only after the first load, so it reports the reload started by the All button.
        AtomicBoolean feedDone = new AtomicBoolean();
        ((VolleyProvider) fragment.getActivity()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("/schedule.xml")) {
                feedDone.set(true);
            }
        });

        View favourites = fragment.getView().findViewById(R.id.rssFeedButton3);
        favourites.performClick();
        fragment.getView().findViewById(R.id.rssFeedAllButton).performClick(); // loads the feed again
        favourites.performClick();
        // The assertions wait for the reload to finish, so a late feed has had its chance to
        // overwrite the favourites list.
        PanelsHost.waitFor(feedDone::get);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Drive", title(list.getAdapter(), 0));
    }

    @Test
    public void externalTapWithNoAppShowsAlert() throws Exception {
        // Nothing in this environment handles the row's link, so the tap must fall back to the
        // "alert" fragment in the child fragment manager.
        ListFragment fragment = launchList("\"content_display_type\": 2");
        ListView list = fragment.getListView();

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PanelsHost.waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("alert") != null);

        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("alert"));
    }

    @Test
    public void currentFragmentShowsTheShowOnNowOfDailySchedule() throws Exception {
        // Times of day only, with no date part, to match the daily flag below.
        String clock = "\"input_format\": \"HH:mm:ss\", \"output_format\": \"HH:mm\"";
        // "All day" runs from 00:00:00 to 23:59:59, so it is on at any clock time the test runs.
        // "Midnight" is on only within the last second, so the expected show is "All day".
        _host.serve("/daily.xml", "<schedule>"
                + "<show><title>All day</title><start>00:00:00</start><stop>23:59:59</stop></show>"
                + "<show><title>Midnight</title><start>23:59:59</start><stop>23:59:59</stop></show></schedule>");
        MainActivity activity = _host.launch(14, "{\"feed\": \"" + PanelsHost.url("/daily.xml") + "\", \"item_name\": \"show\","
                + " \"schedule_display_type\": 1, \"daily\": true, \"title\": {\"tag\": \"title\"},"
                + " \"start\": {\"tag\": \"start\", " + clock + "}, \"stop\": {\"tag\": \"stop\", " + clock + "}}", "[]");
        // Waits on the title text rather than an adapter, since the current-show view fills a
        // single item layout.
        View view = PanelsHost.content(activity).getView();
        TextView title = view.findViewById(R.id.timeItemTitle);
        PanelsHost.waitFor(() -> title.getText().length() > 0);

        assertEquals(TimeFeedCurrentFragment.class, PanelsHost.content(activity).getClass());
        assertEquals("All day", title.getText().toString());
        // Start and stop are each formatted with the HH:mm output pattern and joined by " - ".
        assertEquals("00:00 - 23:59", ((TextView) view.findViewById(R.id.timeItemDate)).getText().toString());
    }
}
