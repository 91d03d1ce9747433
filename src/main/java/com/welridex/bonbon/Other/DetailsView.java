package com.welridex.bonbon.Other;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welridex.bonbon.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Read-only profile screen for another user, filled from intent extras, with a dialog for
 * reporting that user.
 */
public class DetailsView extends AppCompatActivity {

    private Button backButton, reportUserButton;
    private TextView nameAndAgeText, descriptionText, distanceText, jobText;
    /**
     * The distance, sex and three image URL extras are dereferenced in onCreate, so a missing one
     * throws.
     */
    private String name, description, profileImage0Url, profileImage1Url, profileImage2Url, distance, matchUserId, currentUserId, job, sex ;
    private Dialog reportDialog;
    private EditText reportReasonEdit;
    private DatabaseReference reportedUsersReference;
    private CircleImageView profileImage0View, profileImage1View, profileImage2View;
    private FirebaseAuth auth;
    private RelativeLayout loadingScreen;

    // Close this screen and go back to the one before
    public void closeView(){finish();}

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_view);
        loadingScreen = findViewById(R.id.loadingScreen);
        // Transition between activities
        overridePendingTransition(R.anim.change_view_left_anim, R.anim.change_view_right_anim);

        // Take the profile data passed in the intent
        name = getIntent().getStringExtra("Name");
        description = getIntent().getStringExtra("Description");
        distance = getIntent().getStringExtra("Distance");
        matchUserId = getIntent().getStringExtra("UserId");
        job = getIntent().getStringExtra("job");
        sex = getIntent().getStringExtra("sex");

        jobText = (TextView) findViewById(R.id.jobText);
        jobText.setText(job);

        nameAndAgeText = findViewById(R.id.profileNameAndAge);
        nameAndAgeText.setText(name);
        distanceText = findViewById(R.id.distanceText);

        // Distance must be a whole-number string. "0" shows "1< km" and "12" shows "12 km"; a
        // value like "3.5" throws NumberFormatException.
        if( Integer.parseInt(distance) < 1 ) {
            distanceText.setText("1< km");
        }else{
            distanceText.setText(distance + " km");
        }


        backButton = findViewById(R.id.backButton);
        reportDialog = new Dialog(this);
        descriptionText = findViewById(R.id.profileDescription);
        descriptionText.setText(description);
        profileImage0View = findViewById(R.id.profileImage0);
        profileImage1View = findViewById(R.id.profileImage1);
        profileImage2View = findViewById(R.id.profileImage2);
        profileImage0Url = getIntent().getStringExtra("profileImage0Url");
        profileImage1Url = getIntent().getStringExtra("profileImage1Url");
        profileImage2Url = getIntent().getStringExtra("profileImage2Url");
        reportUserButton = findViewById(R.id.reportUserButton);

        loadingScreen.setVisibility(View.VISIBLE);

        // Clearing first cancels any pending loads into these views before new ones start.
        Glide.clear(profileImage0View);
        Glide.clear(profileImage1View);
        Glide.clear(profileImage2View);

        // "default" means no uploaded photo. The male placeholder loads first and is replaced only
        // when sex is exactly "Female".
        if (profileImage0Url.equals("default")) {
            Glide.with(getApplication()).load(R.mipmap.male_no_pic).into(profileImage0View);
            if (sex.equals("Female")){
                Glide.with(getApplication()).load(R.mipmap.female_no_pic).into(profileImage0View);
            }
        }
        else {
            Glide.with(getApplication()).load(profileImage0Url).into(profileImage0View);
        }

        // Missing second and third photos are hidden rather than given a placeholder.
        if (profileImage1Url.equals("default")) {
            profileImage1View.setVisibility(View.GONE);
        }
        else{
            Glide.with(getApplication()).load(profileImage1Url).into(profileImage1View);
        }

        if (profileImage2Url.equals("default")) {
            profileImage2View.setVisibility(View.GONE);
        }
        else{
            Glide.with(getApplication()).load(profileImage2Url).into(profileImage2View);
        }

        // The overlay hides on a fixed timer, whether or not the image loads have finished.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingScreen.setVisibility(View.GONE);
            }
        }, 2000); // Show the loading screen for 2 seconds



        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeView();
            }
        });

        reportUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a pop-up dialog through which the user can describe why they are reporting the other user
                // Communicates directly with the Firebase database
                reportDialog.setContentView(R.layout.report_user);
                reportDialog.setCancelable(true);
                reportDialog.show();
                reportReasonEdit = reportDialog.findViewById(R.id.reasongForReporting);
                auth = FirebaseAuth.getInstance();
                // This needs a signed-in user; a null current user throws here.
                currentUserId = auth.getCurrentUser().getUid();
                reportedUsersReference = FirebaseDatabase.getInstance().getReference().child("ReportedUsers");

                Button reportButton = reportDialog.findViewById(R.id.reportButton);
                reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map reportInfo = new HashMap();
                        // The key is a path, so the reason lands at ReportedUsers/<reported
                        // id>/From: <reporter id>/reason. A later report from the same user
                        // overwrites the earlier reason.
                        reportInfo.put(matchUserId + "/From: " + currentUserId.toString() + "/reason", reportReasonEdit.getText().toString());
                        reportedUsersReference.updateChildren(reportInfo);
                        reportDialog.cancel();
                    }
                });

                Button cancelReportButton = reportDialog.findViewById(R.id.cancel);
                cancelReportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportDialog.cancel();
                    }
                });
            }
        });
    }
}
