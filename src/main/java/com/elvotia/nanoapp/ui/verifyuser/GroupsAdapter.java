/*
 * Fills a list with one row per company-membership record. Each row shows the name from the
 * record's "company" pointer and, when "unreadMessages" is above zero, a badge with that count.
 * Tapping a row hands that same record to a GroupsInterface. Font assets are loaded once in the
 * constructor, and row views are looked up through a small holder on every bind.
 */
package com.elvotia.nanoapp.ui.verifyuser;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotia.nanoapp.R;
import com.parse.ParseObject;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class GroupsAdapter extends
        ArrayAdapter<ParseObject> {

  /**
   * The superclass is given the same list, so positions passed to getView index these rows.
   */
  private final List<ParseObject> groups;
  private final GroupsInterface groupsInterface;
  private final Typeface typeface;

  public GroupsAdapter(Context context,
      List<? extends ParseObject> list, GroupsInterface groupsInterface) {
    super(context, R.layout.item_group, (List<ParseObject>) list);
    this.groups = (List<ParseObject>) list;
    this.groupsInterface = groupsInterface;
    Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Bold.ttf");
    Typeface regularTypeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");
    // Only the regular face is kept; getView sets it on each company name.
    this.typeface = regularTypeface;
  }

  @Override // android.widget.ArrayAdapter
  public View getView(int position, View view, ViewGroup parent) {
    // A recycled row is reused as is. A new one is inflated with attachToRoot false because the
    // list attaches rows itself.
    if (view == null) {
      view = LayoutInflater.from(getContext()).inflate(R.layout.item_group, parent,
          false);
    }
    // A fresh holder is built on every call, so findViewById runs for each bind.
    GroupViewHolder groupViewHolder = new GroupViewHolder(view);
    ParseObject companyUser = this.groups.get(position);
    ParseObject company = companyUser.getParseObject("company");
    // A record whose company is null makes this method throw a NullPointerException, so every item
    // must carry its company object.
    if (company != null) {
      groupViewHolder.getNameView().setTypeface(this.typeface);
      groupViewHolder.getNameView().setText(company.getString("name"));
      // The listener is replaced on each bind and captures this row's record, so a recycled row
      // reports its current item.
      groupViewHolder.getContentHolder().setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View clickedView) {
          GroupsAdapter.this.groupsInterface.onGroupSelected(companyUser);
        }
      });
      // Example: 3 unread shows "3" with the badge visible. At 0 the badge is hidden, so a
      // recycled row does not keep an older count.
      if (companyUser.getInt("unreadMessages") > 0) {
        int unreadCount = companyUser.getInt("unreadMessages");
        groupViewHolder.getUnreadView().setText(String.valueOf(unreadCount));
        groupViewHolder.getNotificationHolder().setVisibility(View.VISIBLE);
      } else {
        groupViewHolder.getNotificationHolder().setVisibility(View.GONE);
      }
      return view;
    }
    Intrinsics.throwNpe();
    throw null;
  }

  /**
   * Looks up the four row views. Each id must exist in item_group.
   */
  public static final class GroupViewHolder {

    private TextView nameView;
    private LinearLayout contentHolder;
    private TextView unreadView;
    private RelativeLayout notificationHolder;

    public GroupViewHolder(View view) {
      View lblCompanyName = view.findViewById(R.id.lblCompanyName);
      this.nameView = (TextView) lblCompanyName;
      View contentHolder = view.findViewById(R.id.contentHolder);
      this.contentHolder = (LinearLayout) contentHolder;
      View lblUnreadMessages = view.findViewById(R.id.lblUnreadMessages);
      this.unreadView = (TextView) lblUnreadMessages;
      View notificationHolder = view.findViewById(R.id.notificationHolder);
      this.notificationHolder = (RelativeLayout) notificationHolder;
    }

    public final LinearLayout getContentHolder() {
      return this.contentHolder;
    }

    public final TextView getNameView() {
      return this.nameView;
    }

    public final TextView getUnreadView() {
      return this.unreadView;
    }

    public final RelativeLayout getNotificationHolder() {
      return this.notificationHolder;
    }
  }
}
