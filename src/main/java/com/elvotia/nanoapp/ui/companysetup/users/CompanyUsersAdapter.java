/*
 * Renders each company-member ParseObject as a row with the linked user's thumbnail, name and
 * optional role, last-active date and action icons, and sends taps to a CompanyUsersInterface.
 * getView reuses a recycled row when one is passed, finds its child views through UserViewHolder,
 * then rebinds every field so nothing carries over from an earlier row. The row's userId is
 * compared with the signed-in Parse user's object id. That comparison picks the self or
 * other-member callback and, with the admin flag given at construction, decides which action icons
 * appear.
 */
package com.elvotia.nanoapp.ui.companysetup.users;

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

public final class CompanyUsersAdapter extends ArrayAdapter<ParseObject> {

    private final Typeface regularTypeface;
    /**
     * The same list reference is handed to the superclass, so the row count the list view asks for
     * and the items read here come from one list.
     */
    private final List<ParseObject> items;
    private final CompanyUsersInterface listener;
    /**
     * When true, every row shows both the configure and delete icons, whoever the row belongs to.
     */
    private final boolean isAdmin;
    /**
     * Uses a full English month name, a two-digit day and a four-digit year, whatever the device
     * locale.
     */
    private final SimpleDateFormat dateFormat;

    public CompanyUsersAdapter(Context context, List<? extends ParseObject> items, CompanyUsersInterface companyUsersInterface, boolean isAdmin) {
        super(context, R.layout.item_company_user, (List<ParseObject>) items);
        dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");
        this.items = (List<ParseObject>) items;
        this.listener = companyUsersInterface;
        this.isAdmin = isAdmin;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when there is no recycled one to reuse. attachToRoot is false
        // because the list view attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_company_user, parent, false);
        }

        // The holder is rebuilt on every call by looking up the views again; it is not stored on
        // the row.
        UserViewHolder viewHolder = new UserViewHolder(convertView);
        viewHolder.getNameView().setTypeface(regularTypeface);

        ParseObject item = items.get(position);
        ParseUser user = item.getParseUser("user");

        ParseFile profileThumbnail = user.getParseFile("profileThumbnail");

        String userId = item.getString("userId");
        String currentUserId = ParseUser.getCurrentUser().getObjectId();

        // With a thumbnail, Glide shows the loading drawable until the URL loads, then
        // center-crops it. Without one, clear cancels any request still pending on this recycled
        // ImageView, so an earlier row's image cannot arrive later, and the placeholder is set
        // directly.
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

        // Objects.equals treats two null ids as equal, so a row with no userId counts as self
        // while no user is signed in with a null id.
        viewHolder.getProfileImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Objects.equals(currentUserId, userId)) {
                    listener.onUserSelected(item);
                } else {
                    listener.onSelfSelected();
                }
            }
        });

        String fullName;

        // A non-null username always wins. Only when it is null are first and last name joined by
        // a space, and string concatenation writes a missing part as the text null.
        if (user.getString("username") != null) {
            fullName = user.getString("username");
        } else {
            fullName = user.getString("firstName") + " " + user.getString("lastName");
        }

        String roleType = item.getString("roleType");

        viewHolder.getNameView().setVisibility(View.VISIBLE);
        // An empty or null role shows only the bold name. Otherwise the role follows in brackets,
        // so a name Ana with role Manager becomes bold Ana followed by (Manager).
        if (roleType == null || roleType.length() == 0) {
            viewHolder.getNameView().setText(Html.fromHtml(String.format("<b>%s</b>", fullName)));
        } else {
            viewHolder.getNameView().setText(Html.fromHtml(String.format("<b>%s</b> (%s)", fullName, roleType)));
        }

        // Uses the same routing as the thumbnail, so tapping either the name or the picture opens
        // the same screen.
        viewHolder.getNameView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Objects.equals(currentUserId, userId)) {
                    listener.onUserSelected(item);
                } else {
                    listener.onSelfSelected();
                }
            }
        });

        // LastActive part
        if (item.getDate("lastActive") != null) {
            // Both branches set visibility because a recycled row may still hold the previous
            // row's state; GONE also frees the line's space.
            viewHolder.getLastActiveView().setVisibility(View.VISIBLE);
            viewHolder.getLastActiveView().setText("Last active: " + dateFormat.format(item.getDate("lastActive")));
        } else {
            viewHolder.getLastActiveView().setVisibility(View.GONE);
        }

        // An admin sees configure and delete on every row. A non-admin sees only delete, and only
        // on their own row. Every branch sets both icons so recycled rows stay consistent.
        if (isAdmin) {
            viewHolder.getConfigureButton().setVisibility(View.VISIBLE);
            viewHolder.getDeleteButton().setVisibility(View.VISIBLE);
        } else if (Objects.equals(currentUserId, userId)) {
            viewHolder.getDeleteButton().setVisibility(View.VISIBLE);
            viewHolder.getConfigureButton().setVisibility(View.GONE);
        } else {
            viewHolder.getConfigureButton().setVisibility(View.GONE);
            viewHolder.getDeleteButton().setVisibility(View.GONE);
        }

        // Listeners are attached even to hidden icons. A GONE view receives no taps, so visibility
        // alone decides which callbacks can fire.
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
     * The casts assume the row layout declares these five ids with matching view types.
     */
    public static final class UserViewHolder {
        private ImageView profileImage;
        private TextView nameView;
        private TextView lastActiveView;
        private ImageView configureButton;
        private ImageView deleteButton;

        public UserViewHolder(View view) {
            View imgViewProfile = view.findViewById(R.id.imgViewProfile);
            profileImage = (ImageView) imgViewProfile;
            View lblName = view.findViewById(R.id.lblName);
            nameView = (TextView) lblName;
            View lblLastActive = view.findViewById(R.id.lblLastActive);
            lastActiveView = (TextView) lblLastActive;
            View configure = view.findViewById(R.id.configure);
            configureButton = (ImageView) configure;
            View delete = view.findViewById(R.id.delete);
            deleteButton = (ImageView) delete;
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

        public final TextView getLastActiveView() {
            return this.lastActiveView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }
    }
}
