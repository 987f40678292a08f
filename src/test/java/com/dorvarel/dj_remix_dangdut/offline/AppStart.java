/*
 * Drives a real start of the app under Robolectric. It resolves whichever activity the manifest
 * marks as launcher, taps the first row of its list, then builds the activity that tap asked for,
 * because Robolectric only records started intents. It waits until that screen's RecyclerView has
 * rows, prints the visible view tree, and saves a PNG of the window drawn with native graphics.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (README: mvn test -Dtest=AppStart): launches the manifest's
 * launcher, opens the first audio list from it, lets the list arrive, prints what the screen
 * shows and writes target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving through the package manager keeps the test on the manifest's launcher rather
		// than on a fixed class.
		String launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		Activity home = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
		ListView list = (ListView)home.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The intent recorded by the shadow supplies both the class to build and the extras that
		// the list screen is started with.
		Intent open = shadowOf(home).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
		RecyclerView rows = (RecyclerView)screen.findViewById(R.id.recycler);
		Host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);

		System.out.println("Screen: " + screen.getClass().getSimpleName() + ", title: " + screen.getTitle());
		print(screen.getWindow().getDecorView(), "");
		View root = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; at xhdpi, 2 px per dp, the 360 dp width
		// gives 720 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-screenshot.png");
	}

	private static void print(View view, String indent) {
		// Returning here skips the whole subtree, so the children of a hidden view are never
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own resource package, are given an entry
		// name; framework ids and generated ids print with an empty name.
		String name = view.getId() > 0 && view.getId() >> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + ((TextView)view).getText());
		}
		else if (view.isClickable() || !name.isEmpty()) {
			// Views that are not text are printed only when they are clickable or named, which
			// keeps plain containers out while their children are still visited.
			System.out.println(indent + view.getClass().getSimpleName() + " " + name);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
			}
		}
	}
}
