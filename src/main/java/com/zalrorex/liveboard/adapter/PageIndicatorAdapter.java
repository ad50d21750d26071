/*
 * Draws a fixed number of page indicator dots in a RecyclerView, with one dot shown as selected.
 * onBindViewHolder picks the selected or normal drawable by comparing the holder's adapter
 * position with mSelectedItemPosition. selectItem rebinds the previously selected dot and the
 * newly selected one.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;

public class PageIndicatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int mItemCount;
    private LayoutInflater mInflater;
    /**
     * Starts at 0, so the first dot is drawn as selected until selectItem is called.
     */
    private int mSelectedItemPosition;

    public PageIndicatorAdapter(Context context, int itemCount) {
        mItemCount = itemCount;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_page_indicator, null);
        return new IndicatorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IndicatorViewHolder indicatorViewHolder = (IndicatorViewHolder) holder;
        indicatorViewHolder.mIndicatorImage.setImageResource(
                (holder.getAdapterPosition() == mSelectedItemPosition)
                    ? R.drawable.shape_circle_indicator_selected
                    : R.drawable.shape_circle_indicator_normal);
    }

    @Override
    public int getItemCount() {
        // The count is fixed at construction and does not follow a data list.
        return mItemCount;
    }

    public void selectItem(int position) {
        // The old dot must be rebound before the position changes so it returns to the normal
        // drawable. Moving from 0 to 2 rebinds dot 0 as normal and dot 2 as selected.
        notifyItemChanged(mSelectedItemPosition);
        mSelectedItemPosition = position;
        notifyItemChanged(mSelectedItemPosition);
    }

    private static class IndicatorViewHolder extends RecyclerView.ViewHolder {

        ImageView mIndicatorImage;

        public IndicatorViewHolder(View itemView) {
            super(itemView);
            mIndicatorImage = itemView.findViewById(R.id.indicator_image);
        }
    }
}
