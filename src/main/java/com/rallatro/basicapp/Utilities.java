/*
 * Static helpers that each take the context or view they act on and keep no state between calls.
 * Most wrap one platform service: the connectivity, package and account managers, display metrics,
 * dialogs and toasts. The grid helper measures adapter rows itself and writes the summed height
 * back into the grid's layout params.
 */
package com.rallatro.basicapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.mocanalytics.Analytics;

public class Utilities {

	public static void handleError(final Context context, ServiceException e) {
		// Only code 301 gets the non-cancelable dialog whose button opens the store listing; every
		// other code shows the connection toast.
		if (e.getCode() == 301) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context).setTitle("Update to continue").setMessage("A new version is available. Please update to continue.").setPositiveButton("Update", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mocioun.tootle"));
					// If no app handles the market link, the exception is only logged and nothing
					// opens.
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}).setCancelable(false);

			alert.show();
		} else {
			Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean checkInternetConnection(Context context) {
		boolean status = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Mobile is checked first and wifi only when mobile is not connected; any other
			// network type, or an exception such as a null manager, gives false.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {

				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	public static Point sizeOfScreen(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		Point size = new Point();
		size.x = displayMetrics.widthPixels;
		size.y = displayMetrics.heightPixels;
		return size;
	}

	public static boolean appInstalled(Context ctx, String packageName) {
		PackageManager packageManager = ctx.getPackageManager();
		boolean app_installed = false;
		try {
			// Only a NameNotFoundException means not installed; the activity info asked for here
			// is discarded.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public static void getListViewSize(GridView myListView) {
		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null) {
			return;
		}
		// measure the rows (two items per row) to get the final height
		int totalHeight = 0;
		View mView = null;
		int mWidth = View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		// Rows at two items per row, rounding up: 5 items give 5/2 + 5%2 = 2 + 1 = 3 rows; 0 items
		// give 0 rows and a final height of 0.
		int listItemCount = (myListAdapter.getCount() / 2) + myListAdapter.getCount() % 2;
		for (int i = 0; i < listItemCount; i++) {
			// This measures adapter positions 0 through listItemCount-1, passing the previous view
			// back as convertView for reuse.
			mView = myListAdapter.getView(i, mView, myListView);
			if (i == 0) {
				mView.setLayoutParams(new ViewGroup.LayoutParams(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			mView.measure(mWidth, View.MeasureSpec.UNSPECIFIED);

			totalHeight += mView.getMeasuredHeight();

		}
		// apply the measured height to the grid
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		params.height = totalHeight;
		myListView.setLayoutParams(params);
		myListView.requestLayout();
	}

	public static Analytics getTracker(Activity _activity) {
		// Throws ClassCastException if the activity's application is not an App.
		App application = (App) _activity.getApplication();
		return application.getTracker();
	}

	public static boolean isValidEmail(CharSequence target) {
		// Null is rejected first because Pattern.matcher throws on a null input.
		if (target == null)
			return false;
		else
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public static String getEmailAddress(Context context) {
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccounts();
		String email = "";
		String emailGmail = null;
		String emailHotmail = null;
		String emailYahoo = null;

		// Keeps the last valid address overall and the last valid address per domain; one address
		// whose name contains several domain substrings fills each of them.
		for (Account account : accounts) {
			if (isValidEmail(account.name)) {
				email = account.name;

				if (email.indexOf("gmail.com") != -1) {
					emailGmail = email;
				}
				if (email.indexOf("hotmail.com") != -1) {
					emailHotmail = email;
				}
				if (email.indexOf("yahoo.com") != -1) {
					emailYahoo = email;
				}
			}
		}

		// Preference runs first domain, then third, then second, then the last valid account name;
		// with no valid account the result is the empty string set above.
		if (emailGmail == null) {
			if (emailYahoo != null) {
				emailGmail = emailYahoo;
			} else if (emailHotmail != null) {
				emailGmail = emailHotmail;
			} else {
				emailGmail = email;
			}
		}

		return emailGmail;
	}
}
