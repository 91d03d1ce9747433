/*
 * Lets the signed-in user edit profile text, match preferences, up to three profile pictures and
 * their password, and log out or delete the account. onCreate binds the views and reads
 * subscription flags to decide whether to request an interstitial ad. If a Firebase user exists,
 * it points userRef at Users/<uid> and calls loadUserSettings, which fills the form from a single
 * read. Listeners and the picture dialog keep distance, minAge, maxAge, profileImageUrls and
 * selectedImageUris in fields. saveSettings writes those fields back, uploads newly chosen
 * pictures and then calls changePassword, whose result decides whether the screen closes. With no
 * signed-in user the activity opens LogOrRegisterActivity and finishes.
 */
package com.welridex.bonbon;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.facebook.login.LoginManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

public class SettingsActivity extends AppCompatActivity {
    private TextView versionText;
    /**
     * Firebase uid of the current user, set only when onCreate finds a signed-in user; it keys
     * Users/<uid>, DeletedUsers/<uid> and the Storage folder profileImages/<uid>.
     */
    private String userId;
    private FirebaseAuth auth;
    /**
     * Users/<uid>: read once by loadUserSettings and by the logout and delete listeners, updated
     * by saveSettings, and removed when the account is deleted.
     */
    private DatabaseReference userRef;
    private DatabaseReference deletedUsersRef;
    /**
     * Created in onCreate for every user, but an ad is requested only when hasVip and noAds are
     * both false; each place that shows it checks isLoaded first.
     */
    private InterstitialAd interstitialAd;
    /**
     * One upload_pic dialog serves all three picture slots; pickedImageIndex tells its buttons and
     * onActivityResult which slot it is working on.
     */
    private Dialog uploadDialog;
    private TextView minAgeText;
    private TextView maxAgeText;
    private ToggleButton maleMatchToggle;
    private ToggleButton femaleMatchToggle;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;

    private CrystalSeekbar distanceSeekbar;
    private CrystalRangeSeekbar ageRangeSeekbar;

    /**
     * One entry per picture slot, where "default" means the slot has no picture; loadUserSettings
     * fills entries from the record and the remove buttons set them back to "default".
     */
    private String[] profileImageUrls = {"default", "default", "default"};

    private RelativeLayout loadingScreen;
    private EditText nameField;
    private EditText descriptionField;
    private EditText jobField;
    private EditText oldPasswordField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private TextView errorMessage;
    private TextView distanceText;
    private TextView logOutText;
    private TextView deleteProfileText;
    /**
     * Three image views whose index matches the slot number in profileImage0Url to
     * profileImage2Url and the Storage names pic0 to pic2.
     */
    private ImageView[] profileImageViews;
    /**
     * Remove buttons indexed like profileImageViews; each is visible only while its slot shows a
     * stored or picked picture.
     */
    private Button[] removePicButtons;
    private Button uploadSaveButton;
    private Button uploadCancelButton;
    private Button backButton;
    private Button saveButton;
    /**
     * Created empty in onCreate; its layout is set each time delete is tapped, and onBackPressed
     * checks isShowing so Back closes it before anything else.
     */
    Dialog deleteDialog;
    private String description;
    private String job;
    /**
     * Request code for the gallery intent; onActivityResult handles only results that carry this
     * code.
     */
    private final int PICK_IMAGE = 1;
    /**
     * Default 150, raised to 1500 for VIP users in onCreate; the seekbar listener keeps it current
     * and saveSettings stores it as preferences/distance.
     */
    private int distance = 150;
    /**
     * Together with maxAge, defaults 18 and 75 that the range seekbar listener overwrites;
     * saveSettings stores both under preferences.
     */
    private int minAge = 18;
    private int maxAge = 75;
    /**
     * Slot 0 to 2 whose image was tapped last; it stays set while the upload dialog and the
     * gallery are open.
     */
    private int pickedImageIndex = 0;
    private Button rotateRightButton;
    private Button rotateLeftButton;
    private ImageView picUploadImage;
    /**
     * Working values for the rotate buttons; each tap reads the dialog's current bitmap into
     * uploadBitmap and leaves the rotated copy in rotatedBitmap.
     */
    private Bitmap uploadBitmap;
    private BitmapDrawable uploadDrawable;
    private Bitmap rotatedBitmap;
    private Matrix rotateMatrix;
    /**
     * A non-null entry marks a slot that has a new gallery pick, which saveSettings uploads;
     * removing or cancelling a pick sets the entry back to null.
     */
    private Uri[] selectedImageUris;
    private SharedPreferences preferences;
    /**
     * Read from the default SharedPreferences in onCreate; true widens the distance range and,
     * with noAds, decides whether ads are loaded and shown.
     */
    private Boolean hasVip = false;
    /**
     * Read from preferences and also forced to true when videoWatched is set.
     */
    public boolean noAds = false;
    public boolean videoWatched = false;

    /**
     * Private "localPreferences" file, opened only when ads are requested, to read the
     * personalised-ads choice.
     */
    public SharedPreferences localPreferences;

    /**
     * Read with a default of true, so an ad request is personalised unless the user stored false.
     */
    public boolean showPersonalizedAds = false;

    /**
     * Reads the user record once and copies its values into the form; both the success and cancel
     * callbacks hide the loading screen that onCreate showed.
     */
    private void loadUserSettings() {
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The form is filled only when this test passes and the record has at least one
                // child; otherwise the defaults stay on screen and only the loading screen is
                // hidden.
                if (dataSnapshot.a() && dataSnapshot.getChildrenCount() > 0) {
                    // Untyped map of the record's top-level values, used where a missing key
                    // should simply give null: description, job and the picture URLs.
                    Map<String, Object> userData = (Map<String, Object>) dataSnapshot.b();
                    //populate the settings UI
                    try {
                        // Stored numbers go through toString and Integer.parseInt, so 150 stored
                        // as a number or as the text "150" both give 150; a missing or non-numeric
                        // value throws and skips the rest of this try.
                        distanceSeekbar.setMinStartValue((Integer.parseInt(dataSnapshot.a("preferences").a("distance").b().toString()))).apply();
                        // The bounds 18 to 85 are set before the start values, so stored ages
                        // inside that range, such as 25 and 40, place the thumbs directly.
                        ageRangeSeekbar.setMinValue(18).setMaxValue(85).setMinStartValue(Integer.parseInt(dataSnapshot.a("preferences").a("minAge").b().toString())).setMaxStartValue(Integer.parseInt(dataSnapshot.a("preferences").a("maxAge").b().toString())).apply();
                        if (dataSnapshot.a("preferences").a("Male").b().toString() == "true") {
                            maleMatchToggle.setChecked(true);
                        } else {
                            maleMatchToggle.setChecked(false);
                        }
                        if (dataSnapshot.a("preferences").a("Female").b().toString() == "true") {
                            femaleMatchToggle.setChecked(true);
                        } else {
                            femaleMatchToggle.setChecked(false);
                        }
                        if (userData.get("description") != null) {
                            description = userData.get("description").toString();
                            descriptionField.setText(description);
                        }
                        // Any stored value other than "Male" selects the female radio button.
                        if (dataSnapshot.a("sex").b().toString().equals("Male")) {
                            maleRadio.setChecked(true);
                        } else {
                            femaleRadio.setChecked(true);
                        }

                        if (userData.get("job") != null) {
                            job = userData.get("job").toString();
                            jobField.setText(job);
                        }

                    } catch (Exception e) {
                        Log.e("SettingsError", e.getMessage());
                    }

                    // Each slot has its own try so one bad slot does not stop the others; the key
                    // is built from the index, so i = 1 reads "profileImage1Url". A slot with no
                    // key keeps its "default" entry and the view it had.
                    for (int i = 0; i < 3; i++) {
                        try {
                            // Clears any pending Glide load on this view so an earlier request
                            // cannot replace the image chosen below.
                            Glide.clear(profileImageViews[i]);
                            if (userData.get("profileImage" + i + "Url") != null) {
                                profileImageUrls[i] = userData.get("profileImage" + i + "Url").toString();
                                switch (profileImageUrls[i]) {
                                    case "default":
                                        // "default" shows the add_image placeholder with no remove
                                        // button; any other value is loaded as an image URL and
                                        // the remove button is shown.
                                        Glide.with(SettingsActivity.this.getApplication()).load(R.mipmap.add_image).into(profileImageViews[i]);
                                        removePicButtons[i].setVisibility(View.GONE);
                                        break;
                                    default:
                                        Glide.with(SettingsActivity.this.getApplication()).load(profileImageUrls[i]).into(profileImageViews[i]);
                                        removePicButtons[i].setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                // Runs after every successful read, whether or not the record had data, so the
                // screen never stays blocked after a read returns.
                loadingScreen.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read also hides the loading screen and leaves the form at its
                // defaults.
                loadingScreen.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Collects the form into one multi-path update, starts an upload for each slot with a new
     * pick, then calls changePassword. The loading screen stays up until changePassword hides it
     * on an error or the activity finishes.
     */
    private void saveSettings() {

        loadingScreen.setVisibility(View.VISIBLE);
        description = descriptionField.getText().toString();
        job = jobField.getText().toString();
        //Save settings here
        Map<String, Object> userValues = new HashMap<>();
        userValues.put("preferences/Male", maleMatchToggle.isChecked() ? true : false);
        userValues.put("preferences/Female", femaleMatchToggle.isChecked() ? true : false);
        userValues.put("sex", femaleRadio.isChecked() ? "Female" : "Male");
        userValues.put("description", description);
        userValues.put("job", job);
        // Only slots marked "default" are written here; slots holding a URL stay as stored, and
        // newly picked pictures get their URL from the upload callbacks below.
        if (profileImageUrls[0] == "default") {
            userValues.put("profileImage0Url", "default");
        }
        if (profileImageUrls[1] == "default") {
            userValues.put("profileImage1Url", "default");
        }
        if (profileImageUrls[2] == "default") {
            userValues.put("profileImage2Url", "default");
        }
        userValues.put("preferences/distance", distance);
        userValues.put("preferences/minAge", minAge);
        userValues.put("preferences/maxAge", maxAge);
        // The update is not awaited; the uploads and changePassword below start at once.
        userRef.updateChildren(userValues);

        // Uploads the bitmap now shown in slot 0, which already includes any rotation chosen in
        // the dialog, rather than the file at the picked Uri. It is JPEG-compressed at quality 30
        // to profileImages/<uid>/pic0, replacing an earlier upload there.
        if (selectedImageUris[0] != null) {
            StorageReference imageRef = FirebaseStorage.getInstance().getReference().child("profileImages").child(userId).child("pic" + 0);
            Bitmap bitmap = ((BitmapDrawable) profileImageViews[0].getDrawable()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            byte[] data = baos.toByteArray();
            UploadTask uploadTask = imageRef.putBytes(data);
            // A failed upload closes the activity, even if changePassword left it open to show an
            // error.
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    finish();
                }
            });
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The download URL comes from a second async task and is written to
                    // profileImage0Url only when that task succeeds; this can happen after the
                    // activity has finished.
                    Task<Uri> downloadUrl = taskSnapshot.getStorage().getDownloadUrl();
                    // write the download URL once it is available
                    downloadUrl.addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            String userURL = String.valueOf(uri);
                            Log.d("The URL", userURL);
                            Map<String, Object> userValues = new HashMap<>();
                            userValues.put("profileImage0Url", userURL);
                            userRef.updateChildren(userValues);
                        }
                    });

                }
            });
        }


        // Same steps as slot 0 for slot 1, stored as pic1 and written to profileImage1Url.
        if (selectedImageUris[1] != null) {
            StorageReference imageRef = FirebaseStorage.getInstance().getReference().child("profileImages").child(userId).child("pic" + 1);
            Bitmap bitmap = ((BitmapDrawable) profileImageViews[1].getDrawable()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            byte[] data = baos.toByteArray();
            UploadTask uploadTask = imageRef.putBytes(data);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    finish();
                }
            });
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Task<Uri> downloadUrl = taskSnapshot.getStorage().getDownloadUrl();
                    // write the download URL once it is available
                    downloadUrl.addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            String userURL = String.valueOf(uri);
                            Log.d("The URL", userURL);
                            Map<String, Object> userValues = new HashMap<>();
                            userValues.put("profileImage1Url", userURL);
                            userRef.updateChildren(userValues);
                        }
                    });

                }
            });
        }

        // Same steps as slot 0 for slot 2, stored as pic2 and written to profileImage2Url.
        if (selectedImageUris[2] != null) {
            StorageReference imageRef = FirebaseStorage.getInstance().getReference().child("profileImages").child(userId).child("pic" + 2);
            Bitmap bitmap = ((BitmapDrawable) profileImageViews[2].getDrawable()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            byte[] data = baos.toByteArray();
            UploadTask uploadTask = imageRef.putBytes(data);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    finish();
                }
            });
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Task<Uri> downloadUrl = taskSnapshot.getStorage().getDownloadUrl();
                    // write the download URL once it is available
                    downloadUrl.addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            String userURL = String.valueOf(uri);
                            Log.d("The URL", userURL);
                            Map<String, Object> userValues = new HashMap<>();
                            userValues.put("profileImage2Url", userURL);
                            userRef.updateChildren(userValues);
                        }
                    });

                }
            });

        }

        // changePassword runs without waiting for the uploads, so with both password fields empty
        // the activity can finish while uploads and URL writes are still running.
        changePassword();

        // When this check passes, a loaded interstitial is shown; an ad that has not loaded yet is
        // only logged, and saving goes on either way.
        if (!hasVip || !noAds) {
            if (interstitialAd.isLoaded() == true) {
                interstitialAd.show();
            } else {
                Log.d("TAGinterstitial", "The interstitial wasn't loaded yet.");
            }
        }


    }
    /**
     * Ends the save flow. Both new-password fields empty means no change, and the activity
     * finishes. Otherwise the new and repeated passwords must match, have at least 8 characters,
     * differ from the old one, and the old one must be filled in. The user is then
     * re-authenticated and the password updated, finishing only on success. Each error path hides
     * the loading screen and shows a message, so the user can correct the fields and save again.
     */
    public void changePassword() {
        // Only both fields empty counts as no change; filling just one of them falls through to
        // the mismatch error below.
        if (passwordField.getText().toString().length() == 0 && repeatPasswordField.getText().toString().length() == 0) {
            finish();
        } else if (passwordField.getText().toString().equals(repeatPasswordField.getText().toString()) && passwordField.getText().toString().length() >= 8) {
            if (oldPasswordField.getText().toString().equals(passwordField.getText().toString())) {
                loadingScreen.setVisibility(View.GONE);
                errorMessage.setText(getResources().getString(R.string.old_new_passwords_error));
            } else {
                errorMessage.setText("");

                if (oldPasswordField.getText().length() == 0) {
                    loadingScreen.setVisibility(View.GONE);
                    errorMessage.setText(getResources().getString(R.string.provide_old_password));
                } else {
                    // Firebase requires a recent sign-in before updatePassword, so a credential is
                    // built from the account email and the typed old password and checked first.
                    AuthCredential authCredential = EmailAuthProvider.getCredential(auth.getCurrentUser().getEmail().toString(), oldPasswordField.getText().toString());
                    auth.getCurrentUser().reauthenticate(authCredential)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // The password is updated only after re-authentication
                                    // succeeds; a wrong old password ends in the authentication
                                    // error message instead.
                                    if (task.isSuccessful()) {
                                        auth.getCurrentUser().updatePassword(passwordField.getText().toString())
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(Task<Void> task) {
                                                        if (task.isSuccessful()) {
                                                            finish();
                                                        } else {
                                                            loadingScreen.setVisibility(View.GONE);
                                                            errorMessage.setText(getResources().getString(R.string.error_updating_password));
                                                        }

                                                    }
                                                });
                                    } else {
                                        loadingScreen.setVisibility(View.GONE);
                                        errorMessage.setText(getResources().getString(R.string.error_authenticating_check_pass));

                                    }
                                }
                            });
                }
            }
        } else {
            // Reached when the new passwords differ or are shorter than 8 characters.
            loadingScreen.setVisibility(View.GONE);
            errorMessage.setText(getResources().getString(R.string.passwords_match_and_lenght));
        }

    }

    /**
     * Handles the gallery result for the slot in pickedImageIndex: the Uri is stored, shown in the
     * upload dialog and the rotate buttons appear. A cancelled pick leaves everything unchanged,
     * and the slot's own view changes only when the dialog's save button is pressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE) {

            if (resultCode == RESULT_OK) {
                if (pickedImageIndex == 0) {
                    Uri imageUri = data.getData();
                    selectedImageUris[0] = imageUri;
                    picUploadImage.setImageURI(imageUri);
                    rotateLeftButton.setVisibility(View.VISIBLE);
                    rotateRightButton.setVisibility(View.VISIBLE);
                }
                if (pickedImageIndex == 1) {
                    Uri imageUri = data.getData();
                    selectedImageUris[1] = imageUri;
                    picUploadImage.setImageURI(imageUri);
                    rotateLeftButton.setVisibility(View.VISIBLE);
                    rotateRightButton.setVisibility(View.VISIBLE);
                }
                if (pickedImageIndex == 2) {
                    Uri imageUri = data.getData();
                    selectedImageUris[2] = imageUri;
                    picUploadImage.setImageURI(imageUri);
                    rotateLeftButton.setVisibility(View.VISIBLE);
                    rotateRightButton.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Back first closes an open delete dialog; otherwise the activity finishes, showing a loaded
     * interstitial first only when the "From" extra is "main". The loading screen is hidden in
     * every case.
     */
    @Override
    public void onBackPressed() {
        loadingScreen.setVisibility(View.GONE);
        if (deleteDialog.isShowing()) {
            deleteDialog.cancel();
        } else {
            // The extra is lowercased before comparing, so "Main" and "MAIN" also count as coming
            // from main.
            if (getIntent().getStringExtra("From").toLowerCase().equals("main")) {
                if (!hasVip || !noAds) {
                    if (interstitialAd.isLoaded() == true) {
                        interstitialAd.show();
                    } else {
                        Log.d("TAGinterstitial", "The interstitial wasn't loaded yet.");
                    }
                }
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // The array is created before the views are looked up; its three entries are filled
        // further down.
        removePicButtons = new Button[3];


        distanceSeekbar = (CrystalSeekbar) findViewById(R.id.seekBarDistance);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        hasVip = preferences.getBoolean("hasVip", false);
        // VIP users get a default distance of 1500 and a seekbar range of 2 to 1500;
        // loadUserSettings later moves the thumb to the stored value.
        if (hasVip) {
            distance = 1500;
            distanceSeekbar.setMinValue(2f).setMaxValue(1500f);
        }
        noAds = preferences.getBoolean("noAds", false);
        // Created for every user so the later show sites always have an object; only the branch
        // below requests an ad.
        interstitialAd = new InterstitialAd(this);
        videoWatched = preferences.getBoolean("videoWatched", false);
        // A watched video counts the same as noAds for the rest of this activity.
        if (videoWatched == true) {
            noAds = true;
        }
        if (!hasVip && noAds == false) { //user does not pay
            Log.d("SubscriptionStatus", "No Subscription");

            //Get personalized presentation variable from local
            localPreferences = getSharedPreferences("localPreferences", MODE_PRIVATE);
            showPersonalizedAds = localPreferences.getBoolean("showPersonalizedAds", true);

            // Both branches use the same ad unit; the second adds the "npa" = "1" extra through
            // AdMobAdapter, which asks AdMob for non-personalised ads.
            if(showPersonalizedAds) {
                interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest);
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                interstitialAd.loadAd(adRequest);

            }
        } else {
            Log.d("SubscriptionStatus", "Has Subscription");
        }

        nameField = (EditText) findViewById(R.id.name);
        descriptionField = (EditText) findViewById(R.id.description);
        jobField = (EditText) findViewById(R.id.job);
        distanceText = (TextView) findViewById(R.id.distanceText);
        maleRadio = (RadioButton) findViewById(R.id.male);
        femaleRadio = (RadioButton) findViewById(R.id.female);

        profileImageViews = new ImageView[3];
        profileImageViews[0] = (ImageView) findViewById(R.id.profileImage0);
        profileImageViews[1] = (ImageView) findViewById(R.id.profileImage1);
        profileImageViews[2] = (ImageView) findViewById(R.id.profileImage2);

        deleteProfileText = (TextView) findViewById(R.id.deleteProfile);

        removePicButtons[0] = (Button) findViewById(R.id.removePic0Button);
        removePicButtons[1] = (Button) findViewById(R.id.removePic1Button);
        removePicButtons[2] = (Button) findViewById(R.id.removePic2Button);

        backButton = (Button) findViewById(R.id.backButton);
        saveButton = (Button) findViewById(R.id.saveButton);

        errorMessage = (TextView) findViewById(R.id.errorMessage);
        errorMessage.setText("");

        loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
        ageRangeSeekbar = (CrystalRangeSeekbar) findViewById(R.id.ageRange);
        oldPasswordField = (EditText) findViewById(R.id.oldpassword);
        passwordField = (EditText) findViewById(R.id.password);
        repeatPasswordField = (EditText) findViewById(R.id.repeatPasswordField);
        maleMatchToggle = (ToggleButton) findViewById(R.id.maleMatchPreferences);
        femaleMatchToggle = (ToggleButton) findViewById(R.id.femaleMatchPreferences);
        // Stays visible until loadUserSettings' read returns, or until the no-user branch at the
        // end finishes the activity.
        loadingScreen.setVisibility(View.VISIBLE);

        minAgeText = (TextView) findViewById(R.id.minAgeText);
        maxAgeText = (TextView) findViewById(R.id.maxAgeText);
        versionText = (TextView) findViewById(R.id.version_num);
        // Shows "V" followed by the package's versionName; if the package cannot be found, the
        // stack trace is printed and the text keeps its layout default.
        try {
            PackageInfo pInfo = SettingsActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionText.setText("V" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Three null entries: no slot has a new pick until onActivityResult stores one.
        selectedImageUris = new Uri[3];
        logOutText = (TextView) findViewById(R.id.logOutText);
        deleteDialog = new Dialog(this);
        uploadDialog = new Dialog(this);
        // The dialog's buttons and preview are looked up inside the dialog, since they are not
        // part of the activity layout.
        uploadDialog.setContentView(R.layout.upload_pic);
        uploadDialog.setTitle(getResources().getString(R.string.upload_pic_title));
        rotateRightButton = (Button) uploadDialog.findViewById(R.id.rotateRight);
        rotateLeftButton = (Button) uploadDialog.findViewById(R.id.rotateLeft);
        picUploadImage = (ImageView) uploadDialog.findViewById(R.id.picUploadImage);
        uploadSaveButton = (Button) uploadDialog.findViewById(R.id.saveButton);
        uploadCancelButton = (Button) uploadDialog.findViewById(R.id.cancel);
        uploadCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pick that is cancelled is not saved, unless the slot already shows an earlier pick.
                if (!(profileImageViews[pickedImageIndex].getDrawable() instanceof BitmapDrawable)) {
                    selectedImageUris[pickedImageIndex] = null;
                }
                // Closing the dialog leaves the slot's view as it was; only the save button copies
                // the preview into it.
                uploadDialog.cancel();
            }
        });

        // Shared by both rotate buttons; setRotate resets the matrix on each tap, so turns do not
        // add up in the matrix, only in the image that each tap replaces.
        rotateMatrix = new Matrix();

        // Turns the dialog's current picture 90 degrees clockwise and puts the copy back, so taps
        // add up: four taps return to the start. createBitmap fits the output to the rotated
        // bounds, so a 640x480 bitmap becomes 480x640. A drawable that is not a bitmap is only
        // logged.
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    uploadDrawable = (BitmapDrawable) picUploadImage.getDrawable();
                    uploadBitmap = uploadDrawable.getBitmap();
                    int width = uploadBitmap.getWidth();
                    int hight = uploadBitmap.getHeight();
                    uploadBitmap.getConfig();
                    rotateMatrix.setRotate((float) 90, (float) uploadBitmap.getWidth(), (float) uploadBitmap.getHeight());
                    rotatedBitmap = Bitmap.createBitmap(uploadBitmap, 0, 0, width, hight, rotateMatrix, true);
                    picUploadImage.setImageBitmap(rotatedBitmap);
                } catch (Exception e) {
                    Log.d("Rotation", "Nothing to rotate");
                }
            }
        });
        // Same as rotate right but -90 degrees, so one left tap after one right tap returns to the
        // original orientation.
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    uploadDrawable = (BitmapDrawable) picUploadImage.getDrawable();
                    uploadBitmap = uploadDrawable.getBitmap();
                    int width = uploadBitmap.getWidth();
                    int hight = uploadBitmap.getHeight();
                    uploadBitmap.getConfig();
                    rotateMatrix.setRotate((float) -90, (float) uploadBitmap.getWidth(), (float) uploadBitmap.getHeight());
                    rotatedBitmap = Bitmap.createBitmap(uploadBitmap, 0, 0, width, hight, rotateMatrix, true);
                    picUploadImage.setImageBitmap(rotatedBitmap);
                } catch (Exception e) {
                    Log.d("Rotation", "Nothing to rotate");
                }
            }
        });
        // Copies the dialog's current drawable, rotation included, into the chosen slot;
        // saveSettings later uploads from that view. The slot's stored Uri and remove-button
        // visibility are not changed here.
        uploadSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pickedImageIndex == 0) {
                    profileImageViews[0].setImageDrawable(picUploadImage.getDrawable());
                    uploadDialog.cancel();
                }
                if (pickedImageIndex == 1) {
                    profileImageViews[1].setImageDrawable(picUploadImage.getDrawable());
                    uploadDialog.cancel();
                }
                if (pickedImageIndex == 2) {
                    profileImageViews[2].setImageDrawable(picUploadImage.getDrawable());
                    uploadDialog.cancel();
                }
            }
        });
        // Signs out of Firebase, starts the Facebook clean-up read and opens LogOrRegisterActivity
        // without waiting for that read.
        logOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingScreen.setVisibility(View.VISIBLE);

                FirebaseAuth.getInstance().signOut();

                // The record read that may revoke Facebook permissions runs on its own. The intent
                // below starts LogOrRegisterActivity without waiting for it. Revoking happens only
                // when the record has a "facebook" child and AccessToken.getCurrentAccessToken() is non-null.
                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild("facebook")) {
                            if (AccessToken.getCurrentAccessToken() == null) {
                                return;
                            } else {
                                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                                        .Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse graphResponse) {
                                        // The Facebook SDK logout runs only after the permission
                                        // DELETE request completes, whatever response it returns.
                                        LoginManager.getInstance().logOut();
                                    }
                                }).executeAsync();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // finish() removes this screen so Back from the login screen does not return to
                // it.
                Intent intent = new Intent(SettingsActivity.this, LogOrRegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });


        // All setup below needs the signed-in user's uid; without one the else branch leaves the
        // screen.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            auth = FirebaseAuth.getInstance();

            //create reference to user
            userId = auth.getCurrentUser().getUid();
            userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
            deletedUsersRef = FirebaseDatabase.getInstance().getReference().child("DeletedUsers");

            // The read runs asynchronously and its callback comes on the main thread after
            // onCreate returns, so the listeners set below are in place before the form is filled.
            loadUserSettings();

            // Keeps distance in step with the thumb and shows the value with a unit, so 150 shows
            // "150 km".
            distanceSeekbar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
                @Override
                public void valueChanged(Number value) {

                    distance = value.intValue();
                    distanceText.setText(value + " km");

                }
            });

            // Keeps minAge and maxAge in step with the two thumbs and shows each in its own text
            // view; saveSettings reads these fields, not the seekbar.
            ageRangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
                @Override
                public void valueChanged(Number minValue, Number maxValue) {
                    minAge = minValue.intValue();
                    maxAge = maxValue.intValue();
                    minAgeText.setText(String.valueOf(minAge));
                    maxAgeText.setText(String.valueOf(maxAge));
                }
            });

            // Tapping the preview opens the gallery; the result reaches onActivityResult while
            // pickedImageIndex still names the slot that opened the dialog.
            picUploadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent gallery = new Intent(Intent.ACTION_PICK);
                    gallery.setType("image/*");
                    startActivityForResult(gallery, PICK_IMAGE);
                }
            });
            // Each slot tap records the slot, resets the preview to the add_image placeholder and
            // opens the shared dialog; slots 1 and 2 also clear any pending Glide load on the
            // preview first.
            profileImageViews[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickedImageIndex = 0;
                    Glide.with(SettingsActivity.this.getApplication()).load(R.mipmap.add_image).into(picUploadImage);
                    uploadDialog.show();
                }
            });
            profileImageViews[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickedImageIndex = 1;
                    Glide.clear(picUploadImage);
                    Glide.with(SettingsActivity.this.getApplication()).load(R.mipmap.add_image).into(picUploadImage);
                    uploadDialog.show();
                }
            });
            profileImageViews[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickedImageIndex = 2;
                    Glide.clear(picUploadImage);
                    Glide.with(SettingsActivity.this.getApplication()).load(R.mipmap.add_image).into(picUploadImage);
                    uploadDialog.show();
                }
            });


            // Both branches of the "From" check run the same ad step and then finish the activity.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getIntent().getStringExtra("From").toLowerCase().equals("main")) {
                        if (!hasVip || !noAds) {
                            if (interstitialAd.isLoaded() == false) {
                                Log.d("TAGinterstitial", "The interstitial wasn't loaded yet.");
                            } else {
                                interstitialAd.show();
                            }
                        }
                    } else {
                        if (!hasVip || !noAds) {
                            if (interstitialAd.isLoaded() == false) {
                                Log.d("TAGinterstitial", "The interstitial wasn't loaded yet.");
                            } else {
                                interstitialAd.show();
                            }
                        }
                    }
                    finish();
                }
            });

            // Clears any earlier error so only messages from this save attempt are shown.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorMessage.setText("");
                    saveSettings();

                }
            });
            // Removing resets the view, drops a pending pick and marks the slot "default". Nothing is written until
            // saveSettings.
            removePicButtons[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Glide.clear(profileImageViews[0]);
                    Glide.with(SettingsActivity.this.getApplication()).load(R.mipmap.add_image).into(profileImageViews[0]);
                    removePicButtons[0].setVisibility(View.GONE);
                    profileImageUrls[0] = "default";
                    selectedImageUris[0] = null;

                }
            });
            removePicButtons[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Glide.clear(profileImageViews[1]);
                    Glide.with(SettingsActivity.this.getApplication()).load(R.mipmap.add_image).into(profileImageViews[1]);
                    removePicButtons[1].setVisibility(View.GONE);
                    profileImageUrls[1] = "default";
                    selectedImageUris[1] = null;

                }
            });
            removePicButtons[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Glide.clear(profileImageViews[2]);
                    Glide.with(SettingsActivity.this.getApplication()).load(R.mipmap.add_image).into(profileImageViews[2]);
                    removePicButtons[2].setVisibility(View.GONE);
                    profileImageUrls[2] = "default";
                    selectedImageUris[2] = null;

                }
            });


            // Shows the confirmation dialog with the loading screen behind it; cancel hides both
            // again, and the delete button starts the deletion steps.
            deleteProfileText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadingScreen.setVisibility(View.VISIBLE);
                    deleteDialog.setTitle("Internet off!");
                    deleteDialog.setContentView(R.layout.delete_profile);
                    deleteDialog.setCancelable(true);
                    deleteDialog.show();
                    Button cancelButton = (Button) deleteDialog.findViewById(R.id.cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteDialog.cancel();
                            loadingScreen.setVisibility(View.GONE);
                        }
                    });
                    Button deleteButton = (Button) deleteDialog.findViewById(R.id.deleteProfileButton);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletion order: try to delete the user's stored pictures, mark userId
                            // under DeletedUsers, revoke Facebook permissions from the record
                            // read, then run the userRef and auth calls. The process exits only if
                            // the final auth task succeeds; otherwise the screen stays open with
                            // the loading screen hidden.
                            deleteDialog.cancel();
                            // The names under this root match the paths saveSettings uploads to,
                            // profileImages/<uid>/pic0 to pic2.
                            StorageReference rootRef = FirebaseStorage.getInstance().getReference().child("profileImages");
                            try {
                                // A folder cannot be deleted, so each slot's picture is deleted
                                // on its own. A slot without one fails and the other deletion
                                // steps still run.
                                for (int i = 0; i < 3; i++) {
                                    rootRef.child(userId).child("pic" + i).delete();
                                }
                            } catch (Exception e) {
                                Log.d("Does not exist", "The folder does not exist");
                            }
                            // Writes "Deleted" under DeletedUsers/<uid>; like the deletions above
                            // it is not awaited.
                            deletedUsersRef.child(userId).setValue("Deleted");
                            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.hasChild("facebook")) {
                                        if (AccessToken.getCurrentAccessToken() == null) {
                                            return;
                                        } else {
                                            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                                                    .Callback() {
                                                @Override
                                                public void onCompleted(GraphResponse graphResponse) {
                                                    // As in logout, the Facebook SDK logout waits for
                                                    // the permission DELETE request to complete.
                                                    LoginManager.getInstance().logOut();
                                                }
                                            }).executeAsync();
                                        }
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                            // Removes the whole Users/<uid> record; the call is not awaited before
                            // the account deletion below starts.
                            userRef.removeValue();

                            // Deletes the Firebase account; on success System.exit(0) ends the
                            // whole process, and on failure a toast is shown with the loading
                            // screen hidden, while the storage and database requests above have
                            // already been sent.
                            auth.getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        System.exit(0);
                                    } else {
                                        loadingScreen.setVisibility(View.GONE);
                                        Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_later), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // With no signed-in user the login screen opens, an error toast is shown and this
            // activity finishes before any listener is set.
            startActivity(new Intent(this, LogOrRegisterActivity.class));
            Toast.makeText(this, getResources().getString(R.string.error_getting_user), Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
