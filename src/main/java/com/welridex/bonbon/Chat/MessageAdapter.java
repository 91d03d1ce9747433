/*
 * Draws ChatMessage rows for ChatActivity from a list it holds by reference, so the activity
 * appends to that list and calls notifyDataSetChanged to show new messages. onCreateViewHolder
 * inflates the single row type, and bindMessage places each bubble by its sentByMe flag.
 */
package com.welridex.bonbon.Chat;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welridex.bonbon.R;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ChatMessage> messages;
    private Context context;

    public MessageAdapter(List<ChatMessage> messageList, Context context) {
        this.messages = messageList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder result = createMessageHolder(parent, viewType);
        return result;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindMessage((MessageViewHolder) holder, position);
    }

    /**
     * Both branches set gravity, colour and background, so a recycled holder never keeps the
     * previous row's side. Own messages go to the end with the purple drawable, and others go to
     * the start with the green one.
     */
    public void bindMessage(MessageViewHolder holder, int position) {
        holder.messageText.setText(messages.get(position).getText());
        if (messages.get(position).getSentByMe()) {
            holder.container.setGravity(Gravity.END);
            holder.messageText.setTextColor(Color.parseColor("#FFFFFF"));
            holder.messageText.setBackgroundResource(R.drawable.chat_back_purple);
        } else {
            holder.container.setGravity(Gravity.START);
            holder.messageText.setTextColor(Color.parseColor("#FFFFFF"));
            holder.messageText.setBackgroundResource(R.drawable.chat_back_green);
        }
    }

    public MessageViewHolder createMessageHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root's XML layout params, so full width and
        // wrap-content height are set explicitly. viewType is ignored because there is only one
        // row type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, null, false);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        MessageViewHolder rcv = new MessageViewHolder(view);
        return rcv;
    }
}
