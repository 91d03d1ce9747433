package com.welridex.bonbon.Matches;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.b.a.e_2;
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
        holder.matchIdText.setText(matches.get(position).getMatchId());
        holder.matchNameText.setText(matches.get(position).getName());

        if (!matches.get(position).getImageUrl().equals("default")) {
            e_2.b(context).a(matches.get(position).getImageUrl()).a(holder.matchImage);
        } else if (matches.get(position).getSex().equals("Female")) {
            e_2.b(context).a(Integer.valueOf(R.mipmap.female_no_pic)).a(holder.matchImage);
        }

        if (matches.get(position).getNewMessage().equals("true")){
            holder.newMessageIcon.setVisibility(View.VISIBLE);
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
