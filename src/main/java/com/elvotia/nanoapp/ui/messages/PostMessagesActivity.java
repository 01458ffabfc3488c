/*
 * Shows the chat of one post. It reads the post and its author from the launching intent, lists
 * the post's active ChatMessage rows oldest first, and lets the user send text or image messages,
 * delete a message by long press, or leave the chat. Parse stores all data, while a PubNub channel
 * named after the post's objectId carries only a new_message signal, which makes each subscribed
 * copy of this screen reload its list. Before saving, each send asks PubNub who is on the channel
 * and stores those ids, plus the sender's, in excludedUserIds. An image goes through the picker,
 * then a thumbnail upload, a full-size upload and the message save, in that order. The PubNub
 * client is rebuilt on each onResume, and the channel is left on onPause.
 */
package com.elvotia.nanoapp.ui.messages;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.extension.RxExtensions;
import com.elvotia.nanoapp.ui.common.BaseActivity;
import com.elvotia.nanoapp.ui.posts.ViewPostActivity;
import com.elvotia.nanoapp.utils.AppLogger;
import com.elvotia.nanoapp.utils.BitmapLoader;
import com.elvotia.nanoapp.utils.CommonUtils;
import com.elvotia.nanoapp.utils.ThumbnailLoader;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.PubSubBuilder;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.endpoints.presence.HereNow;
import com.pubnub.api.endpoints.pubsub.Publish;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class PostMessagesActivity extends BaseActivity implements ChatRowListener {

    /**
     * Intent extra key names. onCreate reads only POST_KEY and POST_USER_KEY; all four are exposed
     * to callers through ExtraKeys.
     */
    private static final String CHAT_GROUP_KEY = "chatGroup";
    private static final String POST_KEY = "post";
    private static final String POST_USER_KEY = "postUser";
    private static final String REQUEST_OBJECT_TYPE_KEY = "requestObjectType";
    /**
     * Must match the check in onRequestPermissionsResult, which ignores any other request code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Lets callers read the extra key names, for example Companion.getPostKey() when putting the
     * post into the launching intent.
     */
    public static final ExtraKeys Companion = new ExtraKeys();
    /**
     * Backing list that the ChatAdapter was given in onCreate, so it is changed in place and never
     * reassigned. After loadMessages it holds the rows oldest first.
     */
    private final ArrayList<ParseObject> messages = new ArrayList<>();
    /**
     * Set from the intent in onCreate and replaced by the fresh copy that loadPost fetches. Every
     * query and new message refers to it, so it must be non-null before setupPubNub runs or a
     * message is built.
     */
    private ParseObject post;
    /**
     * Only passed on to ViewPostActivity when the post header is tapped.
     */
    private ParseUser postUser;
    protected ChatAdapter chatAdapter;
    /**
     * Current client. setupPubNub destroys and replaces it on every onResume.
     */
    private PubNub pubNub;
    /**
     * Set by the PubNub status listener through setConnected. publishNewMessageEvent sends only
     * while this is true, so signals are skipped until the first connected status arrives.
     */
    private Boolean connected = false;
    /**
     * The post's objectId, used as the channel name for subscribe, hereNow, publish and
     * unsubscribe. It is null until setupPubNub first runs.
     */
    private String postChannel;
    /**
     * Created lazily by findCachedView, keyed by view id.
     */
    private HashMap<Integer, View> viewCache;
    
    /**
     * All three permissions must already be granted for the picker to open. From API level M up,
     * the permissions are requested with PERMISSION_REQUEST_CODE and onRequestPermissionsResult
     * takes over. Below M no runtime request is made, and the denial message is shown instead.
     */
    private final void checkMediaPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
            final boolean hasReadPermission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            final boolean hasWritePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            if (hasCameraPermission && hasReadPermission && hasWritePermission) {
                openImagePicker();
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, PERMISSION_REQUEST_CODE);
            }
        }
        else {
            final boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
            final boolean hasReadPermission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            final boolean hasWritePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            if (hasCameraPermission && hasReadPermission && hasWritePermission) {
                openImagePicker();
            }
            else {
                showPermissionDenied();
            }
        }
    }
    
    /**
     * Builds the ChatMessage row for an image. It gets the same fields a text message gets, except
     * that type is image and there is no messageBody, and is then handed to the upload chain;
     * nothing is saved here. A missing user, company or post throws before any upload starts.
     */
    private final void createImageMessage(final Uri selectedImageUri) {
        final View progressBar = findCachedView(R.id.llProgressBar);
        // Stays visible through both uploads and the save. saveMessageAndAppend hides it on
        // success, and any failing step hides it too.
        progressBar.setVisibility(View.VISIBLE);
        final ParseObject message = new ParseObject("ChatMessage");
        // Client-made random 32-character alphanumeric value stored under objectId.
        message.put("objectId", (Object)CommonUtils.instance.randomAlphanumeric(32));
        final ParseUser currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }
        message.put("createdUser", (Object)currentUser);
        final ParseUser currentUserForId = this.getCurrentUser();
        if (currentUserForId == null) {
            throw new NullPointerException();
        }
        message.put("createdUserId", (Object)currentUserForId.getObjectId());
        final ParseObject company = this.getCompany();
        if (company == null) {
            throw new NullPointerException();
        }
        message.put("company", (Object)company);
        final ParseObject companyForId = this.getCompany();
        if (companyForId == null) {
            throw new NullPointerException();
        }
        message.put("companyId", (Object)this.getObjectIdOf(companyForId));
        message.put("status", (Object)"active");
        message.put("type", (Object)"image");
        final ParseObject post = this.post;
        if (post == null) {
            throw new NullPointerException("post");
        }
        message.put("post", (Object)post);
        final ParseObject postForId = this.post;
        if (postForId == null) {
            throw new NullPointerException("post");
        }
        message.put("postId", (Object)this.getObjectIdOf(postForId));
        // Client clock time when the row is built, not when it is saved.
        message.put("timestamp", (Object)new Date());
        this.uploadThumbnailImage(message, selectedImageUri);
    }
    
    /**
     * Soft delete: the row stays on the server with status deleted. On success, loadMessages(true)
     * reloads from the server, where the active-status filter drops the row, and the publish lets
     * other subscribers reload as well. On failure the local list is left untouched and an error
     * dialog appears.
     */
    private final void markMessageDeleted(final ParseObject chatMessage) {
        final View progressBar = findCachedView(R.id.llProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        chatMessage.put("status", (Object)"deleted");
        chatMessage.saveInBackground(new SaveCallback() {
            @Override
            public final void done(final ParseException e) {
                if (e == null) {
                    final View llProgressBar = PostMessagesActivity.this.findCachedView(R.id.llProgressBar);
                    llProgressBar.setVisibility(View.GONE);
                    PostMessagesActivity.this.loadMessages(true);
                    PostMessagesActivity.this.publishNewMessageEvent();
                }
                else {
                    final View llProgressBar = PostMessagesActivity.this.findCachedView(R.id.llProgressBar);
                    llProgressBar.setVisibility(View.GONE);
                    PostMessagesActivity.this.showErrorDialog("There was an error deleting this message. Please try again!");
                }
            }
        });
    }
    
    /**
     * The message is saved only inside the hereNow callback, so if pubNub is null it is never
     * saved. If the presence call reports an error, only the current user is excluded.
     */
    private final void saveWithExcludedUsers(final ParseObject message) {
        // Users currently present on the channel are excluded from notifications
        final ArrayList<String> userIds = new ArrayList<>();
        final ParseUser currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }
        userIds.add(currentUser.getObjectId());
        final PubNub pubNub = this.pubNub;
        if (pubNub != null) {
            final HereNow hereNow = pubNub.hereNow();
            if (hereNow != null) {
                final HereNow channelHereNow = hereNow.channels(Arrays.asList(postChannel));
                if (channelHereNow != null) {
                    final HereNow uuidHereNow = channelHereNow.includeUUIDs(true);
                    if (uuidHereNow != null) {
                        uuidHereNow.async(new PNCallback<PNHereNowResult>() {
                            @Override
                            public void onResponse(final PNHereNowResult result, final PNStatus status) {
                                if (!status.isError()) {
                                    if (result == null) {
                                        throw new NullPointerException();
                                    }
                                    for (final PNHereNowChannelData channelData : result.getChannels().values()) {
                                        // The println calls are debug output only; the loop's
                                        // effect is collecting every occupant uuid into userIds.
                                        System.out.println((Object)"---");
                                        final String channelLine = "messages channel:" + channelData.getChannelName();
                                        System.out.println((Object)channelLine);
                                        final String occupancyLine = "messages occupancy: " + channelData.getOccupancy();
                                        System.out.println((Object)occupancyLine);
                                        System.out.println((Object)"messages occupants:");
                                        for (final PNHereNowOccupantData occupant : channelData.getOccupants()) {
                                            final String occupantLine = " messages uuid: " + occupant.getUuid() + " state: " + occupant.getState();
                                            System.out.println((Object)occupantLine);
                                            // PubNub uuids equal Parse user objectIds, because
                                            // setupPubNub sets the uuid to the user's objectId, so
                                            // occupants can share one list with the sender's id.
                                            userIds.add(occupant.getUuid());
                                        }
                                    }
                                }
                                // distinct drops repeats and keeps the first order. For example,
                                // sender u1 with occupants u1 and u2 gives [u1, u1, u2], which is
                                // stored as [u1, u2]; the sender repeats whenever its own client
                                // is among the occupants.
                                message.put("excludedUserIds", kotlin.collections.CollectionsKt.distinct(userIds));
                                PostMessagesActivity.this.saveMessageAndAppend(message);
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Marks the current user's active PostChatUser row for this post as deleted, then closes the
     * screen with the slide-down exit. It expects at least one matching row and updates only the
     * first one. Query errors and save errors both hide the progress bar and show a dialog, and
     * the screen stays open.
     */
    private final void leaveChat() {
        final View progressBar = findCachedView(R.id.llProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        // Observable.create runs the query on subscription. observeOn(mainThread) puts the result
        // handlers on the UI thread, where they touch views.
        final Disposable disposable = Observable.create(new ObservableOnSubscribe<List<ParseObject>>() {
            @Override
            public final void subscribe(final ObservableEmitter<List<ParseObject>> emitter) {
                final ParseQuery<ParseObject> query = ParseQuery.getQuery("PostChatUser");
                query.whereEqualTo("user", (Object)PostMessagesActivity.this.getCurrentUser());
                query.whereEqualTo("post", (Object)PostMessagesActivity.this.post);
                query.whereEqualTo("status", (Object)"active");
                query.findInBackground(new PostChatUsersCallback<ParseObject>(emitter));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ParseObject>>() {
            @Override
            public final void accept(final List<ParseObject> chatUsers) {
                final ParseObject item = chatUsers.get(0);
                item.put("status", (Object)"deleted");
                item.saveInBackground(new SaveCallback() {
                    @Override
                    public final void done(final ParseException e) {
                        if (e == null) {
                            final View progressBar = findCachedView(R.id.llProgressBar);
                            progressBar.setVisibility(View.GONE);
                            finish();
                            PostMessagesActivity.this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
                        }
                        else {
                            final View progressBar = findCachedView(R.id.llProgressBar);
                            progressBar.setVisibility(View.GONE);
                            showErrorDialog("There was an error sending this message. Please try again!");
                        }
                    }
                });
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(final Throwable error) {
                com.orhanobut.logger.Logger.e(String.valueOf(error.getMessage()));
                com.orhanobut.logger.Logger.d(Log.getStackTraceString(error));
                final View progressBar = findCachedView(R.id.llProgressBar);
                progressBar.setVisibility(View.GONE);
                showErrorDialog(String.valueOf(error.getMessage()));
            }
        });
        // Adds the subscription to the container returned by getAutoDisposable instead of keeping
        // the Disposable here.
        RxExtensions.addTo(disposable, this.getAutoDisposable());
    }
    
    /**
     * Refetches the post by objectId with createdUser included, replaces this.post with the result
     * and redraws the thumbnail. Because it runs on each onResume, the header follows server-side
     * changes. It expects the query to return the post as its first row.
     */
    private final void loadPost() {
        final View progressBar = findCachedView(R.id.llProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        final Disposable disposable = Observable.create(new ObservableOnSubscribe<List<ParseObject>>() {
            @Override
            public final void subscribe(final ObservableEmitter<List<ParseObject>> emitter) {
                final ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
                // Reads the objectId from the current post, so this.post must already hold the
                // object from the intent.
                query.whereEqualTo("objectId", (Object)PostMessagesActivity.this.post.getObjectId());
                query.include("createdUser");
                query.findInBackground(new PostQueryCallback<ParseObject>(emitter));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ParseObject>>() {
            @Override
            public final void accept(final List<ParseObject> posts) {
                final View progressBar = findCachedView(R.id.llProgressBar);
                progressBar.setVisibility(View.GONE);
                PostMessagesActivity.this.post = posts.get(0);
                PostMessagesActivity.this.showPostThumbnail();
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(final Throwable error) {
                com.orhanobut.logger.Logger.e(String.valueOf(error.getMessage()));
                com.orhanobut.logger.Logger.d(Log.getStackTraceString(error));
                final View progressBar = findCachedView(R.id.llProgressBar);
                progressBar.setVisibility(View.GONE);
                showErrorDialog(String.valueOf(error.getMessage()));
            }
        });
        RxExtensions.addTo(disposable, this.getAutoDisposable());
    }
    
    /**
     * Loads the URL of the post's thumbnail file with Glide into imagePreview, center-cropped and
     * with a loading placeholder. A post without a thumbnail hides the preview instead, and a null
     * post throws.
     */
    private final void showPostThumbnail() {
        final ParseObject post = this.post;
        if (post != null) {
            if (post.getParseFile("thumbnail") != null) {
                final RequestManager requestManager = Glide.with(this);
                final ParseObject postForThumbnail = this.post;
                if (postForThumbnail != null) {
                    final ParseFile parseFile = postForThumbnail.getParseFile("thumbnail");
                    if (parseFile == null) {
                        throw new NullPointerException();
                    }
                    requestManager.load(parseFile.getUrl()).placeholder(ContextCompat.getDrawable(this, R.drawable.ic_loading_image)).centerCrop().into((ImageView)findCachedView(R.id.imagePreview));
                }
                else {
                    throw new NullPointerException("post");
                }
            }
            else {
                final ImageView imagePreview = (ImageView)findCachedView(R.id.imagePreview);
                imagePreview.setVisibility(View.GONE);
            }
        }
        else {
            throw new NullPointerException("post");
        }
    }
    
    /**
     * Builds a text ChatMessage from the trimmed input, shows it in the list at once and clears
     * the box. It then asks PubNub who is on the channel before saving through saveAndPublish. The
     * send button handler in onCreate has already rejected blank input, so trimmedBody is
     * non-empty on that path.
     */
    private final void sendTextMessage() {
        final EditText editText = (EditText)findCachedView(R.id.txtMessage);
        final String messageBody = ((TextView)editText).getText().toString();
        // Trim leading and trailing whitespace
        int endIndex = messageBody.length() - 1;
        int startIndex = 0;
        boolean startFound = false;
        // Scans from the front up to the first character above space, then from the back. Tabs and
        // newlines count as whitespace too. Example: for "  hi " startIndex moves to 2, then
        // endIndex drops from 4 to 3.
        while (startIndex <= endIndex) {
            final boolean isWhitespace = messageBody.charAt(startFound ? endIndex : startIndex) <= ' ';
            if (!startFound) {
                if (!isWhitespace) {
                    startFound = true;
                }
                else {
                    ++startIndex;
                }
            }
            else {
                if (!isWhitespace) {
                    break;
                }
                --endIndex;
            }
        }
        // The range is inclusive of endIndex, hence the +1: for "  hi " this is subSequence(2, 4),
        // which gives "hi". An all-blank "   " ends with startIndex 3 and endIndex 2, so the range
        // (3, 3) is empty.
        final String trimmedBody = messageBody.subSequence(startIndex, endIndex + 1).toString();
        final ParseObject message = new ParseObject("ChatMessage");
        message.put("objectId", (Object)CommonUtils.instance.randomAlphanumeric(32));
        message.put("messageBody", (Object)trimmedBody);
        final ParseUser currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }
        message.put("createdUser", (Object)currentUser);
        final ParseUser currentUserForId = this.getCurrentUser();
        if (currentUserForId == null) {
            throw new NullPointerException();
        }
        message.put("createdUserId", (Object)currentUserForId.getObjectId());
        final ParseObject company = this.getCompany();
        if (company == null) {
            throw new NullPointerException();
        }
        message.put("company", (Object)company);
        final ParseObject companyForId = this.getCompany();
        if (companyForId == null) {
            throw new NullPointerException();
        }
        message.put("companyId", (Object)this.getObjectIdOf(companyForId));
        message.put("status", (Object)"active");
        message.put("type", (Object)"text");
        final ParseObject post = this.post;
        if (post == null) {
            throw new NullPointerException("post");
        }
        message.put("post", (Object)post);
        final ParseObject postForId = this.post;
        if (postForId == null) {
            throw new NullPointerException("post");
        }
        message.put("postId", (Object)this.getObjectIdOf(postForId));
        message.put("timestamp", (Object)new Date());
        // If the later save fails, this row leaves the list again.
        this.messages.add(message);
        final ChatAdapter chatAdapter = this.chatAdapter;
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
            // First message: swap the empty label for the list. The always-scroll transcript mode
            // and stackFromBottom keep the newest row at the bottom. The same three steps appear
            // in saveMessageAndAppend and loadMessages.
            if (this.messages.size() == 1) {
                final TextView lblNoData = (TextView)findCachedView(R.id.lblNoData);
                lblNoData.setVisibility(View.GONE);
                final int listViewId = R.id.listViewChats;
                final ListView listViewChats = (ListView)findCachedView(listViewId);
                listViewChats.setVisibility(View.VISIBLE);
                listViewChats.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                listViewChats.setStackFromBottom(true);
            }
            final EditText txtMessage = (EditText)findCachedView(R.id.txtMessage);
            ((TextView)txtMessage).setText((CharSequence)"");
            // Users currently present on the channel are excluded from notifications
            final ArrayList<String> userIds = new ArrayList<>();
            final ParseUser sender = this.getCurrentUser();
            if (sender != null) {
                userIds.add(sender.getObjectId());
                final PubNub pubNub = this.pubNub;
                if (pubNub != null) {
                    final HereNow hereNow = pubNub.hereNow();
                    if (hereNow != null) {
                        final HereNow channelHereNow = hereNow.channels(Arrays.asList(postChannel));
                        if (channelHereNow != null) {
                            final HereNow uuidHereNow = channelHereNow.includeUUIDs(true);
                            if (uuidHereNow != null) {
                                uuidHereNow.async(new PNCallback<PNHereNowResult>() {
                                    @Override
                                    public void onResponse(final PNHereNowResult result, final PNStatus status) {
                                        // On a presence lookup error only the sender is excluded.
                                        if (!status.isError()) {
                                            if (result == null) {
                                                throw new NullPointerException();
                                            }
                                            for (final PNHereNowChannelData channelData : result.getChannels().values()) {
                                                System.out.println((Object)"---");
                                                final String channelLine = "messages channel:" + channelData.getChannelName();
                                                System.out.println((Object)channelLine);
                                                final String occupancyLine = "messages occupancy: " + channelData.getOccupancy();
                                                System.out.println((Object)occupancyLine);
                                                System.out.println((Object)"messages occupants:");
                                                for (final PNHereNowOccupantData occupant : channelData.getOccupants()) {
                                                    final String occupantLine = " messages uuid: " + occupant.getUuid() + " state: " + occupant.getState();
                                                    System.out.println((Object)occupantLine);
                                                    userIds.add(occupant.getUuid());
                                                }
                                            }
                                        }
                                        message.put("excludedUserIds", kotlin.collections.CollectionsKt.distinct(userIds));
                                        // Same exclusion list that saveWithExcludedUsers builds,
                                        // but the row is already shown, so the save goes to
                                        // saveAndPublish instead of saveMessageAndAppend.
                                        PostMessagesActivity.this.saveAndPublish(message);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            else {
                throw new NullPointerException();
            }
        }
        else {
            throw new NullPointerException("companyChatAdapter");
        }
    }

    /**
     * Image path: the row enters the list only after its save succeeds; then the first-row layout
     * switch runs and the new_message signal goes out. On failure the row never appears, and only
     * the progress bar is hidden and the dialog shown.
     */
    private final void saveMessageAndAppend(final ParseObject message) {
        message.saveInBackground(new SaveCallback() {
            @Override
            public final void done(final ParseException e) {
                if (e == null) {
                    PostMessagesActivity.this.findCachedView(R.id.llProgressBar).setVisibility(View.GONE);
                    // Appended at the end, so it sits below the older rows, matching the
                    // oldest-first order that loadMessages produces.
                    messages.add(message);
                    getChatAdapter().notifyDataSetChanged();
                    if (messages.size() == 1) {
                        final View lblNoData = PostMessagesActivity.this.findCachedView(R.id.lblNoData);
                        lblNoData.setVisibility(View.GONE);
                        final int listViewId = R.id.listViewChats;
                        final View listViewChats = PostMessagesActivity.this.findCachedView(listViewId);
                        listViewChats.setVisibility(View.VISIBLE);
                        ((ListView)listViewChats).setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        ((ListView)listViewChats).setStackFromBottom(true);
                    }
                    publishNewMessageEvent();
                }
                else {
                    final View llProgressBar = PostMessagesActivity.this.findCachedView(R.id.llProgressBar);
                    llProgressBar.setVisibility(View.GONE);
                    PostMessagesActivity.this.showErrorDialog("There was an error sending this message. Please try again!");
                }
            }
        });
    }

    /**
     * Sends {"action":"new_message"} to the post channel, but only while connected is true. The
     * payload carries no message data, so receivers reload the whole list through the listener in
     * setupPubNub. The publish result goes to PublishResultCallback.
     */
    private final void publishNewMessageEvent() {
        final Boolean connected = this.connected;
        // connected starts false and changes only through setConnected, so it is null only if a
        // caller passed null.
        if (connected == null) {
            throw new NullPointerException();
        }
        if (connected) {
            final JsonObject message = new JsonObject();
            message.addProperty("action", "new_message");
            final PubNub pubNub = this.pubNub;
            if (pubNub != null) {
                final Publish publish = pubNub.publish();
                if (publish != null) {
                    final Publish channelPublish = publish.channel(postChannel);
                    if (channelPublish != null) {
                        final Publish messagePublish = channelPublish.message(message);
                        if (messagePublish != null) {
                            messagePublish.async(new PublishResultCallback());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Text path: the row is already in the list, so success only publishes. Failure hides the
     * progress bar, takes the row out and shows the error.
     */
    private final void saveAndPublish(final ParseObject message) {
        message.saveInBackground(new SaveCallback() {
            @Override
            public final void done(final ParseException e) {
                if (e == null) {
                    publishNewMessageEvent();
                }
                else {
                    final View llProgressBar = PostMessagesActivity.this.findCachedView(R.id.llProgressBar);
                    llProgressBar.setVisibility(View.GONE);
                    messages.remove(message);
                    getChatAdapter().notifyDataSetChanged();
                    PostMessagesActivity.this.showErrorDialog("There was an error sending this message. Please try again!");
                }
            }
        });
    }
    
    /**
     * Runs on every onResume and builds a new PubNub client each time, destroying the previous
     * one. onPause only unsubscribes the channel on the current client.
     */
    private final void setupPubNub() {
        if (this.pubNub != null) {
            // Destroys the client from the previous onResume before building a new one, so clients
            // and their listeners do not pile up across resumes.
            this.pubNub.destroy();
        }
        final PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
        // Origin host and the TLS flag come from resources, so they can be changed without
        // touching this code.
        pnConfiguration.setOrigin(getString(R.string.pubnub_origin));
        pnConfiguration.setSecure(getResources().getBoolean(R.bool.pubnub_secure));
        final ParseUser currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }
        // The Parse user objectId as PubNub uuid is what lets hereNow occupants be stored as user
        // ids in excludedUserIds.
        pnConfiguration.setUuid(currentUser.getObjectId());
        this.pubNub = new PubNub(pnConfiguration);
        final ParseObject post = this.post;
        if (post == null) {
            throw new NullPointerException("post");
        }
        // The channel name is the post's objectId, so everyone in one post's chat shares a
        // channel.
        this.postChannel = post.getObjectId();
        final PubNub pubNub = this.pubNub;
        if (pubNub != null) {
            final SubscribeBuilder subscribeBuilder = pubNub.subscribe();
            if (subscribeBuilder != null) {
                final SubscribeBuilder channelsBuilder = subscribeBuilder.channels(Arrays.asList(this.postChannel));
                SubscribeBuilder presenceBuilder;
                if (channelsBuilder != null) {
                    // withPresence also subscribes to join and leave events, which the presence
                    // callback below only logs.
                    presenceBuilder = channelsBuilder.withPresence();
                    if (presenceBuilder != null) {
                        presenceBuilder.execute();
                    }
                }
            }
        }
        if (pubNub != null) {
            pubNub.addListener(new SubscribeCallback() {
                @Override
                public void message(final PubNub pubnub, final PNMessageResult message) {
                    // Expects each channel message to be a JSON object with a string action field;
                    // any action other than new_message is ignored.
                    final JsonElement messageBody = message.getMessage();
                    final JsonObject asJsonObject = messageBody.getAsJsonObject();
                    final JsonElement action = asJsonObject.get("action");
                    if ("new_message".equals(action.getAsString())) {
                        // Posted to the UI thread because loadMessages touches views and this
                        // listener may be called off it. false hides the progress bar, so the
                        // reload happens quietly.
                        runOnUiThread(() -> loadMessages(false));
                    }
                }
                
                @Override
                public void presence(final PubNub pubnub, final PNPresenceEventResult presence) {
                    final String event = presence.getEvent();
                    if ("join".equals(event)) {
                        final AppLogger.Companion logger = AppLogger.Companion;
                        final String joinedLine = "User: + " + presence.getUuid() + " joined | There are " + presence.getOccupancy() + " of us here now";
                        logger.logDebug("messages", joinedLine);
                    }
                    if ("leave".equals(event)) {
                        final AppLogger.Companion logger = AppLogger.Companion;
                        final String leftLine = "User: + " + presence.getUuid() + " left | There are " + presence.getOccupancy() + " of us here now";
                        logger.logDebug("messages", leftLine);
                    }
                }

                @Override
                public void status(final PubNub pubnub, final PNStatus status) {
                    // Unexpected disconnect and decryption error clear connected, while connect
                    // and reconnect set it. Every other category leaves it unchanged.
                    if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                        setConnected(false);
                    }
                    else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                        setConnected(true);
                    }
                    else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
                        setConnected(true);
                    }
                    else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
                        setConnected(false);
                    }
                }
            
                @Override
                public void space(final PubNub pubnub, final PNSpaceResult pnSpaceResult) {
                }
            
                @Override
                public void user(final PubNub pubnub, final PNUserResult pnUserResult) {
                }
            
                @Override
                public void membership(final PubNub pubnub, final PNMembershipResult pnMembershipResult) {
                }
            
                @Override
                public void messageAction(final PubNub pubnub, final PNMessageActionResult pnMessageActionResult) {
                }

                @Override
                public void signal(final PubNub pubnub, final PNSignalResult pnSignalResult) {
                }
            });
        }
    }
    
    /**
     * Asks before deleting a long-pressed message: Yes runs markMessageDeleted, No only dismisses.
     * From Lollipop up, the dialog uses the platform Material Light dialog theme.
     */
    private final void confirmDeleteMessage(final ParseObject chatMessage) {
        final MaterialAlertDialogBuilder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new MaterialAlertDialogBuilder(this, android.R.style.Theme_Material_Light_Dialog);
        }
        else {
            builder = new MaterialAlertDialogBuilder(this);
        }
        builder.setTitle("Please confirm").setMessage("Are you sure you want to delete this chat message?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                PostMessagesActivity.this.markMessageDeleted(chatMessage);
            }
        }).setNegativeButton(android.R.string.no, DeleteDialogDismissListener.INSTANCE).show();
    }
    
    /**
     * Same dialog pattern for leaving the chat: Yes runs leaveChat, No only dismisses.
     */
    private final void confirmLeaveChat() {
        final MaterialAlertDialogBuilder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new MaterialAlertDialogBuilder(this, android.R.style.Theme_Material_Light_Dialog);
        }
        else {
            builder = new MaterialAlertDialogBuilder(this);
        }
        builder.setTitle("Please confirm").setMessage("Are you sure you want to leave this chat?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                PostMessagesActivity.this.leaveChat();
            }
        }).setNegativeButton(android.R.string.no, LeaveDialogDismissListener.INSTANCE).show();
    }
    
    /**
     * Second upload of the image chain. It encodes the full bitmap loaded from the file path as
     * JPEG at quality 100, uploads it under a random 32-character .jpg name, stores it as
     * messageImage and continues with saveWithExcludedUsers. If loadBitmap returns null, compress
     * is skipped and an empty byte array is uploaded. A URI without a path throws.
     */
    private final void uploadFullImageFile(final ParseObject message, final Uri selectedImageUri) {
        final BitmapLoader bitmapLoader = BitmapLoader.instance;
        final String path = selectedImageUri.getPath();
        if (path != null) {
            final Bitmap bitmap = bitmapLoader.loadBitmap(path);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final String fileName = CommonUtils.instance.randomAlphanumeric(32) + ".jpg";
            final ParseFile parseFile = new ParseFile(fileName, byteArray);
            final SaveCallback saveCallback = new SaveCallback() {
                @Override
                public final void done(final ParseException e) {
                    if (e == null) {
                        // messageImage is set only after the file save succeeds, so the message is
                        // never saved pointing at a file that failed to upload.
                        message.put("messageImage", (Object)parseFile);
                        PostMessagesActivity.this.saveWithExcludedUsers(message);
                    }
                    else {
                        final View llProgressBar = PostMessagesActivity.this.findCachedView(R.id.llProgressBar);
                        llProgressBar.setVisibility(View.GONE);
                        PostMessagesActivity.this.showErrorDialog("There was an error sending this message. Please try again!");
                    }
                }
            };
            final FullImageProgressCallback progressCallback = FullImageProgressCallback.INSTANCE;
            parseFile.saveInBackground(saveCallback, progressCallback);
        }
        else {
            throw new NullPointerException();
        }
    }
    
    /**
     * First upload of the image chain. A thumbnail bitmap from ThumbnailLoader is JPEG-encoded at
     * quality 100 and saved as its own file. Only on success is it set as messageThumbnail and the
     * full-size upload started, so the full image never goes up without its thumbnail.
     */
    private final void uploadThumbnailImage(final ParseObject message, final Uri selectedImageUri) {
        final ThumbnailLoader.Companion thumbnailLoader = ThumbnailLoader.Companion;
        final String path = selectedImageUri.getPath();
        if (path != null) {
            final Bitmap bitmap = thumbnailLoader.loadThumbnail(path);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            final byte[] byteArray = out.toByteArray();
            final String fileName = CommonUtils.instance.randomAlphanumeric(32) + ".jpg";
            final ParseFile parseFile = new ParseFile(fileName, byteArray);
            final SaveCallback saveCallback = new SaveCallback() {
                @Override
                public final void done(final ParseException e) {
                    if (e == null) {
                        message.put("messageThumbnail", (Object)parseFile);
                        PostMessagesActivity.this.uploadFullImageFile(message, selectedImageUri);
                    }
                    else {
                        final View llProgressBar = PostMessagesActivity.this.findCachedView(R.id.llProgressBar);
                        llProgressBar.setVisibility(View.GONE);
                        PostMessagesActivity.this.showErrorDialog("There was an error sending this message. Please try again!");
                    }
                }
            };
            final ThumbnailProgressCallback progressCallback = ThumbnailProgressCallback.INSTANCE;
            parseFile.saveInBackground(saveCallback, progressCallback);
        }
        else {
            throw new NullPointerException();
        }
    }
    
    /**
     * Non-null accessor for the adapter created in onCreate; calling it before then throws
     * NullPointerException.
     */
    protected final ChatAdapter getChatAdapter() {
        final ChatAdapter chatAdapter = this.chatAdapter;
        if (chatAdapter != null) {
            return chatAdapter;
        }
        throw new NullPointerException("companyChatAdapter");
    }
    
    /**
     * Entry point once permissions are granted, reached from checkMediaPermissions or
     * onRequestPermissionsResult.
     */
    protected final void openImagePicker() {
        this.launchImagePicker();
    }
    
    protected final void showPermissionDenied() {
        this.showLongToast("You have to turn on camera and storage permissions to use this feature!");
    }
    
    /**
     * Reloads the post's active ChatMessage rows and replaces the list contents. With showProgress
     * true the progress bar is shown; with false it is hidden for a background refresh. The bottom
     * input bar appears only after a load succeeds, and errors are logged and shown in a dialog.
     */
    public final void loadMessages(final boolean showProgress) {
        if (showProgress) {
            final View progressBar = findCachedView(R.id.llProgressBar);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            final View progressBar = findCachedView(R.id.llProgressBar);
            progressBar.setVisibility(View.GONE);
        }
        final Disposable disposable = Observable.create(new ObservableOnSubscribe<List<ParseObject>>() {
            @Override
            public final void subscribe(final ObservableEmitter<List<ParseObject>> emitter) {
                final ParseQuery<ParseObject> query = ParseQuery.getQuery("ChatMessage");
                query.whereEqualTo("post", (Object)PostMessagesActivity.this.post);
                query.whereEqualTo("status", (Object)"active");
                // createdUser and company are included so each row carries those objects without
                // extra fetches.
                query.include("createdUser");
                query.include("company");
                // Newest first from the server, then reversed below. Rows created at t1 < t2 < t3
                // arrive as [t3, t2, t1] and are shown as [t1, t2, t3], so under the query's
                // default result limit the latest messages are the ones kept.
                query.orderByDescending("createdAt");
                query.findInBackground(new ChatMessagesCallback<ParseObject>(emitter));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ParseObject>>() {
            @Override
            public final void accept(final List<ParseObject> chatMessages) {
                final View progressBar = findCachedView(R.id.llProgressBar);
                progressBar.setVisibility(View.GONE);
                final RelativeLayout bottomHolder = (RelativeLayout)findCachedView(R.id.bottomHolder);
                bottomHolder.setVisibility(View.VISIBLE);
                // An empty result, such as after deleting the last message, empties the list and
                // shows the empty label.
                messages.clear();
                messages.addAll(chatMessages);
                Collections.reverse(messages);
                getChatAdapter().notifyDataSetChanged();
                if (messages.size() == 0) {
                    final TextView lblNoData = (TextView)findCachedView(R.id.lblNoData);
                    lblNoData.setVisibility(View.VISIBLE);
                    final ListView listViewChats = (ListView)findCachedView(R.id.listViewChats);
                    listViewChats.setVisibility(View.GONE);
                }
                else {
                    final TextView lblNoData = (TextView)findCachedView(R.id.lblNoData);
                    lblNoData.setVisibility(View.GONE);
                    final int listViewId = R.id.listViewChats;
                    final ListView listViewChats = (ListView)findCachedView(listViewId);
                    listViewChats.setVisibility(View.VISIBLE);
                    listViewChats.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    listViewChats.setStackFromBottom(true);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(final Throwable error) {
                com.orhanobut.logger.Logger.e(String.valueOf(error.getMessage()));
                com.orhanobut.logger.Logger.d(Log.getStackTraceString(error));
                final View progressBar = findCachedView(R.id.llProgressBar);
                progressBar.setVisibility(View.GONE);
                showErrorDialog(String.valueOf(error.getMessage()));
            }
        });
        RxExtensions.addTo(disposable, this.getAutoDisposable());
    }
    
    /**
     * Opens the picker with cropping, only PNG and JPEG from the gallery, and results capped at
     * 1080 by 1920. Request code 102 is the only one that onActivityResult turns into a message.
     */
    public final void launchImagePicker() {
        final ImagePicker.Builder builder = ImagePicker.Companion.with(this);
        builder.crop();
        builder.galleryMimeTypes(new String[] { "image/png", "image/jpg", "image/jpeg" });
        builder.maxResultSize(1080, 1920);
        builder.start(102);
    }
    
    /**
     * Adapter callback: opens GroupMessagesActivity for the tapped user, passed as a Parcelable
     * extra under the key that activity defines.
     */
    @Override
    public void onProfileClicked(final ParseUser user) {
        final Intent intent = new Intent(this, GroupMessagesActivity.class);
        intent.putExtra(GroupMessagesActivity.CHAT_KEYS.getOtherUserKey(), (Parcelable)user);
        this.startActivity(intent);
    }
    
    /**
     * Called from the PubNub status listener; the value gates publishNewMessageEvent.
     */
    public final void setConnected(final Boolean connected) {
        this.connected = connected;
    }
    
    /**
     * Adapter callback for a long-pressed row; deletion always goes through the confirmation
     * dialog first.
     */
    @Override
    public void onMessageLongClicked(final ParseObject chatMessage) {
        this.confirmDeleteMessage(chatMessage);
    }
    
    /**
     * On RESULT_OK only request code 102 creates a message; a null file throws. The picker's
     * RESULT_ERROR is shown as its error text; anything else, including a cancel, shows
     * "Task Cancelled".
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            final ImagePicker.Companion imagePicker = ImagePicker.Companion;
            Log.e("TAG", "Path:" + imagePicker.getFilePath(intent));
            final File file = imagePicker.getFile(intent);
            if (file != null) {
                if (requestCode == 102) {
                    // A file URI keeps the path readable through getPath, which both upload steps
                    // rely on.
                    final Uri fromFile = Uri.fromFile(file);
                    this.createImageMessage(fromFile);
                }
            }
            else {
                throw new NullPointerException();
            }
        }
        else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.Companion.getError(intent), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Runs the default back handling and plays the same slide-down exit as leaving the chat.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }
    
    /**
     * Wires the attach and send buttons and binds the adapter to messages before any data exists.
     * It then requires the post and postUser extras, records a PostChatVisit, sets up the post
     * header and bold title, and starts the first message load. A missing extra throws
     * NullPointerException.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setSupportActionBar((Toolbar)this.findCachedView(R.id.toolbar));
        ((ImageView)this.findCachedView(R.id.imgAttach)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                PostMessagesActivity.this.checkMediaPermissions();
            }
        });
        ((ImageView)this.findCachedView(R.id.imgSend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final EditText editText = (EditText)findCachedView(R.id.txtMessage);
                final String messageBody = ((TextView)editText).getText().toString();
                // Trim leading and trailing whitespace
                int endIndex = messageBody.length() - 1;
                int startIndex = 0;
                boolean startFound = false;
                while (startIndex <= endIndex) {
                    // Same trimming as in sendTextMessage, used here only to reject input that is
                    // empty after trimming; for example "  \n " yields an empty range.
                    final boolean isWhitespace = messageBody.charAt(startFound ? endIndex : startIndex) <= ' ';
                    if (!startFound) {
                        if (!isWhitespace) {
                            startFound = true;
                        }
                        else {
                            ++startIndex;
                        }
                    }
                    else {
                        if (!isWhitespace) {
                            break;
                        }
                        --endIndex;
                    }
                }
                // Blank input shows a dialog and leaves the text box as it is. sendTextMessage
                // reads and trims the box again itself.
                if (messageBody.subSequence(startIndex, endIndex + 1).toString().equals("")) {
                    PostMessagesActivity.this.showErrorDialog("Please provide a message!");
                }
                else {
                    PostMessagesActivity.this.sendTextMessage();
                }
            }
        });
        final TextView lblNoData = (TextView)this.findCachedView(R.id.lblNoData);
        lblNoData.setTypeface(this.getRegularTypeface());
        final EditText txtMessage = (EditText)this.findCachedView(R.id.txtMessage);
        txtMessage.setTypeface(this.getRegularTypeface());
        // The adapter gets this activity as its listener, so row taps come back through
        // onProfileClicked and onMessageLongClicked.
        this.chatAdapter = new ChatAdapter(this, this.messages, this, "post");
        final ListView listViewChats = (ListView)this.findCachedView(R.id.listViewChats);
        final ChatAdapter chatAdapter = this.chatAdapter;
        if (chatAdapter == null) {
            throw new NullPointerException("companyChatAdapter");
        }
        listViewChats.setAdapter(chatAdapter);
        final RelativeLayout bottomHolder = (RelativeLayout)this.findCachedView(R.id.bottomHolder);
        // The input stays hidden but keeps its space until loadMessages succeeds.
        bottomHolder.setVisibility(View.INVISIBLE);
        final Parcelable postExtra = this.getIntent().getParcelableExtra(POST_KEY);
        if (postExtra == null) {
            throw new NullPointerException();
        }
        this.post = (ParseObject)postExtra;
        final Parcelable postUserExtra = this.getIntent().getParcelableExtra(POST_USER_KEY);
        if (postUserExtra == null) {
            throw new NullPointerException();
        }
        this.postUser = (ParseUser)postUserExtra;
        // Draws the header from the intent's post right away; loadPost in onResume redraws it from
        // the fetched copy.
        showPostThumbnail();
        final ParseObject postChatVisit = new ParseObject("PostChatVisit");
        final ParseUser currentUser = getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }
        postChatVisit.put("user", (Object)currentUser);
        final ParseUser currentUserForId = getCurrentUser();
        if (currentUserForId == null) {
            throw new NullPointerException();
        }
        postChatVisit.put("userId", (Object)currentUserForId.getObjectId());
        postChatVisit.put("post", (Object)post);
        postChatVisit.put("postId", (Object)post.getObjectId());
        // saveEventually queues the visit and sends it once the network allows; nothing here waits
        // for the result or reacts to it.
        postChatVisit.saveEventually();
        final int connectedPostHolderId = R.id.connectedPostHolder;
        final RelativeLayout connectedPostHolder = (RelativeLayout)this.findCachedView(connectedPostHolderId);
        connectedPostHolder.setVisibility(View.VISIBLE);
        ((RelativeLayout)this.findCachedView(connectedPostHolderId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final Intent intent = new Intent(PostMessagesActivity.this, ViewPostActivity.class);
                intent.putExtra("post", (Parcelable)post);
                intent.putExtra("postUser", (Parcelable)postUser);
                startActivity(intent);
            }
        });
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            final SpannableStringBuilder builder = new SpannableStringBuilder("Post chat");
            // "Post chat" has 9 chars, so the span 0..9 covers the whole title. Change the end
            // index if the text changes.
            builder.setSpan(getBoldTypeface(), 0, 9, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            supportActionBar.setTitle((CharSequence)builder);
        }
        final View progressBar = findCachedView(R.id.llProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        loadMessages(true);
    }
    
    /**
     * Inflates the menu that holds the leave-chat action handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.messages, menu);
        return true;
    }
    
    /**
     * The up arrow reuses onBackPressed so that the slide-down exit plays. Leave chat asks for
     * confirmation first.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        if (itemId == R.id.action_leave_chat) {
            this.confirmLeaveChat();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Only unsubscribes the channel; the client and its listener stay until onResume replaces the
     * client.
     */
    @Override
    public void onPause() {
        super.onPause();
        final PubNub pubNub = this.pubNub;
        if (pubNub != null) {
            final PubSubBuilder unsubscribeBuilder = pubNub.unsubscribe();
            if (unsubscribeBuilder != null) {
                final PubSubBuilder pubSubBuilder = unsubscribeBuilder.channels(Arrays.asList(this.postChannel));
                if (pubSubBuilder != null) {
                    pubSubBuilder.execute();
                }
            }
        }
    }
    
    /**
     * Only grantResults[0], the camera permission in the order requested, decides whether the
     * picker opens.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PostMessagesActivity.PERMISSION_REQUEST_CODE) {
            // An empty result array, such as an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.openImagePicker();
            }
            else {
                this.showPermissionDenied();
            }
        }
    }
    
    /**
     * Runs after onCreate, so post is already set. When offline, the screen closes instead of
     * connecting. When online, PubNub is rebuilt before the post refresh. Messages are not
     * reloaded here; that happens in onCreate, on new_message signals and after a delete.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.updateOnlineStatus();
        if (!this.isOnline()) {
            this.finish();
        }
        else {
            this.setupPubNub();
            this.loadPost();
        }
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_messages;
    }

    // Looks a view up once and caches it by id
    public View findCachedView(final int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        // A null lookup is stored too, but get then returns null again, so an id that is not found
        // is searched for on every call.
        View view = this.viewCache.get(viewId);
        if (view == null) {
            view = findViewById(viewId);
            this.viewCache.put(viewId, view);
        }
        return view;
    }
    
    /**
     * Holder exposed as Companion so callers can read the extra key names. Its private constructor
     * leaves the static Companion as the only instance.
     */
    public static final class ExtraKeys
    {
        private ExtraKeys() {
        }
        
        public final String getChatGroupKey() {
            return PostMessagesActivity.CHAT_GROUP_KEY;
        }
        
        public final String getPostKey() {
            return PostMessagesActivity.POST_KEY;
        }
        
        public final String getPostUserKey() {
            return PostMessagesActivity.POST_USER_KEY;
        }
        
        public final String getRequestObjectTypeKey() {
            return PostMessagesActivity.REQUEST_OBJECT_TYPE_KEY;
        }
    }

}
