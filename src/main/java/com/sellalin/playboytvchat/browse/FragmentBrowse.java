/*
 * Shows a paged set of user profiles with per-row actions for hotlisting, messaging, flash chat,
 * audio and video, and for one browse mode waits for a device location before loading. Feed
 * results arrive through onDocumentReady, onDocumentError and updateGallery, which set
 * documentLoaded, loadFailed and hasMoreResults. onScroll reads those flags to advance currentPage
 * and ask for the next page. Refresh, filter and retry reset the paging fields before fetching
 * again. Location permission and the fix go through PermissionUtil and AppLocationService, and a
 * stored fix leads to onRefresh.
 */
package com.sellalin.playboytvchat.browse;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellalin.playboytvchat.billing.AppLocationListener;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.media_viewer.AudioPlayerActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.AudioVideoModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.ThreadModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.service.AppLocationService;
import com.sellalin.playboytvchat.user_managment.chat.MessageActivity;
import com.sellalin.playboytvchat.user_managment.chat.MessagesModel;
import com.sellalin.playboytvchat.user_managment.flashchat.FlashChatMediaUpload;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.GenderUtils;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Browse screen that shows users in a grid (browseType 1 and 2) or a list (browseType 3 and 4).
 * browseType 2 starts from a location request instead of an immediate download. Paging, refresh,
 * retry and filtering all end in downloadFeed or downloadFilteredFeed.
 */
public class FragmentBrowse extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ProgressListener {

    /**
     * Static, so its value is shared by every instance of this fragment; while true, onScroll
     * returns at once and no further pages load.
     */
    private static boolean scrollLocked = false;
    private DataModel dataModel =null;
    private LinearLayout emptyLayout;
    private TextView emptyTitleView;
    private TextView emptyBodyView;
    private ImageView emptyImageView;
    private TextView moreButton;
    private ProgressBar progressBar;
    private Button retryButton;
    private LinearLayout loadingMoreLayout;
    /**
     * One-based page index that is reset to 1 on refresh or filter and incremented by onScroll;
     * the feed methods can read it through getCurrentPage.
     */
    private int currentPage = 1;
    protected int getCurrentPage(){
        return currentPage;
    }
    protected void setCurrentPage(int currentPage){
        this.currentPage = currentPage;
    }
    private GridView gridView;
    private ListView listView;
    private BrowseUserAdapter adapter;
    /**
     * Set only by updateMoreState from the last MemberModel; onScroll loads nothing more while it
     * is false.
     */
    private boolean hasMoreResults = false;
    /**
     * Default before onCreateView replaces it with the stored gallery column count;
     * applyTextSizeToAdapter maps 2, 3 and 4 columns to a text size.
     */
    private int numColumns = 4;
    private int pageSize;
    /**
     * Guards the immediate download in onCreateView and the location-driven refresh in
     * onLocationObtained; it is set only there or through setInitialLoadStarted.
     */
    private boolean initialLoadStarted = false;
    /**
     * One-shot flag: the next empty, non-empty or failed result logs a single search_attempt event
     * and clears it.
     */
    private boolean pendingSearchReport =false;
    private int browseType;
    /**
     * Highest user count seen while access is allowed; updateMoreState keeps paging only while the
     * list grows past it.
     */
    public  int lastUserCount =0;
    /**
     * Holds the total item count at which the last page step was taken, not a pixel offset, so a
     * page is counted only once per growth of the list.
     */
    private int lastScrollY =0;
    /**
     * False between counting a new page in onScroll and the moment the user reaches the bottom and
     * the download starts.
     */
    private boolean readyToLoadMore =true;
    /**
     * Chooses between the loading text and the unable-to-connect text with a retry button in
     * setLoadingMoreVisible.
     */
    private boolean loadFailed = false;
    /**
     * Becomes true when a feed document is parsed; onScroll does nothing until then, so paging
     * cannot start before the first result.
     */
    private boolean documentLoaded = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppLocationService locationService;
    private ProgressBar browseProgressBar;
    /**
     * Holds the row waiting for confirmation in dialog 33 until onAlertPositive removes it from
     * the hotlist.
     */
    private UserModel selectedUser;
    /**
     * Must be called before onCreateView, which picks the layout, the adapter setup and the start
     * path from this value.
     */
    public void setBrowseType(int browseType){
        this.browseType = browseType;
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        Log.i("FragmentBrowse","onCreate");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("FragmentBrowse","onCreateView");
           View rootView;
        // Types 1 and 2 inflate the grid layout and any other value inflates the list layout;
        // setupGallery then hides the view that is not used.
        if(browseType == 1 || browseType == 2){
            Log.e("FragmentBrowse","onCreateView:showGridView");
            rootView = inflater.inflate(R.layout.fragment_browse_grid, container, false);
        }else{
            Log.e("FragmentBrowse","onCreateView:showListView");
            rootView = inflater.inflate(R.layout.fragment_browse_list, container, false);
        }
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        listView = (ListView) rootView.findViewById(R.id.listview);

        browseProgressBar =(ProgressBar)rootView.findViewById(R.id.fragment_browse_progressbar);
        loadingMoreLayout =rootView.findViewById(R.id.loading_more_layout);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.fragment_browse_empty);
        emptyTitleView =(TextView) rootView.findViewById(R.id.fragment_browse_empty_title);
        emptyBodyView =(TextView) rootView.findViewById(R.id.fragment_browse_empty_body);
        emptyImageView =(ImageView) rootView.findViewById(R.id.fragment_browse_empty_image);
        UiUtils.setTextViewFont(getHostActivity(),emptyTitleView,1);
        UiUtils.setTextViewFont(getHostActivity(),emptyBodyView,0);
        retryButton =(Button) rootView.findViewById(R.id.btn_retry);
        progressBar =rootView.findViewById(R.id.progress_bar);
        moreButton =rootView.findViewById(R.id.more_button);
        UiUtils.setButtonFont(getHostActivity(),retryButton,0);
        UiUtils.setTextViewFont(getHostActivity(),moreButton,0);

        // Caches the shared DataModel so setupGallery can read the photos path; onDocumentParsed
        // refreshes it after each result.
        dataModel = ApplicationModel.getInstance().getDataModel();
        numColumns = PreferencesHelper.getGalleryColumns(getHostActivity());
          gridView.setNumColumns(numColumns);
        AnalyticsTracker tracker =AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
        tracker.trackView("browse");
        Log.e("FragmentBrowse"," ******************  Hotlisted: "+ ApplicationModel
                .getInstance().getHotlistModel().getHotlisted().size());
        // Fixed at 4 here; setupGallery runs after the column count and this size are set, because
        // the adapter text size depends on numColumns.
        pageSize = 4;
        GenderUtils.INSTANCE.updateLookingFor(getHostActivity());
        setupGallery();
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.app_theme));
        // The spinner shows right away; stopLoadingIndicators, showSearchFailed,
        // showConnectionError or a permission callback turns it off.
        swipeRefreshLayout.setRefreshing(true);
        // Type 2 never downloads here: it asks for location first and onLocationObtained starts
        // the feed. Other types download only on the first call, so a view recreated after
        // initialLoadStarted is set does not fetch again.
        if(!initialLoadStarted && browseType != 2){
            initialLoadStarted =true;
            downloadFeed();
        }else if(browseType == 2){
            requestLocation();
        }
        return rootView;
    }
    /**
     * Setting this to true before a location fix arrives stops onLocationObtained from refreshing
     * the feed.
     */
    public void setInitialLoadStarted(boolean b){
        initialLoadStarted =b;
    }
    public void showRefreshing(){
        if(swipeRefreshLayout !=null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Resets paging exactly as onRefresh does, then fetches the filtered feed when a filter is
     * given or the plain feed for null. Example: on page 3 with lastScrollY 60, applying a filter
     * returns to page 1 with lastScrollY 0, so onScroll counts pages again from the new result.
     */
    public void applyFilter(UserFilterModel filter){
        if( gridView != null) {
            // The selection is posted so it runs after any pending layout pass on the grid.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(0);
                }
            });
        }
        if(listView !=null) {
            listView.setSelectionAfterHeaderView();
        }
        currentPage = 1;
        lastScrollY = 0;
        readyToLoadMore =true;
        // Clearing documentLoaded stops onScroll from paging until the new result has been parsed.
        documentLoaded = false;
        scrollToTop();
        swipeRefreshLayout.setRefreshing(true);

        if(filter != null){
            downloadFilteredFeed(filter);
        }else{
            downloadFeed();
        }
    }
    /**
     * Only the grid is reset here; the list is moved to the top in applyFilter.
     */
    public void scrollToTop(){
        if( gridView != null) {
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(0);
                }
            });
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        Log.e("FragmentBrowse","onResume *** ");
        // Clears the shared MediaCache pause flag each time this screen comes back to the front.
        if(MediaCache.getInstance().isPaused()){
            Log.e("FragmentBrowse","shouldUpdateMemberList *** ");
            MediaCache.getInstance().setPaused(false);
        }
    }
    @Override
    public void onDestroyView(){
        // Stops location updates before the views are torn down, so the location listener stops
        // calling back into refresh code that uses them.
        if(locationService != null){
            locationService.stopLocationUpdates();
        }
        super.onDestroyView();
    }
    /**
     * Callers set currentPage first: 1 after refresh or filter, one higher after onScroll, so the
     * page to load is read through getCurrentPage.
     */
    public void downloadFeed(){
        Log.i("FragmentBrowse", "downloadFeed: Empty Method");
    }
    public void downloadFilteredFeed(UserFilterModel filter){
        Log.i("FragmentBrowse", "downloadFeed: Empty Method");
    }
    /**
     * Pull-to-refresh handler, also used by onLocationObtained; it resets paging to the first page
     * and downloads the unfiltered feed.
     */
    @Override
    public void onRefresh(){
        Log.e("FragmentBrowse", "onRefresh");
        currentPage = 1;
        lastScrollY = 0;
        readyToLoadMore =true;
        documentLoaded = false;
        scrollToTop();
        downloadFeed();
    }
    /**
     * Builds the adapter for whichever view onCreateView chose, starting with an empty user list
     * that updateGallery replaces.
     */
    private void setupGallery() {
        String contentPath = "";
        if(this.dataModel != null){
            contentPath = dataModel.getPhotosPath();
        }
        if(browseType == 1 || browseType == 2){
            Log.e("FragmentBrowse","setupUserGallery:showGridView");
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // The grid adapter is given Glide bound to this fragment, while the list adapter below
            // is bound to the host activity, so image loads follow different lifecycles.
            adapter = new BrowseUserAdapter(getHostActivity(), Glide.with(this),new ArrayList<UserModel>(), contentPath,
                    browseType,BaseActivity.isLargeScreen(getHostActivity()),this);
            if(BaseActivity.isLoggedIn()){
                adapter.setCurrentUser(ApplicationModel.getInstance().getLoginModel().getUserModel());
            }
            applyTextSizeToAdapter();
            gridView.setAdapter(adapter);
            gridView.setOnScrollListener(this);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
                {
                    Log.d("FragmentBrowse", "onGridItemClick " + position);
                    List<UserModel> photos = adapter.getUsers();
                    // The size check skips taps on positions the adapter no longer holds, such as
                    // after the users have been replaced.
                    if(photos.size() > position) {
                        if(getListener() != null){
                            getListener().onUserClicked(photos.get(position), dataModel,false);
                        }else{
                            Log.e("FragmentBrowse","***** Gridview:CALLBACK IS NULL ********");
                        }
                        AnalyticsTracker  tracker =AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
                        tracker.trackEvent("Browse Profiles","view_profile","from_browse",0);
                    }
                }
            });
        }else if(browseType == 3 || browseType == 4 ){
            Log.e("FragmentBrowse","setupUserGallery:showListView");
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            // List rows use a fixed 14sp text size instead of the column-based size used by the
            // grid.
            adapter = new BrowseUserAdapter(getHostActivity(),Glide.with(getHostActivity()), new ArrayList<UserModel>(),contentPath,
                    browseType,BaseActivity.isLargeScreen(getHostActivity()),this);
            if(BaseActivity.isLoggedIn()){
                adapter.setCurrentUser(ApplicationModel.getInstance().getLoginModel().getUserModel());
            }
            adapter.setTextSize(getResources().getDimension(R.dimen.sp_14));
            listView.setAdapter(adapter);
            listView.setOnScrollListener(this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
                {
                    Log.d("FragmentBrowse", "onListItemClick " + position);
                    List<UserModel> users = adapter.getUsers();
                    if(users.size() > position)
                    {
                        if(getListener() != null){
                            getListener().onUserClicked(users.get(position), dataModel, false);
                        }else{
                            Log.e("FragmentBrowse","***** Listview:CALLBACK IS NULL ********");
                        }
                        AnalyticsTracker  tracker =AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
                        tracker.trackEvent("Browse Profiles","view_profile","from_browse",0);

                    }
                }
            });
        }
    }

    /**
     * Dispatches row button taps by view id; each branch first checks that the position is still
     * within the adapter before reading the user.
     */
    @Override
    public void onItemAction(int viewId, int position) {
        Log.e("FragmentBrowse","onItemClicked: " + position);
        if(viewId == R.id.fragment_new_row_action_hotlist_btn){
            if(adapter !=null && adapter.getCount() > position){
                UserModel user =adapter.getUsers().get(position);
                Log.e("FragmentBrowse","user clicked: " + user.getProfileName());
                // A user not yet on the hotlist is added at once; removing one is confirmed
                // through dialog 33, with the user held in selectedUser.
                if(!ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(user.getId())){
                    updateHotlist(user, true);
                }else{
                    selectedUser = user;
                    String alertText = String.format(getString(R.string.remove_from_hotlist),user.getProfileName());
                    showAlertDialog(33,
                            user.getProfileName(),alertText,
                            getString(R.string.yes),getString(R.string.no));
                }

            }
        }else if(viewId == R.id.fragment_new_row_action_chat_btn){
            if(adapter !=null && adapter.getCount() > position){
                UserModel user =adapter.getUsers().get(position);
                Log.e("FragmentBrowse","user clicked: " + user.getProfileName());
                composeMessage(user);
            }
        }else if(viewId == R.id.fragment_new_row_action_flash_btn){
            if(adapter !=null && adapter.getCount() > position){
                UserModel user =adapter.getUsers().get(position);
                openFlashChat(user);
                Log.e("FragmentBrowse","user clicked: " + user.getProfileName());
            }
        }else if(viewId == R.id.fragment_livechat_row_btn_audio){
            // Opens the audio player with the row's user and the shared DataModel passed as
            // serializable extras, then logs the role as operator or member.
            if(adapter !=null && adapter.getCount() > position){
                UserModel user =adapter.getUsers().get(position);
                Bundle b1 = new Bundle();
                b1.putSerializable("USER", user);
                b1.putSerializable("DATA", dataModel);
                openActivity(AudioPlayerActivity.class, b1);
                String role = "member";
                if(user.isOperator()){
                    role = "operator";
                }
                AnalyticsTracker  tracker =AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
                tracker.trackEvent("Browse Profiles","play_audio",role,0);

            }
        }else if(viewId == R.id.fragment_livechat_row_btn_call){
            // onUserSelected does nothing in this class, so the call button acts only where a
            // subclass overrides it.
            if(adapter !=null && adapter.getCount() > position){
                UserModel user =adapter.getUsers().get(position);
                onUserSelected(user);

            }
        }
        else if(viewId == R.id.fragment_new_row_play_image){
            if(adapter !=null && adapter.getCount() > position){
                UserModel user =adapter.getUsers().get(position);
                // The video URL is picked by BaseActivity from the DataModel, the operator flag
                // and the clip path before playback starts.
                AudioVideoModel video =user.getVideo();
                String videoUrl =BaseActivity.getBestVideoUrl(getHostActivity(),dataModel,
                        user.isOperator(),video.getPath());
                BaseActivity.playVideo(getHostActivity(),videoUrl,"VIDEO_URL");
                String role = "member";
                if(user.isOperator()){
                    role = "operator";
                }
                AnalyticsTracker  tracker =AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
                tracker.trackEvent("Browse Profiles","play_video",role,0);

            }
        }
    }


    /**
     * Tag 33 confirms hotlist removal, 34 comes from the permission explanation and 35 from the
     * settings prompt; any other tag does nothing here.
     */
    @Override
    protected void onAlertPositive(int dialogTag){
        if(dialogTag == 33){
            if(selectedUser !=null){
                updateHotlist(selectedUser, false);
            }
        } else if(dialogTag == 34) {
            // Stores a flag under the fine-location permission name before asking again, so
            // requestLocation starts over with that flag set.
            PreferencesHelper.setPreferenceFlag(getHostActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION,true);
            requestLocation();
        }else if(dialogTag == 35) {
            openAppSettings(getHostActivity().getPackageName());
        }


    }
    /**
     * Empty hook run by the call button in onItemAction.
     */
    protected void onUserSelected(UserModel user){
    }

    /**
     * Empty hook that receives the parsed result string from onDocumentParsed.
     */
    public void onSearchChanged(String query){}

    /**
     * Text size falls with more columns: 2 maps to sp_14, 3 to sp_13, 4 to sp_12, and any other
     * count leaves 0f.
     */
    private void applyTextSizeToAdapter(){
        float textSize =0f;
        if(numColumns ==2) {
            textSize = getResources().getDimension(R.dimen.sp_14);
        }else if(numColumns ==3) {
            textSize = getResources().getDimension(R.dimen.sp_13);
        }else if(numColumns ==4) {
            textSize = getResources().getDimension(R.dimen.sp_12);
        }
        adapter.setTextSize(textSize);
    }
    /**
     * Worked example: with 50 users in all and 20 loaded, 50 > 20 sets more results. With access
     * allowed, a list that grows from lastUserCount 20 to 24 sets lastUserCount to 24 and keeps
     * paging even if the total does not exceed the loaded count.
     */
    private void updateMoreState(MemberModel memberModel) {
        hasMoreResults = false;
        if(memberModel !=null && memberModel.getAllUsers() !=null) {
            Log.e("FragmentBrowse", "All Users: " + memberModel.getAllUsers()
                    + " Size: " + memberModel.getUsers().size());
            // Compares the total reported by the server with the users loaded so far.
            if (memberModel.getAllUsers() > memberModel.getUsers().size()) {
                hasMoreResults = true;
            }
            if(SettingsHolder.Companion.getInstance(getHostActivity()).isAccessAllowed()
                    && memberModel.getUsers().size() > lastUserCount){
                // with full access, keep paging as long as the list keeps growing
                lastUserCount = memberModel.getUsers().size();
                hasMoreResults = true;
            }
        }
        Log.e("FragmentBrowse", "******* Fragment" + browseType + " * There is more = " + hasMoreResults
                + "  Size: " + memberModel.getUsers().size()+ " All Tag: " + memberModel.getAllUsers());
    }
    /**
     * Receives each MemberModel result, replaces the adapter contents with its whole user list,
     * hides the loading-more row and shows or hides the empty state.
     */
    public void updateGallery(MemberModel memberModel) {
        Log.e("FragmentBrowse", "updateGallery");

        // Returns early when the fragment is detached, because the steps below use resources and
        // views.
        if(!isAdded()){
            return;
        }
        if(getListener() !=null){
            getListener().onDownloadFinished("");
        }
        setLoadingMoreVisible(false);
        // Must run before paging resumes, since onScroll reads hasMoreResults to decide whether
        // another page is requested.
        updateMoreState(memberModel);
        List<UserModel> users = memberModel.getUsers();
        if(users != null) {
            if(dataModel !=null && dataModel.getPhotosPath()!=null) {
                adapter.setBaseUrl(dataModel.getPhotosPath());
            }
            // setUsers gets the full user list from the model, not just the new page, and
            // notifyDataSetChanged redraws the view with it.
            adapter.setUsers(users);
            adapter.notifyDataSetChanged();
            // An empty list shows the empty message and a non-empty one hides it; either way a
            // pending search report is logged once and cleared.
            if(users.size() ==0){
                showEmptyState(true);
                if(pendingSearchReport){
                    pendingSearchReport =false;
                    AnalyticsTracker tracker =
                            AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
                    tracker.trackEvent("Search Profiles","search_attempt","no_results",0);
                }
            }else {
                showEmptyState(false);
                if(pendingSearchReport){
                    pendingSearchReport =false;
                    AnalyticsTracker tracker =
                            AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
                    tracker.trackEvent("Search Profiles","search_attempt","successful",0);
                }
            }
        }
    }
    /**
     * Uses location texts for browseType 2 and search texts otherwise; does nothing when detached.
     */
    private void showEmptyState(boolean show){
        if(!isAdded()){
            return;
        }
        if(show) {
            emptyLayout.setVisibility(View.VISIBLE);
            if(browseType == 2) {
                emptyTitleView.setText(getString(R.string.empty_error_location_title));
                emptyBodyView.setText(getString(R.string.empty_error_location_body));
            }else {
                emptyTitleView.setText(getString(R.string.empty_error_search_title));
                emptyBodyView.setText(getString(R.string.empty_error_search_body));
            }
        }else{
            emptyLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Marks the first result as loaded, clears the failure flag and reloads the DataModel, then
     * stops the spinners on the UI thread because this may run on a worker thread.
     */
    public void onDocumentParsed(String result) {
        Log.d("FragmentBrowse", "**** onHandleDocumentParsed() ******* " + result);
        Log.d("FragmentBrowse", "**** onHandleDocumentParsed(): " + browseType);
        documentLoaded =true;
        loadFailed = false;
        dataModel = ApplicationModel.getInstance().getDataModel();
        getHostActivity().runOnUiThread(this::stopLoadingIndicators);
        onSearchChanged(result);
    }
    private void stopLoadingIndicators(){
        swipeRefreshLayout.setRefreshing(false);
        browseProgressBar.setVisibility(View.GONE);
    }
    @Override
    public void onDocumentReady(String result) {
        onDocumentParsed(result);
    }
    /**
     * Tells the listener first, then shows the search failure only when no document has loaded
     * since the last reset; later page failures only show the retry row.
     */
    @Override
    public void onDocumentError(String id,Exception e) {
     Log.e("FragmentBrowse","handleDocumentParseError");
       if(!isAdded()){
           Log.e("FragmentBrowse","Fragment not attached");
           return;
       }
        if(getListener() !=null){
            getListener().onDownloadFailed(id);
        }
        if(!documentLoaded) {
            getHostActivity().runOnUiThread(this::showSearchFailed);
        }
         // Set before showConnectionError is posted, so setLoadingMoreVisible sees the failure and
         // shows the retry button instead of the loading text.
         loadFailed = true;
         getHostActivity().runOnUiThread(this::showConnectionError);
    }
    /**
     * Clears both spinners and logs a failed search attempt if one is pending.
     */
    private void showSearchFailed(){
        swipeRefreshLayout.setRefreshing(false);
        browseProgressBar.setVisibility(View.GONE);
        if(pendingSearchReport){
            pendingSearchReport =false;
            AnalyticsTracker tracker =AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
            tracker.trackEvent("Search Profiles","search_attempt","failed",0);
        }
    }
    /**
     * Shows the loading-more row, which shows the retry button because loadFailed is already true.
     */
    private void showConnectionError(){
        swipeRefreshLayout.setRefreshing(false);
        setLoadingMoreVisible(true);
    }
    /**
     * Hiding clears the whole row; showing picks between the loading text with a progress bar and
     * the unable-to-connect text with a retry button, depending on loadFailed.
     */
    private void setLoadingMoreVisible(boolean show){
        if(!isAdded()){
            Log.e("FragmentBrowse","Fragment not attached");
            return;
        }
        if(show) {
            loadingMoreLayout.setVisibility(View.VISIBLE);
            if(loadFailed) {
                progressBar.setVisibility(View.GONE);
                moreButton.setText(getString(R.string.unable_to_connect));
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(this::onRetryClicked);
            }else{
                moreButton.setText(getString(R.string.loading));
                retryButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }else{
            loadingMoreLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Clears loadFailed before downloading, so a later error sets it again and a success leaves it
     * false.
     */
    private void onRetryClicked(View view) {
        loadFailed =false;
        downloadFeed();
    }
    /**
     * Packs a new thread aimed at the user and a MessagesModel holding the DataModel into byte
     * arrays and opens the message screen with request code 12. If either write throws, it logs
     * and returns without opening anything.
     */
    private void composeMessage(UserModel user){
        Bundle bundle = new Bundle();
        bundle.putBoolean("COMPOSE",true);
        ThreadModel thread = new ThreadModel();
        thread.setTarget(user);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            thread.write(os);
        } catch (Exception e) {
            Log.e("FragmentBrowse","composeMessage",e);
            return;
        }
        byte[] data = os.toByteArray();
        bundle.putByteArray("MESSAGETHREAD", data);
        MessagesModel messages = new MessagesModel();
        messages.setData(dataModel);
        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        try {
            messages.write(os2);
        } catch (Exception e) {
            Log.e("FragmentBrowse","showMessageView",e);
            return;
        }
        byte[] data2 = os2.toByteArray();
        bundle.putByteArray("DATA", data2);

        openActivityForResult(MessageActivity.class, 12, bundle);
    }
    /**
     * Passes the user under the DATA key to the flash chat upload screen.
     */
    private void openFlashChat(UserModel user){
        Bundle b1 = new Bundle();
        b1.putSerializable("DATA",user);
        openActivity(FlashChatMediaUpload.class, b1);

    }
    /**
     * Large screens use ResponseTransaction with paths like hotlist/add/<id>, others use
     * XmlHttpTransaction with mypage/hotlist?add=<id>; the remove path differs only in the word
     * remove. On a result code of 1, both update the shared hotlist, mark it dirty and redraw the
     * rows.
     */
    private void updateHotlist(final UserModel user,final boolean add) {
        if(BaseActivity.isLargeScreen(getHostActivity())){
            String path = "hotlist/remove/" + user.getId();
            if (add) {
                path = "hotlist/add/" + user.getId();
            }
            ResponseTransaction trans = new ResponseTransaction(getHostActivity()) {
                @Override
                protected void notifySuccess(int statusCode) {
                    // Only code 1 changes the local hotlist; any other code leaves it as it was.
                    if(statusCode == 1){
                        if(add){
                            ApplicationModel.getInstance().getHotlistModel().addHotlistedUserById(user.getId());
                        }else {
                            ApplicationModel.getInstance().getHotlistModel().removeHotlistedUserById(user.getId());
                        }
                        ApplicationModel.getInstance().getHotlistModel().setDirty(true);
                        // The redraw is posted to the UI thread and skipped if the fragment has
                        // been detached by then.
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isAdded()){
                                    return;
                                }
                                if(adapter !=null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getHostActivity().getApplication(),
                                getHostActivity());
                        tracker.trackView(add?"add_hotlist":"remove_hotlist");

                    }

                }
            };
            trans.setProgressMessage((add?R.string.adding_to_hotlist:R.string.removing_from_hotlist))
                    .setSuccessToast(add?R.string.added_to_hotlist:R.string.removed_from_hotlist)
                    .setErrorDialog(add?R.string.error_adding_to_hotlist:R.string.error_removing_from_hotlist)
                    .setBaseUrl(path)
                    .start();
        }else{
            String path = "mypage/hotlist?remove=" + user.getId();

            if (add) {
                path = "mypage/hotlist?add=" + user.getId();
            }
            XmlHttpTransaction trans = new XmlHttpTransaction(getHostActivity()) {
                @Override
                protected  void notifySuccess(int resultCode) {
                    if(resultCode == 1){
                        if(add){
                            ApplicationModel.getInstance().getHotlistModel().addHotlistedUserById(user.getId());
                        }else {
                            ApplicationModel.getInstance().getHotlistModel().removeHotlistedUserById(user.getId());
                        }
                        ApplicationModel.getInstance().getHotlistModel().setDirty(true);
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isAdded()){
                                    return;
                                }
                                if(adapter !=null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getHostActivity().getApplication(),
                                getHostActivity());
                        tracker.trackView(add?"add_hotlist":"remove_hotlist");
                    }
                }
            };
            // This path calls performPostTransaction and then sets the messages and URL before
            // start, whereas the large-screen path only chains the setters and calls start.
            trans.performPostTransaction();
            trans.setProgressMessage((add?R.string.adding_to_hotlist:R.string.removing_from_hotlist))
                    .setCompletionToast(add?R.string.added_to_hotlist:R.string.removed_from_hotlist)
                    .setErrorDialog(add?R.string.error_adding_to_hotlist:R.string.error_removing_from_hotlist)
                    .withPrefixedUrl(path).start();
        }
    }
    /**
     * Only makes the empty layout visible, without setting its texts as showEmptyState does.
     */
    private void showEmptyLayout(){
        emptyLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Refreshes only while initialLoadStarted is false. The browseType 2 path never sets it, so
     * each fix the listener reports refreshes again unless setInitialLoadStarted(true) was called.
     */
    private void onLocationObtained(){
        Log.e("FragmentBrowse","onLocationObtained");
        if(!initialLoadStarted) {
            onRefresh();
        }

    }
    /**
     * Must run before requestLocation reaches fetchLocation, which uses locationService without a
     * null check.
     */
    protected  void initLocationService(){
        locationService = new AppLocationService(getHostActivity());
    }
    /**
     * Each of the first three callbacks stops the spinner, shows the location empty state and then
     * requests permission, explains it in dialog 34, or points to settings in dialog 35. onDisable
     * goes straight to fetchLocation.
     */
    protected void requestLocation(){
        Log.e("FragmentBrowse"," **** doLocationRequest **** ");
        PermissionUtil.INSTANCE.requestLocationPermission(getHostActivity(), new StateListener() {
            @Override
            public void onShow() {
                Log.e("FragmentBrowse","onNeedPermission");
                swipeRefreshLayout.setRefreshing(false);
                showEmptyState(true);
                browseProgressBar.setVisibility(View.GONE);

                onLocationPermissionNeeded();
            }

            @Override
            public void onHide() {
                Log.e("FragmentBrowse","onPermissionPreviouslyDenied");
                swipeRefreshLayout.setRefreshing(false);
                showEmptyState(true);
                browseProgressBar.setVisibility(View.GONE);
                showPermissionExplained();
            }

            @Override
            public void onEnable() {
                Log.e("FragmentBrowse","onPermissionDisabled");
                swipeRefreshLayout.setRefreshing(false);
                showEmptyState(true);
                browseProgressBar.setVisibility(View.GONE);
                showPermissionSettings();
            }

            @Override
            public void onDisable() {
                Log.e("FragmentBrowse","onPermissionGranted");
                fetchLocation();
            }
        });
    }
    /**
     * Delegates to the BaseFragment permission request; its result returns through
     * onLocationPermissionGranted.
     */
    private void onLocationPermissionNeeded(){
        requestLocationPermission();
    }
    /**
     * Runs the permission check again so the now-granted state reaches fetchLocation.
     */
    @Override
    public void onLocationPermissionGranted(){
        Log.e("FragmentBrowse"," **** onLocationPermissionGranted");
        requestLocation();

    }
    private void showPermissionExplained(){
        showAlertDialog(34,
                getString(R.string.location),
                getString(R.string.location_permission_explained),
                getString(R.string.grant),getString(R.string.close));
    }
    private void showPermissionSettings(){
        showAlertDialog(35,
                getString(R.string.location),
                getString(R.string.location_permission_go_to_settings),
                getString(R.string.settings),getString(R.string.close));
    }

    /**
     * Saves the coordinates as strings in ApplicationModel, for example 51.5 becomes "51.5", then
     * calls onLocationObtained. It uses the fix returned by startLocationUpdates and any later fix
     * from the listener.
     */
    private void fetchLocation() {
        if (locationService.isAnyProviderEnabled()) {
            AppLocationListener locationListener = new AppLocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if(location !=null){
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        ApplicationModel.getInstance().setLatitude(latitude + "");
                        ApplicationModel.getInstance().setLongitude(longitude + "");
                        onLocationObtained();
                    }
                }
            };

            // Starts network-provider updates and may return a fix at once; if it returns null,
            // only the listener can report a location.
            Location location = locationService.startLocationUpdates(LocationManager.NETWORK_PROVIDER, locationListener);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                ApplicationModel.getInstance().setLatitude(latitude + "");
                ApplicationModel.getInstance().setLongitude(longitude + "");
                // Age is in milliseconds and minutes uses integer division: 659999 ms gives 10
                // minutes, so updates stop, while 660000 ms gives 11 and updates continue until a
                // new fix arrives.
                long locationAge = System.currentTimeMillis() - location.getTime();
                long minutes = locationAge/1000/60;
                Log.e("FragmentBrowse"," ***** Location age: " + locationAge + " ***** minutes: " + minutes);
                onLocationObtained();

                if (minutes <= 10) { //10 minutes
                    locationService.stopLocationUpdates();
                }
            }
        } else {
            showEmptyLayout();
        }
    }

    /**
     * Paging takes two steps: when the item count grows past lastScrollY, it counts the next page.
     * The download then starts when the bottom is reached. Example: 20 items, 8 visible, first
     * visible 12 gives 20 - 8 <= 12, so it shows the loading row, downloads and rearms.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
        // No paging before the first parsed result, while locked, while the activity finishes, or
        // when updateMoreState found no more results.
        if(!documentLoaded || scrollLocked || getHostActivity().isFinishing() || !hasMoreResults){
            return;
        }
        if(readyToLoadMore && totalItemCount > lastScrollY){
            readyToLoadMore =false;
            lastScrollY = totalItemCount;
            currentPage ++;
            Log.e("FragmentBrowse","More mCurrentPage: "+browseType);
        }

        if(!readyToLoadMore){

            if(totalItemCount -visibleItemCount <= firstVisibleItem){
                Log.e("FragmentBrowse","ready to load more: "+browseType);
                setLoadingMoreVisible(true);
              downloadFeed();
                // Rearmed at once, but another page is counted only after totalItemCount grows
                // past lastScrollY, so repeated scroll events at the same size do not add pages.
                readyToLoadMore =true;
                AnalyticsTracker tracker =AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
                tracker.trackEvent("Browse Profiles","load_more","browse",0);
            }
        }
    }
    /**
     * Returns null in this class, so download and click callbacks reach a listener only where a
     * subclass overrides this.
     */
    protected UserActionListener getListener(){
        return null;
    }
}
