/*
 * Covers messaging end to end against a local Parse server and a local publish endpoint: the
 * messages tab, direct-message chats, post chats, and how chat rows are drawn. setUp signs up a
 * user with a group, keeps the company pointer, and registers a second active user through the
 * REST users endpoint. Helpers then save messages as that user, upload PNG files, and send text
 * and images through the screen. They also refuse a send by switching off ChatMessage creation,
 * and publish a new_message signal so the open screen shows another client's message. List
 * contents are read from the adapter items, with non-text messages shown as "[image]".
 */
package com.elvotia.nanoapp.ui.messages;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.HomeActivity;
import com.elvotia.nanoapp.ui.common.ImageFullScreenActivity;
import com.elvotia.nanoapp.ui.posts.ViewPostActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

// By name, so that the dm chat creates the first ChatGroup of the run: the server must find and create it on an empty class.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private ParseUser me;
    private ParseUser other;
    /**
     * Pointer to the signed-in user's company, written into every post, message and membership the
     * tests create.
     */
    private JSONObject company;

    @Before public void setUp() throws Exception {
        ParseUser.logOut();
        me = signUpWithGroup();
        company = pointer("Company", new AppPreferences(app()).getCompanyId());
        // Created through a REST call rather than ParseUser.signUp, so the SDK's current user
        // stays the signed-in one.
        String id = call("POST", "users", new JSONObject().put("username", "other" + UUID.randomUUID().toString().substring(0, 8) + "@example.com")
                .put("password", "secret").put("status", "active")).getString("objectId");
        other = ParseUser.getQuery().get(id);
    }

    private JSONObject user(ParseUser user) throws Exception {
        return pointer("_User", user.getObjectId());
    }

    /** A message as another client saves it; link holds chatGroup/chatGroupId or post/postId. */
    private String message(JSONObject link, ParseUser from, String type, String body, String status) throws Exception {
        // link is copied through its string form, so these puts leave the caller's object alone.
        // Tests reuse objects like byPost, which keep only post and postId, for later messages.
        JSONObject fields = new JSONObject(link.toString()).put("createdUser", user(from)).put("createdUserId", from.getObjectId())
                .put("company", company).put("status", status).put("type", type);
        // Text messages get messageBody. Every other type gets a thumbnail and a full image,
        // uploaded as two separate files.
        return create("ChatMessage", type.equals("text") ? fields.put("messageBody", body)
                : fields.put("messageThumbnail", upload("thumb.png")).put("messageImage", upload("full.png")));
    }

    /**
     * Uploads a blank 40x30 PNG to the files endpoint with the master key. Adding __type turns the
     * JSON reply, which holds the file's name and url, into a Parse File value.
     */
    private static JSONObject upload(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/files/" + name).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "myAppId");
        c.setRequestProperty("X-Parse-Master-Key", "myMasterKey");
        c.setRequestProperty("Content-Type", "image/png");
        c.setDoOutput(true);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", c.getOutputStream());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).put("__type", "File");
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listViewChats);
    }

    /**
     * Rebuilds the body list in adapter order, so equality checks cover both content and order.
     */
    private static List<String> bodies(Activity activity) {
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            ParseObject row = (ParseObject) list(activity).getAdapter().getItem(i);
            bodies.add(row.getString("type").equals("text") ? row.getString("messageBody") : "[image]");
        }
        return bodies;
    }

    /**
     * The body must be in the list, since an absent one gives index -1. With duplicate bodies, the
     * first row is used.
     */
    private static View row(Activity activity, String body) {
        return list(activity).getAdapter().getView(bodies(activity).indexOf(body), null, list(activity));
    }

    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.txtMessage)).setText(text);
        activity.findViewById(R.id.imgSend).performClick();
    }

    /** Picks a PNG through the ImagePicker stand-in and hands its result back to the screen. */
    private static void sendImage(Activity activity) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.imgAttach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        File png = new File(app().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Sends a text that the server refuses: the screen says so and drops it from the list. */
    private static void sendRefused(Activity activity, List<String> shown) throws Exception {
        // With create permission off, the server rejects the save. The finally block restores it
        // even if an assertion fails, so later sends and tests are unaffected.
        permit("ChatMessage", "create", false);
        try {
            // Clears any earlier dialog, so the message read next comes from this send's error.
            if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
            send(activity, "lost");
            assertEquals("There was an error sending this message. Please try again!", awaitDialog());
            // The refused "lost" must be dropped, leaving exactly the earlier list.
            assertEquals(shown, bodies(activity));
        } finally {
            permit("ChatMessage", "create", true);
        }
    }

    /** Long-presses an own message and confirms the dialog. */
    private static void delete(Activity activity, String body) {
        row(activity, body).findViewById(R.id.messageHolder).performLongClick();
        assertEquals("Are you sure you want to delete this chat message?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Publishes {"action":"new_message"} on the channel as the other user's client, until the screen shows it. */
    private void signalUntil(String channel, BooleanSupplier shown) throws Exception {
        // The channel is the chat group id or the post id. The uuid is the other user's id, so the
        // signal comes from that user's client.
        URL publish = new URL("http://127.0.0.1:8085/publish/YOUR_PUBNUB_PUBLISH_KEY/YOUR_PUBNUB_SUBSCRIBE_KEY/0/" + channel
                + "/0/%7B%22action%22%3A%22new_message%22%7D?uuid=" + other.getObjectId());
        // Up to 10 publishes, each followed by up to 40 rounds of idling the main looper and
        // sleeping 50 ms. That is about 2 seconds per publish and 20 seconds in all, and the loop
        // stops as soon as the condition holds. Publishing again gives another chance if an
        // earlier signal was missed.
        for (int i = 0; i < 10 && !shown.getAsBoolean(); i++) {
            try (InputStream in = publish.openStream()) { in.readAllBytes(); }
            for (int j = 0; j < 40 && !shown.getAsBoolean(); j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        assertTrue("the signalled message did not appear", shown.getAsBoolean());
    }

    @Test public void messagesTabListsPostChatsAndGroupsNewestFirstAndOpensThem() throws Exception {
        // Parse Date one hour back. It dates the dm group's last message, so the post written to
        // now comes first in the newest-first list.
        JSONObject hourAgo = new JSONObject().put("__type", "Date").put("iso", java.time.Instant.now().minusSeconds(3600).toString());
        String post = create("Post", new JSONObject().put("post", "Lunch?").put("company", company).put("createdUser", user(other)).put("status", "active"));
        String quiet = create("Post", new JSONObject().put("post", "No chat yet").put("company", company).put("createdUser", user(other))
                .put("status", "active").put("messageCount", 0).put("lastMessageDate", hourAgo));
        // quiet is joined by the user but has no messages. The count of 2 below shows the tab
        // leaves it out.
        create("PostChatUser", new JSONObject().put("company", company).put("post", pointer("Post", quiet)).put("user", user(me)).put("status", "active"));
        // The same fields start both the author's post chat row and the author's company
        // membership at 0 unread.
        JSONObject author = new JSONObject().put("company", company).put("user", user(other)).put("status", "active").put("unreadMessages", 0);
        String authorRow = create("PostChatUser", new JSONObject(author.toString()).put("post", pointer("Post", post)));
        String authorMembership = create("CompanyUser", author);
        String group = create("ChatGroup", new JSONObject().put("company", company).put("type", "dm").put("status", "active")
                .put("usersList", new JSONArray().put(user(me)).put(user(other))).put("lastMessage", "See you").put("lastMessageDate", hourAgo));
        create("ChatGroupUser", new JSONObject().put("company", company).put("chatGroup", pointer("ChatGroup", group)).put("user", user(me)).put("status", "active"));

        // A member writes in the author's post: the post counts it, the member joins its chat, the author has it unread.
        send(openPostChat(post), "hi");
        awaitTrue(() -> get("Post", post).optInt("messageCount") == 1);
        assertEquals(1, get("PostChatUser", authorRow).getInt("unreadMessages"));
        assertEquals(1, get("CompanyUser", authorMembership).getInt("unreadMessages"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        ListView chats = list(home);
        await(() -> chats.getAdapter() != null && chats.getAdapter().getCount() == 2);
        View postRow = chats.getAdapter().getView(0, null, chats);
        View groupRow = chats.getAdapter().getView(1, null, chats);
        assertEquals("Lunch?", ((TextView) postRow.findViewById(R.id.lblChatTitle)).getText().toString());
        assertEquals(other.getUsername(), ((TextView) groupRow.findViewById(R.id.lblChatTitle)).getText().toString());
        assertTrue(((TextView) groupRow.findViewById(R.id.lblChatDetail)).getText().toString().startsWith("See you"));

        // The author opens the chat.
        create("PostChatVisit", new JSONObject().put("post", pointer("Post", post)).put("postId", post).put("user", user(other)));
        awaitTrue(() -> get("PostChatUser", authorRow).getInt("unreadMessages") == 0);
        assertEquals(0, get("CompanyUser", authorMembership).getInt("unreadMessages"));

        // Each row opens its chat with objects as extras. The dm row opens GroupMessagesActivity
        // with the other user, and the post row opens PostMessagesActivity with the author as
        // postUser.
        groupRow.performClick();
        Intent dm = awaitStarted();
        assertEquals(GroupMessagesActivity.class, target(dm));
        assertEquals(group, ((ParseObject) dm.getParcelableExtra("chatGroup")).getObjectId());
        assertEquals(other.getObjectId(), ((ParseUser) dm.getParcelableExtra("otherUser")).getObjectId());
        postRow.performClick();
        Intent postChat = awaitStarted();
        assertEquals(PostMessagesActivity.class, target(postChat));
        assertEquals(post, ((ParseObject) postChat.getParcelableExtra("post")).getObjectId());
        assertEquals(other.getObjectId(), ((ParseUser) postChat.getParcelableExtra("postUser")).getObjectId());
    }

    @Test public void dmChatCreatesTheGroupSendsDeletesAndUpdatesLive() throws Exception {
        // Only the other user is passed, with no group, so the screen must find or create the dm
        // group itself.
        Intent intent = new Intent(app(), GroupMessagesActivity.class).putExtra(GroupMessagesActivity.CHAT_KEYS.getOtherUserKey(), other);
        ActivityController<GroupMessagesActivity> screen = Robolectric.buildActivity(GroupMessagesActivity.class, intent).setup();
        GroupMessagesActivity chat = screen.get();
        await(() -> chat.findViewById(R.id.bottomHolder).getVisibility() == View.VISIBLE);
        // A dm chat shows no toolbar actions, unlike a named group chat.
        assertEquals(0, ((androidx.appcompat.widget.Toolbar) chat.findViewById(R.id.toolbar)).getMenu().size());
        // Exactly one dm group created by me, with two usersList entries and two active
        // ChatGroupUser rows for different users.
        JSONArray groups = find("ChatGroup", new JSONObject().put("createdUserId", me.getObjectId()).put("type", "dm"));
        assertEquals(1, groups.length());
        String group = groups.getJSONObject(0).getString("objectId");
        assertEquals(2, groups.getJSONObject(0).getJSONArray("usersList").length());
        JSONArray members = find("ChatGroupUser", new JSONObject().put("chatGroupId", group).put("status", "active"));
        assertEquals(2, members.length());
        assertNotEquals(members.getJSONObject(0).getString("userId"), members.getJSONObject(1).getString("userId"));

        send(chat, "   ");
        assertEquals("Please provide a message!", dialogMessage());
        // " hello " is shown trimmed and appears at once, before the server save is awaited.
        send(chat, " hello ");
        assertEquals(List.of("hello"), bodies(chat));
        JSONObject byGroup = new JSONObject().put("chatGroupId", group);
        awaitTrue(() -> find("ChatMessage", byGroup).length() == 1);
        sendRefused(chat, List.of("hello"));
        sendImage(chat);
        // put changes byGroup itself, so this lookup and the next both match images only, and
        // index 0 is the image message.
        awaitTrue(() -> find("ChatMessage", byGroup.put("type", "image")).length() == 1);
        JSONObject image = find("ChatMessage", byGroup).getJSONObject(0);
        assertTrue(image.has("messageThumbnail") && image.has("messageImage"));
        await(() -> bodies(chat).equals(List.of("hello", "[image]")));
        // The group's lastMessage becomes "Image". The other member has 2 unread, for hello and
        // the image; the refused send is not counted.
        assertEquals("Image", get("ChatGroup", group).getString("lastMessage"));
        JSONObject otherRow = find("ChatGroupUser", new JSONObject().put("chatGroupId", group).put("userId", other.getObjectId())).getJSONObject(0);
        assertEquals(2, otherRow.getInt("unreadMessages"));

        // The screen goes through pause and resume before the live update is signalled.
        screen.pause().resume();
        // Drops the image filter and adds the group pointer, so message links the new text to this
        // chat.
        byGroup.remove("type");
        message(byGroup.put("chatGroup", pointer("ChatGroup", group)), other, "text", "hi from the other side", "active");
        signalUntil(group, () -> bodies(chat).contains("hi from the other side"));

        // Deleting sets the message's status to "deleted" on the server, and the list drops it.
        delete(chat, "hello");
        awaitTrue(() -> find("ChatMessage", new JSONObject().put("chatGroupId", group).put("status", "deleted")).length() == 1);
        await(() -> bodies(chat).equals(List.of("[image]", "hi from the other side")));

        // The other user's message leaves me 1 unread in both my ChatGroupUser row and my
        // CompanyUser row. Opening the chat again resets both to 0.
        JSONObject myRow = new JSONObject().put("chatGroupId", group).put("userId", me.getObjectId());
        assertEquals(1, find("ChatGroupUser", myRow).getJSONObject(0).getInt("unreadMessages"));
        String myMembership = new AppPreferences(app()).getCompanyUserId();
        assertEquals(1, get("CompanyUser", myMembership).getInt("unreadMessages"));
        GroupMessagesActivity again = Robolectric.buildActivity(GroupMessagesActivity.class, intent).setup().get();
        awaitTrue(() -> find("ChatGroupUser", myRow).getJSONObject(0).getInt("unreadMessages") == 0);
        assertEquals(0, get("CompanyUser", myMembership).getInt("unreadMessages"));
        await(() -> bodies(again).equals(List.of("[image]", "hi from the other side")));
        assertEquals(1, find("ChatGroup", new JSONObject().put("createdUserId", me.getObjectId())).length());
    }

    private PostMessagesActivity openPostChat(String post) throws Exception {
        // Fetched with createdUser included, so the author passed as postUser carries its data.
        // The extra keys come from the screen's companion object.
        ParseObject postObject = ParseQuery.getQuery("Post").include("createdUser").get(post);
        Intent intent = new Intent(app(), PostMessagesActivity.class).putExtra(PostMessagesActivity.Companion.getPostKey(), postObject)
                .putExtra(PostMessagesActivity.Companion.getPostUserKey(), postObject.getParseUser("createdUser"));
        return Robolectric.buildActivity(PostMessagesActivity.class, intent).setup().get();
    }

    @Test public void postChatShowsActiveMessagesSendsDeletesUpdatesLiveAndLeaves() throws Exception {
        String post = create("Post", new JSONObject().put("post", "Lunch?").put("company", company).put("createdUser", user(other))
                .put("status", "active").put("thumbnail", upload("post.png")));
        JSONObject byPost = new JSONObject().put("post", pointer("Post", post)).put("postId", post);
        // A deleted message must never show, leaving "welcome" as the only row.
        message(byPost, other, "text", "gone", "deleted");
        message(byPost, other, "text", "welcome", "active");

        PostMessagesActivity chat = openPostChat(post);
        await(() -> bodies(chat).equals(List.of("welcome")));
        // The post's thumbnail makes the preview visible. Tapping the post header opens
        // ViewPostActivity with the post and its author.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imagePreview).getVisibility());
        chat.findViewById(R.id.connectedPostHolder).performClick();
        Intent view = awaitStarted();
        assertEquals(ViewPostActivity.class, target(view));
        assertEquals(post, ((ParseObject) view.getParcelableExtra("post")).getObjectId());
        assertEquals(other.getObjectId(), ((ParseUser) view.getParcelableExtra("postUser")).getObjectId());

        send(chat, "thanks");
        JSONObject mine = new JSONObject().put("postId", post).put("createdUserId", me.getObjectId());
        awaitTrue(() -> find("ChatMessage", mine).length() == 1);
        sendRefused(chat, List.of("welcome", "thanks"));
        sendImage(chat);
        // mine is changed in place: first it gains type image, later type text and status deleted,
        // so each lookup narrows the one before.
        awaitTrue(() -> find("ChatMessage", mine.put("type", "image")).length() == 1);
        await(() -> bodies(chat).equals(List.of("welcome", "thanks", "[image]")));
        delete(chat, "thanks");
        awaitTrue(() -> find("ChatMessage", mine.put("type", "text").put("status", "deleted")).length() == 1);
        await(() -> bodies(chat).equals(List.of("welcome", "[image]")));

        message(byPost, other, "text", "one more", "active");
        signalUntil(post, () -> bodies(chat).contains("one more"));

        // Deleting the only message of a chat empties it.
        String lone = create("Post", new JSONObject().put("post", "Alone").put("company", company).put("createdUser", user(other)).put("status", "active"));
        PostMessagesActivity only = openPostChat(lone);
        // after the first load, which would otherwise replace the list under the new message
        await(() -> only.findViewById(R.id.bottomHolder).getVisibility() == View.VISIBLE);
        send(only, "only");
        awaitTrue(() -> find("ChatMessage", new JSONObject().put("postId", lone)).length() == 1);
        delete(only, "only");
        await(() -> bodies(only).isEmpty());
        // lblNoData shows once the last message is gone.
        assertEquals(View.VISIBLE, only.findViewById(R.id.lblNoData).getVisibility());

        // Leave on the first post chat is confirmed, then my PostChatUser row must turn deleted
        // and the screen finish.
        shadowOf(chat).clickMenuItem(R.id.action_leave_chat);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Writing in another's post gave this member the chat row that Leave takes.
        awaitTrue(() -> find("PostChatUser", new JSONObject().put("postId", post).put("userId", me.getObjectId())
                .put("status", "deleted")).length() == 1);
        await(chat::isFinishing);
    }

    @Test public void chatRowsSideBySenderEnlargeEmojiNameSendersAndOpenImages() throws Exception {
        String post = create("Post", new JSONObject().put("post", "Pics").put("company", company).put("createdUser", user(other)).put("status", "active"));
        JSONObject byPost = new JSONObject().put("post", pointer("Post", post)).put("postId", post);
        // Two messages in a row from the other user. Only the first prefixes the sender's name and
        // a newline, while my messages sit on the right with the left label hidden.
        message(byPost, other, "text", "first", "active");
        message(byPost, other, "text", "second", "active");
        message(byPost, me, "text", "mine", "active");
        message(byPost, me, "text", "\ud83d\ude00", "active");
        String image = message(byPost, other, "image", null, "active");

        PostMessagesActivity chat = openPostChat(post);
        await(() -> bodies(chat).size() == 5);
        TextView first = row(chat, "first").findViewById(R.id.lblMessageLeft);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(other.getUsername() + "\nfirst", first.getText().toString());
        assertEquals("second", ((TextView) row(chat, "second").findViewById(R.id.lblMessageLeft)).getText().toString());
        TextView mine = row(chat, "mine").findViewById(R.id.lblMessageRight);
        TextView emoji = row(chat, "\ud83d\ude00").findViewById(R.id.lblMessageRight);
        assertEquals(View.VISIBLE, mine.getVisibility());
        assertEquals(View.GONE, row(chat, "mine").findViewById(R.id.lblMessageLeft).getVisibility());
        // The emoji-only body is drawn larger: its text size divided by a plain message's is
        // 45/17, within 0.01.
        assertEquals(45f / 17f, emoji.getTextSize() / mine.getTextSize(), 0.01);

        View left = row(chat, "[image]").findViewById(R.id.imgViewActivityLeft);
        assertEquals(View.VISIBLE, left.getVisibility());
        // Tapping the image opens the full-screen viewer, with the stored thumbnail and image URLs
        // as extras.
        left.performClick();
        Intent full = awaitStarted();
        assertEquals(ImageFullScreenActivity.class, target(full));
        JSONObject stored = get("ChatMessage", image);
        assertEquals(stored.getJSONObject("messageThumbnail").getString("url"), full.getStringExtra("thumbnailUrl"));
        assertEquals(stored.getJSONObject("messageImage").getString("url"), full.getStringExtra("imageUrl"));
    }
}
