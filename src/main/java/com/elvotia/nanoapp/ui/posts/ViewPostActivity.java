/*
 * Shows one post passed in through intent extras: the author line, the text, an image, the
 * creation time, a check-in link, and edit and delete buttons that only the author sees. onCreate
 * reads the post and author extras, wires the click handlers and binds the views once from the
 * intent copy. onResume then either closes the screen when offline or refetches the post from
 * Parse and binds again, so a return from the editor shows fresh data. Every view lookup goes
 * through findViewCached. Deleting does not remove the row; it sets a status field and saves.
 */
package com.elvotia.nanoapp.ui.posts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.extension.RxExtensions;
import com.elvotia.nanoapp.ui.common.BaseActivity;
import com.elvotia.nanoapp.ui.common.ImageFullScreenActivity;
import com.elvotia.nanoapp.ui.map.MapActivity;
import com.elvotia.nanoapp.ui.messages.GroupMessagesActivity;
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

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

public final class ViewPostActivity extends BaseActivity {
    /**
     * Intent extra keys for the post and its author, assigned in the static block at the end;
     * onCreate throws if either extra is missing.
     */
    private static final String POST_EXTRA;
    private static final String POST_USER_EXTRA;
    /**
     * Starts as the intent copy and is replaced by each fetched copy in loadPost, so handlers that
     * run later read the latest fields.
     */
    private ParseObject post;
    /**
     * Assigned only in onCreate; the fetch in loadPost replaces the post but not this field.
     */
    private ParseUser postUser;
    /**
     * Fixed to the US locale so month names and the AM/PM marker stay in English; dd pads the day
     * to two digits, and h gives a 12-hour clock.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy h:mm a", Locale.US);
    /**
     * Created lazily by findViewCached and keyed by view id.
     */
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_view_post;
    }

    /**
     * Fills every post view from post and postUser. It runs once from onCreate and again after
     * each fetch, so each branch sets visibility both ways and does not rely on the layout's
     * defaults.
     */
    private final void bindPostViews() {
        ((TextView) this.findViewCached(R.id.lblPostMessage)).setTypeface(this.getRegularTypeface());
        ((TextView) this.findViewCached(R.id.lblPostDescription)).setTypeface(this.getRegularTypeface());
        ((TextView) this.findViewCached(R.id.lblPostDateCreated)).setTypeface(this.getRegularTypeface());
        ((TextView) this.findViewCached(R.id.lblPostMessage)).setTypeface(this.getRegularTypeface());
        ParseFile profileThumbnail = this.postUser.getParseFile("profileThumbnail");
        String postUserId = this.postUser.getObjectId();
        ParseUser currentUser = ParseUser.getCurrentUser();
        String postUserName;
        // Compares object ids rather than user instances, so the viewer's own posts read "You".
        if (Objects.equals(postUserId, currentUser.getObjectId())) {
            postUserName = "You";
        } else {
            // Falls back to "Someone" when the author record has no username.
            if (this.postUser.getString("username") != null) {
                postUserName = this.postUser.getString("username");
            } else {
                postUserName = "Someone";
            }
        }
        // The name is HTML-escaped because it goes into markup that Html.fromHtml parses, so a
        // name containing < is shown as text and not read as a tag. The other two format slots
        // receive empty strings.
        Object[] args = new Object[]{TextUtils.htmlEncode(postUserName), "", ""};
        String postMessageHtml = String.format("<font color=#686868><b>%s</b></font> %s <font color=#39B0CD>%s</font>", args);
        CharSequence description = "";
        // A missing post text leaves the description empty, which hides the label further down.
        if (this.post.getString("post") != null) {
            description = this.post.getString("post");
        }
        if (this.post.getParseFile("thumbnail") != null) {
            RequestManager requestManager = Glide.with(this);
            ParseFile parseFile = this.post.getParseFile("thumbnail");
            if (parseFile == null) {
                throw new NullPointerException();
            }
            // Shown again in case an earlier load of this post had no thumbnail.
            this.findViewCached(R.id.postImageView).setVisibility(View.VISIBLE);
            // Loads the thumbnail URL only; the full image URL is passed on when the image is
            // tapped.
            requestManager.load(parseFile.getUrl())
                    .placeholder(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_loading_image))
                    .centerCrop()
                    .into((RoundedImageView) this.findViewCached(R.id.postImageView));
        } else {
            // Gone, so a post with no thumbnail takes no space.
            this.findViewCached(R.id.postImageView).setVisibility(View.GONE);
        }
        // The check-in link is only shown when both coordinates are set and non-zero.
        if (this.post.getNumber("checkInLat") != null) {
            // Zero counts as unset, so a check-in with a latitude or longitude of exactly 0.0 also
            // hides the link.
            if (this.post.getNumber("checkInLat").doubleValue() != 0.0) {
                if (this.post.getNumber("checkInLng") != null) {
                    if (this.post.getNumber("checkInLng").doubleValue() != 0.0) {
                        this.findViewCached(R.id.checkInLocation).setVisibility(View.VISIBLE);
                    } else {
                        this.findViewCached(R.id.checkInLocation).setVisibility(View.GONE);
                    }
                } else {
                    this.findViewCached(R.id.checkInLocation).setVisibility(View.GONE);
                }
            } else {
                this.findViewCached(R.id.checkInLocation).setVisibility(View.GONE);
            }
        } else {
            this.findViewCached(R.id.checkInLocation).setVisibility(View.GONE);
        }
        // Only the author of the post may edit or delete it.
        String userId = this.postUser.getObjectId();
        // Repeats the author-versus-viewer id check that chose the display name, this time for the
        // edit and delete controls.
        ParseUser viewer = ParseUser.getCurrentUser();
        if (Objects.equals(userId, viewer.getObjectId())) {
            this.findViewCached(R.id.postEditHolder).setVisibility(View.VISIBLE);
            this.findViewCached(R.id.postDeleteHolder).setVisibility(View.VISIBLE);
        } else {
            this.findViewCached(R.id.postEditHolder).setVisibility(View.GONE);
            this.findViewCached(R.id.postDeleteHolder).setVisibility(View.GONE);
        }
        ((TextView) this.findViewCached(R.id.lblPostMessage)).setText(Html.fromHtml(postMessageHtml));
        if (description != null) {
            ((TextView) this.findViewCached(R.id.lblPostDescription)).setText(description);
        }
        // Hidden when empty, so a post with only an image shows no blank text line.
        if (description != null && description.length() != 0) {
            this.findViewCached(R.id.lblPostDescription).setVisibility(View.VISIBLE);
        } else {
            this.findViewCached(R.id.lblPostDescription).setVisibility(View.GONE);
        }
        // Without a profile thumbnail, the avatar keeps the loading drawable as a fixed image.
        if (profileThumbnail != null) {
            Resources resources = this.getResources();
            float density = resources.getDisplayMetrics().density;
            Glide.with(this).load(profileThumbnail.getUrl())
                    .placeholder(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_loading_image))
                    .centerCrop()
                    .into((RoundedImageView) this.findViewCached(R.id.postUserImgViewProfile));
        } else {
            ((RoundedImageView) this.findViewCached(R.id.postUserImgViewProfile)).setImageResource(R.drawable.ic_loading_image);
        }
        ((TextView) this.findViewCached(R.id.lblPostDateCreated)).setText(this.dateFormat.format(this.post.getCreatedAt()));
    }

    /**
     * Shows the progress overlay and refetches this post by objectId with its createdUser pointer
     * included. It then rebinds the views on the main thread, and the subscription is registered
     * with getAutoDisposable().
     */
    private final void loadPost() {
        this.findViewCached(R.id.llProgressBar).setVisibility(View.VISIBLE);
        Disposable disposable = Observable.create(new ObservableOnSubscribe<List<ParseObject>>() {

            @Override
            public final void subscribe(ObservableEmitter<List<ParseObject>> emitter) {
                // Runs on subscribe. QueryCallback emits either the result list or the
                // ParseException and then completes the stream.
                ParseQuery query = ParseQuery.getQuery("Post");
                query.whereEqualTo("objectId", ViewPostActivity.this.post.getObjectId());
                query.include("createdUser");
                // findInBackground returns at once, so the emitter is driven from Parse's callback
                // and not from this method.
                query.findInBackground(new QueryCallback(emitter));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ParseObject>>() {

            @Override
            public final void accept(List<ParseObject> posts) {
                ViewPostActivity.this.findViewCached(R.id.llProgressBar).setVisibility(View.GONE);
                // The query matches a single objectId, so the first row is the post. This copy
                // replaces the current one for later handlers such as edit and delete.
                ViewPostActivity.this.post = posts.get(0);
                ViewPostActivity.this.bindPostViews();
            }
        }, new Consumer<Throwable>() {

            @Override
            public final void accept(Throwable throwable) {
                // Logs the message and the full stack trace, then hides the overlay before showing
                // the error text.
                com.orhanobut.logger.Logger.e(String.valueOf(throwable.getMessage()));
                com.orhanobut.logger.Logger.d(Log.getStackTraceString(throwable));
                ViewPostActivity.this.findViewCached(R.id.llProgressBar).setVisibility(View.GONE);
                ViewPostActivity.this.showErrorDialog(String.valueOf(throwable.getMessage()));
            }
        });
        // Ties the subscription to the activity's disposable container so it is disposed along
        // with it.
        RxExtensions.addTo(disposable, this.getAutoDisposable());
    }

    /**
     * Asks for confirmation, then marks the post as deleted. When isOnline() is false after
     * the check, only the offline message is shown.
     */
    private final void confirmDeletePost() {
        // Refreshes the connectivity flag right before reading it, so the check uses the current
        // state.
        this.updateOnlineStatus();
        if (this.isOnline()) {
            com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
            dialogBuilder.setTitle("Delete Post");
            dialogBuilder.setMessage("Are you sure you wish to delete this post?");
            dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // The dialog is dismissed first so the progress overlay is visible while the
                    // save runs.
                    dialogInterface.dismiss();
                    ViewPostActivity.this.findViewCached(R.id.llProgressBar).setVisibility(View.VISIBLE);
                    // Soft delete: the row stays on the server, marked with status "deleted".
                    ViewPostActivity.this.post.put("status", "deleted");
                    // On success the screen closes. On failure it stays open with a generic error
                    // dialog and the overlay hidden.
                    ViewPostActivity.this.post.saveInBackground(new SaveCallback() {

                        @Override
                        public final void done(ParseException e) {
                            ViewPostActivity.this.findViewCached(R.id.llProgressBar).setVisibility(View.GONE);
                            if (e == null) {
                                ViewPostActivity.this.finish();
                            } else {
                                ViewPostActivity.this.showErrorDialog();
                            }
                        }
                    });
                }
            });
            // The negative button only closes the dialog and leaves the post untouched.
            dialogBuilder.setNegativeButton(android.R.string.no, DismissListener.INSTANCE);
            dialogBuilder.show();
        } else {
            this.showErrorDialog("Looks like you are offline. Check your network connection and try again!");
        }
    }

    /**
     * Opens PostEditorActivity with the post under "post" and the mode "edit". When the user comes
     * back, onResume reloads the post so the edits appear here.
     */
    private final void startEditPost() {
        this.updateOnlineStatus();
        if (this.isOnline()) {
            Intent intent = new Intent(this, PostEditorActivity.class);
            intent.putExtra("post", this.post);
            intent.putExtra("mode", "edit");
            this.startActivity(intent);
        } else {
            this.showErrorDialog("Looks like you are offline. Check your network connection and try again!");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses no_animation as the enter animation and slide_out_down as the exit animation for
        // this screen.
        this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required. A missing one throws here rather than failing later inside
        // bindPostViews.
        Parcelable postExtra = this.getIntent().getParcelableExtra(POST_EXTRA);
        if (postExtra == null) {
            throw new NullPointerException();
        }
        this.post = (ParseObject) postExtra;
        Parcelable postUserExtra = this.getIntent().getParcelableExtra(POST_USER_EXTRA);
        if (postUserExtra == null) {
            throw new NullPointerException();
        }
        this.postUser = (ParseUser) postUserExtra;
        ((RoundedImageView) findViewCached(R.id.postImageView)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Each URL is added only when the post has that file, so the full-screen screen
                // may receive either one, both or neither.
                Intent intent = new Intent(ViewPostActivity.this, ImageFullScreenActivity.class);
                ParseFile thumbnailFile = ViewPostActivity.this.post.getParseFile("thumbnail");
                ParseFile imageFile = ViewPostActivity.this.post.getParseFile("image");
                if (thumbnailFile != null) {
                    intent.putExtra(ImageFullScreenActivity.extraKeys.getThumbnailUrlKey(), thumbnailFile.getUrl());
                }
                if (imageFile != null) {
                    intent.putExtra(ImageFullScreenActivity.extraKeys.getImageUrlKey(), imageFile.getUrl());
                }
                ViewPostActivity.this.startActivity(intent);
            }
        });
        ((TextView) findViewCached(R.id.checkInLocation)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // MapActivity receives the post and its author under the same "post" and
                // "postUser" keys this screen reads.
                Intent intent = new Intent(ViewPostActivity.this, MapActivity.class);
                intent.putExtra("post", ViewPostActivity.this.post);
                intent.putExtra("postUser", ViewPostActivity.this.postUser);
                ViewPostActivity.this.startActivity(intent);
            }
        });
        ((FrameLayout) findViewCached(R.id.postEditHolder)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // This holder is visible only to the author, so only the author reaches the editor
                // from here.
                ViewPostActivity.this.startEditPost();
            }
        });
        ((FrameLayout) findViewCached(R.id.postDeleteHolder)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                ViewPostActivity.this.confirmDeletePost();
            }
        });
        this.setSupportActionBar((Toolbar) findViewCached(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("Post Details");
            // The span ends at 12, the length of "Post Details"; the end must change if the title
            // text changes.
            spannableStringBuilder.setSpan(this.getBoldTypeface(), 0, 12, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(spannableStringBuilder);
        }
        ((TextView) findViewCached(R.id.lblPostMessage)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                String postUserId = ViewPostActivity.this.postUser.getObjectId();
                ParseUser currentUser = ParseUser.getCurrentUser();
                if (!Objects.equals(postUserId, currentUser.getObjectId())) {
                    Intent intent = new Intent(ViewPostActivity.this, GroupMessagesActivity.class);
                    intent.putExtra(GroupMessagesActivity.CHAT_KEYS.getOtherUserKey(), ViewPostActivity.this.postUser);
                    ViewPostActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(ViewPostActivity.this, MyAccountActivity.class);
                    ViewPostActivity.this.startActivity(intent);
                }
            }
        });
        ((RoundedImageView) findViewCached(R.id.postUserImgViewProfile)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                String postUserId = ViewPostActivity.this.postUser.getObjectId();
                ParseUser currentUser = ParseUser.getCurrentUser();
                if (!Objects.equals(postUserId, currentUser.getObjectId())) {
                    Intent intent = new Intent(ViewPostActivity.this, GroupMessagesActivity.class);
                    intent.putExtra(GroupMessagesActivity.CHAT_KEYS.getOtherUserKey(), ViewPostActivity.this.postUser);
                    ViewPostActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(ViewPostActivity.this, MyAccountActivity.class);
                    ViewPostActivity.this.startActivity(intent);
                }
            }
        });
        // Binds once from the intent copy, so content appears before the fetch started in onResume
        // returns.
        this.bindPostViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.no_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed so it gets the same slide-down exit.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the return from the editor. It either closes the screen
        // when isOnline() is false or reloads the post.
        super.onResume();
        // Checked on every resume. When offline, the screen finishes without attempting a fetch.
        this.updateOnlineStatus();
        if (!this.isOnline()) {
            this.finish();
        } else {
            this.loadPost();
        }
    }

    /**
     * Calls findViewById only on first use of an id and serves later calls from viewCache. An id
     * that resolves to null is stored as null and looked up again on the next call.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    static {
        // These keys match the literal "post" and "postUser" strings used in the editor and map
        // intents.
        POST_EXTRA = "post";
        POST_USER_EXTRA = "postUser";
    }
}
