/*
 * Lists strings as radio-button rows in a RecyclerView, with at most one row checked as tracked by
 * selectedItemPosition. A click on a row or on its radio button reports the view id and position
 * to ItemClickListener. It then unchecks the previous row by rebinding it, and records and checks
 * the new one.
 */
package com.zalrorex.liveboard.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrorex.liveboard.R

class SingleChoiceAdapter(
    private var texts: ArrayList<String>,
    private val inflater: LayoutInflater
) :
    RecyclerView.Adapter<SingleChoiceAdapter.ItemViewHolder>() {

    /**
     * NO_POSITION means no row is checked; submitList does not reset this value.
     */
    var selectedItemPosition: Int = RecyclerView.NO_POSITION
    var itemClickListener: ItemClickListener? = null

    interface ItemClickListener {
        fun onItemClicked(id: Int, position: Int)
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val radioButton: RadioButton = itemView.findViewById(R.id.radio)
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view: View = inflater.inflate(R.layout.list_item_single_choice, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return texts.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.textView.text = texts[position]
        holder.radioButton.isChecked = selectedItemPosition == position

        val listener = View.OnClickListener {
            val location = holder.absoluteAdapterPosition
            // A holder with no adapter position only keeps its radio button checked and reports
            // nothing.
            if (location == RecyclerView.NO_POSITION) {
                holder.radioButton.isChecked = true
                return@OnClickListener
            }
            // The listener runs before selectedItemPosition changes, so reading that property
            // inside the callback gives the previous choice.
            itemClickListener?.onItemClicked(it.id, location)
            if (selectedItemPosition != RecyclerView.NO_POSITION) {
                // Rebinding the old row makes onBindViewHolder uncheck its radio button.
                notifyItemChanged(selectedItemPosition)
            }
            selectedItemPosition = location
            holder.radioButton.isChecked = true
        }
        holder.itemView.setOnClickListener(listener)
        holder.radioButton.setOnClickListener(listener)
    }

    fun submitList(texts: ArrayList<String>) {
        this.texts = texts
        notifyDataSetChanged()
    }

    fun getItem(position: Int): String = texts[position]
}
