/*
 * Extends a drawer toggle so that opening and closing the drawer switches the activity title
 * between two strings, rebuilds the options menu and notifies an optional listener. onDrawerOpened
 * and onDrawerClosed feed onDrawerStateChanged, which records the open state that isOpened and the
 * title setters rely on. show, hide, enable and disable drive the DrawerLayout directly. disable
 * locks the drawer closed and, for a left drawer, turns off the action bar's home button.
 */
package com.briravex.utilities;

import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

public class SideBarEventsCapturer extends ActionBarDrawerToggle {
  private final AppCompatActivity iActivity;
	private String iOpenedTitle, iClosedTitle;
	private OnSideBarStateChangedListener iStateChangedListener;
	private boolean iOpened;
	private final DrawerLayout iDrawerLayout;
	/**
	 * Side opened by show, and the only side for which enable and disable change the action bar's
	 * home button; defaults to Gravity.LEFT.
	 */
	private int iGravity;
	
	public static interface OnSideBarStateChangedListener {
		void onSideBarStateChanged(boolean opened);
	}
	
	public SideBarEventsCapturer(AppCompatActivity activity, final DrawerLayout drawerLayout, int openedTitle, int closedTitle, OnSideBarStateChangedListener listener) {
	    super(activity, drawerLayout, openedTitle, closedTitle);
	    iOpened = false;
	    iGravity = Gravity.LEFT;
	    iActivity = activity;
	    iOpenedTitle = activity.getString(openedTitle);
	    iClosedTitle = activity.getString(closedTitle);
	    iDrawerLayout = drawerLayout;
	    iStateChangedListener = listener;
	}

	public SideBarEventsCapturer(AppCompatActivity activity, final DrawerLayout drawerLayout, int openedTitle, int closedTitle, OnSideBarStateChangedListener listener, int gravity){
    this(activity, drawerLayout, openedTitle, closedTitle, listener);
	  iGravity = gravity;
	}
	
	/**
	 * Title and menu updates are skipped once the activity is finishing, while the listener and
	 * syncState still run.
	 */
	private void onDrawerStateChanged(boolean opened) {
		iOpened = opened;
		if ((iActivity != null) && (iActivity.isFinishing() == false)) {
			iActivity.setTitle(iOpened ? iOpenedTitle : iClosedTitle);
			iActivity.invalidateOptionsMenu();
		}
		if (iStateChangedListener != null)iStateChangedListener.onSideBarStateChanged(opened);
		syncState();
	}
	
	@Override
	public void onDrawerClosed(View view) {
		super.onDrawerClosed(view);
		onDrawerStateChanged(false);
  }

	@Override
	public void onDrawerOpened(View view) {
		super.onDrawerOpened(view);
		onDrawerStateChanged(true);
  }
	
	public void show() {
		iDrawerLayout.openDrawer(iGravity);
	}
	
	public void hide() {
		iDrawerLayout.closeDrawers();
	}
	
	public boolean isOpened() {
		return iOpened;
	}
	
  public void setGravity(int gravity) {
      iGravity = gravity;
  }

	public void disable() {
		iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// Reset directly, without changing the title or calling the listener.
		iOpened = false;
		if (iGravity == Gravity.LEFT && ((iActivity != null) && (iActivity.isFinishing() == false))) {
			ActionBar bar = iActivity.getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setHomeButtonEnabled(false);
		}
		syncState();
	}
	
	public void enable() {
		iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		if (iGravity == Gravity.LEFT && ((iActivity != null) && (iActivity.isFinishing() == false))) {
			ActionBar bar = iActivity.getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
		}
		// An open drawer is closed and onDrawerClosed then reports it; a closed one is reported at
		// once so the title and listener show the closed state.
		if (iOpened) {
			iDrawerLayout.closeDrawers();
		} else {
			onDrawerStateChanged(false);
		}
	}
	
	/**
	 * Only the title now on screen is applied; the other is stored for the next state change.
	 */
	public void setOpenedTitle(String title) {
		iOpenedTitle = title;
		if (iOpened && ((iActivity != null) && (iActivity.isFinishing() == false))) {
			iActivity.setTitle(iOpenedTitle);
		}
	}
	
	public void setClosedTitle(String title) {
		iClosedTitle = title;
		if (iOpened == false && ((iActivity != null) && (iActivity.isFinishing() == false))) {
			iActivity.setTitle(iClosedTitle);
		}
	}
}
