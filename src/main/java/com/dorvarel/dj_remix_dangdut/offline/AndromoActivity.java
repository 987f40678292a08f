/*
 * Gives every screen the same startup: onCreate calls the subclass's setContentView() first, then,
 * when isToolbarEnabled(), makes R.id.toolbar the action bar and shows Up only if
 * ReachabilityChecker.findParent finds a parent. onPostCreate then passes the theme's primary
 * colour and its contrast colour to onToolbarSwatchReady. Selecting Up resolves the same parent
 * again, starts it and finishes this screen. The remaining methods are hooks with defaults that
 * subclasses override.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout from setContentView(), the toolbar as app bar, Up to the
 * first reachable parent named in getParentClassNamesArray(), and hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Subclasses inflate their layout here; onCreate calls it before looking up R.id.toolbar, so
	 * the toolbar has to be part of that layout.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps the default action bar, and no Up arrow is set.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The swatch is handed over once the screen's own onCreate has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			int toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
			onToolbarSwatchReady(toolbarColor, ThemeUtils.getContrastColor(toolbarColor));
		}
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * This has an extra inflater and flag, so the framework never calls it as a callback; it
	 * returns showMenu whatever the superclass returned.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// When no parent is found the event falls through to the superclass, so Up is not
			// handled here.
			String parent = ReachabilityChecker.findParent(this);
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				// CLEAR_TOP removes the screens above an existing parent instance and SINGLE_TOP
				// reuses that instance instead of creating a new one; finish() then drops this
				// screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The app's home by default: the parent every screen's Up goes to.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable() {
		return ReachabilityChecker.findParent(this) != null;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void onToolbarSwatchReady(int bkgrdColor, int titleColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	/**
	 * A parent is reachable when it is a screen of this app declared in the manifest, other than
	 * the screen itself.
	 */
	public static class ReachabilityChecker {

		/**
		 * The style argument is ignored, so the answer is always the same as findParent's.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return findParent(activity) != null;
		}

		static String findParent(AndromoActivity activity) {
			for (String name : activity.getParentClassNamesArray()) {
				// Skipping the screen's own class keeps a screen that is listed in the array from
				// naming itself as its parent.
				if (name.equals(activity.getClass().getName())) continue;
				try {
					// getActivityInfo throws NameNotFoundException for a class the manifest does
					// not declare, so the first declared name in array order wins.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// Not declared: try the next one
				}
			}
			return null;
		}
	}
}
