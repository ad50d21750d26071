/*
 * Adapter for a results list mixing category header rows, participant rows and blank filler rows.
 * A caller passes a whole new list to reloadList. AsyncListDiffer compares it with the current
 * list using diffCallback and sends the row changes to this adapter. getItemCount, getItemViewType
 * and onBindViewHolder all read the differ's currentList. Participant rows show either a round
 * letter bitmap or a Coil-loaded circular image. Category rows colour their text by category and
 * enlarge the final word.
 */
package com.zalrorex.liveboard.adapter

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import coil.size.Scale

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.BitmapUtils
import com.zalrorex.liveboard.util.CoilCircleTransformation
import com.zalrorex.liveboard.util.dpToPixel

class ResultsAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val ITEM_TYPE_CATEGORY = 0
        const val ITEM_TYPE_PARTICIPANT = 1
        const val ITEM_TYPE_DUMMY = 2
    }

    /**
     * Rows are the same item when both have the same class and key: categories by type,
     * participants by id, and any two dummies. For contents, categories also compare number, but
     * participants compare only id. So a new name or image URL under the same id counts as
     * unchanged and does not trigger a rebind from the diff.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<Item>() {
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
            return when {
                oldItem is CategoryItem && newItem is CategoryItem -> oldItem.type == newItem.type
                oldItem is ParticipantItem && newItem is ParticipantItem -> oldItem.id == newItem.id
                oldItem is DummyItem && newItem is DummyItem -> true
                else -> false
            }
        }

        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            return when {
                oldItem is CategoryItem && newItem is CategoryItem ->
                    oldItem.type == newItem.type && oldItem.number == newItem.number
                oldItem is ParticipantItem && newItem is ParticipantItem -> oldItem.id == newItem.id
                oldItem is DummyItem && newItem is DummyItem -> true
                else -> false
            }
        }
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Half of this becomes the radius of the letter bitmap, so its diameter matches the avatar
     * dimension.
     */
    private val avatarSize = context.resources.getDimensionPixelSize(R.dimen.participant_screen_avatar_size)
    /**
     * Passed as the text size of the letter drawn in the round bitmap.
     */
    private val avatarTextSize = dpToPixel(context, 18f)
    private val avatarBackgroundColor = Color.parseColor("#adadad")

    private val correctColor = Color.parseColor("#73C721")
    private val wrongColor = Color.parseColor("#E20B7A")
    private val noAnswerColor = Color.parseColor("#000000")

    /**
     * Owns the displayed list; positions passed to getItem index into its currentList, which
     * changes only when a submitted list's diff is applied.
     */
    private val list = AsyncListDiffer<Item>(this, diffCallback)

    /**
     * Each view type from getItemViewType maps to one holder; a dummy row is a bare View with no
     * layout, and any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_PARTICIPANT -> {
                val view = inflater.inflate(R.layout.item_result_participant, parent, false)
                ParticipantHolder(view)
            }
            ITEM_TYPE_CATEGORY -> {
                val view = inflater.inflate(R.layout.item_result_category, parent, false) as TextView
                CategoryHolder(view)
            }
            ITEM_TYPE_DUMMY -> {
                DummyHolder(View(context))
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemCount(): Int = list.currentList.size

    /**
     * Dummy holders get no bind; the casts hold because getItemViewType picked the holder type
     * from the same position's item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ParticipantHolder -> holder.bind(getItem(position) as ParticipantItem)
            is CategoryHolder -> holder.bind(getItem(position) as CategoryItem)
        }
    }

    /**
     * Any Item implementation other than the three shown throws here.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when {
            item is ParticipantItem -> ITEM_TYPE_PARTICIPANT
            item is CategoryItem -> ITEM_TYPE_CATEGORY
            item is DummyItem -> ITEM_TYPE_DUMMY
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * submitList diffs in the background, so currentList may still hold the old items right after
     * this returns.
     */
    fun reloadList(list: List<Item>) {
        this.list.submitList(list)
    }

    private fun getItem(position: Int): Item {
        return list.currentList[position]
    }

    /**
     * Radius is avatarSize / 2; for example a 96 px avatar dimension gives a 48 px radius, a 96 px
     * circle.
     */
    private fun createRoundBitmap(text: String): Bitmap = BitmapUtils.createRoundTextBitmap(
        avatarSize / 2,
        avatarBackgroundColor,
        avatarTextSize.toFloat(),
        text
    )

    interface Item

    class ParticipantItem(
        val id: String,
        val name: String?,
        val profileImageURL: String?
    ) : Item

    enum class CategoryType {
        CORRECT,
        WRONG,
        NO_ANSWER
    }

    class CategoryItem(
        val type: CategoryType,
        val number: Int
    ) : Item

    /**
     * Holds no data; the diff treats every DummyItem as the same unchanged row.
     */
    class DummyItem : Item

    inner class ParticipantHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val avatar = view.findViewById<ImageView>(R.id.avatar)
        private val name = view.findViewById<TextView>(R.id.name)
        /**
         * Holds the letter or URL last shown in this holder, so rebinding a recycled view with the
         * same value skips redrawing or reloading.
         */
        private var loadedImageUri: String? = null

        fun bind(participant: ParticipantItem) {
            name.text = participant.name

            val url = participant.profileImageURL

            // With no usable URL, the avatar is the first character of the name, or "A" when the
            // name is null or empty.
            if (url.isNullOrBlank()) {
                val text = if (participant.name.isNullOrEmpty()) {
                    "A"
                } else {
                    participant.name.substring(0, 1)
                }

                // dispose cancels any Coil request still pending on this view, so a late image
                // cannot replace the letter bitmap.
                if (text != loadedImageUri) {
                    avatar.dispose()
                    loadedImageUri = text
                    avatar.setImageBitmap(createRoundBitmap(text))
                }
            } else {
                // A URL is loaded only when it differs from what this holder last showed; dispose
                // first stops an earlier request for another participant.
                if (loadedImageUri != participant.profileImageURL) {
                    avatar.dispose()
                    loadedImageUri = participant.profileImageURL
                    val imageLoader = Coil.imageLoader(avatar.context)
                    // The image is scaled to fill, cropped to a circle, and the same letter bitmap
                    // is shown as placeholder while it loads.
                    val request = ImageRequest.Builder(avatar.context)
                        .data(url)
                        .target(avatar)
                        .scale(Scale.FILL)
                        .transformations(CoilCircleTransformation())
                        .placeholder(
                            BitmapDrawable(
                                context.resources,
                                createRoundBitmap(
                                    if (participant.name.isNullOrEmpty()) {
                                        "A"
                                    } else {
                                        participant.name.substring(0, 1)
                                    }
                                )
                            )
                        )
                        .build()
                    // enqueue returns at once; Coil sets the result into avatar when loading
                    // finishes.
                    imageLoader.enqueue(request)
                }
            }
        }
    }

    /**
     * Shows one category header whose string resource takes the count as a format argument.
     */
    inner class CategoryHolder(val view: TextView) : RecyclerView.ViewHolder(view) {

        fun bind(category: CategoryItem) {
            val text: String
            val color: Int

            // The when covers every CategoryType, so text and color are always assigned.
            when (category.type) {
                CategoryType.CORRECT -> {
                    text = view.resources.getString(R.string.answers_list_correct, category.number)
                    color = correctColor
                }
                CategoryType.WRONG -> {
                    text = view.resources.getString(R.string.answers_list_wrong, category.number)
                    color = wrongColor
                }
                CategoryType.NO_ANSWER -> {
                    text = view.resources.getString(R.string.answers_list_no_answer, category.number)
                    color = noAnswerColor
                }
            }

            val spannable = SpannableString(text)

            // The last word (the count) is drawn larger and bold
            val lastSpaceIndex = text.lastIndexOf(' ')

            // The span runs from after the last space to the end; for "Correct 12" the space is at
            // 7, so characters 8 to 10 are styled. With no space, lastIndexOf returns -1 and the
            // whole text is styled.
            spannable.setSpan(RelativeSizeSpan(1.4f), lastSpaceIndex + 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), lastSpaceIndex + 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            view.text = spannable
            // The colour applies to the entire text; the spans change only size and weight.
            view.setTextColor(color)
        }
    }

    /**
     * Holds the blank View created for dummy rows; it has no bind step.
     */
    class DummyHolder(dummyView: View) : RecyclerView.ViewHolder(dummyView)
}
