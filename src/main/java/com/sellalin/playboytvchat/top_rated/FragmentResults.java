/*
 * Fragment that shows voting-leaderboard winners for one month at a time, with arrow buttons to
 * page between months. currentCalendar holds the month being viewed. downloadFeed stores an empty
 * VotingResultsModel in ApplicationModel under a month/year key and has FlirtController fill it,
 * and onDocumentReady then rebuilds the screen on the UI thread from the model under that same
 * key. The first user appears in a list header and the rest in a VoteMonthAdapter list, while the
 * arrows hide at limits worked out from the result's start time and the current date. Download
 * progress and taps on users go to the UserActionListener given to newInstance.
 */
package com.sellalin.playboytvchat.top_rated;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.common.widget.CachedImageView;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.VotingLeaderboardParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VotingResultsModel;
import com.sellalin.playboytvchat.ui.VoteMonthAdapter;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentResults extends Fragment implements DocumentCallback {

    private ListView monthList;
    private RelativeLayout headerLayout;
    private CachedImageView headerImage;
    private TextView headerName;
    private VoteMonthAdapter adapter;

    private String title;
    private int index;

    /**
     * Set by every newInstance call so the static getInstance can return the most recently created
     * fragment.
     */
    private static FragmentResults instance;

    /**
     * Null when the framework recreates the fragment through the no-argument constructor, which is
     * why each use checks it first.
     */
    private UserActionListener listener;

    /**
     * Month being viewed; created fresh from the current time in every onCreate.
     */
    private Calendar currentCalendar;

    public FragmentResults() {
    }

    /**
     * SuppressLint silences the lint warning about fragments with constructor arguments.
     */
    @SuppressLint("ValidFragment")
    public FragmentResults(UserActionListener listener) {
        this.listener = listener;
    }

    /**
     * someInt and someTitle are placed in the arguments bundle so that onCreate can read them back
     * into index and title.
     */
    public static FragmentResults newInstance(int someInt, String someTitle, UserActionListener listner) {
        instance = new FragmentResults(listner);

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        instance.setArguments(args);

        return instance;
    }

    public static FragmentResults getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentCalendar = Calendar.getInstance();

        // Pinning the day to 15 keeps it fixed as months are added or taken away; starting from
        // the 31st, Calendar.add would clamp to the 28th or 29th in February and the day would
        // stay there on later moves.
        currentCalendar.set(Calendar.DATE, 15);

        // Reads back what newInstance stored, with index falling back to 0 when the key is
        // missing.
        index = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");

    }

    private TextView monthTitle;
    private ImageView previousButton;
    private ImageView forwardButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results, container, false);
        monthList = (ListView) view.findViewById(R.id.fragment_month_list);

        monthTitle = (TextView) view.findViewById(R.id.fragment_month_title);
        UiUtils.setTextViewFont(getActivity(), monthTitle, 1);
        // The first title shows the current month name in upper case, for example MARCH, formatted
        // in the device locale.
        Calendar monthCal = Calendar.getInstance();
        SimpleDateFormat mmm = new SimpleDateFormat("MMMM");

        try {
            String month_name = mmm.format(monthCal.getTime()); // Current
            monthTitle.setText(month_name.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Inflated with the list as parent but not attached, so it gets list layout params; adding
        // it as a header shifts every row position in the list by one.
        ViewGroup mHeaderView = (ViewGroup) inflater.inflate(R.layout.vote_result_header, monthList, false);

        if (mHeaderView != null) {
            headerLayout = (RelativeLayout) mHeaderView.findViewById(R.id.vote_results_header);

            headerImage = (CachedImageView) mHeaderView.findViewById(R.id.vote_results_header_image);
            headerName = (TextView) mHeaderView.findViewById(R.id.vote_results_header_profilename);

            UiUtils.setTextViewFont(getActivity(), headerName, 2);
            monthList.addHeaderView(mHeaderView);
        }
        previousButton = (ImageView) view.findViewById(R.id.fragment_btn_prev);
        forwardButton = (ImageView) view.findViewById(R.id.fragment_btn_forward);
        previousButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPreviousMonth();
                    }
                }
        );
        forwardButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNextMonth();
                    }
                }
        );

        return view;
    }


    /**
     * Builds a relative URL from currentCalendar. Calendar.MONTH counts from zero, hence the +1:
     * month index 2 with year Y gives key month=3&year=Y and URL
     * users/voting_leaderboard/winners?gender=f&month=3&year=Y. A new model is registered under
     * that key and then fetched back by the same key for the parser, so the object the parser
     * fills is the one populateResults reads later.
     */
    private void downloadFeed() {
        Log.d(FragmentResults.class.getSimpleName(), "downloadFeed");
        StringBuilder connectionUrl = new StringBuilder();
        connectionUrl.append("users/voting_leaderboard/winners?gender=f");
        String votingKey = "month=" + (currentCalendar.get(Calendar.MONTH) + 1) + "&year=" + currentCalendar.get(Calendar.YEAR);
        connectionUrl.append("&");
        connectionUrl.append(votingKey);
        String url = connectionUrl.toString();
        VotingResultsModel votingModel = new VotingResultsModel();
        ApplicationModel.getInstance().addVotingResult(votingKey, votingModel);
        if (listener != null) {
            listener.onDownloadStarted(url);
        }
        FlirtController.getInstance().loadDocument(getActivity(), this, url, new VotingLeaderboardParser(ApplicationModel.getInstance().getVotingResult(votingKey)));

    }

    /**
     * Must build the key in exactly the same format as downloadFeed, or populateResults will not
     * find the downloaded result.
     */
    private VotingResultsModel getCurrentResult() {
        String votingKey = "month=" + (currentCalendar.get(Calendar.MONTH) + 1) + "&year=" + currentCalendar.get(Calendar.YEAR);
        return ApplicationModel.getInstance().getVotingResult(votingKey);
    }

    /**
     * Moves the viewed month and reloads; the screen changes only once onDocumentReady fires.
     */
    private void showNextMonth() {
        currentCalendar.add(Calendar.MONTH, 1);
        downloadFeed();
    }

    private void showPreviousMonth() {
        currentCalendar.add(Calendar.MONTH, -1);
        downloadFeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.releaseResources();
    }

    /**
     * Public way to reload whichever month is currently being viewed.
     */
    public void refresh() {
        downloadFeed();
    }

    /**
     * Writes to the header, list, title and arrow views, so onCreateView must have run before this
     * is called.
     */
    private void populateResults() {


        final VotingResultsModel resultsModel = getCurrentResult();


        if (resultsModel != null && resultsModel.getUsers().size() > 0) {
            List<UserModel> users = new ArrayList<UserModel>(resultsModel.getUsers());
            final UserModel user = users.get(0);

            headerName.setText("#1 " + user.getProfileName().toUpperCase());
            if (user.getPhotos().hasXLargePhoto()) {
                // The photo address is the result's photos path, a slash, and the user's XLarge
                // photo name.
                headerImage.loadImage(resultsModel.getPhotosPath() + "/" + user.getPhotos().getXLarge(), getActivity());
            }

            // Removed from this copy so the winner appears only in the header, not in the list as well.
            users.remove(0);


            adapter = new VoteMonthAdapter(getActivity(), users, resultsModel.getPhotosPath(), null);

            adapter.setVoteHidden(true);

            monthList.setAdapter(adapter);
            this.monthList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("FragmentResults", "onItemClicked: " + position);
                    // position 0 is the header showing the winner
                    if (position == 0) {
                        if (listener != null) {
                            listener.onUserClicked(user, resultsModel, false);
                        }
                    } else {
                        // Positions count the header, so position 3 maps to adapter index 2; the
                        // size check ignores a position past the end of the list.
                        int tempPos = position - 1;
                        if (adapter.getUsers().size() > tempPos) {
                            UserModel user = adapter.getUsers().get(tempPos);
                            if (listener != null) {
                                listener.onUserClicked(user, resultsModel, false);
                            }
                        }
                    }
                }
            });

        } else {
            Log.e("FragmentResults", "No Users");
        }

        // The title shows the month before currentCalendar, whereas onCreateView showed the
        // current month: while April is being viewed, this sets MARCH.
        SimpleDateFormat mmm = new SimpleDateFormat("MMMM");

        try {
            Calendar calP = Calendar.getInstance();
            calP.setTimeInMillis(currentCalendar.getTimeInMillis());

            calP.add(Calendar.MONTH, -1);
            String month_name = mmm.format(calP.getTime());
            monthTitle.setText(month_name.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both arrows are reset to visible and then hidden where the checks below find a limit.
        forwardButton.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
        if (resultsModel.getStartTime() != null) {

            // Start time is treated as seconds and multiplied by 1000 to get the milliseconds that
            // Calendar expects.
            long startTime = (long) resultsModel.getStartTime() * 1000L;

            Calendar votingStartCal = Calendar.getInstance();
            votingStartCal.setTimeInMillis(startTime);

            Log.d("FragmentResults", "startTime: " + new Date(startTime));

            // One month is added to the start, so a start in January makes February the earliest
            // month at which the previous arrow hides.
            votingStartCal.add(Calendar.MONTH, 1);

            Calendar calNCal = Calendar.getInstance();

            if (calNCal.get(Calendar.YEAR) == votingStartCal.get(Calendar.YEAR)) {
                // Same Year

                Log.d("FragmentResults", "Same year");

                if (calNCal.get(Calendar.MONTH) == votingStartCal.get(Calendar.MONTH)) {
                    forwardButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                }

                // When the start and the current date fall in the same year, only months are
                // compared: forward hides once the viewed month reaches the current month, and
                // previous hides at or before that first month. For example, with a start in March
                // and the current month June, viewing April hides previous and viewing June hides
                // forward.
                if (currentCalendar.get(Calendar.MONTH) >= calNCal.get(Calendar.MONTH))
                    forwardButton.setVisibility(View.GONE);
                else
                    forwardButton.setVisibility(View.VISIBLE);

                if (currentCalendar.get(Calendar.MONTH) <= votingStartCal.get(Calendar.MONTH)) {
                    previousButton.setVisibility(View.GONE);
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Diff Year
                Log.d("FragmentResults", "Diff year");
                // The start and the current date are in different years, so the viewed year
                // decides: for a year before the current one, forward stays visible, and previous
                // hides only at or before the first month of that same year.
                if (currentCalendar.get(Calendar.YEAR) < calNCal.get(Calendar.YEAR)) {
                    Log.d("FragmentResults", "CurrentCal < CalNow");
                    forwardButton.setVisibility(View.VISIBLE);
                    if (currentCalendar.get(Calendar.YEAR) == votingStartCal.get(Calendar.YEAR)) {
                        if (currentCalendar.get(Calendar.MONTH) <= votingStartCal.get(Calendar.MONTH)) {
                            previousButton.setVisibility(View.GONE);
                        } else {
                            previousButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        previousButton.setVisibility(View.VISIBLE);
                    }
                } else if (currentCalendar.get(Calendar.YEAR) == calNCal.get(Calendar.YEAR)) {
                    Log.d("FragmentResults", "CurrentCal == CalNow");
                    // Within the current year, forward hides from the current month onward, and
                    // previous uses the same first-month check as above.
                    if (currentCalendar.get(Calendar.MONTH) >= calNCal.get(Calendar.MONTH)) {
                        forwardButton.setVisibility(View.GONE);
                    } else {
                        forwardButton.setVisibility(View.VISIBLE);
                    }

                    if (currentCalendar.get(Calendar.YEAR) == votingStartCal.get(Calendar.YEAR)) {
                        if (currentCalendar.get(Calendar.MONTH) <= votingStartCal.get(Calendar.MONTH)) {
                            previousButton.setVisibility(View.GONE);
                        } else {
                            previousButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        previousButton.setVisibility(View.VISIBLE);
                    }
                }
            }


        } else {
            // Without a start time there are no limits to work from, so both arrows are hidden and
            // paging stops.
            Log.e("FragmentResults", "startTime is NULL");
            forwardButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDocumentError(final String url, final Exception ex) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadFailed(url);
                        }
                    }
                }
        );
    }

    @Override
    public void onDocumentReady(final String url) {
        Log.i("FragmentResults", "handleDocumentParsed: " + url);
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        populateResults();
                        if (listener != null) {
                            listener.onDownloadFinished(url);
                        }
                    }
                }
        );
    }
}
