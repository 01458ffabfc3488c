/*
 * Runs a chat screen whose messages are stored as Parse objects, with PubNub used only to signal
 * that something changed. onCreate requires the other user from the intent and may also get the
 * chat group. With a group it records a ChatGroupVisit, connects to PubNub and loads messages;
 * without one, loadOrCreateChatGroup finds or creates a dm group first. A text message shows at
 * once and is saved afterwards, while an image is added to the list only after two file uploads, a
 * presence lookup and the save succeed. Each successful save or delete publishes a new_message
 * payload on the group's channel, and every client listening there reloads the list from Parse.
 * The chatGroup, pubNub, channelId, connected and messages fields are shared by these callbacks,
 * and pubNub and channelId are set only once a group is known.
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

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.extension.RxExtensions;
import com.elvotia.nanoapp.ui.common.BaseActivity;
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
import com.pubnub.api.endpoints.Endpoint;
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

/**
 * This activity is the ChatRowListener handed to the ChatAdapter created in onCreate, so row
 * events from the list come back through the two callbacks below.
 */
public final class GroupMessagesActivity extends BaseActivity implements ChatRowListener {
    /**
     * Intent extra key for the chat group. It is also reused when starting the members and rename
     * screens, so they receive the group under the same name.
     */
    private static final String CHAT_GROUP_KEY = "chatGroup";
    /**
     * Intent extra key for the other participant; onCreate throws if this extra is absent.
     */
    private static final String OTHER_USER_KEY = "otherUser";
    /**
     * Gives other classes read access to the two private key constants through its getters.
     */
    public static final ChatKeys CHAT_KEYS = new ChatKeys();

    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Maps a boxed view id to the View found for it; it is created on first use by findViewCached.
     */
    private HashMap viewCache;

    @Override
    public void onProfileClicked(ParseUser user) {
        // profile taps are not handled on this screen
    }

    /**
     * Nothing is deleted directly: confirmDeleteMessage asks first, and only a yes leads to
     * softDeleteMessage.
     */
    @Override
    public void onMessageLongClicked(ParseObject chatMessage) {
        this.confirmDeleteMessage(chatMessage);
    }
    /**
     * Null until it is read from the intent or set by loadOrCreateChatGroup; the send and PubNub
     * paths throw NullPointerException if they run while it is still null.
     */
    private ParseObject chatGroup;
    /**
     * Set from the required intent extra; used for the title and, when no group is given, as the
     * second member of the dm lookup.
     */
    private ParseUser otherUser;
    /**
     * The list shown by the adapter, oldest message first. loadMessages replaces its contents, a
     * text send appends before saving, and an image send appends after saving.
     */
    private final ArrayList<ParseObject> messages = new ArrayList<>();
    /**
     * Created by initPubNubConnection. While it is null, onPause, onResume, the presence lookups
     * and publishing all do nothing.
     */
    private PubNub pubNub;
    /**
     * The chat group's objectId, used as the single PubNub channel name for subscribe,
     * unsubscribe, hereNow and publish.
     */
    private String channelId;
    /**
     * Updated by the PubNub status listener; publishNewMessageSignal sends nothing unless it is
     * true.
     */
    private Boolean connected = false;
    protected ChatAdapter companyChatAdapter;

    /**
     * Receives the picker result started with request code 102 by openImagePicker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result without a file throws instead of sending.
        if (resultCode == RESULT_OK) {
            ImagePicker.Companion imagePicker = ImagePicker.Companion;
            Log.e("TAG", "Path:" + imagePicker.getFilePath(data));
            File file = imagePicker.getFile(data);
            if (file == null) {
                throw new NullPointerException();
            }
            // Only request code 102, the one openImagePicker uses, sends an image; an OK result
            // with another code and a file does nothing further.
            if (requestCode == 102) {
                Uri selectedImageUri = Uri.fromFile(file);
                this.sendImageMessage(selectedImageUri);
            }
        }
        else if (resultCode == ImagePicker.RESULT_ERROR) {
            // The picker's error message is shown as a short toast.
            Toast.makeText(this, ImagePicker.Companion.getError(data), Toast.LENGTH_SHORT).show();
        }
        else {
            // Any result other than OK or the picker's error code, including a user cancel, ends
            // here.
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so that closing this screen slides it down instead of using the
        // default transition.
        this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_messages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setSupportActionBar((Toolbar)this.findViewCached(R.id.toolbar));
        ImageView imgAttach = (ImageView)this.findViewCached(R.id.imgAttach);
        // The attach icon first checks camera and storage permissions, and only then opens the
        // picker.
        imgAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                GroupMessagesActivity.this.requestMediaPermissions();
            }
        });
        ImageView imgSend = (ImageView)this.findViewCached(R.id.imgSend);
        // The send icon checks that the text is not blank before sendTextMessage, which reads and
        // trims the field again on its own.
        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                EditText txtMessage = (EditText)GroupMessagesActivity.this.findViewCached(R.id.txtMessage);
                String message = txtMessage.getText().toString();

                // The loop trims by the same rule as String.trim, treating every char up to U+0020
                // as space. It first advances startIndex past leading space, then, once startFound
                // is set, moves endIndex back past trailing space. Example: "  hi " has length 5;
                // startIndex goes 0→2, then endIndex goes 4→3, giving "hi". For "   " startIndex
                // reaches 3, which is past endIndex 2, so the result is the empty string.
                boolean startFound = false;
                int startIndex = 0;
                int endIndex = message.length() - 1;

                // trim leading and trailing whitespace
                while(startIndex <= endIndex) {
                    boolean isWhitespace = startFound ? message.charAt(endIndex) <= ' ' : message.charAt(startIndex) <= ' ';
                    if (startFound) {
                        if (!isWhitespace) {
                            break;
                        }
                        --endIndex;
                        continue;
                    }

                    if (isWhitespace) {
                        ++startIndex;
                        continue;
                    }
                    startFound = true;
                }

                String cleanMessage = message.subSequence(startIndex, endIndex + 1).toString();
                // Blank or all-whitespace input shows a dialog and saves nothing.
                if (cleanMessage.equals("")) {
                    GroupMessagesActivity.this.showErrorDialog("Please provide a message!");
                } else {
                    GroupMessagesActivity.this.sendTextMessage();
                }

            }
        });
        TextView lblNoData = (TextView)this.findViewCached(R.id.lblNoData);
        lblNoData.setTypeface(this.getRegularTypeface());
        EditText txtMessage = (EditText)this.findViewCached(R.id.txtMessage);
        txtMessage.setTypeface(this.getRegularTypeface());
        // The adapter is given the messages list itself; later code changes that list and then
        // calls notifyDataSetChanged to redraw.
        this.companyChatAdapter = new ChatAdapter(this, messages, this, "dm");
        ListView listViewChats = (ListView)this.findViewCached(R.id.listViewChats);
        listViewChats.setAdapter(companyChatAdapter);
        RelativeLayout bottomHolder = (RelativeLayout)this.findViewCached(R.id.bottomHolder);
        // The input row stays hidden until a chat group is ready. loadMessages or a successful
        // group creation shows it, so nothing can be sent while chatGroup is null.
        bottomHolder.setVisibility(View.INVISIBLE);
        // The group extra is optional; when it is missing, loadOrCreateChatGroup finds or creates
        // it.
        this.chatGroup = (ParseObject)this.getIntent().getParcelableExtra(CHAT_GROUP_KEY);
        Parcelable otherUserExtra = this.getIntent().getParcelableExtra(OTHER_USER_KEY);
        // The other user is required; a missing extra throws here and aborts onCreate.
        if (otherUserExtra == null) {
            throw new NullPointerException();
        } else {
            this.otherUser = (ParseUser)otherUserExtra;
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                ParseUser user = this.otherUser;

                // The other user's username becomes the toolbar title, so a user without one also
                // aborts onCreate.
                String username = user.getString("username");
                if (username == null) {
                    throw new NullPointerException();
                } else {
                    SpannableStringBuilder title = new SpannableStringBuilder(username);
                    // The bold span covers the whole title, from index 0 to the username's length.
                    title.setSpan(this.getBoldTypeface(), 0, username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    actionBar.setTitle(title);
                }
            }

            // A group passed in the intent is used directly: a visit is recorded, then the channel
            // is joined and the messages are loaded with the progress overlay.
            if (this.chatGroup != null) {
                ParseObject chatGroupVisit = new ParseObject("ChatGroupVisit");
                ParseUser currentUser = this.getCurrentUser();
                if (currentUser == null) {
                    throw new NullPointerException();
                }

                chatGroupVisit.put("user", currentUser);
                currentUser = this.getCurrentUser();
                if (currentUser == null) {
                    throw new NullPointerException();
                }

                chatGroupVisit.put("userId", currentUser.getObjectId());
                ParseObject group = this.chatGroup;
                if (group == null) {
                    throw new NullPointerException();
                }

                chatGroupVisit.put("chatGroup", group);
                group = this.chatGroup;
                if (group == null) {
                    throw new NullPointerException();
                }

                chatGroupVisit.put("chatGroupId", group.getObjectId());
                // saveEventually is not awaited; Parse keeps the visit and sends it when it can,
                // so a failure here does not block the chat.
                chatGroupVisit.saveEventually();
                this.initPubNubConnection();
                this.loadMessages(true);
            } else {
                this.loadOrCreateChatGroup();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A named chat group can be managed from here; a one-to-one chat has no menu.
        boolean named = this.chatGroup != null && !"dm".equals(this.chatGroup.getString("type"));
        this.getMenuInflater().inflate(named ? R.menu.chat_group : R.menu.no_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_members) {
            // Both menu actions forward the current group under CHAT_GROUP_KEY, which is the name
            // the started screens expect.
            this.startActivity(new Intent(this, ChatGroupUsersActivity.class).putExtra(CHAT_GROUP_KEY, this.chatGroup));
            return true;
        } else if (item.getItemId() == R.id.action_rename) {
            // The extra type "existing" is passed to AddChatGroupActivity together with the group.
            this.startActivity(new Intent(this, AddChatGroupActivity.class).putExtra("type", "existing").putExtra(CHAT_GROUP_KEY, this.chatGroup));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves the channel while the screen is not visible. Other clients' hereNow lookups then no
     * longer list this user, so it is not added to the excludedUserIds of messages they send
     * meanwhile.
     */
    @Override
    public void onPause() {
        super.onPause();
        PubNub pubNub = this.pubNub;
        if (pubNub != null) {
            PubSubBuilder builder = pubNub.unsubscribe();
            if (builder != null) {
                PubSubBuilder channelsBuilder = builder.channels(Arrays.asList(channelId));
                if (channelsBuilder != null) {
                    channelsBuilder.execute();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with any other request code fall through without effect.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first entry, which is the CAMERA result, decides whether the picker opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.launchImagePicker();
            } else {
                this.showPermissionDenied();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause left the channel: join it again (pubNub is set once the group is known).
        if (this.pubNub != null) {
            this.pubNub.subscribe().channels(Arrays.asList(this.channelId)).withPresence().execute();
        }
    }

    /**
     * Camera, read storage and write storage must all be granted before the picker opens.
     */
    private final void requestMediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                this.launchImagePicker();
            } else {
                // On API 23 and above the missing permissions are requested, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_REQUEST_CODE);
            }

        } else {
            // Below API 23 there is no runtime prompt, so a permission that is not held only
            // produces the denial toast.
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                this.launchImagePicker();
            } else {
                this.showPermissionDenied();
            }

        }
    }

    protected final void launchImagePicker() {
        // Forwards to openImagePicker; both the direct permission check and the permission result
        // callback come through here.
        this.openImagePicker();
    }

    protected final void showPermissionDenied() {
        // The long toast asks the user to enable camera and storage permissions.
        this.showLongToast("You have to turn on camera and storage permissions to use this feature!");
    }

    /**
     * Builds an image ChatMessage, which has no messageBody, and starts the upload chain:
     * uploadThumbnail, then uploadFullImage, then attachExcludedUsers, then
     * saveMessageInBackground. The progress overlay shown here stays visible until that chain
     * saves the message or one of its steps fails.
     */
    private final void sendImageMessage(Uri selectedImageUri) {
        View progressBar = this.findViewCached(R.id.llProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        ParseObject chatMessage = new ParseObject("ChatMessage");
        // The 32-character alphanumeric objectId is chosen on the device before anything is saved.
        chatMessage.put("objectId", CommonUtils.instance.randomAlphanumeric(32));
        ParseUser currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }

        chatMessage.put("createdUser", currentUser);
        currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }

        chatMessage.put("createdUserId", currentUser.getObjectId());
        ParseObject company = this.getCompany();
        if (company == null) {
            throw new NullPointerException();
        }

        chatMessage.put("company", company);
        company = this.getCompany();
        if (company == null) {
            throw new NullPointerException();
        }

        chatMessage.put("companyId", this.getObjectIdOf(company));
        chatMessage.put("status", "active");
        chatMessage.put("type", "image");
        ParseObject group = this.chatGroup;
        if (group == null) {
            throw new NullPointerException();
        }

        chatMessage.put("chatGroup", group);
        group = this.chatGroup;
        if (group == null) {
            throw new NullPointerException();
        }

        chatMessage.put("chatGroupId", this.getObjectIdOf(group));
        // timestamp is the device clock at send time, while loadMessages orders by the server's
        // createdAt.
        chatMessage.put("timestamp", new Date());
        this.uploadThumbnail(chatMessage, selectedImageUri);
    }

    /**
     * Finds the active dm group of this company whose usersList holds both users, or creates it
     * together with one ChatGroupUser row per member. Only after a group is set does it connect to
     * PubNub.
     */
    private final void loadOrCreateChatGroup() {
        View progressBar = this.findViewCached(R.id.llProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        final ArrayList<ParseUser> usersList = new ArrayList<>();
        ParseUser currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }
        // The list holds exactly two users: the signed-in user first, then the other user.
        usersList.add(currentUser);
        usersList.add(this.otherUser);
        // No subscribeOn is applied, so the query is started on the calling thread;
        // findInBackground does the work, and observeOn delivers the result to the main thread,
        // where views are touched.
        Disposable task = Observable.create(new ObservableOnSubscribe<List<ParseObject>>() {
            @Override
            public final void subscribe(ObservableEmitter<List<ParseObject>> emitter) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("ChatGroup");
                // whereContainsAll matches any group whose usersList includes both users, even
                // with extra members; the type "dm" filter narrows this to direct chats.
                query.whereContainsAll("usersList", usersList);
                query.whereEqualTo("company", GroupMessagesActivity.this.getCompany());
                query.whereEqualTo("type", "dm");
                query.whereEqualTo("status", "active");
                query.findInBackground(new ChatGroupQueryCallback<ParseObject>(emitter));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ParseObject>>() {
            @Override
            public final void accept(List<ParseObject> chatGroups) {
                // When several groups match, the first in the result order is used.
                if (!chatGroups.isEmpty()) {
                    GroupMessagesActivity.this.chatGroup = chatGroups.get(0);
                    // The same visit record as in onCreate is written for a found group before the
                    // messages load.
                    ParseObject chatGroupVisit = new ParseObject("ChatGroupVisit");
                    ParseUser user = GroupMessagesActivity.this.getCurrentUser();
                    if (user == null) {
                        throw new NullPointerException();
                    }

                    chatGroupVisit.put("user", user);
                    user = GroupMessagesActivity.this.getCurrentUser();
                    if (user == null) {
                        throw new NullPointerException();
                    }

                    chatGroupVisit.put("userId", user.getObjectId());
                    ParseObject group = GroupMessagesActivity.this.chatGroup;
                    if (group == null) {
                        throw new NullPointerException();
                    }

                    chatGroupVisit.put("chatGroup", group);
                    group = GroupMessagesActivity.this.chatGroup;
                    if (group == null) {
                        throw new NullPointerException();
                    }

                    chatGroupVisit.put("chatGroupId", group.getObjectId());
                    chatGroupVisit.saveEventually();
                    GroupMessagesActivity.this.initPubNubConnection();
                    GroupMessagesActivity.this.loadMessages(true);
                } else {
                    // No match: a new group and two member rows are built and then saved together.
                    ArrayList<ParseObject> newRecords = new ArrayList<>();
                    final ParseObject chatGroup = new ParseObject("ChatGroup");
                    // A client-side id lets the member rows read the group's id through
                    // getObjectIdOf before anything is saved.
                    chatGroup.put("objectId", CommonUtils.instance.randomAlphanumeric(32));
                    ParseUser user = GroupMessagesActivity.this.getCurrentUser();
                    if (user == null) {
                        throw new NullPointerException();
                    }

                    chatGroup.put("createdUser", user);
                    user = GroupMessagesActivity.this.getCurrentUser();
                    if (user == null) {
                        throw new NullPointerException();
                    }

                    chatGroup.put("createdUserId", user.getObjectId());
                    ParseObject company = GroupMessagesActivity.this.getCompany();
                    if (company == null) {
                        throw new NullPointerException();
                    }

                    chatGroup.put("company", company);
                    company = GroupMessagesActivity.this.getCompany();
                    if (company == null) {
                        throw new NullPointerException();
                    }

                    chatGroup.put("companyId", GroupMessagesActivity.this.getObjectIdOf(company));
                    chatGroup.put("type", "dm");
                    chatGroup.put("usersList", usersList);
                    // A new group starts with a placeholder last message and with lastMessageDate
                    // and timestamp set to now.
                    chatGroup.put("lastMessage", "No messages");
                    chatGroup.put("status", "active");
                    chatGroup.put("lastMessageDate", new Date());
                    chatGroup.put("timestamp", new Date());
                    newRecords.add(chatGroup);
                    // Each member gets its own ChatGroupUser row with unreadMessages starting at
                    // 0; the rows differ only in their user fields.
                    ParseObject currentChatGroupUser = new ParseObject("ChatGroupUser");
                    ParseUser groupUser = GroupMessagesActivity.this.getCurrentUser();
                    if (groupUser == null) {
                        throw new NullPointerException();
                    }

                    currentChatGroupUser.put("user", groupUser);
                    groupUser = GroupMessagesActivity.this.getCurrentUser();
                    if (groupUser == null) {
                        throw new NullPointerException();
                    }

                    currentChatGroupUser.put("userId", groupUser.getObjectId());
                    currentChatGroupUser.put("chatGroup", chatGroup);
                    currentChatGroupUser.put("chatGroupId", GroupMessagesActivity.this.getObjectIdOf(chatGroup));
                    company = GroupMessagesActivity.this.getCompany();
                    if (company == null) {
                        throw new NullPointerException();
                    }

                    currentChatGroupUser.put("company", company);
                    company = GroupMessagesActivity.this.getCompany();
                    if (company == null) {
                        throw new NullPointerException();
                    }

                    currentChatGroupUser.put("companyId", GroupMessagesActivity.this.getObjectIdOf(company));
                    currentChatGroupUser.put("status", "active");
                    currentChatGroupUser.put("unreadMessages", 0);
                    currentChatGroupUser.put("timestamp", new Date());
                    newRecords.add(currentChatGroupUser);
                    ParseObject otherChatGroupUser = new ParseObject("ChatGroupUser");
                    otherChatGroupUser.put("user", GroupMessagesActivity.this.otherUser);
                    otherChatGroupUser.put("userId", GroupMessagesActivity.this.otherUser.getObjectId());
                    otherChatGroupUser.put("chatGroup", chatGroup);
                    otherChatGroupUser.put("chatGroupId", GroupMessagesActivity.this.getObjectIdOf(chatGroup));
                    company = GroupMessagesActivity.this.getCompany();
                    if (company == null) {
                        throw new NullPointerException();
                    }

                    otherChatGroupUser.put("company", company);
                    company = GroupMessagesActivity.this.getCompany();
                    if (company == null) {
                        throw new NullPointerException();
                    }

                    otherChatGroupUser.put("companyId", GroupMessagesActivity.this.getObjectIdOf(company));
                    otherChatGroupUser.put("status", "active");
                    otherChatGroupUser.put("unreadMessages", 0);
                    otherChatGroupUser.put("timestamp", new Date());
                    newRecords.add(otherChatGroupUser);
                    // All three records go in one saveAllInBackground call. chatGroup is assigned
                    // and the input row is shown only on success. No load follows, because a new
                    // group has no messages yet.
                    ParseObject.saveAllInBackground(newRecords, new SaveCallback() {
                        @Override
                        public final void done(ParseException e) {
                            if (e == null) {
                                GroupMessagesActivity.this.chatGroup = chatGroup;
                                GroupMessagesActivity.this.initPubNubConnection();
                                View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                                progressBar.setVisibility(View.GONE);
                                RelativeLayout bottomHolder = (RelativeLayout)GroupMessagesActivity.this.findViewCached(R.id.bottomHolder);
                                bottomHolder.setVisibility(View.VISIBLE);
                            } else {
                                View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                                progressBar.setVisibility(View.GONE);
                                GroupMessagesActivity.this.showErrorDialog("There was an issue saving this post. Please try again!");
                            }

                        }
                    });
                }

            }
        }, new Consumer<Throwable>() {
            // Receives the ParseException that ChatGroupQueryCallback passes to onError. It is
            // logged with its stack trace, and its message is shown in a dialog.
            @Override
            public final void accept(Throwable it) {
                com.orhanobut.logger.Logger.e(String.valueOf(it.getMessage()));
                com.orhanobut.logger.Logger.d(Log.getStackTraceString(it));
                View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                progressBar.setVisibility(View.GONE);
                GroupMessagesActivity.this.showErrorDialog(String.valueOf(it.getMessage()));
            }
        });
        RxExtensions.addTo(task, this.getAutoDisposable());
    }

    /**
     * Text path: the message is shown first, the field is cleared, and the message is saved only
     * after the presence lookup answers.
     */
    private final void sendTextMessage() {
        EditText txtMessage = (EditText)this.findViewCached(R.id.txtMessage);
        String message = txtMessage.getText().toString();

        boolean startFound = false;
        int startIndex = 0;
        int endIndex = message.length() - 1;

        // trim leading and trailing whitespace
        while(startIndex <= endIndex) {
            boolean isWhitespace = startFound ? message.charAt(endIndex) <= ' ' : message.charAt(startIndex) <= ' ';
            if (startFound) {
                if (!isWhitespace) {
                    break;
                }
                --endIndex;
            }
            else if (isWhitespace) {
                ++startIndex;
            }
            else {
                startFound = true;
            }
        }

        // Trimmed with the same loop as the send click, so the stored body has no leading or
        // trailing space.
        final String cleanMessage = message.subSequence(startIndex, endIndex + 1).toString();
        final ParseObject chatMessage = new ParseObject("ChatMessage");
        chatMessage.put("objectId", CommonUtils.instance.randomAlphanumeric(32));
        chatMessage.put("messageBody", cleanMessage);
        ParseUser currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }

        chatMessage.put("createdUser", currentUser);
        currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        }

        chatMessage.put("createdUserId", currentUser.getObjectId());
        ParseObject company = this.getCompany();
        if (company == null) {
            throw new NullPointerException();
        }

        chatMessage.put("company", company);
        company = this.getCompany();
        if (company == null) {
            throw new NullPointerException();
        }

        chatMessage.put("companyId", this.getObjectIdOf(company));
        chatMessage.put("status", "active");
        chatMessage.put("type", "text");
        ParseObject group = this.chatGroup;
        if (group == null) {
            throw new NullPointerException();
        }

        chatMessage.put("chatGroup", group);
        group = this.chatGroup;
        if (group == null) {
            throw new NullPointerException();
        }

        chatMessage.put("chatGroupId", this.getObjectIdOf(group));
        chatMessage.put("timestamp", new Date());
        // The message is added before it is saved, so it appears at once; a failed save takes it
        // out again.
        this.messages.add(chatMessage);
        companyChatAdapter.notifyDataSetChanged();
        // Exactly one message means the list was empty before this one, so the screen switches
        // from the no-data label to the list.
        if (this.messages.size() == 1) {
            TextView lblNoData = (TextView)this.findViewCached(R.id.lblNoData);
            lblNoData.setVisibility(View.GONE);
            ListView listViewChats = (ListView)this.findViewCached(R.id.listViewChats);
            listViewChats.setVisibility(View.VISIBLE);
            // The always-scroll transcript mode together with stack-from-bottom keeps the newest
            // message in view.
            listViewChats.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            listViewChats.setStackFromBottom(true);
        }

        EditText messageField = (EditText)this.findViewCached(R.id.txtMessage);
        // The field is cleared right away, before the save result is known.
        messageField.setText("");
        // the sender and everyone currently on the channel are excluded
        final ArrayList<String> excludedUserIds = new ArrayList<>();
        ParseUser sender = this.getCurrentUser();
        if (sender == null) {
            throw new NullPointerException();
        } else {
            excludedUserIds.add(sender.getObjectId());
            PubNub pubNub = this.pubNub;
            if (pubNub != null) {
                // Asks PubNub for the channel's current occupants with their UUIDs.
                // initPubNubConnection sets each client's UUID to its user objectId, so these are
                // user ids.
                HereNow hereNow = pubNub.hereNow();
                if (hereNow != null) {
                    hereNow = hereNow.channels(Arrays.asList(this.channelId));
                    if (hereNow != null) {
                        Endpoint endpoint = hereNow.includeUUIDs(Boolean.TRUE);
                        if (endpoint != null) {
                            endpoint.async(new PNCallback<PNHereNowResult>() {
                                @Override
                                public void onResponse(PNHereNowResult result, PNStatus status) {
                                    // On a presence lookup error only the sender is excluded, and
                                    // the message is still saved and signalled.
                                    if (!status.isError()) {
                                        if (result == null) {
                                            throw new NullPointerException();
                                        }

                                        // Only one channel is queried, so this loop normally runs
                                        // once; the println calls are console logging only.
                                        for (PNHereNowChannelData channelData : result.getChannels().values()) {
                                            System.out.println((Object)"---");
                                            String line = "messages channel:" + channelData.getChannelName();
                                            System.out.println((Object)line);
                                            line = "messages occupancy: " + channelData.getOccupancy();
                                            System.out.println((Object)line);
                                            System.out.println((Object)"messages occupants:");

                                            for (PNHereNowOccupantData occupant : channelData.getOccupants()) {
                                                line = " messages uuid: " + occupant.getUuid() + " state: " + occupant.getState();
                                                System.out.println((Object)line);
                                                excludedUserIds.add(occupant.getUuid());
                                            }
                                        }
                                    }

                                    // distinct keeps the first copy of each id, in order. Example:
                                    // the sender is s and is also on the channel with u2, so [s,
                                    // s, u2] becomes [s, u2].
                                    chatMessage.put("excludedUserIds", kotlin.collections.CollectionsKt.distinct(excludedUserIds));
                                    GroupMessagesActivity.this.saveAndPublish(chatMessage);
                                }
                            });
                        }
                    }
                }
            }

        }
    }

    private final void confirmDeleteMessage(final ParseObject message) {
        MaterialAlertDialogBuilder builder;
        // On API 21 and above the dialog gets the platform Material light dialog theme; older
        // versions use the builder's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new MaterialAlertDialogBuilder(this, android.R.style.Theme_Material_Light_Dialog);
        } else {
            builder = new MaterialAlertDialogBuilder(this);
        }

        builder.setTitle("Please confirm").setMessage("Are you sure you want to delete this chat message?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                GroupMessagesActivity.this.softDeleteMessage(message);
            }
        }).setNegativeButton(android.R.string.no, DismissClickListener.DISMISS_LISTENER).show();
    }

    /**
     * Deleting sets status to "deleted" instead of removing the object. loadMessages queries only
     * "active" messages, so the message disappears on the reload that follows the save.
     */
    private final void softDeleteMessage(final ParseObject message) {
        View progressBar = this.findViewCached(R.id.llProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        message.put("status", "deleted");
        message.saveInBackground(new SaveCallback() {
            @Override
            public final void done(ParseException e) {
                if (e == null) {
                    View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                    progressBar.setVisibility(View.GONE);
                    // The reload runs first, then the signal, so other listening clients also
                    // reload and drop the message.
                    GroupMessagesActivity.this.loadMessages(true);
                    GroupMessagesActivity.this.publishNewMessageSignal();
                } else {
                    View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                    progressBar.setVisibility(View.GONE);
                    GroupMessagesActivity.this.showErrorDialog("There was an error deleting this message. Please try again!");
                }

            }
        });
    }

    /**
     * Image path: unlike the text path, the message is added to the list only after Parse confirms
     * the save, and the signal is published after that.
     */
    private final void saveMessageInBackground(final ParseObject message) {
        message.saveInBackground(new SaveCallback() {
            @Override
            public final void done(ParseException e) {
                if (e == null) {
                    View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                    progressBar.setVisibility(View.GONE);
                    GroupMessagesActivity.this.messages.add(message);
                    GroupMessagesActivity.this.getCompanyChatAdapter().notifyDataSetChanged();
                    // Same switch from the empty state to the list as in sendTextMessage, for when
                    // this is the first message.
                    if (GroupMessagesActivity.this.messages.size() == 1) {
                        TextView lblNoData = (TextView)GroupMessagesActivity.this.findViewCached(R.id.lblNoData);
                        lblNoData.setVisibility(View.GONE);
                        ListView listViewChats = (ListView)GroupMessagesActivity.this.findViewCached(R.id.listViewChats);
                        listViewChats.setVisibility(View.VISIBLE);
                        listViewChats.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        listViewChats.setStackFromBottom(true);
                    }

                    GroupMessagesActivity.this.publishNewMessageSignal();
                } else {
                    View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                    progressBar.setVisibility(View.GONE);
                    GroupMessagesActivity.this.showErrorDialog("There was an error sending this message. Please try again!");
                }

            }
        });
    }

    /**
     * Publishes {"action":"new_message"} on the group's channel. The message listener in
     * initPubNubConnection on every subscribed client, this one included, answers it with
     * loadMessages(false). Nothing is sent while connected is false.
     */
    private final void publishNewMessageSignal() {
        Boolean isConnected = this.connected;
        if (isConnected == null) {
            throw new NullPointerException();
        } else {
            if (isConnected) {
                JsonObject payload = new JsonObject();
                payload.addProperty("action", "new_message");
                PubNub pubNub = this.pubNub;
                if (pubNub != null) {
                    Publish publish = pubNub.publish();
                    if (publish != null) {
                        publish = publish.channel(this.channelId);
                        if (publish != null) {
                            Endpoint endpoint = publish.message(payload);
                            if (endpoint != null) {
                                endpoint.async(new PublishResultCallback());
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Text path: the message is already in the list, so a successful save only publishes the
     * signal. The progress overlay is hidden on failure; the text path never shows it.
     */
    private final void saveAndPublish(ParseObject message) {
        message.saveInBackground(new SaveCallback() {
            @Override
            public final void done(ParseException e) {
                if (e == null) {
                    GroupMessagesActivity.this.publishNewMessageSignal();
                } else {
                    // On failure the message leaves the list and the error is shown.
                    View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                    progressBar.setVisibility(View.GONE);
                    // Removing the message undoes the early add made in sendTextMessage.
                    GroupMessagesActivity.this.messages.remove(message);
                    GroupMessagesActivity.this.getCompanyChatAdapter().notifyDataSetChanged();
                    GroupMessagesActivity.this.showErrorDialog("There was an error sending this message. Please try again!");
                }

            }
        });
    }

    /**
     * Creates a new PubNub client whose UUID is the signed-in user's objectId, subscribes with
     * presence to the channel named after the group's objectId, and registers the listener. The
     * origin and secure flag come from app resources.
     */
    private final void initPubNubConnection() {
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
        pnConfiguration.setOrigin(getString(R.string.pubnub_origin));
        pnConfiguration.setSecure(getResources().getBoolean(R.bool.pubnub_secure));
        ParseUser currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new NullPointerException();
        } else {
            pnConfiguration.setUuid(currentUser.getObjectId());
            this.pubNub = new PubNub(pnConfiguration);
            ParseObject group = this.chatGroup;
            if (group == null) {
                throw new NullPointerException();
            } else {
                this.channelId = group.getObjectId();
                PubNub pubNub = this.pubNub;
                SubscribeBuilder builder;
                SubscribeBuilder channelsBuilder;
                if (pubNub != null) {
                    builder = pubNub.subscribe();
                    if (builder != null) {
                        channelsBuilder = builder.channels(Arrays.asList(this.channelId));
                        if (channelsBuilder != null) {
                            // withPresence makes join and leave events reach the presence callback
                            // and keeps this user listed in hereNow while subscribed.
                            channelsBuilder = channelsBuilder.withPresence();
                            if (channelsBuilder != null) {
                                channelsBuilder.execute();
                            }
                        }
                    }
                }

                pubNub = this.pubNub;
                if (pubNub != null) {
                    // Of the listener callbacks, only message, presence and status act; the others
                    // are empty.
                    pubNub.addListener(new SubscribeCallback() {
                        @Override
                        public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult) {
                        }

                        @Override
                        public void messageAction(PubNub pubnub, PNMessageActionResult pnMessageActionResult) {
                        }

                        @Override
                        public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {
                        }

                        @Override
                        public void space(PubNub pubnub, PNSpaceResult pnSpaceResult) {
                        }

                        @Override
                        public void user(PubNub pubnub, PNUserResult pnUserResult) {
                        }

                        @Override
                        public void message(PubNub pubnub, PNMessageResult message) {
                            // The payload is read as a JSON object with an "action" member, the
                            // shape that publishNewMessageSignal sends.
                            JsonElement messageBody = message.getMessage();
                            JsonElement action = messageBody.getAsJsonObject().get("action");
                            if ("new_message".equals(action.getAsString())) {
                                // loadMessages touches views, so it is posted to the UI thread.
                                // The false argument skips the progress overlay for these
                                // background refreshes.
                                GroupMessagesActivity.this.runOnUiThread(() -> GroupMessagesActivity.this.loadMessages(false));
                            }

                        }

                        @Override
                        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                            // Join and leave events are only logged, with the uuid and the
                            // channel's occupancy count.
                            if ("join".equals(presence.getEvent())) {
                                AppLogger.Companion.logDebug("messages", "User: + " + presence.getUuid() + " joined | There are " + presence.getOccupancy() + " of us here now");
                            }

                            if ("leave".equals(presence.getEvent())) {
                                AppLogger.Companion.logDebug("messages", "User: + " + presence.getUuid() + " left | There are " + presence.getOccupancy() + " of us here now");
                            }

                        }

                        @Override
                        public void status(PubNub pubnub, PNStatus status) {
                            // Connected and reconnected set the flag to true, while an unexpected
                            // disconnect or a decryption error set it to false. Every other
                            // category leaves it unchanged.
                            if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                                GroupMessagesActivity.this.setConnected(false);
                            } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                                GroupMessagesActivity.this.setConnected(true);
                            } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
                                GroupMessagesActivity.this.setConnected(true);
                            } else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
                                GroupMessagesActivity.this.setConnected(false);
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the picker with cropping, limits gallery picks to PNG and JPEG, and caps the result at
     * 1080×1920. Request code 102 is the one onActivityResult acts on.
     */
    public final void openImagePicker() {
        ImagePicker.Builder imagePickerBuilder = ImagePicker.Companion.with(this);
        imagePickerBuilder.crop();
        String[] mimeTypes = new String[]{"image/png", "image/jpg", "image/jpeg"};
        imagePickerBuilder.galleryMimeTypes(mimeTypes);
        imagePickerBuilder.maxResultSize(1080, 1920);
        imagePickerBuilder.start(102);
    }

    /**
     * Second step of the image chain: the full image is re-encoded as JPEG at quality 100 and
     * saved as a ParseFile with a random 32-character name plus .jpg. On success it is stored in
     * messageImage and attachExcludedUsers runs.
     */
    private final void uploadFullImage(final ParseObject message, Uri selectedImageUri) {
        String path = selectedImageUri.getPath();
        if (path == null) {
            throw new NullPointerException();
        }
        Bitmap fullImage = BitmapLoader.instance.loadBitmap(path);
        ByteArrayOutputStream fullStream = new ByteArrayOutputStream();
        // When BitmapLoader returns null nothing is written, so the file is created from a
        // zero-length byte array.
        if (fullImage != null) {
            fullImage.compress(Bitmap.CompressFormat.JPEG, 100, fullStream);
        }

        byte[] fullImageData = fullStream.toByteArray();
        final ParseFile fullImageFile = new ParseFile(CommonUtils.instance.randomAlphanumeric(32) + ".jpg", fullImageData);
        fullImageFile.saveInBackground(new SaveCallback() {
            @Override
            public final void done(ParseException e) {
                if (e == null) {
                    message.put("messageImage", fullImageFile);
                    GroupMessagesActivity.this.attachExcludedUsers(message);
                } else {
                    View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                    progressBar.setVisibility(View.GONE);
                    GroupMessagesActivity.this.showErrorDialog("There was an error sending this message. Please try again!");
                }

            }
        }, FullImageProgressCallback.INSTANCE);
    }

    /**
     * First step of the image chain: it encodes and saves the thumbnail in the same way, stores it
     * in messageThumbnail, and only then starts the full-image upload. Both files therefore exist
     * before the message itself is saved.
     */
    private final void uploadThumbnail(final ParseObject message, final Uri selectedImageUri) {
        String path = selectedImageUri.getPath();
        if (path == null) {
            throw new NullPointerException();
        }
        Bitmap thumbnailImage = ThumbnailLoader.Companion.loadThumbnail(path);
        ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
        if (thumbnailImage != null) {
            thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);
        }

        byte[] thumbImageData = thumbStream.toByteArray();
        final ParseFile thumbImageFile = new ParseFile(CommonUtils.instance.randomAlphanumeric(32) + ".jpg", thumbImageData);
        thumbImageFile.saveInBackground(new SaveCallback() {
            @Override
            public final void done(ParseException e) {
                if (e == null) {
                    message.put("messageThumbnail", thumbImageFile);
                    GroupMessagesActivity.this.uploadFullImage(message, selectedImageUri);
                } else {
                    View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                    progressBar.setVisibility(View.GONE);
                    GroupMessagesActivity.this.showErrorDialog("There was an error sending this message. Please try again!");
                }

            }
        }, ThumbnailProgressCallback.INSTANCE);
    }

    /**
     * Same exclusion list as in sendTextMessage (sender plus current occupants, without
     * duplicates). It then hands the message to saveMessageInBackground instead of saveAndPublish,
     * because an image is added to the list only after saving.
     */
    private final void attachExcludedUsers(final ParseObject message) {
        // the sender and everyone currently on the channel are excluded
        final ArrayList<String> excludedUserIds = new ArrayList<>();
        ParseUser sender = this.getCurrentUser();
        if (sender == null) {
            throw new NullPointerException();
        } else {
            excludedUserIds.add(sender.getObjectId());
            PubNub pubNub = this.pubNub;
            if (pubNub != null) {
                HereNow hereNow = pubNub.hereNow();
                if (hereNow != null) {
                    hereNow = hereNow.channels(Arrays.asList(this.channelId));
                    if (hereNow != null) {
                        Endpoint endpoint = hereNow.includeUUIDs(Boolean.TRUE);
                        if (endpoint != null) {
                            endpoint.async(new PNCallback<PNHereNowResult>() {
                                @Override
                                public void onResponse(PNHereNowResult result, PNStatus status) {
                                    if (!status.isError()) {
                                        if (result == null) {
                                            throw new NullPointerException();
                                        }

                                        for (PNHereNowChannelData channelData : result.getChannels().values()) {
                                            System.out.println((Object)"---");
                                            String line = "messages channel:" + channelData.getChannelName();
                                            System.out.println((Object)line);
                                            line = "messages occupancy: " + channelData.getOccupancy();
                                            System.out.println((Object)line);
                                            System.out.println((Object)"messages occupants:");

                                            for (PNHereNowOccupantData occupant : channelData.getOccupants()) {
                                                line = " messages uuid: " + occupant.getUuid() + " state: " + occupant.getState();
                                                System.out.println((Object)line);
                                                excludedUserIds.add(occupant.getUuid());
                                            }
                                        }
                                    }

                                    // The sender and every current occupant are stored; on a
                                    // presence lookup error above, the sender alone.
                                    message.put("excludedUserIds", kotlin.collections.CollectionsKt.distinct(excludedUserIds));
                                    GroupMessagesActivity.this.saveMessageInBackground(message);
                                }
                            });
                        }
                    }
                }
            }

        }
    }

    // Loads the group's messages and shows them oldest first.
    public final void loadMessages(boolean showProgress) {
        // The false value is used by signal-driven refreshes, which also hide an overlay left from
        // an earlier step.
        if (showProgress) {
            View progressBar = this.findViewCached(R.id.llProgressBar);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            View progressBar = this.findViewCached(R.id.llProgressBar);
            progressBar.setVisibility(View.GONE);
        }
        Disposable task = Observable.create(new ObservableOnSubscribe<List<ParseObject>>() {
            @Override
            public final void subscribe(ObservableEmitter<List<ParseObject>> emitter) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("ChatMessage");
                // Matches messages that point to the current group object, and only those still
                // active.
                query.whereEqualTo("chatGroup", GroupMessagesActivity.this.chatGroup);
                query.whereEqualTo("status", "active");
                // include fetches each message's createdUser with the query, so the sender's
                // fields come back with the message.
                query.include("createdUser");
                // Sorting newest first keeps the most recent messages if the result is capped; the
                // reverse below then gives oldest first. Example: messages created a, b, c come
                // back as c, b, a and are shown as a, b, c.
                query.orderByDescending("createdAt");
                query.findInBackground(new MessageQueryCallback<ParseObject>(emitter));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ParseObject>>() {
            @Override
            public final void accept(List<ParseObject> chatMessages) {
                View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                progressBar.setVisibility(View.GONE);
                RelativeLayout bottomHolder = (RelativeLayout)GroupMessagesActivity.this.findViewCached(R.id.bottomHolder);
                // The input row first becomes visible here when the group came from the intent or
                // was found by lookup.
                bottomHolder.setVisibility(View.VISIBLE);
                // An empty result, such as after deleting the last message, empties the list.
                GroupMessagesActivity.this.messages.clear();
                GroupMessagesActivity.this.messages.addAll(chatMessages);
                Collections.reverse(GroupMessagesActivity.this.messages);
                GroupMessagesActivity.this.getCompanyChatAdapter().notifyDataSetChanged();
                // The no-data label and the list are swapped, so exactly one of them is visible.
                if (GroupMessagesActivity.this.messages.size() == 0) {
                    TextView lblNoData = (TextView)GroupMessagesActivity.this.findViewCached(R.id.lblNoData);
                    lblNoData.setVisibility(View.VISIBLE);
                    ListView listViewChats = (ListView)GroupMessagesActivity.this.findViewCached(R.id.listViewChats);
                    listViewChats.setVisibility(View.GONE);
                } else {
                    TextView lblNoData = (TextView)GroupMessagesActivity.this.findViewCached(R.id.lblNoData);
                    lblNoData.setVisibility(View.GONE);
                    ListView listViewChats = (ListView)GroupMessagesActivity.this.findViewCached(R.id.listViewChats);
                    listViewChats.setVisibility(View.VISIBLE);
                    listViewChats.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    listViewChats.setStackFromBottom(true);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                com.orhanobut.logger.Logger.e(String.valueOf(it.getMessage()));
                com.orhanobut.logger.Logger.d(Log.getStackTraceString(it));
                View progressBar = GroupMessagesActivity.this.findViewCached(R.id.llProgressBar);
                progressBar.setVisibility(View.GONE);
                GroupMessagesActivity.this.showErrorDialog(String.valueOf(it.getMessage()));
            }
        });
        RxExtensions.addTo(task, this.getAutoDisposable());
    }

    /**
     * Called from the PubNub status listener; the flag it sets decides whether
     * publishNewMessageSignal sends anything.
     */
    public final void setConnected(Boolean connected) {
        this.connected = connected;
    }

    /**
     * Each id is looked up once and then served from the map. If findViewById returns null, the
     * stored null counts as a miss, so that id is looked up again on the next call.
     */
    public View findViewCached(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }
        return view;
    }

    /**
     * Used from callbacks to redraw after the messages list changes.
     */
    protected final ChatAdapter getCompanyChatAdapter() {
        return this.companyChatAdapter;
    }

    /**
     * Exposes the intent extra keys used to start this activity.
     */
    public static final class ChatKeys {
        /**
         * With the constructor private, CHAT_KEYS is the only instance.
         */
        private ChatKeys() {
        }

        public final String getChatGroupKey() {
            return GroupMessagesActivity.CHAT_GROUP_KEY;
        }

        public final String getOtherUserKey() {
            return GroupMessagesActivity.OTHER_USER_KEY;
        }
    }


}
