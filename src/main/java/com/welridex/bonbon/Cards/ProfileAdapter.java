/*
 * Turns each Profile in the list into a card view. getView inflates the layout given to the
 * constructor only when there is no view to reuse, then sets the name, loads the first picture or
 * a placeholder chosen by sex through Glide, and shows or hides the VIP mark.
 */
package com.welridex.bonbon.Cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welridex.bonbon.R;

import java.util.List;

/**
 * Feeds the swipe card stack: each card shows the name, the first picture (a placeholder by sex
 * when it is "default") and a VIP mark for VIP users.
 */
public class ProfileAdapter extends ArrayAdapter<Profile> {

    private Context context;
    private int layoutId;

    public ProfileAdapter(Context context, int resourceId, List<Profile> profiles) {
        super(context, resourceId, profiles);
        this.context = context;
        this.layoutId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Profile profile = getItem(position);
        // A recycled card keeps its old contents, so every widget below is set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }

        TextView nameText = (TextView) convertView.findViewById(R.id.name);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        ImageView vipMark = (ImageView) convertView.findViewById(R.id.vipMark);

        nameText.setText(profile.getName());
        if (profile.getProfileImage0Url().equals("default")) {
            // Only the exact string "Female" picks the female placeholder; "Male" or any other
            // value gets the male one.
            int placeholder = profile.getSex().equals("Female") ? R.mipmap.female_no_pic : R.mipmap.male_no_pic;
            Glide.with(context).load(placeholder).into(image);
        } else {
            Glide.with(context).load(profile.getProfileImage0Url()).into(image);
        }
        // The mark is set both ways, so a recycled card from a VIP user does not keep it. The
        // constant comes first, so a null vip hides the mark.
        vipMark.setVisibility("true".equals(profile.getVip()) ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
