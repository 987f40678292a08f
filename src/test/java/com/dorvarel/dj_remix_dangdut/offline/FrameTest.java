/*
 * Checks the screens under Robolectric. It covers home opening the
 * Audioplayer_1590155280_11b42aaec4 screen, that screen's toolbar, menu and tint colours, and its
 * rows with their highlight and long-press menu. It also covers how ColumnGridLayoutManager picks
 * a span count from the RecyclerView's width. Every player is given a 2000 ms media duration, and
 * open waits for the list's four rows, so each screen test starts from a loaded screen.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	@Before
	public void setUp() {
		Host.start();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	private static Audioplayer_1590155280_11b42aaec4 open(Intent intent) {
		Audioplayer_1590155280_11b42aaec4 screen = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class, intent).setup().get();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// The wait ends only when an adapter exists and has exactly four rows.
		Host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
		return screen;
	}

	private static int background(View view) {
		// Works only for plain colour backgrounds; any other drawable fails the cast.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	// Home opens the first list; it has its layout, toolbar, title, menu and swatch colours; Up returns home
	@Test
	public void homeOpensListWithToolbarMenuColoursAndUp() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home shows no Up arrow: the DISPLAY_HOME_AS_UP bit is clear.
		assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		ListView list = home.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Audioplayer_1590155280_11b42aaec4.class.getName(), opened.getComponent().getClassName());

		Audioplayer_1590155280_11b42aaec4 screen = open(opened);
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertEquals("DJ Remix Dangdut", toolbar.getTitle().toString());
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		Menu menu = toolbar.getMenu();
		assertNotNull(menu.findItem(R.id.share));
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);

		int primary = ThemeUtils.getAttributeColor(screen, R.attr.colorPrimary);
		assertEquals(primary, background(screen.findViewById(R.id.music_controls)));
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
		PorterDuffColorFilter inactive = (PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
		// Shuffle is tinted with ThemeUtils.getInactiveColor of primary and white, and that tint
		// must not equal the plain white tint on play.
		assertEquals(new PorterDuffColorFilter(ThemeUtils.getInactiveColor(primary, Color.WHITE), PorterDuff.Mode.SRC_IN), inactive);
		assertNotEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), inactive);

		// Up both starts HomeActivity and finishes the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	// Rows show title and description, a tap plays and marks the row, a long press gets the screen's menu
	@Test
	public void rowsShowItemsMarkCurrentAndOfferContextMenu() {
		Audioplayer_1590155280_11b42aaec4 screen = open(null);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		View row0 = recycler.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Dangdut Tone 1", ((TextView) row0.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A short test tone (A4)", ((TextView) row0.findViewById(R.id.description_text)).getText().toString());

		// Tapping row 1 plays it. That row then takes the theme's colorControlHighlight, while row
		// 0 stays transparent.
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		Host.runUntil(() -> Host.service(AudioService.class).isPlaying());
		int highlight = ThemeUtils.getAttributeColor(screen, R.attr.colorControlHighlight);
		assertEquals(highlight, background(recycler.findViewHolderForAdapterPosition(1).itemView));
		assertEquals(Color.TRANSPARENT, background(recycler.findViewHolderForAdapterPosition(0).itemView));

		// The menu's title is the row's title, followed by its entries in order.
		assertEquals("[Dangdut Tone 1, Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]", contextMenu(row0));
		// A device with no phone type loses the ringtone entry, and the other entries keep their
		// order.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("[Dangdut Tone 1, Track info, Set as notification sound, Set as alarm sound, Share]", contextMenu(row0));
	}

	private static String contextMenu(View row) {
		// Idling the main looper lets the long press show its dialog. The result lists the dialog
		// title first, then each entry.
		assertTrue(row.performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		List<String> titles = new ArrayList<>();
		titles.add(String.valueOf(shadowOf(dialog).getTitle()));
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			titles.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		dialog.dismiss();
		return titles.toString();
	}

	// The span count follows the target column width on a tablet, never going below the given count
	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void tabletSpanCountFollowsColumnWidth() {
		// On a 1280 dp wide mdpi tablet, a 2000 px width gives 3 columns, and 1000 px keeps the
		// given 2.
		assertEquals(3, spanCountAtWidth(2, 2000));
		assertEquals(2, spanCountAtWidth(2, 1000));
	}

	@Test
	public void phoneSpanCountStays() {
		// At the default phone size, the same 2000 px width still gives the given 2.
		assertEquals(2, spanCountAtWidth(2, 2000));
	}

	private static int spanCountAtWidth(int spanCount, int width) {
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		// Laying out gives the bare RecyclerView its width without attaching the manager;
		// recyclerRef is set by hand so the manager can read that width.
		recycler.layout(0, 0, width, 100);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recycler.getContext(), spanCount);
		manager.recyclerRef = new WeakReference<>(recycler);
		return manager.getAdjustedSpanCount(spanCount);
	}

	// Attached before it has a width, the RecyclerView adjusts once laid out, then the listener is gone
	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void recyclerWithoutWidthAdjustsOnceLaidOut() {
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		activity.setContentView(recycler, new FrameLayout.LayoutParams(2000, 100));
		// Before the first layout there is no width yet, so the given count of 2 stands.
		assertEquals(2, manager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		// Once the main looper runs the layout, the 2000 px width raises the count to 3.
		assertEquals(3, manager.getSpanCount());
		recycler.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, manager.getSpanCount());
	}
}
