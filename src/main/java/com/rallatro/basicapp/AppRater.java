/*
 * Decides when to ask the user to rate the app and runs the rating and feedback dialogs.
 * app_launched is meant to be called on each launch. It counts launches in SessionManager, stores
 * the first-launch time, and opens showRateDialog automatically once enough launches and days have
 * passed and MainActivity.AD_CURRENTLY_SHOWN is false. In the rating dialog, submitting one to
 * three stars opens showUnlikeDialog for written feedback, while four or five stars open the store
 * page through rateNow. Submitting any rating sets the do-not-show flag, which stops later
 * automatic prompts. The dialog code casts the context to Activity to reach the tracker, so
 * callers must pass an Activity.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

/*
 * This is the demo implementation of Rater
 */
public class AppRater {
    /**
     * Both thresholds must be met together. The day limit is measured from the stored first-launch
     * time, which is reset after each automatic prompt.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches

    /**
     * Returns at once after the user has submitted a rating, so a rated app is neither counted nor
     * prompted again.
     */
    public static void app_launched(Context mContext) {

        SessionManager sessionManager = new SessionManager(mContext);

        if (sessionManager.doNotShowRate()) {
            return;
        }

        // Increment launch counter
        long launch_count = sessionManager.getLaunchCount() + 1;
        // The counter is saved before any check, so launches that do not prompt still count toward
        // the threshold.
        sessionManager.setLaunchCount(launch_count);

        // Get date of first launch
        long date_firstLaunch = sessionManager.getFirstLaunchEpoch();
        // A stored value of 0 marks the time as unset. The current time is saved so the day count
        // starts with this launch.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setFirstLaunchEpoch(date_firstLaunch);

        }

        // Wait at least n days before opening
        // Rate Popup shown only when there is no Advertisement
        if (!MainActivity.AD_CURRENTLY_SHOWN) {
            // Example: launches on day 0, day 1 and day 1 again reach a count of 3 but fail the
            // day check. A launch on day 3 gives a count of 4 with 3 days passed, so the dialog
            // opens.
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                // Three days in milliseconds is 3 × 86,400,000 = 259,200,000, added to the
                // first-launch time.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    // Setting the shared flag stops this method from opening another automatic
                    // dialog while the flag stays true.
                    MainActivity.AD_CURRENTLY_SHOWN = true;
                    showRateDialog(mContext, true);
                    long date_now = System.currentTimeMillis();
                    // Restarting both the clock and the counter means the next automatic prompt
                    // needs another three launches and three days.
                    sessionManager.setFirstLaunchEpoch(date_now);
                    sessionManager.setLaunchCount(0L);
                }
            }
        }

    }

    /**
     * Shows the yellow star image when on is true and the gray one when it is false.
     */
    private static void glowStar(ImageButton button, boolean on) {
        if (on) {
            button.setImageResource(R.drawable.ico_yellow_star);
        } else {
            button.setImageResource(R.drawable.ico_gray_star);
        }
    }

    /**
     * auto changes only the tracker label and the first caption of the submit button. The title
     * depends on whether a rating was already submitted.
     */
    public static void showRateDialog(final Context mContext, final boolean auto) {
        final SessionManager sessionManager = new SessionManager(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog_layout = inflater.inflate(R.layout.dialogue_rate, null);
        final ImageButton starButton1, starButton2, starButton3, starButton4, starButton5;
        starButton1 = (ImageButton) dialog_layout.findViewById(R.id.star_button_1);
        starButton2 = (ImageButton) dialog_layout.findViewById(R.id.star_button_2);
        starButton3 = (ImageButton) dialog_layout.findViewById(R.id.star_button_3);
        starButton4 = (ImageButton) dialog_layout.findViewById(R.id.star_button_4);
        starButton5 = (ImageButton) dialog_layout.findViewById(R.id.star_button_5);
        final TextView infoText = (TextView) dialog_layout.findViewById(R.id.rate_text);
        final Button submitButton = (Button) dialog_layout.findViewById(R.id.submit_button);

        TextView mTitle = (TextView) dialog_layout.findViewById(R.id.title_text);

        // When the dialog is opened after a rating was submitted, the title asks whether to rate
        // again instead of naming the app.
        if (sessionManager.doNotShowRate())
            mTitle.setText("You have already rated this app! Do you want to redo it?");
        else
            mTitle.setText("Rate " + mContext.getResources().getString(R.string.app_name));

        // Tags 101 to 105 let the single shared listener below tell which star was tapped, and
        // they map to ratings 1 to 5.
        starButton1.setTag(101);
        starButton2.setTag(102);
        starButton3.setTag(103);
        starButton4.setTag(104);
        starButton5.setTag(105);
        infoText.setText("");


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("");
        builder.setView(dialog_layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Records that the dialog was shown, labelled by whether it opened automatically or from
        // the drawer.
        Utilities.getTracker((Activity) mContext).viewShowed("Rate Alert", auto ? "Auto alert after 3 days" : "Rate from drawer");

        // Until a star is chosen, the button only dismisses the dialog. A star tap relabels it and
        // replaces its listener.
        submitButton.setText(auto ? "Not Now" : "Cancel");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.getTracker((Activity) mContext).buttonClicked("Not Now", "Inside rate alert box");
                dialog.dismiss();

            }
        });


        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each tap lights stars 1 through n, grays the rest and installs a submit handler
                // for rating n, so the last star tapped decides what submit does.
                submitButton.setText("Submit");
                switch ((int) v.getTag()) {
                    case 101:
                        glowStar(starButton1, true);
                        glowStar(starButton2, false);
                        glowStar(starButton3, false);
                        glowStar(starButton4, false);
                        glowStar(starButton5, false);
                        infoText.setText("This is the worst app!");
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 1 star");
                                sessionManager.setDoNotShowRate(true);
                                // Low ratings go to the feedback form instead of the store.
                                showUnlikeDialog(mContext);
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 102:
                        glowStar(starButton1, true);
                        glowStar(starButton2, true);
                        glowStar(starButton3, false);
                        glowStar(starButton4, false);
                        glowStar(starButton5, false);
                        infoText.setText("I hate it!");
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 2 star");
                                sessionManager.setDoNotShowRate(true);
                                showUnlikeDialog(mContext);
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 103:
                        glowStar(starButton1, true);
                        glowStar(starButton2, true);
                        glowStar(starButton3, true);
                        glowStar(starButton4, false);
                        glowStar(starButton5, false);
                        infoText.setText("I dislike it!");
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 3 star");
                                sessionManager.setDoNotShowRate(true);
                                showUnlikeDialog(mContext);
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 104:
                        glowStar(starButton1, true);
                        glowStar(starButton2, true);
                        glowStar(starButton3, true);
                        glowStar(starButton4, true);
                        glowStar(starButton5, false);
                        infoText.setText("It's ok!");
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // High ratings send the user to the store page.
                                rateNow(mContext);
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 4 star");
                                sessionManager.setDoNotShowRate(true);
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 105:
                        glowStar(starButton1, true);
                        glowStar(starButton2, true);
                        glowStar(starButton3, true);
                        glowStar(starButton4, true);
                        glowStar(starButton5, true);
                        infoText.setText("I love it!");
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rateNow(mContext);
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 5 star");
                                sessionManager.setDoNotShowRate(true);
                                dialog.dismiss();
                            }
                        });
                        break;
                }

            }
        };

        starButton1.setOnClickListener(listener);
        starButton2.setOnClickListener(listener);
        starButton3.setOnClickListener(listener);
        starButton4.setOnClickListener(listener);
        starButton5.setOnClickListener(listener);
    }


    /**
     * Shows a feedback form with a text field and an email field. Submit sends both values through
     * the tracker's sendFeedback.
     */
    public static void showUnlikeDialog(final Context mContext) {
        final AlertDialog dialog;

        LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog_layout = inflater.inflate(R.layout.dialogue_feedback,
                null);
        final TextView updateText = (TextView) dialog_layout.findViewById(R.id.update_text);
        final TextView emailText = (TextView) dialog_layout.findViewById(R.id.email_text);

        updateText.setHintTextColor(Color.DKGRAY);
        emailText.setHintTextColor(Color.DKGRAY);

        // The email field is prefilled from Utilities.getEmailAddress and can still be edited,
        // while focus goes to the feedback text.
        emailText.setText(Utilities.getEmailAddress(mContext));
        updateText.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("");
        builder.setView(dialog_layout);
        dialog = builder.create();
        dialog.show();
        Utilities.getTracker((Activity) mContext).viewShowed("feedback view", "Dislike button clicked");

        Button submit = (Button) dialog_layout.findViewById(R.id.done_button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty feedback is not sent and shows no toast, but the dialog still closes.
                if (!updateText.getText().toString().equals("")) {
                    Utilities.getTracker((Activity) mContext).sendFeedback(updateText.getText().toString(), emailText.getText().toString());
                    Toast.makeText(mContext, "Thank you, We have received your feedback", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }


        });

        // Cancel closes the form without sending anything.
        Button cancel = (Button) dialog_layout.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

    }

    /**
     * Opens the app's store page. With no installed app that handles market: URIs, nothing opens.
     */
    public static void rateNow(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
