/*
 * Binds a list of Parse message objects to chat rows in an Android list, putting the current
 * user's messages on the right and other users' messages on the left. Each getView call wraps the
 * row in a fresh ViewHolder and picks the text or image branch from the object's "type" field. It
 * then adjusts the profile image by looking at the next item and attaches click handlers. The
 * adapter-wide type string turns on a "post" mode, which adds sender names and profile thumbnails
 * to incoming rows. Profile taps and long presses on the user's own messages are reported through
 * the ChatRowListener given to the constructor, and image taps open ImageFullScreenActivity, while
 * the nested EmojiCounter decides when a text holds exactly one emoji so it can be drawn large
 * without a bubble.
 */
package com.elvotia.nanoapp.ui.messages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.common.ImageFullScreenActivity;
import com.elvotia.nanoapp.utils.WrapWidthTextView;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import kotlin.text.Regex;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ChatAdapter extends ArrayAdapter<ParseObject> {
    /**
     * This code creates a counter for the number of emojis used in the message
     */
    public static final ChatAdapter.EmojiCounter emojiCounter = new ChatAdapter.EmojiCounter();
    /**
     * The same list object handed to the superclass; getView reads it directly to look at the
     * items above and below a row, so its order is the display order.
     */
    private final List<ParseObject> items;
    /**
     * Receives profile taps and long presses on the user's own messages; it is called without a
     * null check, so it must be non-null whenever those events fire.
     */
    private final ChatRowListener chatRowListener;
    /**
     * Regular font loaded once from the app's assets and applied to both message labels on every
     * bind, so recycled rows always carry it.
     */
    private final Typeface typeface;
    /**
     * Display mode: only the value "post" changes behaviour, adding sender names and profile
     * thumbnails to incoming rows and reserving profile space with INVISIBLE; any other value,
     * including null, hides profile images.
     */
    private final String type;

    public ChatAdapter(Context context, List<? extends ParseObject> items, ChatRowListener chatRowListener, String type) {
        super(context, R.layout.item_chat, (List)items);
        this.items = (List)items;
        this.chatRowListener = chatRowListener;
        this.type = type;
        new SimpleDateFormat("MMMM dd, yyyy h:mm a", Locale.US);
        Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Bold.ttf");
        typeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");
    }

    /**
     * Inflates a chat row and binds the message at the given position to it
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever the previous position left on it, so every visibility,
        // background, text size and listener below is set explicitly on each bind.
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(this.getContext()).inflate(R.layout.item_chat, parent, false);
        } else {
            view = convertView;
        }

        // A new holder is built on each call and not stored on the view, so the six findViewById
        // lookups run for every bind.
        final ChatAdapter.ViewHolder holder = new ChatAdapter.ViewHolder(view);
        holder.getLblMessageLeft().setTypeface(typeface);
        holder.getLblMessageRight().setTypeface(typeface);

        final ParseObject chatItem = items.get(position);
        // The "type" field picks the branch; values other than "text" and "image" get no content
        // binding here, only the next-item check and the listeners below.
        if ("text".equals(chatItem.getString("type"))) {
            holder.getImgViewActivityLeft().setVisibility(View.GONE);
            holder.getImgViewActivityRight().setVisibility(View.GONE);
            ParseUser createdUser = chatItem.getParseUser("createdUser");
            // The side is decided by comparing objectIds, not references, so a message whose
            // createdUser is a different ParseUser instance of the current user still lands on the
            // right; both users must be non-null here.
            if (Objects.equals(createdUser.getObjectId(), ParseUser.getCurrentUser().getObjectId())) {
                //Own message: shown on the right without a profile image
                holder.getImgViewProfile().setVisibility(View.GONE);
                holder.getLblMessageLeft().setVisibility(View.GONE);
                holder.getLblMessageRight().setVisibility(View.VISIBLE);
                if (chatItem.getString("messageBody") != null) {
                    //A single emoji is shown enlarged without a bubble
                    if (ChatAdapter.emojiCounter.countEmojis(chatItem.getString("messageBody")) == 1) {
                        // Size and background are set in both branches because a recycled label
                        // may still carry the other style.
                        holder.getLblMessageRight().setBackgroundResource(0);
                        holder.getLblMessageRight().setTextSize(45.0F);
                        holder.getLblMessageRight().setText(chatItem.getString("messageBody"));
                    } else {
                        holder.getLblMessageRight().setText(chatItem.getString("messageBody"));
                        holder.getLblMessageRight().setBackgroundResource(R.drawable.base_right);
                        holder.getLblMessageRight().setTextSize(17.0F);
                    }
                }
            } else {
                //Message from another user: shown on the left
                holder.getLblMessageLeft().setVisibility(View.VISIBLE);
                holder.getLblMessageRight().setVisibility(View.GONE);
                if (chatItem.getString("messageBody") != null) {
                    // Exactly one emoji, as counted by EmojiCounter, selects the enlarged style;
                    // zero, or two or more, keep the bubble and normal size.
                    if (ChatAdapter.emojiCounter.countEmojis(chatItem.getString("messageBody")) == 1) {
                        holder.getLblMessageLeft().setBackgroundResource(0);
                        holder.getLblMessageLeft().setTextSize(45.0F);
                        holder.getLblMessageLeft().setText(chatItem.getString("messageBody"));
                    } else {
                        //This is displaying the left message
                        holder.getLblMessageLeft().setBackgroundResource(R.drawable.base_left);
                        holder.getLblMessageLeft().setTextSize(17.0F);
                        SpannableStringBuilder messageText;
                        if ("post".equals(type)) {
                            //In posts the sender's name is shown unless the message above is from the same user
                            if (position - 1 >= 0) {
                                // Reading position - 1 is safe only because of the check above.
                                // For rows by users A, A, B in post mode, row 0 shows A's name
                                // through the else branch, row 1 shows only the body and row 2
                                // shows B's name, so a name heads each run of messages from one
                                // sender.
                                ParseObject chatItemAbove = this.items.get(position - 1);
                                ParseUser userAbove = chatItemAbove.getParseUser("createdUser");
                                ParseUser user = chatItem.getParseUser("createdUser");
                                if (!Objects.equals(userAbove.getObjectId(), user.getObjectId())) {
                                    //Shows the name
                                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                                    // The builder is empty, so
                                    // start is 0. For a username "ann" the bold span covers [0,3).
                                    // Its exclusive end keeps the appended "\n" and body out of
                                    // the bold.
                                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                                    int start = spannableStringBuilder.length();
                                    ParseObject sender = chatItem.getParseObject("createdUser");
                                    spannableStringBuilder.append(sender != null ? sender.getString("username") : null);
                                    spannableStringBuilder.setSpan(boldSpan, start, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    messageText = spannableStringBuilder.append("\n").append(chatItem.getString("messageBody"));
                                } else {
                                    // The row above has the same sender, so there is no name line,
                                    // just the body.
                                    messageText = (new SpannableStringBuilder()).append(chatItem.getString("messageBody"));
                                }
                            } else {
                                //This displays the user name
                                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                                // The first row has no row above, so its name is always shown;
                                // this builds the same bold name, newline and body text as the
                                // block above.
                                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                                int start = spannableStringBuilder.length();
                                ParseObject sender = chatItem.getParseObject("createdUser");
                                spannableStringBuilder.append(sender != null ? sender.getString("username") : null);
                                spannableStringBuilder.setSpan(boldSpan, start, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                messageText = spannableStringBuilder.append("\n").append(chatItem.getString("messageBody"));
                            }
                        } else {
                            // Outside post mode, incoming text carries no name line.
                            messageText = (new SpannableStringBuilder()).append(chatItem.getString("messageBody"));
                        }

                        // Set as a Spannable, so the bold span on the name stays in the label.
                        holder.getLblMessageLeft().setText(messageText);
                    }
                }

                if ("post".equals(type)) {
                    //This is fetching the profile image
                    holder.getImgViewProfile().setVisibility(View.VISIBLE);
                    // The image is made VISIBLE here, and the next-item check after the branches
                    // may turn it INVISIBLE, so only the last message of a sender's run keeps the
                    // avatar.
                    ParseUser sender = chatItem.getParseUser("createdUser");

                    ParseFile profileThumbnail = sender.getParseFile("profileThumbnail");
                    Context context;
                    Resources resources;
                    //Falls back to the loading image when the user has no profile thumbnail
                    if (profileThumbnail != null) {
                        context = this.getContext();
                        resources = context.getResources();
                        float scale = resources.getDisplayMetrics().density;
                        // The placeholder shows until the thumbnail URL has loaded; centerCrop
                        // fills the image view.
                        Glide.with(this.getContext()).load(profileThumbnail.getUrl()).placeholder(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_loading_image)).centerCrop().into(holder.getImgViewProfile());
                    } else {
                        // Clearing cancels any Glide request still bound to this recycled image
                        // view, so it cannot later replace the fallback drawable set next.
                        Glide.with(this.getContext()).clear(holder.getImgViewProfile());
                        holder.getImgViewProfile().setImageResource(R.drawable.ic_loading_image);
                    }

                    //Tapping the profile image passes the sender to the interface
                    holder.getImgViewProfile().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // The listener is replaced on every bind, so a recycled row reports
                            // the sender of the message it now shows, not of an earlier one.
                            ChatRowListener listener = ChatAdapter.this.chatRowListener;
                            ParseUser clickedSender = chatItem.getParseUser("createdUser");
                            listener.onProfileClicked(clickedSender);
                        }
                    });
                } else {
                    // Outside post mode, incoming rows never show a profile image.
                    holder.getImgViewProfile().setVisibility(View.GONE);
                }
            }
        } else if ("image".equals(chatItem.getString("type"))) {
            // Both text labels are hidden, so text left over from a recycled text row is not
            // shown.
            holder.getLblMessageLeft().setVisibility(View.GONE);
            holder.getLblMessageRight().setVisibility(View.GONE);
            ParseUser createdUser = chatItem.getParseUser("createdUser");

            // The same objectId comparison as in the text branch decides the side for images.
            if (Objects.equals(createdUser.getObjectId(), ParseUser.getCurrentUser().getObjectId())) {
                //Own image: shown on the right without a profile image
                holder.getImgViewProfile().setVisibility(View.GONE);
                holder.getImgViewActivityRight().setVisibility(View.VISIBLE);
                // The left image view is hidden so that a recycled incoming-image row does not
                // show its old picture beside this one.
                holder.getImgViewActivityLeft().setVisibility(View.GONE);
                // A pending load is cleared and the placeholder set before any load, so a recycled
                // row never shows the previous message's image while loading or when there is no
                // thumbnail.
                Glide.with(this.getContext()).clear(holder.getImgViewActivityRight());
                holder.getImgViewActivityRight().setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_loading_image));
                // Without a messageThumbnail, the placeholder set above stays; the full
                // messageImage is not loaded into the row.
                if (chatItem.getParseFile("messageThumbnail") != null) {
                    RequestManager requestManager = Glide.with(this.getContext());
                    ParseFile messageThumbnail = chatItem.getParseFile("messageThumbnail");
                    requestManager.load(messageThumbnail.getUrl()).placeholder(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_loading_image)).centerCrop().into(holder.getImgViewActivityRight());
                }
            } else {
                //Image from another user: shown on the left
                holder.getImgViewActivityRight().setVisibility(View.GONE);
                holder.getImgViewActivityLeft().setVisibility(View.VISIBLE);
                // Same clear-then-placeholder order as the right side, for the same reason.
                Glide.with(this.getContext()).clear(holder.getImgViewActivityLeft());
                holder.getImgViewActivityLeft().setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_loading_image));
                if (chatItem.getParseFile("messageThumbnail") != null) {
                    RequestManager requestManager = Glide.with(this.getContext());
                    ParseFile messageThumbnail = chatItem.getParseFile("messageThumbnail");
                    requestManager.load(messageThumbnail.getUrl()).placeholder(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_loading_image)).centerCrop().into(holder.getImgViewActivityLeft());
                }

                // Profile handling for incoming images mirrors the text branch: the thumbnail when
                // present, the fallback drawable otherwise, and a click that reports the sender.
                if ("post".equals(type)) {
                    holder.getImgViewProfile().setVisibility(View.VISIBLE);
                    ParseUser sender = chatItem.getParseUser("createdUser");

                    ParseFile profileThumbnail = sender.getParseFile("profileThumbnail");
                    Context context;
                    Resources resources;
                    if (profileThumbnail != null) {
                        context = this.getContext();
                        resources = context.getResources();
                        float scale = resources.getDisplayMetrics().density;
                        Glide.with(this.getContext()).load(profileThumbnail.getUrl()).placeholder(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_loading_image)).centerCrop().into(holder.getImgViewProfile());
                    } else {
                        Glide.with(this.getContext()).clear(holder.getImgViewProfile());
                        holder.getImgViewProfile().setImageResource(R.drawable.ic_loading_image);
                    }

                    //Tapping the profile image passes the sender to the interface
                    holder.getImgViewProfile().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            ChatRowListener listener = ChatAdapter.this.chatRowListener;
                            ParseUser clickedSender = chatItem.getParseUser("createdUser");
                            listener.onProfileClicked(clickedSender);
                        }
                    });
                } else {
                    holder.getImgViewProfile().setVisibility(View.GONE);
                }
            }
        }

        //Hides the profile image when the next message is from the same user
        if (position < this.items.size() - 1) {
            // Runs after either branch and for both sides, and every item must have a non-null
            // createdUser. Example, rows by A, A, B in post mode: row 0 becomes INVISIBLE and
            // keeps its space in the layout, row 1 keeps its avatar, and row 2 is last and is
            // never checked. Outside post mode the image is set GONE instead, and in post mode an
            // own row followed by another own row is also set INVISIBLE.
            ParseUser userBelow = this.items.get(position + 1).getParseUser("createdUser");

            ParseUser sender = chatItem.getParseUser("createdUser");

            if (Objects.equals(userBelow.getObjectId(), sender.getObjectId())) {
                if ("post".equals(type)) {
                    holder.getImgViewProfile().setVisibility(View.INVISIBLE);
                } else {
                    holder.getImgViewProfile().setVisibility(View.GONE);
                }
            }
        }
        //Opens the left image full screen
        holder.getImgViewActivityLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Extras are added only for files that exist, so the activity may receive a
                // thumbnail URL, an image URL, both or neither. Listeners go on both image views
                // for every row, including text rows, where these views are GONE and cannot be
                // tapped.
                Intent intent = new Intent(ChatAdapter.this.getContext(), ImageFullScreenActivity.class);
                ParseFile imageThumbnail = chatItem.getParseFile("messageThumbnail");
                ParseFile image = chatItem.getParseFile("messageImage");
                if (imageThumbnail != null) {
                    intent.putExtra(ImageFullScreenActivity.extraKeys.getThumbnailUrlKey(), imageThumbnail.getUrl());
                }

                if (image != null) {
                    intent.putExtra(ImageFullScreenActivity.extraKeys.getImageUrlKey(), image.getUrl());
                }

                ChatAdapter.this.getContext().startActivity(intent);
            }
        });
        //Opens the right image full screen
        holder.getImgViewActivityRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Same intent as for the left image; chatItem is captured on each bind, so a tap
                // opens this row's image.
                Intent intent = new Intent(ChatAdapter.this.getContext(), ImageFullScreenActivity.class);
                ParseFile imageThumbnail = chatItem.getParseFile("messageThumbnail");
                ParseFile image = chatItem.getParseFile("messageImage");
                if (imageThumbnail != null) {
                    intent.putExtra(ImageFullScreenActivity.extraKeys.getThumbnailUrlKey(), imageThumbnail.getUrl());
                }

                if (image != null) {
                    intent.putExtra(ImageFullScreenActivity.extraKeys.getImageUrlKey(), image.getUrl());
                }

                ChatAdapter.this.getContext().startActivity(intent);
            }
        });
        // Attached to the whole message area on every row.
        holder.getMessageHolder().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View it) {
                ParseUser clicked = chatItem.getParseUser("createdUser");
                //Long-pressing one's own message passes it to the interface
                if (Objects.equals(clicked.getObjectId(), ParseUser.getCurrentUser().getObjectId())) {
                    ChatAdapter.this.chatRowListener.onMessageLongClicked(chatItem);
                }

                // Returning true consumes the long press on every row, including other users'
                // messages that are not reported, so it is not passed on.
                return true;
            }
        });
        return view;
    }

    /**
     * Stateless helper; countEmojis uses a whole-message match as a gate and only then counts
     * character by character.
     */
    public static final class EmojiCounter {

        private boolean containsEmoji(String message) {
            // An alternation of character ranges, many with an optional suffix character, repeated
            // by the outer +. matches() must consume the whole input, so one character outside the
            // alternatives makes the result false. A new Regex is compiled on every call.
            Regex emojiPattern = new Regex("(?:[\ud83c\udf00-\ud83d\uddff]|[\ud83e\udd00-\ud83e\uddff]|[\ud83d\ude00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]|[\u2600-\u26ff]\ufe0f?|[\u2700-\u27bf]\ufe0f?|\u24c2\ufe0f?|[\ud83c\udde6-\ud83c\uddff]{1,2}|[\ud83c\udd70\ud83c\udd71\ud83c\udd7e\ud83c\udd7f\ud83c\udd8e\ud83c\udd91-\ud83c\udd9a]\ufe0f?|[#*0-9]\ufe0f?\u20e3|[\u2194-\u2199\u21a9-\u21aa]\ufe0f?|[\u2b05-\u2b07\u2b1b\u2b1c\u2b50\u2b55]\ufe0f?|[\u2934\u2935]\ufe0f?|[\u3030\u303d]\ufe0f?|[\u3297\u3299]\ufe0f?|[\ud83c\ude01\ud83c\ude02\ud83c\ude1a\ud83c\ude2f\ud83c\ude32-\ud83c\ude3a\ud83c\ude50\ud83c\ude51]\ufe0f?|[\u203c\u2049]\ufe0f?|[\u25aa\u25ab\u25b6\u25c0\u25fb-\u25fe]\ufe0f?|[\u00a9\u00ae]\ufe0f?|[\u2122\u2139]\ufe0f?|\ud83c\udc04\ufe0f?|\ud83c\udccf\ufe0f?|[\u231a\u231b\u2328\u23cf\u23e9-\u23f3\u23f8-\u23fa]\ufe0f?)+");
            return emojiPattern.matches(message);
        }

        /**
         * Counts the emojis in the message; returns 0 when the message does not pass the emoji pattern.
         */
        public final int countEmojis(String message) {
            int index = 0;
            // message must be non-null; getView checks messageBody for null before calling.
            int len = message.length();
            // Example: "hi" fails the whole-message pattern, so 0 is returned without scanning; a
            // message that passes is walked one char at a time.
            if (this.containsEmoji(message)) {
                int count = 0;

                // Each char is tested on its own, and a char that matches alone counts once.
                // Example: two chars that each match alone give 2, so getView keeps the bubble.
                while(index < len) {
                    StringBuilder builder = new StringBuilder();
                    char current = message.charAt(index);
                    if (this.containsEmoji(builder.append(current).toString())) {
                        ++count;
                    } else if (index < len - 1 && Character.isSurrogatePair(message.charAt(index), message.charAt(index + 1))) {
                        ++count;
                        ++index;
                    }

                    ++index;
                }

                return count;
            } else {
                return 0;
            }
        }

        /**
         * Private, so the adapter reaches the counter through the static emojiCounter field.
         */
        private EmojiCounter() {
        }
    }

    /**
     * Holds the six views of one item_chat row; they are filled once in the constructor and read
     * through the getters.
     */
    public static final class ViewHolder {
        private ImageView imgViewProfile;
        private WrapWidthTextView lblMessageRight;
        private WrapWidthTextView lblMessageLeft;
        private ImageView imgViewActivityLeft;
        private ImageView imgViewActivityRight;
        private RelativeLayout messageHolder;

        public final ImageView getImgViewActivityLeft() {
            return this.imgViewActivityLeft;
        }

        public final ImageView getImgViewActivityRight() {
            return this.imgViewActivityRight;
        }

        public final ImageView getImgViewProfile() {
            return this.imgViewProfile;
        }

        public final WrapWidthTextView getLblMessageLeft() {
            return this.lblMessageLeft;
        }

        public final WrapWidthTextView getLblMessageRight() {
            return this.lblMessageRight;
        }

        public final RelativeLayout getMessageHolder() {
            return this.messageHolder;
        }

        public ViewHolder(View view) {
            // Each cast requires the view with that id to be of the stated type, or a
            // ClassCastException is thrown; an id absent from the layout leaves the field, and its
            // getter's result, null.
            View found = view.findViewById(R.id.messageHolder);
            messageHolder = (RelativeLayout)found;
            found = view.findViewById(R.id.imgViewProfile);
            imgViewProfile = (ImageView)found;
            found = view.findViewById(R.id.lblMessageRight);
            lblMessageRight = (WrapWidthTextView)found;
            found = view.findViewById(R.id.lblMessageLeft);
            lblMessageLeft = (WrapWidthTextView)found;
            found = view.findViewById(R.id.imgViewActivityLeft);
            imgViewActivityLeft = (ImageView)found;
            found = view.findViewById(R.id.imgViewActivityRight);
            imgViewActivityRight = (ImageView)found;
        }
    }
}
