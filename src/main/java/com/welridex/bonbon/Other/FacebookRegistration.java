package com.welridex.bonbon.Other;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.welridex.bonbon.MainActivity;
import com.welridex.bonbon.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Completes a profile after Facebook sign-in. It shows the stored name and photo, collects
 * birthday, sex, preferences, job and description, and writes them under Users/<uid>.
 */
public class FacebookRegistration extends AppCompatActivity {

    public EditText descriptionEdit,jobEdit;
    private Button saveButton,birthButton;
    private ToggleButton maleMatchToggle, femaleMatchToggle;
    private RadioGroup sexGroup;
    private RadioButton maleButton,femaleButton;
    private String userId,profileImage0Url;
    private DatabaseReference userReference;
    private ValueEventListener profileListener;
    private FirebaseAuth auth;
    private RelativeLayout loadingScreen;


    private long age;
    private int birthDay,birthMonth,birthYear;
    private boolean birthdaySet = false;

    private CheckBox agreeCheckBox;
    private TextView errorText,termsText,nameText;

    private ImageView profileImageView;

    private DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * The listener stays attached until the screen is destroyed, so later changes to the node also
     * refresh the name and photo.
     */
    private void loadProfile() {

        profileListener = userReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // An absent or empty node leaves the name and photo views untouched.
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0){

                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();

                    if (map.get("name") != null) {
                        nameText.setText(map.get("name").toString());
                    }

                    Glide.clear(profileImageView);

                    if (map.get("profileImage0Url") != null) {
                        profileImage0Url = map.get("profileImage0Url").toString();

                        switch (profileImage0Url){
                            case "default":
                                Glide.with(getApplication()).load(R.mipmap.male_and_female_no_pic).into(profileImageView);
                                break;
                            default:
                                Glide.with(getApplication()).load(profileImage0Url).into(profileImageView);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        if (profileListener != null) {
            userReference.removeEventListener(profileListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_registration);

        // Without a signed-in user getUid() throws. The screen then shows an error and closes
        // before any view is looked up.
        try {
            auth = FirebaseAuth.getInstance();
            userId = auth.getCurrentUser().getUid();
            userReference = FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_try_later), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        nameText = (TextView) findViewById(R.id.name);
        profileImageView = (ImageView) findViewById(R.id.profileImage);
        errorText = (TextView)findViewById(R.id.errorMessage);
        sexGroup = (RadioGroup) findViewById(R.id.chooseSex);
        maleButton = (RadioButton) findViewById(R.id.male);
        femaleButton = (RadioButton) findViewById(R.id.female);
        agreeCheckBox = (CheckBox)findViewById(R.id.agreeCheckBox);
        maleMatchToggle = (ToggleButton) findViewById(R.id.maleMatchPreferences);
        femaleMatchToggle = (ToggleButton) findViewById(R.id.femaleMatchPreferences);
        // Both match preferences start switched on, and sex defaults to female.
        maleMatchToggle.setChecked(true);
        femaleMatchToggle.setChecked(true);
        descriptionEdit = (EditText) findViewById(R.id.description);
        jobEdit = (EditText) findViewById(R.id.job);
        femaleButton.setChecked(true);
        birthButton = (Button) findViewById(R.id.birthSelectionButton);
        errorText.setText("");
        termsText = (TextView)findViewById(R.id.termsAndConditions);
        loadingScreen = findViewById(R.id.loadingScreen);

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/app.php/page/bonbon-privacy-policy"));
                startActivity(webIntent);
            }
        });

        birthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(
                        FacebookRegistration.this,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        dateSetListener,
                        year, month, day);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The picker is capped at today, so no future birth date can be chosen.
                dialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
                dialog.show();
            }
        });

        // The birth button reads this field only when clicked, so assigning it after that listener
        // is set up is enough.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // The picker month is zero-based; birthMonth and the button text store it
                // one-based, so January is 1.
                month = month+1;

                String birthSelected = day + "/" + month + "/" + year;

                birthButton.setText(birthSelected);

                Calendar userBirthDate = Calendar.getInstance();
                userBirthDate.set(Calendar.DAY_OF_MONTH,day);
                // Calendar months are zero-based
                userBirthDate.set(Calendar.MONTH,month - 1);
                userBirthDate.set(Calendar.YEAR,year);

                birthDay = day;
                birthYear = year;
                birthMonth = month;

                // Age is whole days divided by 365, ignoring leap days. A count of 6570 days gives
                // 18 and 6569 gives 17, so the age rises a few days before the real birthday.
                long diff = Calendar.getInstance().getTimeInMillis() - userBirthDate.getTimeInMillis(); //result in millis
                long days = diff / (24 * 60 * 60 * 1000);
                age = days / 365;

                Log.d("Years: ", String.valueOf(age));
                birthdaySet = true;
            }
        };

        loadProfile();

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                errorText.setText("");

                if( !birthdaySet ){
                    errorText.setText(R.string.please_set_birthday);
                }
                else if(age < 18){
                    errorText.setText(R.string.must_be_over_18);
                }
                else if( !agreeCheckBox.isChecked() ){
                    errorText.setText(R.string.you_must_agree_terms);
                }
                else {

                    // Slash keys make updateChildren write nested paths and change only these
                    // children. Other fields such as name and profileImage0Url stay as they are.
                    Map<String, Object> userMap = new HashMap<>();
                    userMap.put("job", "");
                    userMap.put("description", "");
                    // The user's own id is placed under connections/no.
                    userMap.put("connections/no/"+userId,"");
                    userMap.put("age/age", age);
                    userMap.put("age/dayBorn", birthDay);
                    userMap.put("age/yearBorn", birthYear);
                    userMap.put("age/monthBorn", birthMonth);
                    // Location starts at 0, 0 until something else writes it.
                    userMap.put("location/lat", 0);
                    userMap.put("location/long", 0);
                    userMap.put("facebook", "");
                    userMap.put("sex", femaleButton.isChecked() ? "Female" : "Male" );
                    userMap.put("preferences/Male", maleMatchToggle.isChecked() ? true : false);
                    userMap.put("preferences/Female", femaleMatchToggle.isChecked() ? true : false);
                    userMap.put("profileImage1Url", "default");
                    userMap.put("profileImage2Url", "default");
                    // Default search is a distance of 150 and ages 18 to 75.
                    userMap.put("preferences/distance", 150);
                    userMap.put("preferences/minAge", 18);
                    userMap.put("preferences/maxAge", 75);
                    // These replace the empty job and description put above, since the map keeps
                    // the last value for each key.
                    userMap.put("description", descriptionEdit.getText().toString());
                    userMap.put("job", jobEdit.getText().toString());

                    loadingScreen.setVisibility(View.VISIBLE);
                    userReference.updateChildren(userMap);

                    // Only the first data event, delivered on attach, opens the main
                    // screen. It does not wait for the server to confirm the update.
                    userReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            startActivity(new Intent(FacebookRegistration.this, MainActivity.class));
                            finish();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        });
    }
}
