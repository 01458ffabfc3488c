/*
 * Draws a list that mixes posts and section headers. Each ParseObject becomes a post card, and
 * every other item is cast to String and shown as a header. getView picks the row kind from the
 * item's runtime type and uses PostViewHolder to find the card's child views. Taps on the name,
 * avatar, check-in, messages, edit and delete areas go to the PostCallbacks listener, while a tap
 * on the image opens ImageFullScreenActivity. Ownership checks read
 * ParseUser.getCurrentUser().objectId, so a logged-in user must exist whenever a post row is
 * drawn.
 */
package com.elvotia.nanoapp.ui.posts

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.ui.common.ImageFullScreenActivity
import com.parse.ParseObject
import com.parse.ParseUser

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * items holds posts and header strings in display order, and the same list is handed to
 * ArrayAdapter, so its count and positions match the indexing in getView.
 */
class PostAdapter(private val context: Context, private val items: List<Any>, private val postListener: PostCallbacks) : ArrayAdapter<Any>(context, R.layout.item_post, items) {

    private val typeface: Typeface
    /**
     * Shows the full English month name, a two-digit day, the year and a 12-hour time with AM or
     * PM, so a 14:05 creation time reads 2:05 PM; Locale.US keeps the month names English on any
     * device locale.
     */
    private val dateFormat = SimpleDateFormat("MMMM dd, yyyy h:mm a", Locale.US)

    init {
        Typeface.createFromAsset(context.assets, "SourceSansPro-Bold.ttf")
        // This face is loaded once per adapter and reused for the name, description, date and
        // header text on every row.
        typeface = Typeface.createFromAsset(context.assets, "SourceSansPro-Regular.ttf")

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }

    /**
     * The row kind comes from the item, not from convertView: post cards are inflated fresh on
     * every call, while header rows reuse convertView only when it already holds lblHeader.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var localConvertView: View? = convertView
        val item = items[position]

        if (item is ParseObject) {
            // Because the card is always newly inflated, the visibility and listener changes below
            // start from the layout's defaults rather than from another row's state.
            localConvertView = LayoutInflater.from(context).inflate(R.layout.item_post, parent, false)

            /// Holder pattern is implemented here.
            val postViewHolder = PostViewHolder(localConvertView!!)

            postViewHolder.messageText.typeface = typeface
            postViewHolder.descriptionText.typeface = typeface
            postViewHolder.dateText.typeface = typeface
            postViewHolder.messageText.typeface = typeface

            val post = items[position] as ParseObject
            val user = post.getParseUser("createdUser")
            val profileThumbnail = user?.getParseFile("profileThumbnail")

            // Bold name: "You" when the author is the current user, the author's username
            // otherwise, and "Someone" when there is no author or the author has no username.
            var userDisplayName = ""
            if (post.getParseUser("createdUser") != null) {
                if (post.getParseUser("createdUser")!!.objectId == ParseUser.getCurrentUser().objectId) {
                    userDisplayName = "You"
                } else {
                    if (post.getParseUser("createdUser")!!.getString("username") != null) {
                        userDisplayName = post.getParseUser("createdUser")!!.getString("username")
                    } else {
                        userDisplayName = "Someone"
                    }
                }
            } else {
                userDisplayName = "Someone"
            }

            // Wraps the name in HTML with a fixed colour and bold, which Html.fromHtml turns into
            // styled text further down.
            val text = String.format("<font color=#686868><b>%s</b></font> %s <font color=#39B0CD>%s</font>", userDisplayName, "", "")

            // A missing post body becomes an empty string, and an empty body hides the description
            // view further down.
            var localDescription: String? = null
            if (post.getString("post") != null) {
                localDescription = post.getString("post")
            } else {
                localDescription = ""
            }

            // The thumbnail alone decides whether the image shows and can be tapped; the full-size
            // file is optional.
            if (post.getParseFile("thumbnail") != null) {
                Glide.with(context).load(post.getParseFile("thumbnail")!!.url)
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_loading_image))
                        .centerCrop().into(postViewHolder.postImage)

                // Both files are read again at tap time, and each URL extra is added only if its
                // file exists, so the full-screen screen may receive the thumbnail URL alone.
                postViewHolder.postImage.setOnClickListener {
                    val intent = Intent(context, ImageFullScreenActivity::class.java)
                    val thumbnailFile = post.getParseFile("thumbnail")
                    val imageFile = post.getParseFile("image")
                    if (thumbnailFile != null) {
                        intent.putExtra(ImageFullScreenActivity.extraKeys.getThumbnailUrlKey(), thumbnailFile.url)
                    }

                    if (imageFile != null) {
                        intent.putExtra(ImageFullScreenActivity.extraKeys.getImageUrlKey(), imageFile.url)
                    }

                    context.startActivity(intent)
                }
            } else {
                postViewHolder.postImage.visibility = View.GONE
            }

            // The check-in link shows only when both coordinates are present and non-zero; a post
            // with latitude 0.0 and longitude 12.5 counts as having no check-in.
            if (post.getNumber("checkInLat") != null && post.getNumber("checkInLat")!!.toDouble() != 0.0 && post.getNumber("checkInLng") != null && post.getNumber("checkInLng")!!.toDouble() != 0.0) {
                postViewHolder.checkInLocation.visibility = View.VISIBLE
                postViewHolder.checkInLocation.setOnClickListener { postListener.onCheckInClicked(post) }
            } else {
                postViewHolder.checkInLocation.visibility = View.GONE
            }

            // Edit and delete buttons are only shown on the current user's own posts

            if (user?.objectId == ParseUser.getCurrentUser().objectId) {
                postViewHolder.editHolder.visibility = View.VISIBLE
                postViewHolder.deleteHolder.visibility = View.VISIBLE
            } else {
                postViewHolder.editHolder.visibility = View.GONE
                postViewHolder.deleteHolder.visibility = View.GONE
            }

            // The stored number is printed as it is, so a count of 3 shows "3 messages", and a
            // missing field shows "0 messages".
            if (post.getNumber("messageCount") != null) {
                val count = (post.getNumber("messageCount"))
                postViewHolder.messageCount.text = "$count messages"
            } else {
                postViewHolder.messageCount.text = "0 messages"
            }

            // Each handler passes the whole ParseObject to the listener; edit and delete are set
            // on every card but can only be tapped where their holders were made visible above.
            postViewHolder.messageHolder.setOnClickListener { postListener.onMessagesClicked(post) }
            postViewHolder.editHolder.setOnClickListener { postListener.onEditClicked(post) }
            postViewHolder.deleteHolder.setOnClickListener { postListener.onDeleteClicked(post) }

            postViewHolder.messageText.text = Html.fromHtml(text)
            postViewHolder.messageText.setOnClickListener {
                // Tapping your own name opens no profile and reports onOwnUserClicked instead.
                if (user != null && user.objectId != ParseUser.getCurrentUser().objectId) {
                    postListener.onUserClicked(user)
                } else {
                    postListener.onOwnUserClicked()
                }
            }

            if (localDescription != null) {
                postViewHolder.descriptionText.text = localDescription
            }

            // An empty body hides the description view instead of leaving a blank text line.
            if (localDescription == null || localDescription.length == 0) {
                postViewHolder.descriptionText.visibility = View.GONE
            } else {
                postViewHolder.descriptionText.visibility = View.VISIBLE
            }

            // With no profile thumbnail the loading drawable is set directly and stays in place as
            // the avatar.
            if (profileThumbnail != null) {
                val density = context.resources.displayMetrics.density
                Glide.with(context).load(profileThumbnail.url).placeholder(ContextCompat.getDrawable(context, R.drawable.ic_loading_image)).centerCrop().into(postViewHolder.profileImage)
            } else {
                postViewHolder.profileImage.setImageResource(R.drawable.ic_loading_image)
            }

            // Same rule as the name tap; a post with no author also goes to onOwnUserClicked,
            // since user is null there.
            postViewHolder.profileImage.setOnClickListener {
                if (user != null && user.objectId != ParseUser.getCurrentUser().objectId) {
                    postListener.onUserClicked(user)
                } else {
                    postListener.onOwnUserClicked()
                }
            }

            postViewHolder.dateText.text = dateFormat.format(post.createdAt)
        } else {
            // A recycled view is kept only if it contains lblHeader, meaning it was a header row;
            // a recycled post card is replaced by a fresh header layout.
            if (convertView == null) {
                localConvertView = LayoutInflater.from(context).inflate(R.layout.item_header, null)
            } else if (convertView.findViewById<View>(R.id.lblHeader) == null) {
                localConvertView = LayoutInflater.from(context).inflate(R.layout.item_header, null)
            }

            val header = localConvertView!!.findViewById<TextView>(R.id.lblHeader)
            header.typeface = typeface
            // Every item that is not a ParseObject must be a String, or this cast throws
            // ClassCastException.
            header.text = item as String
        }


        return localConvertView!!
    }


    /**
     * Finds each child view of one post card right after inflation; it is not stored on the view,
     * so getView builds a new holder for every post row.
     */
    class PostViewHolder(view: View) {
        val profileImage: ImageView
        val messageText: TextView
        val descriptionText: TextView
        val checkInLocation: TextView
        val dateText: TextView
        val postImage: ImageView
        val deleteHolder: ViewGroup
        val editHolder: ViewGroup
        val messageHolder: RelativeLayout
        val messageCount: TextView

        init {
            val postHolder = view.findViewById<ViewGroup>(R.id.postContentHolder)
            profileImage = view.findViewById(R.id.postUserImgViewProfile)
            messageText = view.findViewById(R.id.lblPostMessage)
            descriptionText = view.findViewById(R.id.lblPostDescription)
            val descriptionHolder = view.findViewById<LinearLayout>(R.id.postDescriptionHolder)
            checkInLocation = view.findViewById(R.id.checkInLocation)
            dateText = view.findViewById(R.id.lblPostDateCreated)
            postImage = view.findViewById(R.id.postImageView)
            deleteHolder = view.findViewById(R.id.postDeleteHolder)
            editHolder = view.findViewById(R.id.postEditHolder)
            val bottomHolder = view.findViewById<RelativeLayout>(R.id.postBottomHolder)
            messageHolder = view.findViewById(R.id.postMessageHolder)
            messageCount = view.findViewById(R.id.postMessageCount)
        }
    }
}
