/*
 * Keeps app-usage counters, epochs and flags in one private SharedPreferences file whose name
 * comes from a string resource. Each setter opens a fresh editor and commits, so the write is done
 * before the call returns. Getters read straight from the preferences and return 0 or false when a
 * key was never written. Callers do any comparing themselves; no method here derives one stored
 * value from another.
 */
package com.rallatro.basicapp;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

	/**
	 * These are the stored key names; renaming one orphans values saved under the old key, and
	 * reads then fall back to their defaults.
	 */
	private static final String SHARED_FLAG = "shared";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DATE_FIRST_LAUNCH = "date_first_launch";
	private static final String SHARE_DATE = "share_date";
	private static final String SHARE_LAUNCH_COUNT = "share_launch_count";
	private static final String CROSS_DATE = "cross_date";
	private static final String CROSS_LAUNCH_COUNT = "cross_launch_count";
	private static final String DO_NOT_SHOW_RATE = "dont_show_again";
	private static final String BACK_BUTTON_COUNTER = "back_counter";
	private static final String EMAIL_SENT = "email_sent";
	private static final String IS_ALARM_SET = "alarm_set";

	SharedPreferences pref;
	SharedPreferences.Editor editor;

	Context _context;

	// shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	public SessionManager(Context _context) {
		this._context = _context;
		// The file is chosen by that resource string, so every manager built from the same app
		// context reads and writes the same data.
		pref = _context.getSharedPreferences(_context.getResources().getString(R.string.session_pref), PRIVATE_MODE); // 0
																														// -
																														// for
																														// private
																														// mode

	}

	public boolean getAlarmStatus() {
		return pref.getBoolean(IS_ALARM_SET, false);
	}

	public void setAlarmStatus(boolean isAlarmSet) {
		editor = pref.edit();

		editor.putBoolean(IS_ALARM_SET, isAlarmSet);
		editor.commit();
	}

	public boolean getEmailSent() {
		return pref.getBoolean(EMAIL_SENT, false);
	}

	public void setEmailSent(boolean isSent) {
		editor = pref.edit();

		editor.putBoolean(EMAIL_SENT, isSent);
		editor.commit();
	}

	public int getBackButtonCounter() {
		return pref.getInt(BACK_BUTTON_COUNTER, 0);
	}

	public void setBackButtonCounter(int counter) {
		editor = pref.edit();

		editor.putInt(BACK_BUTTON_COUNTER, counter);
		editor.commit();
	}

	public boolean doNotShowRate() {
		return pref.getBoolean(DO_NOT_SHOW_RATE, false);
	}

	public void setDoNotShowRate(boolean doNotShow) {
		editor = pref.edit();

		editor.putBoolean(DO_NOT_SHOW_RATE, doNotShow);
		editor.commit();
	}

	/**
	 * A missing key reads as 0, the same as a stored 0, so callers can't tell an unset count from
	 * a real zero.
	 */
	public long getLaunchCount() {
		return pref.getLong(LAUNCH_COUNT, 0);
	}

	public void setLaunchCount(long launches) {
		editor = pref.edit();

		editor.putLong(LAUNCH_COUNT, launches);
		editor.commit();
	}

	/**
	 * All epoch getters return 0 when unset, so 0 marks that no date has been stored unless a
	 * caller itself stored 0.
	 */
	public long getFirstLaunchEpoch() {

		return pref.getLong(DATE_FIRST_LAUNCH, 0);
	}

	public void setFirstLaunchEpoch(long date_firstLaunch) {
		editor = pref.edit();

		editor.putLong(DATE_FIRST_LAUNCH, date_firstLaunch);
		editor.commit();
	}

	public long getShareLaunchEpoch() {

		return pref.getLong(SHARE_DATE, 0);
	}

	/**
	 * The parameter name matches the first-launch setter, but the value goes under the share date
	 * key.
	 */
	public void setShareLaunchEpoch(long date_firstLaunch) {
		editor = pref.edit();

		editor.putLong(SHARE_DATE, date_firstLaunch);
		editor.commit();
	}

	public long getShareLaunchCount() {

		return pref.getLong(SHARE_LAUNCH_COUNT, 0);
	}

	public void setShareLaunchCount(long count) {
		editor = pref.edit();

		editor.putLong(SHARE_LAUNCH_COUNT, count);
		editor.commit();
	}

	public boolean sharedFlag() {
		return pref.getBoolean(SHARED_FLAG, false);
	}

	public void setSharedFlag(boolean shared) {
		editor = pref.edit();

		editor.putBoolean(SHARED_FLAG, shared);
		editor.commit();
	}

	public long getCrossLaunchEpoch() {
		return pref.getLong(CROSS_DATE, 0);
	}

	public void setCrossLaunchEpoch(long crossEpoch) {
		editor = pref.edit();

		editor.putLong(CROSS_DATE, crossEpoch);
		editor.commit();
	}

	public long getCrossLaunchCount() {
		return pref.getLong(CROSS_LAUNCH_COUNT, 0);
	}

	public void setCrossLaunchCount(long count) {
		editor = pref.edit();

		editor.putLong(CROSS_LAUNCH_COUNT, count);
		editor.commit();
	}
}
