/*
 * Shows the current company's active posts as a paged list grouped by day, and routes taps on a
 * post to editing, check-in, messages or a status-based delete. loadPosts queries 25 posts at the
 * offset in skip. On the main thread it then replaces or extends posts according to refreshing.
 * renderFeed then rebuilds feedItems, the list the adapter reads, with a date header before each
 * day. The skip, refreshing and hasMore fields are shared by the load-more label, the scroll
 * listener and the query result handler. Views are reached through findViewCached, whose callers
 * expect the fragment's view to exist.
 */
package com.elvotia.nanoapp.ui.posts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.extension.RxExtensions;
import com.elvotia.nanoapp.ui.common.BaseFragment;
import com.elvotia.nanoapp.ui.companysetup.users.CompanyUsersActivity;
import com.elvotia.nanoapp.ui.map.MapActivity;
import com.elvotia.nanoapp.ui.messages.GroupMessagesActivity;
import com.elvotia.nanoapp.ui.messages.PostMessagesActivity;
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.orhanobut.logger.Logger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

public final class PostFragment extends BaseFragment implements PostCallbacks {
    private PostAdapter postAdapter;
    /**
     * Posts fetched so far across all loaded pages, newest first. renderFeed derives feedItems
     * from this list.
     */
    private List<ParseObject> posts;
    /**
     * Views looked up by id for findViewCached. It only holds views of the current view hierarchy,
     * which is why onDestroyView empties it.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * The adapter's backing list, a mix of date header Strings and post objects. renderFeed
     * refills it in place and then notifies the adapter.
     */
    private List<Object> feedItems;
    /**
     * Offset for the next query. A load-more tap advances it by 25, and a full reload resets it to
     * 0.
     */
    private int skip;
    /**
     * True when the next result should replace posts rather than be appended. A load-more tap sets
     * it to false, and only a full reload in loadPosts sets it back.
     */
    private Boolean refreshing;
    /**
     * Whether the load-more label may be shown. It is cleared once a page comes back short, or
     * empty after posts were already loaded.
     */
    private Boolean hasMore;

    public PostFragment() {
        // Both flags start true, so the first load replaces the list and may offer more.
        this.hasMore = true;
        this.refreshing = true;
    }

    @Override
    public void clearCache() {
        HashMap<Integer, View> hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    protected int getRootLayoutRes() {
        return com.elvotia.nanoapp.R.layout.fragment_posts;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) findViewCached(R.id.lblLoadMore)).setTypeface(getRegularTypeface());
        // The label starts hidden and is shown only by the scroll listener below.
        findViewCached(R.id.lblLoadMore).setVisibility(View.GONE);
        // Both lists are created here, so they exist only once the view is created. The adapter
        // keeps this feedItems reference, which is why renderFeed must refill it rather than
        // replace it.
        this.posts = new Vector();
        this.feedItems = new Vector();
        Context context = getContext();
        this.postAdapter = new PostAdapter(context, this.feedItems, this);
        ListView listView = (ListView) findViewCached(R.id.listViewFeed);
        listView.setAdapter(this.postAdapter);
        ((ListView) findViewCached(R.id.listViewFeed)).setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checked only when scrolling stops (idle). Any other state falls
                // through and hides the label.
                if (scrollState == SCROLL_STATE_IDLE) {
                    ListView listViewFeed = (ListView) PostFragment.this.findViewCached(R.id.listViewFeed);
                    int lastVisiblePosition = listViewFeed.getLastVisiblePosition();
                    int withoutHeaders = lastVisiblePosition - listViewFeed.getHeaderViewsCount();
                    // For example, with no header or footer views, 30 rows and the last row
                    // visible, lastItemPosition is 29, which meets getCount() - 1 = 29.
                    int lastItemPosition = withoutHeaders - listViewFeed.getFooterViewsCount();
                    PostAdapter adapter = PostFragment.access$getPostAdapter$p(PostFragment.this);
                    // Scrolled to the last item: offer loading more if there are more posts
                    if (lastItemPosition >= adapter.getCount() - 1) {
                        Boolean hasMoreItems = PostFragment.access$hasMoreItems(PostFragment.this);
                        if (hasMoreItems) {
                            PostFragment.this.findViewCached(R.id.lblLoadMore).setVisibility(View.VISIBLE);
                        }
                        // At the bottom with hasMore false, the label is left as it was. In that
                        // case renderFeed or the empty-page branch of loadPosts is what hides it.
                        return;
                    }
                }
                PostFragment.this.findViewCached(R.id.lblLoadMore).setVisibility(View.GONE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        ((TextView) findViewCached(R.id.lblLoadMore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PostFragment fragment = PostFragment.this;
                // Advances the offset before querying, for example from 0 to 25 for the second
                // page. The error handler in loadPosts undoes this step if the query fails.
                PostFragment.access$setSkip(fragment, PostFragment.access$getSkip(fragment) + 25);
                // With refreshing false, the coming page is appended to posts instead of replacing
                // them.
                PostFragment.access$setRefreshing(PostFragment.this, Boolean.FALSE);
                PostFragment.this.loadPosts(false, true);
            }
        });
        ((TextView) findViewCached(R.id.getStartedMessage1)).setTypeface(getRegularTypeface());
        ((TextView) findViewCached(R.id.getStartedMessage2)).setTypeface(getRegularTypeface());
        ((TextView) findViewCached(R.id.getStartedLink)).setTypeface(getRegularTypeface());
        ((TextView) findViewCached(R.id.addFriendsLink)).setTypeface(getRegularTypeface());
        ((TextView) findViewCached(R.id.missedMessagesTxt)).setTypeface(getRegularTypeface());
        ((TextView) findViewCached(R.id.getStartedLink)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TEXT",
                        "Join me on Chirp, the simplest messaging app in the world. Download here at https://play.google.com/store/apps/details?id=com.example.chirp");
                intent.setType("text/plain");
                // Offers the plain-text invitation through the system chooser, with no title.
                Intent chooser = Intent.createChooser(intent, null);
                PostFragment.this.startActivity(chooser);
            }
        });
        ((TextView) findViewCached(R.id.addFriendsLink)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(PostFragment.this.getActivity(), CompanyUsersActivity.class);
                PostFragment.this.startActivity(intent);
                Activity activity = PostFragment.this.getActivity();
                if (activity != null) {
                    // The slide-up transition is applied only while the fragment still has a host
                    // activity.
                    activity.overridePendingTransition(com.elvotia.nanoapp.R.anim.slide_in_up,
                            com.elvotia.nanoapp.R.anim.no_animation);
                }
            }
        });
    }

    /**
     * Rebuilds feedItems from posts, putting a formatted date String before each run of posts from
     * one calendar day, as SimpleDateFormat's default time zone sees it. The query returns posts
     * newest first, so one day's posts are adjacent and get one header. For example, two posts
     * from one day and one from the day before yield header, post, post, header, post.
     */
    private final void renderFeed() {
        this.feedItems.clear();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String currentDay = "";
        for (ParseObject post : this.posts) {
            String postDay = dayFormat.format(post.getCreatedAt());
            // A date header goes before the first post of each day
            if (!Objects.equals(postDay, currentDay)) {
                SimpleDateFormat headerFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                String header = headerFormat.format(post.getCreatedAt());
                this.feedItems.add(header);
                currentDay = postDay;
            }
            this.feedItems.add(post);
        }
        // The adapter is notified only after the whole rebuild. The list is then shown and the
        // empty message and load-more label are hidden, though the scroll listener may show the
        // label again.
        this.postAdapter.notifyDataSetChanged();
        findViewCached(R.id.listViewFeed).setVisibility(View.VISIBLE);
        findViewCached(R.id.noDataMessage).setVisibility(View.GONE);
        findViewCached(R.id.lblLoadMore).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The online flag is refreshed first. When offline, the list keeps what it showed before.
        // When online, each resume reloads from the first page and drops any pages added by load
        // more.
        updateOnlineStatus();
        if (getOnlineStatus()) {
            loadPosts(true, false);
        }
    }

    /**
     * Fetches one page of 25 at the current skip. Whether earlier posts are kept is decided by the
     * refreshing field; clearExisting starts again from the first page, replacing the list.
     */
    public final void loadPosts(boolean clearExisting, final boolean loadAdditional) {
        if (clearExisting) {
            // A full reload resets offset and flags. For example, after three load-more taps skip
            // goes from 75 back to 0.
            this.skip = 0;
            this.refreshing = true;
            this.hasMore = true;
        }
        // Every result path, success or error, hides this spinner again.
        findViewCached(R.id.llProgressBar).setVisibility(View.VISIBLE);
        // Wraps the callback-based Parse query in an Observable. QueryCallbackHandler emits the
        // page, or the error, when findInBackground finishes.
        Disposable disposable = Observable.create(new ObservableOnSubscribe() {
            @Override
            public final void subscribe(ObservableEmitter emitter) {
                ParseQuery query = ParseQuery.getQuery("Post");
                query.whereEqualTo("company", PostFragment.access$getCompany(PostFragment.this));
                // Only active posts are listed, which is how onDeleteClicked's status change
                // removes a post from view.
                query.whereEqualTo("status", "active");
                // Brings each post's createdUser pointer back in the same query, which the tap
                // handlers then pass on as postUser.
                query.include("createdUser");
                query.orderByDescending("createdAt");
                // skip is read when the query is subscribed, after the load-more click has already
                // advanced it.
                query.setSkip(PostFragment.access$getSkip(PostFragment.this));
                query.setLimit(25);
                query.findInBackground(new QueryCallbackHandler(emitter));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<? extends ParseObject>>() {
            @Override
            public final void accept(List<? extends ParseObject> page) {
                Boolean noMore = Boolean.FALSE;
                PostFragment.this.findViewCached(R.id.llProgressBar).setVisibility(View.GONE);
                Boolean isRefreshing = PostFragment.access$isRefreshing(PostFragment.this);
                // A refresh drops earlier posts before the new page is added, even when the page
                // turns out empty.
                if (isRefreshing) {
                    List postList = PostFragment.access$getPosts(PostFragment.this);
                    postList.clear();
                }
                if (!page.isEmpty()) {
                    // A page shorter than 25 ends paging. For example, 10 results clear hasMore.
                    // Exactly 25 keep it true even when nothing follows, and the next tap then
                    // gets an empty page.
                    if (page.size() < 25) {
                        PostFragment.access$setHasMore(PostFragment.this, noMore);
                    }
                    List postList = PostFragment.access$getPosts(PostFragment.this);
                    postList.addAll(page);
                    // renderFeed rebuilds the whole feed from posts, not only the new rows.
                    PostFragment.access$notifyFeedUpdated(PostFragment.this);
                } else {
                    Boolean stillRefreshing = PostFragment.access$isRefreshing(PostFragment.this);
                    // A refresh with no results shows the empty-state message instead of the list.
                    if (stillRefreshing) {
                        PostFragment.this.findViewCached(R.id.listViewFeed).setVisibility(View.GONE);
                        PostFragment.this.findViewCached(R.id.lblLoadMore).setVisibility(View.GONE);
                        PostFragment.this.findViewCached(R.id.noDataMessage).setVisibility(View.VISIBLE);
                    } else {
                        List postList = PostFragment.access$getPosts(PostFragment.this);
                        // An empty load-more page after posts were shown ends paging and tells the
                        // user.
                        if (postList.size() > 0) {
                            PostFragment.this.showToast("All items are loaded");
                            PostFragment.access$setHasMore(PostFragment.this, noMore);
                            PostFragment.this.findViewCached(R.id.lblLoadMore).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                Logger.e(String.valueOf(error.getMessage()));
                Logger.d(Log.getStackTraceString(error));
                PostFragment.this.findViewCached(R.id.llProgressBar).setVisibility(View.GONE);
                // A failed "load more" steps skip back, so tapping again asks for the same page.
                if (loadAdditional) {
                    // For example, a failed second page turns skip 25 back into 0, so the next tap
                    // asks for offset 25 again.
                    PostFragment.access$setSkip(PostFragment.this, PostFragment.access$getSkip(PostFragment.this) - 25);
                }
                PostFragment.this.showErrorDialog(String.valueOf(error.getMessage()));
            }
        });
        // The subscription is registered with the base fragment's auto-disposable container
        // instead of being kept here.
        RxExtensions.addTo(disposable, getAutoDisposable());
    }

    @Override
    public void onEditClicked(ParseObject post) {
        // Each post action first re-checks connectivity. When offline it shows the same offline
        // dialog instead of navigating.
        updateOnlineStatus();
        if (getOnlineStatus()) {
            Intent intent = new Intent(getActivity(), PostEditorActivity.class);
            intent.putExtra("post", post);
            // The editor gets the post itself plus a mode of edit, and is started through the host
            // activity.
            intent.putExtra("mode", "edit");
            getActivity().startActivity(intent);
            return;
        }
        showErrorDialog("Looks like you are offline. Check your network connection and try again!");
    }

    @Override
    public void onCheckInClicked(ParseObject post) {
        updateOnlineStatus();
        if (getOnlineStatus()) {
            Intent intent = new Intent(getActivity(), MapActivity.class);
            intent.putExtra("post", post);
            // The author is passed separately as postUser, taken from the pointer the query
            // included.
            intent.putExtra("postUser", post.getParseUser("createdUser"));
            startActivity(intent);
            return;
        }
        showErrorDialog("Looks like you are offline. Check your network connection and try again!");
    }

    @Override
    public void onDeleteClicked(ParseObject post) {
        updateOnlineStatus();
        if (getOnlineStatus()) {
            Context context = getContext();
            if (context != null) {
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
                materialAlertDialogBuilder.setTitle("Delete Post");
                materialAlertDialogBuilder.setMessage("Are you sure you wish to delete this post?");
                materialAlertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PostFragment.this.findViewCached(R.id.llProgressBar).setVisibility(View.VISIBLE);
                        // Deleting is a status change saved to the server, not a server-side
                        // delete. The reload that follows no longer returns the post, because the
                        // query asks only for active posts.
                        post.put("status", "deleted");
                        post.saveInBackground(new SaveCallback() {
                            @Override
                            public final void done(ParseException e) {
                                PostFragment.this.findViewCached(R.id.llProgressBar).setVisibility(View.GONE);
                                if (e == null) {
                                    PostFragment.this.showToast("Deleted successfully!");
                                    PostFragment.this.loadPosts(true, false);
                                } else {
                                    // A failed save shows the base fragment's error dialog without
                                    // a message of its own.
                                    BaseFragment.showErrorDialog$default(PostFragment.this, null, 1, null);
                                }
                            }
                        });
                    }
                });
                // The negative button uses the shared listener, which only dismisses the dialog.
                materialAlertDialogBuilder.setNegativeButton(android.R.string.no, DismissDialogListener.dismissListener);
                materialAlertDialogBuilder.show();
                return;
            }
            // Without a context, the call ends with a NullPointerException instead of a dialog.
            throw new NullPointerException();
        }
        showErrorDialog("Looks like you are offline. Check your network connection and try again!");
    }

    @Override
    public void onMessagesClicked(ParseObject post) {
        updateOnlineStatus();
        if (getOnlineStatus()) {
            Intent intent = new Intent(getContext(), PostMessagesActivity.class);
            // Both extra keys come from PostMessagesActivity's companion, so this fragment and
            // that activity use the same names.
            intent.putExtra(PostMessagesActivity.Companion.getPostKey(), post);
            intent.putExtra(PostMessagesActivity.Companion.getPostUserKey(), post.getParseUser("createdUser"));
            startActivity(intent);
            return;
        }
        showErrorDialog("Looks like you are offline. Check your network connection and try again!");
    }

    @Override
    public void onOwnUserClicked() {
        // Opening one's own account, or another user's chat, skips the online check that the post
        // actions make.
        startActivity(new Intent(getContext(), MyAccountActivity.class));
    }

    @Override
    public void onUserClicked(ParseUser user) {
        Intent intent = new Intent(getContext(), GroupMessagesActivity.class);
        intent.putExtra(GroupMessagesActivity.CHAT_KEYS.getOtherUserKey(), user);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy. Clearing them makes the next
        // onViewCreated look views up afresh.
        clearCache();
    }

    /**
     * Returns the view with this id from the cache, looking it up in the fragment's root view on a
     * miss. Returns null when the fragment has no view. A lookup that finds nothing is stored as
     * null, and a null entry counts as a miss, so it is retried on the next call.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        HashMap<Integer, View> hashMap = this.viewCache;
        if (hashMap != null) {
            View view = hashMap.get(id);
            if (view == null) {
                View rootView = getView();
                if (rootView == null) {
                    return null;
                }
                view = rootView.findViewById(id);
                hashMap.put(id, view);
            }
            return view;
        }
        return null;
    }

    /**
     * Static accessors through which the anonymous listeners and Rx callbacks above read and
     * change the fragment's private paging state, feed list and company.
     */
    public static final PostAdapter access$getPostAdapter$p(PostFragment postFragment) {
        return postFragment.postAdapter;
    }

    public static final ParseObject access$getCompany(PostFragment postFragment) {
        return postFragment.getCurrentCompany();
    }

    public static final Boolean access$isRefreshing(PostFragment postFragment) {
        return postFragment.refreshing;
    }

    public static final Boolean access$hasMoreItems(PostFragment postFragment) {
        return postFragment.hasMore;
    }

    public static final List access$getPosts(PostFragment postFragment) {
        return postFragment.posts;
    }

    public static final int access$getSkip(PostFragment postFragment) {
        return postFragment.skip;
    }

    public static final void access$notifyFeedUpdated(PostFragment postFragment) {
        postFragment.renderFeed();
    }

    public static final void access$setRefreshing(PostFragment postFragment, Boolean bool) {
        postFragment.refreshing = bool;
    }

    public static final void access$setHasMore(PostFragment postFragment, Boolean bool) {
        postFragment.hasMore = bool;
    }

    public static final void access$setSkip(PostFragment postFragment, int i) {
        postFragment.skip = i;
    }
}
