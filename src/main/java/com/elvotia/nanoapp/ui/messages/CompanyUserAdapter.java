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

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Lists company-user records, each showing the linked user's picture, username and a check mark
 * when the record's "status" is "selected". Tapping a row passes the record to the listener.
 */
public final class CompanyUserAdapter extends ArrayAdapter<ParseObject> {
    private final List<ParseObject> items;
    private final UserSelectListener selectListener;
    private final Typeface typeface;

    /**
     * The same list goes to the superclass, so the row count and get(position) always agree.
     * Changes to the list appear after notifyDataSetChanged.
     */
    public CompanyUserAdapter(Context context, List<? extends ParseObject> items, UserSelectListener selectFromUsersInterface) {
        super(context, R.layout.item_company_user_select, (List) items);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(items, "items");
        Intrinsics.checkNotNullParameter(selectFromUsersInterface, "selectFromUsersInterface");
        this.items = (List) items;
        this.selectListener = selectFromUsersInterface;
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Bold.ttf");
        Intrinsics.checkNotNullExpressionValue(bold, "Typeface.createFromAsset…\"SourceSansPro-Bold.ttf\")");
        // Both labels use this regular face. It is loaded once here instead of in getView, which
        // runs for every row bind.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // A recycled row is reused. attachToRoot is false because the ListView attaches rows
        // itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_company_user_select, parent, false);
        }
        if (convertView == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // The holder is rebuilt from the row view on each bind and not kept as a tag, so every
        // bind repeats the five lookups.
        ViewHolder holder = new ViewHolder(convertView);
        holder.getLblUserName().setTypeface(this.typeface);
        holder.getLblEmail().setTypeface(this.typeface);
        ParseObject companyUser = (ParseObject) this.items.get(position);
        // Only records whose "user" pointer is present produce a row, so callers must pass records
        // that include it.
        ParseUser parseUser = companyUser.getParseUser("user");
        if (parseUser != null) {
            Intrinsics.checkNotNullExpressionValue(parseUser, "companyUser.getParseUser(\"user\")!!");
            // With a thumbnail, the picture is loaded from its URL. Without one, the loading
            // drawable is set directly. Either way a recycled row never keeps the previous user's
            // picture.
            if (parseUser.getParseFile("profileThumbnail") != null) {
                RequestManager requestManager = Glide.with(getContext());
                ParseFile parseFile = parseUser.getParseFile("profileThumbnail");
                if (parseFile != null) {
                    // The loading drawable shows until the download finishes. Loading into this
                    // row's ImageView replaces any request still pending for the same view.
                    requestManager.load(parseFile.getUrl()).placeholder(ContextCompat.getDrawable(getContext(), R.drawable.ic_loading_image)).centerCrop().into(holder.getImgViewProfile());
                    TextView lblEmail = holder.getLblEmail();
                    Intrinsics.checkNotNullExpressionValue(parseUser, "companyUser.getParseUser(\"user\")!!");
                    lblEmail.setText(parseUser.getUsername());
                    TextView lblUserName = holder.getLblUserName();
                    Intrinsics.checkNotNullExpressionValue(parseUser, "companyUser.getParseUser(\"user\")!!");
                    lblUserName.setText(parseUser.getString("username"));

                    Intrinsics.checkNotNullExpressionValue(parseUser, "companyUser.getParseUser(\"user\")!!");
                    // Selection lives on the record's "status", not in the adapter. To move the
                    // check mark, change the record and refresh the list. 0 is VISIBLE and 8 is
                    // GONE.
                    if (Intrinsics.areEqual(companyUser.getString("status"), "selected")) {
                        holder.getSelectedIcon().setVisibility(0);
                    } else {
                        holder.getSelectedIcon().setVisibility(8);
                    }
                    // The listener is set again on every bind so a recycled row reports the record
                    // it shows now.
                    holder.getContentHolder().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            CompanyUserAdapter.this.selectListener.onUserSelected(companyUser);
                        }
                    });
                    if (convertView != null) {
                        return convertView;
                    }
                    Intrinsics.throwNpe();
                    throw null;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            // No thumbnail: this branch binds the same fields as the branch above, with a fixed
            // image.
            Glide.with(getContext()).clear(holder.getImgViewProfile());
            holder.getImgViewProfile().setImageResource(R.drawable.ic_loading_image);
            TextView lblEmail2 = holder.getLblEmail();
            Intrinsics.checkNotNullExpressionValue(parseUser, "companyUser.getParseUser(\"user\")!!");
            lblEmail2.setText(parseUser.getUsername());
            TextView lblUserName2 = holder.getLblUserName();
            Intrinsics.checkNotNullExpressionValue(parseUser, "companyUser.getParseUser(\"user\")!!");
            lblUserName2.setText(parseUser.getString("username"));

            Intrinsics.checkNotNullExpressionValue(parseUser, "companyUser.getParseUser(\"user\")!!");
            if (Intrinsics.areEqual(companyUser.getString("status"), "selected")) {
                holder.getSelectedIcon().setVisibility(0);
            } else {
                holder.getSelectedIcon().setVisibility(8);
            }
            holder.getContentHolder().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CompanyUserAdapter.this.selectListener.onUserSelected(companyUser);
                }
            });
            if (convertView != null) {
                return convertView;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    public static final class ViewHolder {
        private LinearLayout contentHolder;
        private ImageView imgViewProfile;
        private TextView lblEmail;
        private TextView lblUserName;
        private ImageView selectedIcon;

        public ViewHolder(View view) {
            Intrinsics.checkNotNullParameter(view, "view");
            View findViewById = view.findViewById(R.id.contentHolder);
            Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.contentHolder)");
            this.contentHolder = (LinearLayout) findViewById;
            View findViewById2 = view.findViewById(R.id.imgViewProfile);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.imgViewProfile)");
            this.imgViewProfile = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(R.id.lblUserName);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.lblUserName)");
            this.lblUserName = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.lblEmail);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.lblEmail)");
            this.lblEmail = (TextView) findViewById4;
            View findViewById5 = view.findViewById(R.id.selectedIcon);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.selectedIcon)");
            this.selectedIcon = (ImageView) findViewById5;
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
