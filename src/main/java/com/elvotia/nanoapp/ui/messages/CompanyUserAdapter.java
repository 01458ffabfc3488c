/*
 * Binds company-user records into a selectable list. Each row shows the linked user's profile
 * thumbnail, two name labels and a check mark. A tap on a row hands the whole record to the
 * UserSelectListener given to the constructor. getView reads the record's user pointer, then
 * either loads the profileThumbnail through Glide or shows a placeholder image. It sets the check
 * mark from the record's status.
 */
package com.elvotia.nanoapp.ui.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotia.nanoapp.R;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.List;

public final class CompanyUserAdapter extends ArrayAdapter<ParseObject> {
    /**
     * The same list instance is handed to ArrayAdapter, so getCount and items.get read the same
     * data.
     */
    private final List<ParseObject> items;
    /**
     * Receives the record of whichever row is tapped.
     */
    private final UserSelectListener selectListener;
    /**
     * Regular font loaded from the app's assets and applied to both labels of every row.
     */
    private final Typeface typeface;

    public CompanyUserAdapter(Context context, List<? extends ParseObject> items, UserSelectListener selectListener) {
        // The raw casts let a list of any ParseObject subtype back this adapter as a
        // List<ParseObject>.
        super(context, R.layout.item_company_user_select, (List) items);
        this.items = (List) items;
        this.selectListener = selectListener;
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Bold.ttf");
        // The font is loaded once per adapter instead of once per row in getView.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one. A new row is inflated without
        // attaching it to the parent, because the list adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_company_user_select, parent, false);
        }
        // Child views are looked up again on every call, because the holder is not stored on the
        // row.
        ViewHolder holder = new ViewHolder(convertView);
        holder.getLblUserName().setTypeface(this.typeface);
        holder.getLblEmail().setTypeface(this.typeface);
        // The record at this position is also captured by the click listener below, so a tap
        // reports this exact record.
        ParseObject companyUser = this.items.get(position);
        ParseUser parseUser = companyUser.getParseUser("user");
        if (parseUser != null) {
            if (parseUser.getParseFile("profileThumbnail") != null) {
                RequestManager requestManager = Glide.with(getContext());
                ParseFile parseFile = parseUser.getParseFile("profileThumbnail");
                if (parseFile != null) {
                    // Loads the thumbnail URL with the loading image as placeholder, scaled by
                    // center-crop. Glide ties the request to the image view, so a later request on
                    // the same view replaces this one.
                    requestManager.load(parseFile.getUrl()).placeholder(ContextCompat.getDrawable(getContext(), R.drawable.ic_loading_image)).centerCrop().into(holder.getImgViewProfile());
                    TextView lblEmail = holder.getLblEmail();
                    lblEmail.setText(parseUser.getUsername());
                    TextView lblUserName = holder.getLblUserName();
                    lblUserName.setText(parseUser.getString("username"));
                    // Selection lives on the record's "status", not in the adapter. To move the
                    // check mark, change the record and refresh the list.
                    if ("selected".equals(companyUser.getString("status"))) {
                        holder.getSelectedIcon().setVisibility(View.VISIBLE);
                    } else {
                        holder.getSelectedIcon().setVisibility(View.GONE);
                    }
                    holder.getContentHolder().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // Reports the company-user record itself rather than its ParseUser.
                            CompanyUserAdapter.this.selectListener.onUserSelected(companyUser);
                        }
                    });
                    return convertView;
                }
                throw new NullPointerException();
            }
            // Cancels any load still pending on a recycled image view, so a thumbnail from the
            // row's previous user cannot arrive after the placeholder is set.
            Glide.with(getContext()).clear(holder.getImgViewProfile());
            holder.getImgViewProfile().setImageResource(R.drawable.ic_loading_image);
            TextView lblEmail = holder.getLblEmail();
            lblEmail.setText(parseUser.getUsername());
            TextView lblUserName = holder.getLblUserName();
            lblUserName.setText(parseUser.getString("username"));
            if ("selected".equals(companyUser.getString("status"))) {
                holder.getSelectedIcon().setVisibility(View.VISIBLE);
            } else {
                holder.getSelectedIcon().setVisibility(View.GONE);
            }
            holder.getContentHolder().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Same callback as in the thumbnail branch, so tapping behaves alike whether
                    // or not the user has a thumbnail.
                    CompanyUserAdapter.this.selectListener.onUserSelected(companyUser);
                }
            });
            return convertView;
        }
        // A record whose user pointer is null ends here with a NullPointerException, so every item
        // needs a user.
        throw new NullPointerException();
    }

    /**
     * Holds a row's five child views, found by id when the holder is built. The casts require the
     * row layout to declare these ids with these view types.
     */
    public static final class ViewHolder {
        private LinearLayout contentHolder;
        private ImageView imgViewProfile;
        private TextView lblEmail;
        private TextView lblUserName;
        private ImageView selectedIcon;

        public ViewHolder(View view) {
            View contentHolderView = view.findViewById(R.id.contentHolder);
            this.contentHolder = (LinearLayout) contentHolderView;
            View imgViewProfileView = view.findViewById(R.id.imgViewProfile);
            this.imgViewProfile = (ImageView) imgViewProfileView;
            View lblUserNameView = view.findViewById(R.id.lblUserName);
            this.lblUserName = (TextView) lblUserNameView;
            View lblEmailView = view.findViewById(R.id.lblEmail);
            this.lblEmail = (TextView) lblEmailView;
            View selectedIconView = view.findViewById(R.id.selectedIcon);
            this.selectedIcon = (ImageView) selectedIconView;
        }

        public final LinearLayout getContentHolder() {
            return this.contentHolder;
        }

        public final ImageView getImgViewProfile() {
            return this.imgViewProfile;
        }

        public final TextView getLblEmail() {
            return this.lblEmail;
        }

        public final TextView getLblUserName() {
            return this.lblUserName;
        }

        public final ImageView getSelectedIcon() {
            return this.selectedIcon;
        }
    }
}
