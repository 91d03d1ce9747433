/*
 * Holds the views of one match row and opens the conversation when the row is tapped.
 */
package com.welridex.bonbon.Matches;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welridex.bonbon.Chat.ChatActivity;
import com.welridex.bonbon.R;

public class MatchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView matchIdText, matchNameText;
    public ImageView matchImage, newMessageIcon;

    public MatchViewHolder(View view) {
        super(view);
        // Registering itself means a tap anywhere on the row reaches onClick.
        view.setOnClickListener(this);

        matchIdText = (TextView) view.findViewById(R.id.matchesId);
        matchNameText = (TextView) view.findViewById(R.id.matchName);
        matchImage = (ImageView) view.findViewById(R.id.matchImage);
        newMessageIcon = (ImageView) view.findViewById(R.id.newMessagePic);
    }

    @Override
    public void onClick(View view) {
        // The row's id text becomes the "matchId" extra that ChatActivity.onCreate reads, so
        // whatever bindMatch wrote there decides which chat opens.
        Intent intent = new Intent(view.getContext(), ChatActivity.class);
        Bundle b = new Bundle();
        b.putString("matchId", matchIdText.getText().toString());
        intent.putExtras(b);
        view.getContext().startActivity(intent);
    }
}
