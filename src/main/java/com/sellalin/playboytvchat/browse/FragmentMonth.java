/*
 * Shows this month's voting leaderboard as a list under a header with a title naming the month and
 * a live countdown. onCreateView builds the header and requests the feed once through
 * FlirtController, with a VotingLeaderboardParser filling the app-wide VotingThisMonthModel. On a
 * later view rebuild it rebinds the list straight away if an adapter already exists.
 * onDocumentReady moves to the UI thread and calls initialiseView, which binds a fresh adapter,
 * starts a CountDownTimer and then tells the observer. Each tick of the timer redraws the header
 * counters through formatTimeLeft.
 */
package com.sellalin.playboytvchat.browse;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.VotingLeaderboardParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VotingThisMonthModel;
import com.sellalin.playboytvchat.ui.VoteMonthAdapter;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Fragment responsible for displaying the contents of the users browse list for "Month"
 *
 */
public class FragmentMonth extends Fragment implements ProgressListener, DocumentCallback {

    private ListView listView;
    private UserActionListener observer;
    private VoteMonthAdapter adapter;
    private VotingThisMonthModel votingModel;
    private int number;
    private String title;
    /**
     * Only newInstance writes this field, so getInstance returns the most recently created
     * fragment, or null before the first one.
     */
    private static FragmentMonth instance;
    private TextView dayNumberView;
    private TextView dayTextView;
    private TextView hourNumberView;
    private TextView hourTextView;
    private TextView minuteNumberView;
    private TextView minuteTextView;
    private TextView secondNumberView;
    private TextView secondTextView;
    /**
     * Stays true for the life of this object, so a second onCreateView on the same fragment
     * rebinds existing data instead of downloading again.
     */
    private boolean feedRequested = false;
    private CountDownTimer countDownTimer;
    /**
     * The duration in milliseconds that the running timer was started with, or -1 before any
     * start; startCountdown compares against it to avoid restarting with an identical value.
     */
    private long countdownStart = -1;

    public void setObserver(UserActionListener controller) {
        this.observer = controller;
    }

    /**
     * The number and title travel in the arguments under "someInt" and "someTitle" and are read
     * back in onCreate. The observer is held only in the field, and every use of it is
     * null-checked.
     */
    public static FragmentMonth newInstance(int num, String title, UserActionListener controller) {
        Log.i("FragmentMonth", " **** NEW INSTANCE CREATED ********");
        instance = new FragmentMonth();

        instance.setObserver(controller);

        Bundle bundle = new Bundle();
        bundle.putInt("someInt", num);
        bundle.putString("someTitle", title);
        instance.setArguments(bundle);
        return instance;
    }

    public static FragmentMonth getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("FragmentMonth", "onCreate");
        // getArguments must be non-null, which holds when the fragment was made by newInstance; a
        // missing "someInt" key gives 0.
        number = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragmentMonth", "onCreateView");
        TextView txtLastUpdated;

        // The parser writes into this shared model and initialiseView reads users, photos path and
        // time left from it, so it must be set before downloadFeed runs.
        votingModel = ApplicationModel.getInstance().getVotingThisMonthModel();

        View view = inflater.inflate(R.layout.fragment_month, container, false);
        listView = (ListView) view.findViewById(R.id.fragment_month_list);

        // The list view is passed only for layout parameters and is not attached here;
        // addHeaderView later makes the header row position 0 and shifts every user row down by
        // one.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.vote_month_header, listView, false);

        if (header != null) {
            TextView txtTitle = (TextView) header.findViewById(R.id.vote_month_title);
            TextView txtBody1 = (TextView) header.findViewById(R.id.vote_month_body1);
            TextView txtBody2 = (TextView) header.findViewById(R.id.vote_month_body2);

            dayNumberView = (TextView) header.findViewById(R.id.vote_month_counter_day_number);
            dayTextView = (TextView) header.findViewById(R.id.vote_month_counter_day_txt);
            hourNumberView = (TextView) header.findViewById(R.id.vote_month_counter_hour_number);
            hourTextView = (TextView) header.findViewById(R.id.vote_month_counter_hour_txt);
            minuteNumberView = (TextView) header.findViewById(R.id.vote_month_counter_minute_number);
            minuteTextView = (TextView) header.findViewById(R.id.vote_month_counter_minute_txt);
            secondNumberView = (TextView) header.findViewById(R.id.vote_month_counter_second_number);
            secondTextView = (TextView) header.findViewById(R.id.vote_month_counter_second_txt);

            txtLastUpdated = (TextView) header.findViewById(R.id.vote_month_last_updated);
            UiUtils.setTextViewFont(getActivity(), dayNumberView, 1);
            UiUtils.setTextViewFont(getActivity(), dayTextView, 1);
            UiUtils.setTextViewFont(getActivity(), hourNumberView, 1);
            UiUtils.setTextViewFont(getActivity(), hourTextView, 1);
            UiUtils.setTextViewFont(getActivity(), minuteNumberView, 1);
            UiUtils.setTextViewFont(getActivity(), minuteTextView, 1);
            UiUtils.setTextViewFont(getActivity(), secondNumberView, 1);
            UiUtils.setTextViewFont(getActivity(), secondTextView, 1);

            UiUtils.setTextViewFont(getActivity(), txtTitle, 1);
            UiUtils.setTextViewFont(getActivity(), txtBody1, 1);
            UiUtils.setTextViewFont(getActivity(), txtBody2, 1);
            UiUtils.setTextViewFont(getActivity(), txtLastUpdated, 0);

            Calendar c = Calendar.getInstance();
            // "MMMM" gives the full month name in the default locale. If the string resource were
            // "Vote for --month--" in March, the title would read "VOTE FOR MARCH".
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");

            // Any failure while formatting or loading the string is logged, and the title keeps
            // its layout text.
            try {
                String month = month_date.format(c.getTime());
                String txtTitleString = getString(R.string.vote_for_title);

                if (txtTitleString.contains("--month--")) {
                    txtTitleString = txtTitleString.replace("--month--", month);
                }

                txtTitle.setText(txtTitleString.toUpperCase());
            } catch (Exception e) {
                e.printStackTrace();
            }

            listView.addHeaderView(header);
            Log.d("FragmentMonth", "Header Added");
        }

        // If the feed was requested but has not arrived yet, the adapter is still null and nothing
        // is bound here; onDocumentReady binds it when the data lands.
        if (!feedRequested) {
            feedRequested = true;
            downloadFeed();
        } else if (adapter != null) {
            initialiseView();
        }
        return view;
    }

    /**
     * Downloads again even if a load is running. It needs onCreateView to have run first, so that
     * votingModel and the list view exist.
     */
    public void refresh() {
        downloadFeed();
    }

    /**
     * The observer hears the request path before the load starts. The outcome comes back through
     * onDocumentReady or onDocumentError.
     */
    private void downloadFeed() {
        Log.d("FragmentMonth", "downloadFeed");

        if (observer != null) {
            observer.onDownloadStarted("users/voting_leaderboard?gender=f");
        }

        FlirtController controller = FlirtController.getInstance();
        controller.loadDocument(getActivity(), this, "users/voting_leaderboard?gender=f", new VotingLeaderboardParser(votingModel));
    }

    /**
     * Cancelling the timer stops further ticks from writing to the header views once the fragment
     * is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (adapter != null) {
            adapter.releaseResources();
        }
    }

    /**
     * Builds a new adapter on every call from the model's current users and photos path, passing
     * this fragment so that onItemAction receives row actions.
     */
    private void initialiseView() {
        Log.i("FragmentMonth", "initialiseView");

        adapter = new VoteMonthAdapter(getActivity(), votingModel.getUsers(), votingModel.getPhotosPath(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("FragmentMonth", "onItemClicked: " + position);

                // the list header takes position 0
                position--;
                // With the header shift, list position 1 maps to user 0. A tap on the header gives
                // -1 and is ignored.
                if (position >= 0 && adapter.getUsers().size() > position) {
                    UserModel user = (UserModel) adapter.getUsers().get(position);

                    if (observer != null) {
                        observer.onUserClicked(user, votingModel, false);
                    }
                }
            }
        });

        if (votingModel.getTimeLeft() != null) {
            // The model holds seconds. For example, 90061 seconds becomes 90,061,000 ms, which
            // shows as 1 day and 1 hour.
            long millisLeft = votingModel.getTimeLeft() * 1000L;
            Log.i("FragmentMonth", formatTimeLeft(millisLeft));
            // Each successful load with a new time left replaces any running timer.
            startCountdown(millisLeft);
        }
    }

    /**
     * Needs the header views from onCreateView. It writes the counters into them and returns the
     * same numbers as a log string. Above 86,400,000 ms only days and hours are shown, and the
     * minutes and seconds are dropped. Exactly 24 hours falls into the other branch as 24 hrs 0
     * mins 0 secs. For example, 3,725,000 ms gives "1hours 2minutes 5seconds".
     */
    public String formatTimeLeft(long timeLeft) {
        StringBuilder timerStr = new StringBuilder();
        long days;
        long hours;
        long minutes;
        long seconds;

        if (timeLeft > (1000 * 60 * 60 * 24)) // Over 24 hours left so just display using 'days' and 'hours'
        {
            days = TimeUnit.MILLISECONDS.toDays(timeLeft);
            timeLeft -= TimeUnit.DAYS.toMillis(days);
            hours = TimeUnit.MILLISECONDS.toHours(timeLeft);
            timeLeft -= TimeUnit.HOURS.toMillis(hours);

            dayNumberView.setText("" + days);
            dayTextView.setText("days ");
            hourNumberView.setText("" + hours);
            hourTextView.setText("hours ");

            dayNumberView.setVisibility(View.VISIBLE);
            dayTextView.setVisibility(View.VISIBLE);
            hourNumberView.setVisibility(View.VISIBLE);
            hourTextView.setVisibility(View.VISIBLE);
            minuteNumberView.setVisibility(View.GONE);
            minuteTextView.setVisibility(View.GONE);
            secondNumberView.setVisibility(View.GONE);
            secondTextView.setVisibility(View.GONE);

            timerStr.append(days).append("days ").append(hours).append("hours ");
        } else {
            hours = TimeUnit.MILLISECONDS.toHours(timeLeft);
            timeLeft -= TimeUnit.HOURS.toMillis(hours);
            minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeft);
            timeLeft -= TimeUnit.MINUTES.toMillis(minutes);
            seconds = TimeUnit.MILLISECONDS.toSeconds(timeLeft);

            timerStr.append(hours).append("hours ").append(minutes).append("minutes ").append(seconds).append("seconds");

            hourNumberView.setText("" + hours);
            hourTextView.setText("hrs ");
            minuteNumberView.setText("" + minutes);
            minuteTextView.setText("mins ");
            secondNumberView.setText("" + seconds);
            secondTextView.setText("secs ");

            dayNumberView.setVisibility(View.GONE);
            dayTextView.setVisibility(View.GONE);
            hourNumberView.setVisibility(View.VISIBLE);
            hourTextView.setVisibility(View.VISIBLE);
            minuteNumberView.setVisibility(View.VISIBLE);
            minuteTextView.setVisibility(View.VISIBLE);
            secondNumberView.setVisibility(View.VISIBLE);
            secondTextView.setVisibility(View.VISIBLE);
        }

        // After the subtractions, the remainder is negative only for a negative input. For
        // example, -1500 ms gives seconds -1, and this block then shows 0 in every counter, while
        // the returned string keeps the raw values.
        if (timeLeft < 0) { // Time has run out so reset to 0
            hourNumberView.setText("0");
            hourTextView.setText("hrs ");
            minuteNumberView.setText("0");
            minuteTextView.setText("mins ");
            secondNumberView.setText("0");
            secondTextView.setText("secs ");
        }

        return timerStr.toString();
    }

    /**
     * A call with the same duration as the running timer keeps that timer and its progress; any
     * other duration cancels it before starting anew. CountDownTimer ticks on the thread that
     * creates it, which here is the UI thread, and each tick comes every 1000 ms.
     */
    private void startCountdown(long timeLeft) {
        if (countDownTimer != null) {
            if (timeLeft == countdownStart) {
                return;
            }
            countDownTimer.cancel();
        }
        countdownStart = timeLeft;
        countDownTimer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                formatTimeLeft(millisUntilFinished);
            }

            // Nothing is done at the end, so the last tick's values stay on screen.
            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * The error is passed to the observer on the UI thread; it is dropped if the fragment has no
     * activity at that moment.
     */
    @Override
    public void onDocumentError(final String message, Exception e) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (observer != null) {
                        observer.onDownloadFailed(message);
                    }
                }
            });
        }
    }

    @Override
    public void onDocumentReady(final String message) {
        Log.i("FragmentMonth", "handleDocumentParsed: " + message);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter and countdown are set up before the listener hears that the feed
                    // has loaded (not once the fragment is detached meanwhile).
                    if (getActivity() == null) return;
                    initialiseView();
                    if (observer != null) {
                        observer.onDownloadFinished(message);
                    }
                }
            });
        }
    }

    /**
     * Positions here come from the adapter with no header offset, unlike onItemClick. The tag is
     * ignored, and the observer gets true as its third argument, where a row tap passes false.
     */
    @Override
    public void onItemAction(int tag, int position) {
        if (position >= 0 && adapter.getUsers().size() > position) {
            UserModel user = (UserModel) adapter.getUsers().get(position);

            if (observer != null) {
                observer.onUserClicked(user, votingModel, true);
            }
        }
    }
}
