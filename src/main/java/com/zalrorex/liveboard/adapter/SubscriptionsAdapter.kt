/*
 * Shows subscription offers in a RecyclerView, one item_subscription row per Subscription. Each
 * holder looks up its views once, then on every bind fills the name, a purchase or trial button
 * label, the terms text and a feature list built by a LinearLayoutAdapter over featuresList.
 * Purchase and exit clicks go to the optional listener. setList swaps in a new list and redraws
 * every row.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.Subscription
import com.zalrorex.liveboard.util.Period

class SubscriptionsAdapter(
    private val context: Context
) : RecyclerView.Adapter<SubscriptionsAdapter.SubscriptionHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * setList stores the caller's list reference directly.
     */
    private var subscriptions: List<Subscription> = arrayListOf()
    /**
     * While this is null, purchase and exit clicks do nothing.
     */
    var listener: Listener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionHolder {
        val layout = inflater.inflate(R.layout.item_subscription, parent, false)
        return SubscriptionHolder(layout)
    }

    override fun onBindViewHolder(holder: SubscriptionHolder, position: Int) {
        holder.bind(subscriptions[position])
    }

    override fun getItemCount(): Int {
        return subscriptions.size
    }

    fun setList(subscriptions: List<Subscription>) {
        this.subscriptions = subscriptions
        // No diff is computed, so every visible row is rebound even if only one subscription
        // changed.
        notifyDataSetChanged()
    }

    interface Listener {
        fun onPurchaseClick(subscription: Subscription)
        fun onExitClick()
    }

    inner class SubscriptionHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val subscriptionName = itemView.findViewById<TextView>(R.id.subscriptionNameView)
        private val featuresList = itemView.findViewById<LinearLayout>(R.id.featuresList)
        private val purchaseButton = itemView.findViewById<AppCompatButton>(R.id.purchaseButton)
        private val termsMessage = itemView.findViewById<TextView>(R.id.termsMessage)
        // Not every layout variant has an exit button
        private val exitButton: TextView? = itemView.findViewById(R.id.exitButton)

        /**
         * Each holder gets one feature adapter, and it is reused across binds. getView inflates
         * each feature row with no parent, so the row is not attached to featuresList at inflation
         * time.
         */
        private val itemsAdapter = object : LinearLayoutAdapter<LinearLayout, String>(featuresList) {
            override fun getView(context: Context): LinearLayout {
                return LayoutInflater.from(context).inflate(R.layout.item_subscription_feature, null) as LinearLayout
            }

            override fun bind(view: LinearLayout, item: String) {
                view.findViewById<TextView>(R.id.textView).text = item
            }
        }

        init {
            purchaseButton.setOnClickListener {

                val position = adapterPosition

                // adapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed or
                // the data has just changed before layout. Skipping that case keeps
                // subscriptions[-1] from being read.
                if (position >= 0) {
                    listener?.onPurchaseClick(subscriptions[position])
                }

            }

            // Only layouts that contain exitButton get a click handler here.
            exitButton?.setOnClickListener {
                listener?.onExitClick()
            }
        }

        fun bind(subscription: Subscription) {

            subscriptionName.text = subscription.name

            // Both period strings are parsed and turned into localized text before they are placed
            // into the button format strings.
            val trialPeriod = Period.parse(subscription.trialPeriod).toString(context.resources)
            val period = Period.parse(subscription.period).toString(context.resources)

            // If a trial is available, the label uses the trial length, price and period.
            // Otherwise it uses price, period and the subscription name.
            purchaseButton.text =
                if (subscription.canActivateTrial) {
                    itemView.resources.getString(R.string.subscription_start_trial_button, trialPeriod, subscription.price, period)
                }
                else {
                    itemView.resources.getString(R.string.subscription_purchase_button, subscription.price, period, subscription.name)
                }

            termsMessage.text = context.resources.getString(R.string.subscription_terms,
                subscription.name, subscription.price)

            itemsAdapter.setList(subscription.features)

        }
    }

}
