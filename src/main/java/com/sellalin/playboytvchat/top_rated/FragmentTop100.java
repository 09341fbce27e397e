/*
 * Shows one ranked list of users, fetched from a single fixed leaderboard query and pushed to a
 * host through a UserActionListener. reload() starts the fetch. FlirtController parses the reply
 * into the shared VotingTop100Model and calls onDocumentReady or onDocumentError, and both move to
 * the UI thread before they touch views or the listener. onDocumentReady builds a VoteMonthAdapter
 * from the model. Taps on a row and row actions both end in listener.onUserClicked, and the last
 * argument tells which of the two happened. The model and list view are set in onCreateView, so
 * reload() must come after it.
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
import android.widget.ListView;

import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.VotingLeaderboardParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VotingTop100Model;
import com.sellalin.playboytvchat.ui.VoteMonthAdapter;
import com.sellalin.xpandedlibrary.R;

public class FragmentTop100 extends Fragment implements ProgressListener, DocumentCallback {

    private ListView listView;

    private String title;

    private int position;

    private VotingTop100Model votingModel;

    private VoteMonthAdapter adapter;

    private UserActionListener listener;

    /**
     * Holds the fragment most recently built by newInstance, so getInstance() returns that one
     * even if an older fragment is still on screen.
     */
    private static FragmentTop100 currentInstance;

    /**
     * Create a new instance with the given position and title as arguments,
     * and remember it as the current instance.
     */
    public static FragmentTop100 newInstance(int num, String text, UserActionListener listener) {
        // The listener can only come from this constructor call; the arguments bundle carries just
        // the number and the title.
        FragmentTop100 f = currentInstance = new FragmentTop100(listener);

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("someInt", num);
        args.putString("someTitle", text);
        f.setArguments(args);

        return f;
    }

    public static FragmentTop100 getInstance() {
        return currentInstance;
    }

    /**
     * With this constructor the listener stays null, which is why every listener call below checks
     * for null first.
     */
    public FragmentTop100() {
    }

    @SuppressLint("ValidFragment")
    public FragmentTop100(UserActionListener listener) {
        this.listener = listener;
    }

    /**
     * When creating, retrieve this instance's position and title from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These arguments exist only when the fragment was built by newInstance; any other path
        // leaves getArguments() null.
        position = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
    }

    /**
     * The Fragment's UI is a list of the top voted users.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("FragmentTop100", "onCreateView");

        // The model is shared application state: the parser created in downloadFeed writes into
        // it, and setupList reads from it.
        votingModel = ApplicationModel.getInstance().getVotingTop100Model();

        View v = inflater.inflate(R.layout.fragment_month, container, false);
        listView = (ListView) v.findViewById(R.id.fragment_month_list);

        return v;
    }

    public void reload() {
        downloadFeed();
    }

    private void downloadFeed() {
        Log.d("FragmentTop100", "downloadFeed");

        // The host gets the same query path that is loaded next, so it can show progress before
        // the request starts.
        if (listener != null)
                listener.onDownloadStarted("users/voting_leaderboard?gender=f&page=1&top_100=1");

        FlirtController.getInstance().loadDocument(getActivity(), this, "users/voting_leaderboard?gender=f&page=1&top_100=1",
                new VotingLeaderboardParser(votingModel));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null)
            adapter.releaseResources();
    }

    private void setupList() {
        // A new adapter is built on every successful load, so the list always reflects the model
        // after the latest parse.
        adapter = new VoteMonthAdapter(getActivity(), votingModel.getUsers(), votingModel.getPhotosPath(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {
                Log.i("FragmentTop100", "onItemClicked: " + i);
                // Checks the position against the adapter's own list, so a tap is ignored if the
                // list is shorter than that position.
                if (adapter.getUsers().size() > i) {
                    UserModel user = adapter.getUsers().get(i);

                    if (listener != null)
                        listener.onUserClicked(user, votingModel, false);
                }
            }
        });
    }

    @Override
    public void onDocumentError(final String response, Exception e) {
        final FragmentActivity activity = getActivity();
        // A null activity means the fragment is detached, and the result is dropped without
        // telling the listener.
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listener != null)
                    listener.onDownloadFailed(response);
            }
        });
    }

    @Override
    public void onDocumentReady(final String response) {
        Log.i("FragmentTop100", "handleDocumentParsed: " + response);

        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        // Callbacks may arrive on another thread, and views may only be changed on the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setupList();

                if (listener != null)
                    listener.onDownloadFinished(response);
            }
        });
    }

    @Override
    public void onItemAction(int user_id, int position) {
        // Checks the position against both ends of the list; a valid row is reported with the
        // action flag set to true.
        if (position >= 0 && adapter.getUsers().size() > position) {
            UserModel user = adapter.getUsers().get(position);

            if (listener != null)
                listener.onUserClicked(user, votingModel, true);
        }
    }
}
