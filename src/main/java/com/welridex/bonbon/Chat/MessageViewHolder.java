/*
 * Caches the bubble text view and row container of one inflated chat row so
 * MessageAdapter.bindMessage can style them; the holder registers itself as the row's click
 * listener.
 */
package com.welridex.bonbon.Chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welridex.bonbon.R;

public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView messageText;
    public LinearLayout container;

    public MessageViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);

        messageText = (TextView) itemView.findViewById(R.id.message);
        container = (LinearLayout) itemView.findViewById(R.id.container);
    }

    @Override
    public void onClick(View v) {

    }
}
