/*
 * Draws MatchItem rows for MatchesActivity from a list it holds by reference, refreshed when the
 * activity calls notifyDataSetChanged after each loaded match. bindMatch fills the id, name,
 * picture and new-message icon, and createMatchHolder builds the single row type.
 */
package com.welridex.bonbon.Matches;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.welridex.bonbon.R;

import java.util.List;

public class MatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MatchItem> matches;
    private Context context;

    public MatchAdapter(List<MatchItem> matchList, Context context) {
        this.matches = matchList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MatchViewHolder result = createMatchHolder(parent, viewType);
        return result;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindMatch((MatchViewHolder) holder, position);
    }

    public void bindMatch(MatchViewHolder holder, int position) {
        // The match's user id goes into a text view so MatchViewHolder.onClick can read it back as
        // the chat's matchId.
        holder.matchIdText.setText(matches.get(position).getMatchId());
        holder.matchNameText.setText(matches.get(position).getName());

        // These strings are not null because MatchesActivity supplies defaults. A URL other than
        // "default" is loaded directly; otherwise "Female" gets the female placeholder and any
        // other sex gets the male one.
        if (!matches.get(position).getImageUrl().equals("default")) {
            Glide.with(context).load(matches.get(position).getImageUrl()).into(holder.matchImage);
        } else if (matches.get(position).getSex().equals("Female")) {
            Glide.with(context).load(Integer.valueOf(R.mipmap.female_no_pic)).into(holder.matchImage);
        } else {
            Glide.with(context).load(Integer.valueOf(R.mipmap.male_no_pic)).into(holder.matchImage);
        }

        // Both branches set visibility, so a recycled row doesn't keep a previous match's icon.
        // Only the exact string "true" shows it.
        if (matches.get(position).getNewMessage().equals("true")){
            holder.newMessageIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newMessageIcon.setVisibility(View.GONE);
        }

    }

    public MatchViewHolder createMatchHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_matches, null, false);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        MatchViewHolder rcv = new MatchViewHolder(view);
        return rcv;
    }
}
