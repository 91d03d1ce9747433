/*
 * Runs a sign-up screen that collects name, email, a password typed twice, sex, match preferences,
 * a birth date and an optional profile picture, checks them in a fixed order, then creates a
 * Firebase Authentication account. On success it writes a default user record under Users/<uid> in
 * the Realtime Database. If a picture was picked, it uploads it as a JPEG to Storage and later
 * replaces profileImage0Url with the download URL. The date listener fills age, the birth fields
 * and birthdaySet, and the gallery result fills selectedImageUri; the register handler reads these
 * fields later. An auth-state listener, attached only between onStart and onStop, sends a
 * signed-in user with a verified email on to MainActivity.
 */
package com.welridex.bonbon;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ToggleButton;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

public class RegistrationActivity extends AppCompatActivity {
    private EditText emailField, passwordField, nameField;
    private EditText repeatPasswordField;
    /**
     * errorMessageView is the one place validation and account-creation errors appear; it is
     * cleared at the start of each register attempt.
     */
    private TextView errorMessageView, termsAndConditionsView;

    /**
     * Set only after the account is created, then reused by the nested upload callbacks to address
     * the same Users/<uid> node.
     */
    private String userId;
    /**
     * Copied from the text fields on each register click, so the asynchronous callbacks write the
     * values as they were at that click.
     */
    private String name;
    private String email;
    private String password;
    private String repeatPassword;

    private Button registerButton, birthSelectionButton, backButton;
    /**
     * Shared by both rotate handlers; setRotate replaces the whole transform each time, so turns
     * add up in the displayed image, not in the matrix.
     */
    private Matrix matrix;
    private Bitmap rotatedBitmap;
    /**
     * Stays null until a gallery pick returns; a non-null value is the only thing that triggers
     * the upload on registration.
     */
    private Uri selectedImageUri;

    private RadioGroup sexRadioGroup;
    private RadioButton femaleRadioButton;
    private RadioButton maleRadioButton;
    private ToggleButton maleMatchPreferences, femaleMatchPreferences;

    private FirebaseAuth firebaseAuth;
    private RelativeLayout loadingScreen;
    private Button rotateRight, rotateLeft;
    private FirebaseAuth.AuthStateListener authStateListener;

    private DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Whole years derived in the date listener and compared against 18 in the register handler.
     */
    private long age;
    private int dayBorn;
    private int yearBorn;
    private int monthBorn;
    /**
     * False until a date is chosen, so registration cannot proceed with the zero defaults of the
     * birth fields.
     */
    private boolean birthdaySet = false;
    private ImageView profileImageView;
    private CheckBox agreeCheckBox;

    private BitmapDrawable currentDrawable;
    private Bitmap originalBitmap;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 pairs with the startActivityForResult call in the image click handler; a
        // cancelled pick leaves the previous picture and URI in place.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            selectedImageUri = intent.getData();
            profileImageView.setImageURI(selectedImageUri);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        errorMessageView = findViewById(R.id.errorMessage);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        repeatPasswordField = findViewById(R.id.repeatPasswordField);
        registerButton = findViewById(R.id.registerButton);
        nameField = findViewById(R.id.name);
        sexRadioGroup = findViewById(R.id.chooseSex);
        profileImageView = findViewById(R.id.profileImage);
        maleRadioButton = findViewById(R.id.male);
        femaleRadioButton = findViewById(R.id.female);
        birthSelectionButton = findViewById(R.id.birthSelectionButton);
        backButton = findViewById(R.id.backButton);
        agreeCheckBox = findViewById(R.id.agreeCheckBox);
        maleMatchPreferences = findViewById(R.id.maleMatchPreferences);
        femaleMatchPreferences = findViewById(R.id.femaleMatchPreferences);
        loadingScreen = findViewById(R.id.loadingScreen);
        rotateRight = findViewById(R.id.rotateRight);
        rotateLeft = findViewById(R.id.rotateLeft);
        termsAndConditionsView = findViewById(R.id.termsAndConditions);

        matrix = new Matrix();

        rotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // If the view holds no drawable, or one that is not a BitmapDrawable, the cast
                    // or getBitmap throws and the catch below only logs it.
                    currentDrawable = (BitmapDrawable) profileImageView.getDrawable();
                    originalBitmap = currentDrawable.getBitmap();
                    int w = originalBitmap.getWidth();
                    int h = originalBitmap.getHeight();
                    Bitmap.Config conf = originalBitmap.getConfig();
                    // The pivot does not affect the output size: createBitmap sizes the result to
                    // the transformed bounds, so a 100x60 bitmap comes back as 60x100.
                    matrix.setRotate(90, originalBitmap.getWidth(), originalBitmap.getHeight());
                    // Filtering smooths the resampled pixels; the new bitmap replaces the
                    // displayed one, so the next press rotates this result again.
                    rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, matrix, true);
                    profileImageView.setImageBitmap(rotatedBitmap);
                } catch (Exception e) {
                    Log.d("ImageRotation", "Nothing to rotate: " + e.getMessage());
                }
            }


        });

        rotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    currentDrawable = (BitmapDrawable) profileImageView.getDrawable();
                    originalBitmap = currentDrawable.getBitmap();
                    int w = originalBitmap.getWidth();
                    int h = originalBitmap.getHeight();
                    Bitmap.Config conf = originalBitmap.getConfig();
                    // Same steps as the right turn with -90 degrees, so one right press followed
                    // by one left press restores the original orientation.
                    matrix.setRotate(-90, originalBitmap.getWidth(), originalBitmap.getHeight());
                    rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, matrix, true);
                    profileImageView.setImageBitmap(rotatedBitmap);
                } catch (Exception e) {
                    Log.d("ImageRotation", "Nothing to rotate: " + e.getMessage());
                }
            }


        });
        // These defaults mean a sex is always checked and both preference toggles start on; the
        // register handler relies on a checked radio button existing.
        femaleRadioButton.setChecked(true);
        errorMessageView.setText("");
        maleMatchPreferences.setChecked(true);
        femaleMatchPreferences.setChecked(true);
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                // Only verified users go on to the main screen
                if (FirebaseAuth.getInstance().getCurrentUser() != null && firebaseAuth.getCurrentUser().isEmailVerified()) {
                    // Finishing removes this screen from the back stack, so Back from the main
                    // screen does not return to registration.
                    Intent mainIntent = new Intent(RegistrationActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            }
        };

        termsAndConditionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in whatever app handles ACTION_VIEW for the address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy-host.example/page/privacy-policy"));
                startActivity(browserIntent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished here, so it stays on the back stack under the newly
                // started one.
                Intent intent = new Intent(RegistrationActivity.this, LogOrRegisterActivity.class);
                startActivity(intent);
            }
        });
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK limited to image types; the chosen item's URI comes back through
                // onActivityResult with request code 1.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);


            }
        });

        birthSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current date serves both as the picker's initial selection and, through
                // setMaxDate below, as the latest date that can be chosen, so future birth dates
                // are blocked.
                java.util.Calendar cal = java.util.Calendar.getInstance();
                int year = cal.get(java.util.Calendar.YEAR);
                int month = cal.get(java.util.Calendar.MONTH);
                int day = cal.get(java.util.Calendar.DAY_OF_MONTH);


                // dateSetListener is read when the button is clicked; it is assigned later in
                // onCreate, which finishes before any click can arrive, so it is set by then.
                DatePickerDialog dialog = new DatePickerDialog(RegistrationActivity.this,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        dateSetListener,
                        year, month, day);

                // A transparent window background is set on the Holo dialog theme used above.
                dialog.getWindow().setBackgroundDrawable(new
                        ColorDrawable(Color.TRANSPARENT));
                dialog.getDatePicker().setMaxDate(cal.getTimeInMillis());

                dialog.show();
            }
        });
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // DatePicker months are zero-based: March arrives as 2, is shown as 3, and
                // monthBorn keeps the one-based 3, while the Calendar below gets month - 1 back.
                month = month + 1;
                String date = day + "/" + month + "/" + year;
                birthSelectionButton.setText(date);

                // dateSet keeps the current time of day, so subtracting it from today yields whole
                // days with no partial-day remainder.
                Calendar dateSet = Calendar.getInstance();

                dateSet.set(Calendar.DAY_OF_MONTH, day);
                dateSet.set(Calendar.MONTH, month - 1);
                dateSet.set(Calendar.YEAR, year);
                dayBorn = day;
                yearBorn = year;
                monthBorn = month;
                Calendar today = java.util.Calendar.getInstance();
                // Age in whole years, approximated from the number of days
                long differenceInDays = (today.getTimeInMillis() - dateSet.getTimeInMillis()) / (24 * 60 * 60 * 1000);
                // Integer division by a 365-day year floors the result: 6,569 days gives 17 and
                // 6,570 days gives 18.
                age = differenceInDays / 365;
                Log.d("Years: ", String.valueOf(age));
                birthdaySet = true;
            }
        };

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // getCheckedRadioButtonId returns the chosen button's id; the defaults set in
                // onCreate keep one button checked.
                int seleId = sexRadioGroup.getCheckedRadioButtonId();
                RadioButton selectedButton = (RadioButton) findViewById(seleId);
                if (selectedButton.getText() == null) return;

                email = emailField.getText().toString();
                password = passwordField.getText().toString();
                repeatPassword = repeatPasswordField.getText().toString();
                name = nameField.getText().toString();
                // Clearing first means only the message of the first failing check below is shown.
                errorMessageView.setText("");
                // Checks run in a fixed order and each returns early, so a user fixes problems one
                // at a time in this sequence.
                if (name.isEmpty()) {
                    errorMessageView.setText(R.string.please_input_name);
                    return;
                }
                // A name of exactly two characters, such as "Al", is rejected; three or more pass.
                if (name.length() < 3) {
                    errorMessageView.setText(R.string.username_lenght);
                    return;
                }
                if (email.isEmpty()) {
                    errorMessageView.setText(R.string.please_input_email);
                    return;
                }
                // One message covers four rules: both entries present, identical, and at least 8
                // characters; "abc12345" typed twice passes, "abc1234" does not.
                if (password.isEmpty() || repeatPassword.isEmpty() || !password.equals(repeatPassword) || password.length() < 8) {
                    errorMessageView.setText(R.string.passwords_match_and_lenght);
                    return;
                }
                if (!birthdaySet) {
                    errorMessageView.setText(R.string.please_set_birthday);
                    return;
                }
                // Uses the age computed when the date was set, not recomputed at click time.
                if (age < 18) {
                    errorMessageView.setText(R.string.must_be_over_18);
                    return;
                }
                if (!agreeCheckBox.isChecked()) {
                    errorMessageView.setText(R.string.you_must_agree_terms);
                    return;
                }
                // The overlay is hidden again only on failure; on success it stays up behind the
                // verification dialog.
                loadingScreen.setVisibility(View.VISIBLE);
                // Passing the activity scopes the listener to it, so the callback is dropped if
                // the activity stops before the task completes.
                firebaseAuth.createUserWithEmailAndPassword(email, password)
                        .addOnCompleteListener(RegistrationActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                // Every failure shows the same existing-user message; the task's
                                // exception is not examined.
                                if (!task.isSuccessful()) {
                                    loadingScreen.setVisibility(View.GONE);
                                    errorMessageView.setText(R.string.user_already_exists);

                                } else {

                                    // A successful create leaves the new account signed in, so
                                    // getCurrentUser returns it here.
                                    userId = firebaseAuth.getCurrentUser().getUid();
                                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference()
                                            .child("Users").child(userId);
                                    // Keys containing slashes are paths relative to the user node:
                                    // updateChildren writes "age/age" to Users/<uid>/age/age in
                                    // the same single update as the flat keys.
                                    Map<String, Object> dataMap = new HashMap<>();

                                    dataMap.put("name", name);
                                    dataMap.put("sex", femaleRadioButton.isChecked() ? "Female" : "Male");
                                    dataMap.put("preferences/Male", maleMatchPreferences.isChecked() ? true : false);
                                    dataMap.put("preferences/Female", femaleMatchPreferences.isChecked() ? true : false);
                                    dataMap.put("UserId", userId);
                                    dataMap.put("profileImage1Url", "default");
                                    dataMap.put("profileImage2Url", "default");
                                    dataMap.put("job", "");
                                    dataMap.put("description", "");
                                    // Adds the user's own id under connections/no with an empty
                                    // value.
                                    dataMap.put("connections/no/" + userId, "");
                                    dataMap.put("age/age", age);
                                    dataMap.put("age/dayBorn", dayBorn);
                                    dataMap.put("age/yearBorn", yearBorn);
                                    dataMap.put("age/monthBorn", monthBorn);
                                    // New records start at location 0,0 with a 150 distance and an
                                    // 18 to 75 age range preference.
                                    dataMap.put("location/lat", 0);
                                    dataMap.put("preferences/distance", 150);
                                    dataMap.put("preferences/minAge", 18);
                                    dataMap.put("preferences/maxAge", 75);
                                    dataMap.put("location/long", 0);
                                    dataMap.put("profileImage0Url", "default");

                                    // The write is not awaited; the dialog below is shown whether
                                    // or not it has finished.
                                    reference.updateChildren(dataMap);

                                    // Without a picked picture, profileImage0Url keeps the
                                    // "default" value written above.
                                    if (selectedImageUri != null) {
                                        StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("profileImages").child(userId).child("pic0");
                                        // Reads the bitmap currently displayed rather than the
                                        // picked URI, so rotations made with the buttons are what
                                        // gets uploaded.
                                        Bitmap bitmap = ((BitmapDrawable) profileImageView.getDrawable()).getBitmap();
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        // JPEG quality 30 of 100 trades image detail for a smaller
                                        // upload.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                                        byte[] data = baos.toByteArray();
                                        UploadTask uploadTask = storageReference.putBytes(data);
                                        // An upload failure closes the screen; the account and
                                        // database record already exist at that point.
                                        uploadTask.addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                finish();
                                            }
                                        });
                                        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                            @Override
                                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                                // The download URL needs a second asynchronous
                                                // request after the upload succeeds.
                                                Task<Uri> urlTask = taskSnapshot.getStorage().getDownloadUrl();
                                                // Write the download URL of the uploaded image once it is available
                                                urlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                    @Override
                                                    public void onSuccess(Uri uri) {
                                                        String URL = String.valueOf(uri);
                                                        Log.d("The URL", URL);
                                                        Map<String, Object> imageURLmap = new HashMap<>();
                                                        imageURLmap.put("profileImage0Url", URL);
                                                        // Overwrites only the "default" placeholder key;
                                                        // updateChildren leaves the other fields written
                                                        // earlier untouched.
                                                        FirebaseDatabase.getInstance().getReference().child("Users").child(userId).updateChildren(imageURLmap);
                                                    }
                                                });
                                            }
                                        });
                                    }


                                    // The dialog opens as soon as the record write and any upload
                                    // have been started, without waiting for them.
                                    Dialog dialog = new Dialog(RegistrationActivity.this);
                                    dialog.setContentView(R.layout.verification_email_dialogue);
                                    TextView text = dialog.findViewById(R.id.text);
                                    text.setText("We have send you a verification email. Follow the link to activate your account. \n\n You will now be logged out.");
                                    // The dialog layout's resend button is relabelled and reused
                                    // as the log-out action.
                                    Button dialogButton = dialog.findViewById(R.id.resendemail);
                                    dialogButton.setText("Log Out");
                                    dialogButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The screen closes and firebaseAuth.signOut() runs only
                                            // when this task succeeds. Otherwise an error is
                                            // logged and the dialog stays open.
                                            firebaseAuth.getCurrentUser().sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        // Signing out after finishing may fire the
                                                        // auth-state listener, but with no current user it
                                                        // does not open MainActivity.
                                                        finish();
                                                        firebaseAuth.signOut();
                                                        Log.d("Verification email", "Verification email sent");
                                                    } else {
                                                        Log.e("Verification email", "Error sending email");
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    dialog.show();

                                }

                            }
                        });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls a newly added auth-state listener once with the current state, so an
        // already signed-in, verified user is forwarded as soon as the screen starts.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the listener here matches the add in onStart, so navigation is not triggered
        // while the screen is stopped.
        firebaseAuth.removeAuthStateListener(authStateListener);
    }
}
