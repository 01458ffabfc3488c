/*
 * Renders each ParseObject as a row with its linked user's thumbnail, username, bold name with
 * optional role and last-active date, and forwards taps on the configure and delete icons to a
 * MessagesInterface. It inflates the same row layout as the company member list and binds it in
 * getView through MessageViewHolder. Every field is rebound on each call because rows are
 * recycled. The configure icon is hidden on the row whose userId matches the signed-in Parse user;
 * the delete icon keeps whatever visibility it already has.
 */
package com.elvotia.nanoapp.ui.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.nanoapp.R;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class MessagesAdapter extends ArrayAdapter<ParseObject> {

    private final Typeface regularTypeface;
    private final List<ParseObject> items;
    private final MessagesInterface listener;
    private final SimpleDateFormat dateFormat;

    public MessagesAdapter(Context context, List<? extends ParseObject> items, MessagesInterface listener) {
        // The superclass receives the same row layout that getView inflates. The layout id only
        // matters to the base adapter, since getView is overridden.
        super(context, R.layout.item_company_user, (List<ParseObject>) items);
        dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");
        this.items = (List<ParseObject>) items;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is given. attachToRoot stays false so
        // the list view attaches it.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_company_user, parent, false);
        }

        // The holder looks up the views again on each call; nothing is cached on the row.
        MessageViewHolder viewHolder = new MessageViewHolder(convertView);
        viewHolder.getUserNameView().setTypeface(regularTypeface);
        viewHolder.getEmailView().setTypeface(regularTypeface);

        ParseObject item = items.get(position);
        ParseUser user = item.getParseUser("user");

        ParseFile profileThumbnail = user.getParseFile("profileThumbnail");

        // A missing thumbnail clears any pending Glide load on the reused ImageView before the
        // placeholder is set, so a stale image cannot replace it.
        if (profileThumbnail != null) {
            Glide.with(getContext())
                    .load(profileThumbnail.getUrl())
                    .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.ic_loading_image))
                    .centerCrop()
                    .into(viewHolder.getProfileImage());
        } else {
            Glide.with(getContext()).clear(viewHolder.getProfileImage());
            viewHolder.getProfileImage().setImageResource(R.drawable.ic_loading_image);
        }

        viewHolder.getEmailView().setText(user.getUsername());

        String fullName;

        // A non-null username always wins. Otherwise first and last name are joined by a space,
        // and a null part appears as the text null.
        if (user.getString("username") != null) {
            fullName = user.getString("username");
        } else {
            fullName = user.getString("firstName") + " " + user.getString("lastName");
        }

        String roleType = item.getString("roleType");

        viewHolder.getUserNameView().setVisibility(View.VISIBLE);
        // An empty or null role leaves just the bold name. Otherwise the role follows in brackets
        // after it.
        if (roleType == null || roleType.length() == 0) {
            viewHolder.getUserNameView().setText(Html.fromHtml(String.format("<b>%s</b>", fullName)));
        } else {
            viewHolder.getUserNameView().setText(Html.fromHtml(String.format("<b>%s</b> (%s)", fullName, roleType)));
        }

        // LastActive part
        if (item.getDate("lastActive") != null) {
            // Visibility is set in both branches so a recycled row never keeps the last row's date
            // line.
            viewHolder.getLastActiveView().setVisibility(View.VISIBLE);
            viewHolder.getLastActiveView().setText("Last active: " + dateFormat.format(item.getDate("lastActive")));
        } else {
            viewHolder.getLastActiveView().setVisibility(View.GONE);
        }

        String userId = item.getString("userId");
        // The configure icon is shown on every row except the user's own. Two null ids also
        // compare equal here.
        if (Objects.equals(userId, ParseUser.getCurrentUser().getObjectId())) {
            viewHolder.getConfigureButton().setVisibility(View.GONE);
        } else {
            viewHolder.getConfigureButton().setVisibility(View.VISIBLE);
        }

        // The delete listener is attached on every row; the icon's visibility is never changed in
        // this method.
        viewHolder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(item);
            }
        });

        viewHolder.getConfigureButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfigure(item);
            }
        });

        return convertView;
    }

    /**
     * The casts assume the inflated layout declares these six ids with matching view types.
     */
    public static final class MessageViewHolder {
        private ImageView profileImage;
        private TextView userNameView;
        private TextView emailView;
        private TextView lastActiveView;
        private ImageView configureButton;
        private ImageView deleteButton;

        public MessageViewHolder(View view) {
            View profileImageView = view.findViewById(R.id.imgViewProfile);
            profileImage = (ImageView) profileImageView;
            View userNameTextView = view.findViewById(R.id.lblUserName);
            userNameView = (TextView) userNameTextView;
            View emailTextView = view.findViewById(R.id.lblEmail);
            emailView = (TextView) emailTextView;
            View lastActiveTextView = view.findViewById(R.id.lblLastActive);
            lastActiveView = (TextView) lastActiveTextView;
            View configureImageView = view.findViewById(R.id.configure);
            configureButton = (ImageView) configureImageView;
            View deleteImageView = view.findViewById(R.id.delete);
            deleteButton = (ImageView) deleteImageView;
        }

        public final ImageView getConfigureButton() {
            return this.configureButton;
        }

        public final ImageView getDeleteButton() {
            return this.deleteButton;
        }

        public final ImageView getProfileImage() {
            return this.profileImage;
        }

        public final TextView getEmailView() {
            return this.emailView;
        }

        public final TextView getLastActiveView() {
            return this.lastActiveView;
        }

        public final TextView getUserNameView() {
            return this.userNameView;
        }
    }
}
