/*
 * Runs the main swipe screen of a dating app: it reads the signed-in user's record from Firebase
 * Realtime Database, then fills a card stack with other users who pass the distance, age, sex and
 * not-yet-swiped filters. A left or right swipe writes the current user's id under the swiped
 * user's "connections/no" or "connections/yes". A right swipe also checks whether the liked user
 * had already liked back, and if so writes a shared chat id and shows a match dialog. The profiles
 * list is shared by the adapter, the fling listener and the loader. Like counts, VIP, ad and
 * location state live in default SharedPreferences, are updated by BillingProcessor callbacks, and
 * are reset once per day through loadUserData and resetDaily. In onCreate, the user's preferences,
 * loadUserData and loadCards run as asynchronous database reads, and onResume restarts the
 * activity when the calendar day changes.
 */
package com.welridex.bonbon;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.welridex.bonbon.Matches.MatchesActivity;
import com.welridex.bonbon.Other.CheckForInternet;
import com.welridex.bonbon.Other.DetailsView;
import com.welridex.bonbon.Other.OtherFeatures;
import com.welridex.bonbon.Other.VipPagerAdapter;
import com.welridex.bonbon.Cards.Profile;
import com.welridex.bonbon.Cards.ProfileAdapter;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;
import android.support.v4.app.ActivityCompat;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.tasks.OnCompleteListener;

/**
 * Also acts as the BillingProcessor handler, so the library calls back into onBillingInitialized,
 * onProductPurchased, onBillingError and onPurchaseHistoryRestored on this instance.
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private FirebaseAuth firebaseAuth;
    private String currentUserId;
    private DatabaseReference currentUserReference, usersReference;
    private ChildEventListener cardsListener;
    private AdView adView;
    /**
     * Assigned only inside the ad branch of onCreate, just before checkIfEurope, which is the only
     * method here that reads it.
     */
    public SharedPreferences localPrefs;
    private ViewPager vipPager;
    private VipPagerAdapter vipPagerAdapter;
    /**
     * Starts false and is set in onCreate from the "showPersonalizedAds" flag, which defaults to
     * true; the consent dialog in checkIfEurope can change it later.
     */
    public boolean personalizedAds = false;
    /**
     * genderPreference is one of "Female", "Male" or "Both" and picks the filter branch in
     * loadCards; it keeps "Female" until the preferences snapshot replaces it.
     */
    private String genderPreference = "Female", userSex, matchImageUrl, myImageUrl, seekingSex;
    /**
     * Kilometres; loadCards compares it against the metre distance divided by 1000.
     */
    private int maxDistance = 150;
    /**
     * Inclusive bounds on another user's stored "age/age" value; the preferences snapshot replaces
     * these defaults.
     */
    int minAge = 18, maxAge = 75;
    private TextView infoText, editPrefsText;
    private ImageView choiceImage, subscriptionStatusImage, appFeaturesImage;
    private Dialog rateDialog, locationDialog, internetDialog, vipDialog;
    /**
     * currentLat stays 0 until onResume gets a fused last-known location; checkLocationEnabled
     * shows its dialog only while it is still 0.
     */
    private double currentLat = 0,currentLng = 0;
    private SharedPreferences defaultPrefs;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Backing list for cardAdapter; index 0 is the top card, so removals and the item-click
     * handler work on index 0.
     */
    List<Profile> profiles;
    protected LocationManager locationManager;
    protected LocationListener locationListener;
    /**
     * Reused Location objects: myLocation holds this user's position, and otherLocation is
     * overwritten for each candidate in loadCards before distanceTo.
     */
    Location myLocation, otherLocation;
    BillingProcessor billingProcessor;
    /**
     * Request code for the place picker, checked in onActivityResult before reading the picked
     * place.
     */
    int placePickerRequestCode = 1;
    private SwipeFlingAdapterView cardStack;
    private RelativeLayout loadingScreen, matchOverlay;
    private ProfileAdapter cardAdapter;
    /**
     * Stays "Male" unless the user record says "Female"; checkForMatch uses it to pick a
     * placeholder for this user's own picture.
     */
    private String ownSex = "Male";
    public boolean noAds, videoWatched;
    /**
     * Boxed Boolean read from prefs; it bypasses the daily like limit and shows the location
     * picker button.
     */
    private Boolean hasVip = false;
    private Button likeButton, dislikeButton, selectLocationButton, locationSelectButton;
    SharedPreferences countPrefs;
    /**
     * Displayed on the VIP buttons until onBillingInitialized replaces them with store prices; if
     * that lookup fails, these values remain.
     */
    private String vipOneMonthPrice = "$5.49", vipThreeMonthsPrice = "$10.99", vipSixMonthsPrice = "$16.99";
    /**
     * Restored from prefs only for VIP users; when true, loadCards measures distance from the
     * manual point instead of the device location.
     */
    private boolean locationManuallyChanged = false;
    private double manualLat = 0.0, manualLng = 0.0;
    /**
     * A non-VIP user can like maxDailyLikes cards per day. onProductPurchased raises the limits to
     * 500 likes and 300 cards, and resetDaily restores 40 and 200.
     */
    private int dailyLikes = 0, maxDailyLikes = 40, maxCards = 200;
    /**
     * Counts cards added since the last daily reset and is only written to the log.
     */
    private int checkedCount = 0;

    /**
     * Builds the UI, restores like, VIP and ad state from prefs, and loads an ad when there is no
     * subscription. With a signed-in user, it wires the card stack, buttons and dialogs and starts
     * the database reads. With no user, it shows an error toast and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.change_view_left_anim, R.anim.change_view_right_anim);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        infoText = (TextView) findViewById(R.id.backgroundInfoText);
        editPrefsText = (TextView) findViewById(R.id.edit_prefs_text);
        // Opens settings with "From" set to "main", the same extra that goToSettings sends.
        editPrefsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.putExtra("From", "main");
                startActivity(intent);
            }
        });

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        matchOverlay = (RelativeLayout) findViewById(R.id.matchBack);
        vipPagerAdapter = new VipPagerAdapter(this);

        // Passing this as the handler routes the billing callbacks back into this activity.
        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        // noAds ends up true if the stored noAds flag is set, if a video was watched today, or if
        // VIP is stored; resetDaily clears videoWatched each new day.
        noAds = defaultPrefs.getBoolean("noAds", false);
        hasVip = defaultPrefs.getBoolean("hasVip", false);
        videoWatched = defaultPrefs.getBoolean("videoWatched", false);
        if (videoWatched) {
            noAds = true;
        }
        // Non-VIP users keep locationManuallyChanged false and the coordinates at 0, so their
        // cards are always measured from the device location.
        if (hasVip) {
            locationManuallyChanged = defaultPrefs.getBoolean("locationManuallyChanged", false);
            manualLat = defaultPrefs.getFloat("locationManuallyChangedLat", 0.0F);
            manualLng = defaultPrefs.getFloat("locationManuallyChangedLong", 0.0F);
            Log.d("locationManuallyChanged", String.valueOf(locationManuallyChanged));
        }

        likeButton = (Button) findViewById(R.id.likebutton);
        dislikeButton = (Button) findViewById(R.id.dislikebutton);
        // The like count persists across restarts; for example, a stored 40 with the limit of 40
        // shows the out-of-likes icon at once.
        dailyLikes = defaultPrefs.getInt("dailyLikes", 0);
        if (dailyLikes >= maxDailyLikes) {
            likeButton.setBackgroundResource(R.mipmap.outoflikes);
        }

        locationSelectButton = (Button) findViewById(R.id.locationSelectButton);
        locationSelectButton.setOnClickListener(locationSelectListener);

        // An empty provider name is used because only the coordinates of these Location objects
        // are set and read.
        myLocation = new Location("");
        locationDialog = new Dialog(this);
        subscriptionStatusImage = (ImageView) findViewById(R.id.subscriptionStatus);
        // Refreshes the library's purchase cache; hasVip just below still comes from prefs, and
        // resetDaily later checks the real subscriptions.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        // For VIP, the stored flags are rewritten and the location button is shown. Otherwise, the
        // subscription icon opens the VIP dialog.
        if (hasVip) {
            noAds = true;
            hasVip = true;
            videoWatched = true;
            subscriptionStatusImage.setImageResource(R.mipmap.sub_vip);
            defaultPrefs.edit().putBoolean("hasVip", true).commit();
            defaultPrefs.edit().putBoolean("noAds", true).commit();
            Log.d("VIP", "Vip status it true");
            locationSelectButton.setVisibility(View.VISIBLE);
        } else {
            defaultPrefs.edit().putBoolean("hasVip", false).commit();
            subscriptionStatusImage.setOnClickListener(showVip);
            Log.d("VIP", "Vip status it false");
        }

        // The ad is loaded only when no ad-free state applies; localPrefs is assigned here because
        // checkIfEurope needs it.
        if (!noAds) {
            Log.d("SubscriptionStatus", "No Subscription");
            adView = (AdView) findViewById(R.id.adView);
            localPrefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
            // Any failure in the country check is logged, so the ad still loads with the stored
            // consent value.
            try {
                checkIfEurope();
            } catch (Exception e) {
                Log.d("CheckIfEurope", "Can't check");
            }
            // Defaults to true, so users outside the listed countries get personalized ads. For
            // listed countries, checkIfEurope has already stored false before this read, so the
            // first ad in that launch is non-personalized even if the user agrees.
            personalizedAds = localPrefs.getBoolean("showPersonalizedAds", true);
            AdRequest.Builder adBuilder;
            if (personalizedAds) {
                adBuilder = new AdRequest.Builder().addTestDevice("BA4EC91A70ABC1072032BBEE7AECC506");
            } else {
                // The "npa" extra set to "1" asks AdMob for non-personalized ads; both builders
                // also mark a test device.
                Bundle bundle = new Bundle();
                bundle.putString("npa", "1");
                adBuilder = new AdRequest.Builder().addTestDevice("BA4EC91A70ABC1072032BBEE7AECC506").addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            }
            AdRequest adRequest = adBuilder.build();
            adView.loadAd(adRequest);
        } else {
            Log.d("SubscriptionStatus", "Has Subscription");
        }

        usersReference = FirebaseDatabase.getInstance().getReference().child("Users");
        selectLocationButton = (Button) findViewById(R.id.selectLocationButton);
        choiceImage = (ImageView) findViewById(R.id.choice);
        loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
        otherLocation = new Location("");

        // Everything below needs a signed-in user. Without one, execution drops to the toast and
        // finish at the end of the method.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            firebaseAuth = FirebaseAuth.getInstance();
            currentUserId = firebaseAuth.getCurrentUser().getUid();
            currentUserReference = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId);

            appFeaturesImage = (ImageView) findViewById(R.id.appFeatures);
            appFeaturesImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, OtherFeatures.class));
                }
            });

            selectLocationButton.setOnClickListener(locationSelectListener);

            // Reads the user's own search preferences, or sends unregistered users back to login
            currentUserReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.a("preferences").a() && dataSnapshot.a("sex").a()) {
                        if (dataSnapshot.a("sex").b().equals("Female")) {
                            ownSex = "Female";
                            Log.d("MySex", dataSnapshot.a("sex").b().toString());
                        }
                        // If the stored coordinates are missing or not numbers, myLocation keeps
                        // its current value; onResume can still fill it from the fused location.
                        try {
                            myLocation.setLatitude(Double.parseDouble(dataSnapshot.a("location").a("lat").b().toString()));
                            myLocation.setLongitude(Double.parseDouble(dataSnapshot.a("location").a("long").b().toString()));
                        } catch (Exception e) {
                            Log.d("Database change error", "Can't set location");
                        }
                        // The checks run in order and later ones win: Male alone gives "Male",
                        // Female alone gives "Female", and both flags true end as "Both".
                        if (dataSnapshot.a("preferences").a("Male").b().toString() == "true") {
                            genderPreference = "Male";
                        }
                        if (dataSnapshot.a("preferences").a("Female").b().toString() == "true") {
                            genderPreference = "Female";
                        }
                        if (dataSnapshot.a("preferences").a("Female").b().toString() == "true"
                                && dataSnapshot.a("preferences").a("Male").b().toString() == "true") {
                            genderPreference = "Both";
                        }
                        // Overwrites the default distance and age bounds, which loadCards then
                        // uses for its filters.
                        maxDistance = Integer.parseInt(dataSnapshot.a("preferences").a("distance").b().toString());
                        minAge = Integer.parseInt(dataSnapshot.a("preferences").a("minAge").b().toString());
                        maxAge = Integer.parseInt(dataSnapshot.a("preferences").a("maxAge").b().toString());
                        // The return skips the sign-out path below, which runs only when the
                        // preferences or sex checks fail.
                        return;
                    }
                    // A record without preferences or sex counts as an incomplete registration.
                    // The user is signed out, Facebook permissions are revoked if the record has a
                    // "facebook" child, and the login screen opens.
                    Log.d("NotReg", "Not registered");
                    firebaseAuth.signOut();
                    if (dataSnapshot.hasChild("facebook")) {
                        if (AccessToken.getCurrentAccessToken() != null) {
                            // A Graph API DELETE on /me/permissions revokes the app's permissions,
                            // and the callback then clears the local Facebook login.
                            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
                                    new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    LoginManager.getInstance().logOut();
                                }
                            }).executeAsync();
                        }
                    }
                    startActivity(new Intent(MainActivity.this, LogOrRegisterActivity.class));
                    finish();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });

            // onStart runs after onCreate and calls checkLocationEnabled, which needs this
            // manager.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            loadUserData();

            // The adapter holds this same list, so every add or remove is followed by
            // notifyDataSetChanged to keep the stack in step.
            profiles = new ArrayList<>();
            cardAdapter = new ProfileAdapter(this, R.layout.item, profiles);
            cardStack = (SwipeFlingAdapterView) findViewById(R.id.frame);
            cardStack.setAdapter(cardAdapter);
            cardStack.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
                @Override
                public void removeFirstObjectInAdapter() {
                    try {
                        Log.d("LIST", "removed object!");
                        profiles.remove(0);
                        cardAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("RemoveFirstObject", "Nothing to remove");
                    }
                }

                @Override
                public void onScroll(float scrollProgressPercent) {}

                @Override
                public void onAdapterAboutToEmpty(int itemsInAdapter) {}

                // Card swiped left
                @Override
                public void onLeftCardExit(Object dataObject) {
                    // The current user's id goes under the swiped user's "connections/no";
                    // loadCards skips users whose own connections already contain this id, so the
                    // card does not return.
                    String userId = ((Profile) dataObject).getUserId();
                    usersReference.child(userId).child("connections").child("no").child(currentUserId).setValue(true);
                    // The like and dislike icons show whether any cards remain, and the info texts
                    // switch to the "no new" message when the list is empty.
                    if (profiles.size() != 0) {
                        likeButton.setBackgroundResource(R.mipmap.like);
                        dislikeButton.setBackgroundResource(R.mipmap.dislike);
                    } else {
                        likeButton.setBackgroundResource(R.mipmap.like_disabled);
                        dislikeButton.setBackgroundResource(R.mipmap.dislike_disabled);
                    }
                    choiceImage.setImageResource(R.mipmap.dislike_choice);
                    animateChoice();
                    if (profiles.size() < 1) {
                        infoText.setText(getResources().getString(R.string.no_new_bonbons));
                        editPrefsText.setText(getResources().getString(R.string.edit_preferences_text));
                    } else {
                        infoText.setText("");
                        editPrefsText.setText("");
                    }
                }

                // Card swiped right
                @Override
                public void onRightCardExit(Object dataObject) {
                    // A non-VIP user at the limit gets a toast and the VIP dialog, and the method
                    // returns before any "yes" is written or the like is counted.
                    if (!hasVip && dailyLikes >= maxDailyLikes) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.out_of_likes),
                                Toast.LENGTH_LONG).show();
                        likeButton.setBackgroundResource(R.mipmap.outoflikes);
                        showVipDialog();
                        return;
                    }
                    // The count is saved with apply so it survives restarts until resetDaily sets
                    // it back to 0.
                    dailyLikes++;
                    defaultPrefs.edit().putInt("dailyLikes", dailyLikes).apply();
                    String userId = ((Profile) dataObject).getUserId();
                    // Marks the like under the liked user's "connections/yes". checkForMatch then
                    // reads the current user's own "yes" branch to see whether that user had liked
                    // back.
                    usersReference.child(userId).child("connections").child("yes").child(currentUserId).setValue(true);
                    checkForMatch(userId);
                    if (profiles.size() != 0) {
                        likeButton.setBackgroundResource(R.mipmap.like);
                        dislikeButton.setBackgroundResource(R.mipmap.dislike);
                    } else {
                        likeButton.setBackgroundResource(R.mipmap.like_disabled);
                        dislikeButton.setBackgroundResource(R.mipmap.dislike_disabled);
                    }
                    choiceImage.setImageResource(R.mipmap.like_choice);
                    animateChoice();
                    if (profiles.size() < 1) {
                        infoText.setText(getResources().getString(R.string.no_new_bonbons));
                        editPrefsText.setText(getResources().getString(R.string.edit_preferences_text));
                    } else {
                        infoText.setText("");
                        editPrefsText.setText("");
                    }
                }
            });

            // Applies the same daily limit before a programmatic swipe. selectRight fires
            // onRightCardExit, and a failure such as having no top card shows the disabled icon.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!hasVip && dailyLikes >= maxDailyLikes) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.out_of_likes),
                                    Toast.LENGTH_LONG).show();
                            likeButton.setBackgroundResource(R.mipmap.outoflikes);
                            showVipDialog();
                            return;
                        }
                        cardStack.getTopCardListener().selectRight();
                    } catch (Exception e) {
                        likeButton.setBackgroundResource(R.mipmap.like_disabled);
                    }
                }
            });

            dislikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // selectLeft fires onLeftCardExit; with no top card the exception is
                        // caught and the dislike icon is disabled.
                        cardStack.getTopCardListener().selectLeft();
                    } catch (Exception e) {
                        dislikeButton.setBackgroundResource(R.mipmap.dislike_disabled);
                    }
                }
            });

            // Always sends the details of profiles.get(0), the top card, whatever itemPosition
            // says.
            cardStack.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
                @Override
                public void onItemClicked(int itemPosition, Object dataObject) {
                    Intent intent = new Intent(MainActivity.this, DetailsView.class);
                    intent.putExtra("Name", profiles.get(0).getName().toString());
                    intent.putExtra("Description", profiles.get(0).getDescription().toString());
                    intent.putExtra("UserId", profiles.get(0).getUserId().toString());
                    intent.putExtra("Distance", profiles.get(0).getDistance().toString());
                    intent.putExtra("profileImage0Url", profiles.get(0).getProfileImage0Url().toString());
                    intent.putExtra("profileImage1Url", profiles.get(0).getProfileImage1Url().toString());
                    intent.putExtra("profileImage2Url", profiles.get(0).getProfileImage2Url().toString());
                    intent.putExtra("job", profiles.get(0).getJob().toString());
                    intent.putExtra("sex", profiles.get(0).getSex().toString());
                    startActivity(intent);
                }
            });

            // Offers the wireless settings screen when neither a Wi-Fi nor a mobile network
            // reports as connected.
            if (!checkInternetConnected()) {
                internetDialog = new Dialog(this);
                internetDialog.setTitle("Internet off!");
                internetDialog.setContentView(R.layout.enableinternet);
                internetDialog.setCancelable(true);
                internetDialog.show();
                ((Button) internetDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        internetDialog.cancel();
                    }
                });
                ((Button) internetDialog.findViewById(R.id.enablegps)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                        startActivity(intent);
                        internetDialog.cancel();
                    }
                });
            }

            // Counts launches that reach this point in the "localPreferences" file. For example, a
            // stored 14 becomes 15 and shows the rate dialog. "Later" resets the count to 0, so
            // the dialog returns 15 launches later, while "never" lets the count pass 15 so it no
            // longer matches.
            countPrefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
            int count = countPrefs.getInt("countNum", 0) + 1;
            if (count == 15) {
                showRateDialog();
            }
            countPrefs.edit().putInt("countNum", count).commit();
            // Returning here keeps the signed-in path from reaching the error toast and finish
            // below.
            return;
        }
        Toast.makeText(this, getResources().getString(R.string.error_getting_user), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Used by both location buttons; the picked place comes back in onActivityResult under
     * placePickerRequestCode. The select button is hidden even if the picker fails to start.
     */
    View.OnClickListener locationSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            try{
                startActivityForResult(builder.build(MainActivity.this), placePickerRequestCode);
            } catch (Exception e) {
                Log.d("ErrorOnPlace", e.getMessage());
            }
            selectLocationButton.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener showVip = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showVipDialog();
        }
    };

    // Shows the match dialog when the liked user has already liked the current user
    private void checkForMatch(String userId) {
        // onRightCardExit writes a liker's id under the liked user's "yes" branch. So if userId
        // exists under the current user's own "yes" branch, userId had already liked this user,
        // and the like is mutual.
        usersReference.child(currentUserId).child("connections").child("yes").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.a()) {
                    // A fresh push key under "Chat" serves as the chat id, and both users'
                    // "matches" entries below get this same value.
                    String chatId = FirebaseDatabase.getInstance().getReference().child("Chat").push().getKey();
                    final Dialog matchDialog = new Dialog(MainActivity.this);
                    // Restores the views that are hidden further down, however the dialog is
                    // dismissed.
                    matchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            matchOverlay.setVisibility(View.GONE);
                            likeButton.setVisibility(View.VISIBLE);
                            dislikeButton.setVisibility(View.VISIBLE);
                            infoText.setVisibility(View.VISIBLE);
                            editPrefsText.setVisibility(View.VISIBLE);
                            cardStack.setVisibility(View.VISIBLE);
                        }
                    });
                    matchDialog.setContentView(R.layout.new_spark);
                    matchDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    ((Button) matchDialog.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            matchOverlay.setVisibility(View.GONE);
                            infoText.setVisibility(View.VISIBLE);
                            editPrefsText.setVisibility(View.VISIBLE);
                            likeButton.setVisibility(View.VISIBLE);
                            dislikeButton.setVisibility(View.VISIBLE);
                            cardStack.setVisibility(View.VISIBLE);
                            matchDialog.cancel();
                        }
                    });
                    final CircleImageView yourImage = (CircleImageView) matchDialog.findViewById(R.id.yourImage2);
                    final CircleImageView matchImage = (CircleImageView) matchDialog.findViewById(R.id.matchImage);
                    // Loads this user's own picture. For "default", a placeholder is shown only
                    // when ownSex is "Female"; otherwise the view is left as it is.
                    usersReference.child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot userSnapshot) {
                            try {
                                myImageUrl = userSnapshot.a("profileImage0Url").b().toString();
                                DrawableRequestBuilder request;
                                if (!myImageUrl.equals("default")) {
                                    request = Glide.with(getApplication()).load(myImageUrl);
                                } else {
                                    if (!ownSex.equals("Female")) {
                                        return;
                                    }
                                    request = Glide.with(getApplication()).load(Integer.valueOf(R.mipmap.female_no_pic));
                                }
                                request.into(yourImage);
                            } catch (Exception e) {
                                Log.e("ImageLoadError", e.getMessage());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {}
                    });
                    // dataSnapshot's key is userId, the last path segment read above. The name and
                    // picture are filled in here, and the dialog is shown only after this read
                    // returns.
                    usersReference.child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot matchSnapshot) {
                            try {
                                matchImageUrl = matchSnapshot.a("profileImage0Url").b().toString();
                                if (!matchImageUrl.equals("default")) {
                                    Glide.with(getApplication()).load(matchImageUrl).into(matchImage);
                                } else if (matchSnapshot.a("sex").b().equals("Female")) {
                                    Glide.with(getApplication()).load(Integer.valueOf(R.mipmap.female_no_pic)).into(matchImage);
                                }
                            } catch (Exception e) {
                                Log.e("ImageLoadError", e.getMessage());
                            }
                            ((TextView) matchDialog.findViewById(R.id.matchName)).setText(matchSnapshot.a("name").b().toString());
                            matchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            cardStack.setVisibility(View.GONE);
                            matchDialog.show();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {}
                    });
                    // Writes the same chat id into both users' "matches" branch so each side finds
                    // the shared conversation.
                    usersReference.child(dataSnapshot.getKey()).child("connections").child("matches").child(currentUserId).child("ChatId").setValue(chatId);
                    usersReference.child(currentUserId).child("connections").child("matches").child(dataSnapshot.getKey()).child("ChatId").setValue(chatId);
                    matchOverlay.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.GONE);
                    editPrefsText.setVisibility(View.GONE);
                    likeButton.setVisibility(View.GONE);
                    dislikeButton.setVisibility(View.GONE);
                    // Flags the other user's record with the string "true" so that user can be
                    // told about the new match.
                    usersReference.child(dataSnapshot.getKey()).child("NewMatches").setValue("true");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Builds the VIP dialog with a description pager and three subscription buttons, each labelled
     * with its current price field. Each button starts a subscription for its product id, and a
     * successful purchase comes back through onProductPurchased. Dismissing the dialog brings back
     * the card stack that was hidden here.
     */
    private void showVipDialog() {
        vipDialog = new Dialog(this);
        vipDialog.setTitle(getResources().getString(R.string.buy_vip_title));
        vipDialog.setContentView(R.layout.buy_vip_dialog);
        vipDialog.setCancelable(true);
        vipDialog.show();
        vipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        vipDialog.getWindow().setGravity(Gravity.TOP);
        cardStack.setVisibility(View.GONE);
        vipDialog.getWindow().getDecorView().getHeight();
        vipPager = (ViewPager) vipDialog.findViewById(R.id.vipDescription);
        CircleIndicator indicator = (CircleIndicator) vipDialog.findViewById(R.id.indicator);
        vipPager.setAdapter(vipPagerAdapter);
        indicator.setViewPager(vipPager);
        // matchOverlay serves as the backdrop here too, and the dismiss listener below hides it
        // again.
        matchOverlay.setVisibility(View.VISIBLE);
        vipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                matchOverlay.setVisibility(View.GONE);
                cardStack.setVisibility(View.VISIBLE);
            }
        });
        Button oneMonthButton = (Button) vipDialog.findViewById(R.id.vipOneMonthButton);
        oneMonthButton.setText(vipOneMonthPrice + " " + getResources().getString(R.string.vip_one_month_text));
        oneMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingProcessor.subscribe(MainActivity.this, "vip.one.month");
            }
        });
        Button threeMonthsButton = (Button) vipDialog.findViewById(R.id.vipThreeMonthsButton);
        threeMonthsButton.setText(vipThreeMonthsPrice + " " + getResources().getString(R.string.vip_three_months_text));
        threeMonthsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingProcessor.subscribe(MainActivity.this, "vip.three.months");
            }
        });
        Button sixMonthsButton = (Button) vipDialog.findViewById(R.id.vipSixMonthsButton);
        sixMonthsButton.setText(vipSixMonthsPrice + " " + getResources().getString(R.string.vip_six_months_text));
        sixMonthsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingProcessor.subscribe(MainActivity.this, "vip.six.months");
            }
        });
    }

    // Asks to enable location when no provider is on, otherwise listens for GPS updates
    private void checkLocationEnabled() {
        // Only the GPS and network providers are checked. When both are off, the dialog path below
        // runs and permissions are requested if neither is granted.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            locationDialog.setTitle("Location Off!");
            locationDialog.setContentView(R.layout.enablegps);
            locationDialog.setCancelable(true);
            // The dialog is shown only when onResume has not yet got a fused location, leaving
            // currentLat at 0.
            if (currentLat == 0.0) {
                locationDialog.show();
            }
            ((Button) locationDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    locationDialog.cancel();
                }
            });
            ((Button) locationDialog.findViewById(R.id.enablegps)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivity(intent);
                    locationDialog.cancel();
                }
            });
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermissions();
            }
        } else {
            // Closes a dialog that an earlier call may have shown, since at least one provider is
            // on now.
            locationDialog.cancel();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Only fixes that carry an altitude are written, and they are stored as
                    // strings, while onResume and the place picker store doubles.
                    if (location.hasAltitude()) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("location/lat", String.valueOf(location.getLatitude()));
                        map.put("location/long", String.valueOf(location.getLongitude()));
                        currentUserReference.updateChildren(map);
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            // Updates are requested only when GPS is the sole enabled provider; with the network
            // provider on, the fused last location from onResume is the only source.
            if (!networkEnabled && gpsEnabled) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
                    Log.d("LocProviderToUse", "GPS only");
                } catch (Exception e) {
                    // When the request fails, the same two permissions are requested with code
                    // 1340, the code requestLocationPermissions uses.
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"}, 1340);
                }
            }
        }
    }

    /**
     * Returns true when any network whose type name is "WIFI" or "MOBILE" reports as connected;
     * any other type is not counted.
     */
    private boolean checkInternetConnected() {
        NetworkInfo[] allNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        for (NetworkInfo info : allNetworkInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                wifiConnected = true;
            }
            if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                mobileConnected = true;
            }
        }
        return wifiConnected || mobileConnected;
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {}

    /**
     * Treats any purchased product as VIP: it sets the local and server flags and unlocks the
     * location button. The like count is zeroed in memory and the limits become 500 likes and 300
     * cards until resetDaily restores the defaults.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        noAds = true;
        hasVip = true;
        subscriptionStatusImage.setImageResource(R.mipmap.sub_vip);
        subscriptionStatusImage.setOnClickListener(null);
        defaultPrefs.edit().putBoolean("hasVip", true).commit();
        Map<String, Object> map = new HashMap<>();
        // Other users' loadCards reads "other/HasVip" to build the vip value on this user's card.
        map.put("other/HasVip", true);
        currentUserReference.updateChildren(map);
        vipDialog.cancel();
        locationSelectButton.setVisibility(View.VISIBLE);
        maxDailyLikes = 500;
        dailyLikes = 0;
        maxCards = 300;
        likeButton.setBackgroundResource(R.mipmap.like);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.vip_bought), Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the button prices with the store's price value and currency code joined together,
     * so 5.49 with "USD" becomes "5.49USD". If any lookup throws, the remaining fallbacks stay.
     */
    @Override
    public void onBillingInitialized() {
        try {
            vipOneMonthPrice = String.valueOf(billingProcessor.getSubscriptionListingDetails("vip.one.month").priceValue + billingProcessor.getSubscriptionListingDetails("vip.one.month").currency);
            vipThreeMonthsPrice = String.valueOf(billingProcessor.getSubscriptionListingDetails("vip.three.months").priceValue + billingProcessor.getSubscriptionListingDetails("vip.three.months").currency);
            vipSixMonthsPrice = String.valueOf(billingProcessor.getSubscriptionListingDetails("vip.six.months").priceValue + billingProcessor.getSubscriptionListingDetails("vip.six.months").currency);
        } catch (Exception e) {
            Log.d("VIPprices", "Can't get prices in given currency");
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {}

    /**
     * These methods take a View so they can be bound as click handlers.
     */
    public void goToMatches(View view) {
        startActivity(new Intent(this, MatchesActivity.class));
    }

    public void goToSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("From", "main");
        startActivity(intent);
    }

    // Loads the current user, checks e-mail verification and updates the age once a day
    public void loadUserData() {
        // The loading screen stays up until loadCards receives a child or the no-location branch
        // below hides it.
        loadingScreen.setVisibility(View.VISIBLE);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        usersReference.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only "Male" and "Female" set seekingSex; any other value leaves it as it was.
                if (dataSnapshot.a() && dataSnapshot.a("sex").b() != null) {
                    userSex = dataSnapshot.a("sex").b().toString();
                    switch (userSex) {
                        case "Male":
                            seekingSex = "Female";
                            break;
                        case "Female":
                            seekingSex = "Male";
                            break;
                        default:
                            break;
                    }
                    // Users who are not verified and have no "facebook" child get a resend dialog.
                    // Resending signs out right after the send starts, and both outcomes open the
                    // login screen.
                    if (!firebaseAuth.getCurrentUser().isEmailVerified() && !dataSnapshot.hasChild("facebook")) {
                        Dialog dialog = new Dialog(MainActivity.this);
                        dialog.setContentView(R.layout.verification_email_dialogue);
                        ((Button) dialog.findViewById(R.id.resendemail)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    firebaseAuth.getCurrentUser().sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                Toast.makeText(getApplicationContext(),
                                                        getResources().getString(R.string.email_sent), Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(MainActivity.this, LogOrRegisterActivity.class);
                                                startActivity(intent);
                                                finish();
                                                Log.d("Verification email", "Verification email sent");
                                            } else {
                                                Intent intent = new Intent(MainActivity.this, LogOrRegisterActivity.class);
                                                startActivity(intent);
                                                Toast.makeText(getApplicationContext(),
                                                        getResources().getString(R.string.error_sending_mail), Toast.LENGTH_LONG).show();
                                                Log.e("Verification email", "Error sending email");
                                            }
                                        }
                                    });
                                    firebaseAuth.signOut();
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.error_try_later), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        // This branch covers every verified or Facebook user, even though the log
                        // tag says Facebook.
                        Log.d("Provider", "Facebook");
                        currentUserReference.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot userSnapshot) {
                                // A stored latitude of "0" counts as no valid location, so the
                                // select button is shown instead of loading cards.
                                if (!userSnapshot.a("location").a("lat").b().toString().equals("0")) {
                                    loadCards();
                                } else {
                                    selectLocationButton.setVisibility(View.VISIBLE);
                                    loadingScreen.setVisibility(View.GONE);
                                    infoText.setText(getResources().getString(R.string.no_valid_location));
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {}
                        });
                    }
                }
                // Runs at most once per calendar day, keyed by the "DAY" pref in yyyy/MM/dd form.
                // Any parse failure throws before today is stored and resetDaily is called, so the
                // whole block retries on the next load.
                try {
                    String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
                    if (!defaultPrefs.getString("DAY", "none").equals(today)) {
                        Calendar birthday = Calendar.getInstance();
                        birthday.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dataSnapshot.a("age").a("dayBorn").b().toString()));
                        birthday.set(Calendar.MONTH, Integer.parseInt(dataSnapshot.a("age").a("monthBorn").b().toString()) - 1);
                        birthday.set(Calendar.YEAR, Integer.parseInt(dataSnapshot.a("age").a("yearBorn").b().toString()));
                        // Age is whole days divided by 365 with integer division; for example,
                        // 9,131 days gives 25. The stored age is updated only when this is larger,
                        // so it never goes down here.
                        int age = (int) ((Calendar.getInstance().getTimeInMillis() - birthday.getTimeInMillis())
                                / DateUtils.DAY_IN_MILLIS / 365L);
                        if (age > Integer.parseInt(dataSnapshot.a("age").a("age").b().toString())) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("age/age", age);
                            currentUserReference.updateChildren(map);
                        }
                        Log.d("Birthday", "Not checked: " + defaultPrefs.getString("DAY", "none"));
                        defaultPrefs.edit().putString("DAY", today).commit();
                        defaultPrefs.edit().apply();
                        resetDaily();
                    } else {
                        Log.d("Birthday", "Already checked today");
                    }
                } catch (Exception e) {
                    Log.e("Birthday", "Can't update birthday");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    // Adds every user within the preferred distance, age and sex as a card
    public void loadCards() {
        // A non-empty list means cards were already loaded, so a second listener is not added.
        if (profiles.size() > 0) {
            return;
        }
        loadingScreen.setVisibility(View.VISIBLE);
        // onChildAdded fires once for each existing user and again for users added later. The
        // listener is kept in cardsListener so onDestroy can remove it.
        cardsListener = usersReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // Users without a location child are skipped for card building but still update
                // the info texts below.
                if (dataSnapshot.hasChild("location")) {
                    try {
                        otherLocation.setLatitude(Double.parseDouble(dataSnapshot.a("location").a("lat").b().toString()));
                        otherLocation.setLongitude(Double.parseDouble(dataSnapshot.a("location").a("long").b().toString()));
                        // A VIP's manual point replaces myLocation before each distance check,
                        // overriding any device fix.
                        if (locationManuallyChanged) {
                            myLocation.setLatitude(manualLat);
                            myLocation.setLongitude(manualLng);
                        }
                        float distance = myLocation.distanceTo(otherLocation);
                        // A stored latitude of 0 marks a user with no real location, and that user
                        // is skipped.
                        if (Double.parseDouble(dataSnapshot.a("location").a("lat").b().toString()) != 0.0) {
                            float distanceKm = distance / 1000.0F;
                            // All bounds are inclusive; for example, 150,000 m gives 150.0 km and
                            // passes the default 150, while 151,200 m gives 151.2 km and fails.
                            // Any missing sex, age or field, or a parse error, throws into the
                            // catch below and skips only this user.
                            if (distanceKm <= maxDistance && dataSnapshot.a("sex").b() != null
                                    && Integer.parseInt(dataSnapshot.a("age").a("age").b().toString()) >= minAge
                                    && Integer.parseInt(dataSnapshot.a("age").a("age").b().toString()) <= maxAge) {
                                String roundedDistance;
                                // "Female" and "Male" also require the candidate's sex to match;
                                // the final else branch for "Both" checks only that neither
                                // connection branch contains the current user's id.
                                if (genderPreference == "Female") {
                                    if (dataSnapshot.a() && !dataSnapshot.a("connections").a("no").hasChild(currentUserId)
                                            && !dataSnapshot.a("connections").a("yes").hasChild(currentUserId)
                                            && dataSnapshot.a("sex").b().toString().equals("Female")) {
                                        // Missing or "default" picture slots become "default";
                                        // only the first slot is read without an existence check.
                                        String image0Url = !dataSnapshot.a("profileImage0Url").b().equals("default")
                                                ? dataSnapshot.a("profileImage0Url").b().toString() : "default";
                                        String image1Url = dataSnapshot.a("profileImage1Url").a()
                                                && !dataSnapshot.a("profileImage1Url").b().equals("default")
                                                ? dataSnapshot.a("profileImage1Url").b().toString() : "default";
                                        String image2Url = dataSnapshot.a("profileImage2Url").a()
                                                && !dataSnapshot.a("profileImage2Url").b().equals("default")
                                                ? dataSnapshot.a("profileImage2Url").b().toString() : "default";
                                        String vip = dataSnapshot.hasChild("other/HasVip")
                                                && dataSnapshot.a("other/HasVip").b().toString().equals("true") ? "true" : "false";
                                        String age = dataSnapshot.a("age").a("age").b().toString();
                                        // The display name becomes the name, ", " and the age. The
                                        // cast applies before the division, so 12,345.6 m becomes
                                        // 12345 and then 12 km, truncated.
                                        Profile profile = new Profile(dataSnapshot.getKey(),
                                                dataSnapshot.a("name").b().toString() + ", " + age,
                                                dataSnapshot.a("description").b().toString(),
                                                String.valueOf((int) distance / 1000), image0Url, image1Url, image2Url,
                                                dataSnapshot.a("job").b().toString(), dataSnapshot.a("sex").b().toString(), vip);
                                        profiles.add(profile);
                                        cardAdapter.notifyDataSetChanged();
                                        checkedCount++;
                                        Log.d("CheckedProfiles", "Num: " + checkedCount);
                                        // The listener stops once the list holds maxCards cards.
                                        // Because swipes remove cards, the cap applies to the list
                                        // size at that moment, not to the total number shown.
                                        if (profiles.size() >= maxCards) {
                                            usersReference.removeEventListener(this);
                                        }
                                        // The rounded value is only logged and can differ from the
                                        // truncated card distance; 12,600 m logs 13 while the card
                                        // shows 12.
                                        roundedDistance = String.valueOf(Math.round(distanceKm));
                                        Log.d("Otherloc", roundedDistance);
                                    }
                                } else if (genderPreference == "Male") {
                                    if (dataSnapshot.a() && !dataSnapshot.a("connections").a("no").hasChild(currentUserId)
                                            && !dataSnapshot.a("connections").a("yes").hasChild(currentUserId)
                                            && dataSnapshot.a("sex").b().toString().equals("Male")) {
                                        String image0Url = !dataSnapshot.a("profileImage0Url").b().equals("default")
                                                ? dataSnapshot.a("profileImage0Url").b().toString() : "default";
                                        String image1Url = dataSnapshot.a("profileImage1Url").a()
                                                && !dataSnapshot.a("profileImage1Url").b().equals("default")
                                                ? dataSnapshot.a("profileImage1Url").b().toString() : "default";
                                        String image2Url = dataSnapshot.a("profileImage2Url").a()
                                                && !dataSnapshot.a("profileImage2Url").b().equals("default")
                                                ? dataSnapshot.a("profileImage2Url").b().toString() : "default";
                                        String vip = dataSnapshot.hasChild("other/HasVip")
                                                && dataSnapshot.a("other/HasVip").b().toString().equals("true") ? "true" : "false";
                                        String age = dataSnapshot.a("age").a("age").b().toString();
                                        Profile profile = new Profile(dataSnapshot.getKey(),
                                                dataSnapshot.a("name").b().toString() + ", " + age,
                                                dataSnapshot.a("description").b().toString(),
                                                String.valueOf((int) distance / 1000), image0Url, image1Url, image2Url,
                                                dataSnapshot.a("job").b().toString(), dataSnapshot.a("sex").b().toString(), vip);
                                        profiles.add(profile);
                                        cardAdapter.notifyDataSetChanged();
                                        checkedCount++;
                                        Log.d("CheckedProfiles", "Num: " + checkedCount);
                                        if (profiles.size() >= maxCards) {
                                            usersReference.removeEventListener(this);
                                        }
                                        roundedDistance = String.valueOf(Math.round(distanceKm));
                                        Log.d("Otherloc", roundedDistance);
                                    }
                                } else if (dataSnapshot.a() && !dataSnapshot.a("connections").a("no").hasChild(currentUserId)
                                        && !dataSnapshot.a("connections").a("yes").hasChild(currentUserId)) {
                                    String image0Url = !dataSnapshot.a("profileImage0Url").b().equals("default")
                                            ? dataSnapshot.a("profileImage0Url").b().toString() : "default";
                                    String image1Url = dataSnapshot.a("profileImage1Url").a()
                                            && !dataSnapshot.a("profileImage1Url").b().equals("default")
                                            ? dataSnapshot.a("profileImage1Url").b().toString() : "default";
                                    String image2Url = dataSnapshot.a("profileImage2Url").a()
                                            && !dataSnapshot.a("profileImage2Url").b().equals("default")
                                            ? dataSnapshot.a("profileImage2Url").b().toString() : "default";
                                    String vip = dataSnapshot.hasChild("other/HasVip")
                                            && dataSnapshot.a("other/HasVip").b().toString().equals("true") ? "true" : "false";
                                    String age = dataSnapshot.a("age").a("age").b().toString();
                                    Profile profile = new Profile(dataSnapshot.getKey(),
                                            dataSnapshot.a("name").b().toString() + ", " + age,
                                            dataSnapshot.a("description").b().toString(),
                                            String.valueOf((int) distance / 1000), image0Url, image1Url, image2Url,
                                            dataSnapshot.a("job").b().toString(), dataSnapshot.a("sex").b().toString(), vip);
                                    profiles.add(profile);
                                    cardAdapter.notifyDataSetChanged();
                                    checkedCount++;
                                    Log.d("CheckedProfiles", "Num: " + checkedCount);
                                    if (profiles.size() >= maxCards) {
                                        usersReference.removeEventListener(this);
                                    }
                                    roundedDistance = String.valueOf(Math.round(distanceKm));
                                    Log.d("Otherloc", roundedDistance);
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.e("LocationError", "" + e.getMessage());
                        }
                    }
                }
                // The UI refresh runs after every child, matching or not, so the loading screen
                // hides as soon as the first user arrives.
                if (profiles.size() < 1) {
                    infoText.setText(getResources().getString(R.string.no_new_bonbons));
                    editPrefsText.setText(getResources().getString(R.string.edit_preferences_text));
                } else {
                    infoText.setText("");
                    editPrefsText.setText("");
                }
                loadingScreen.setVisibility(View.GONE);
                if (profiles.size() != 0) {
                    likeButton.setBackgroundResource(R.mipmap.like);
                    dislikeButton.setBackgroundResource(R.mipmap.dislike);
                } else {
                    likeButton.setBackgroundResource(R.mipmap.like_disabled);
                    dislikeButton.setBackgroundResource(R.mipmap.dislike_disabled);
                }
                // The out-of-likes icon overrides the normal like icon for a non-VIP user at the
                // limit.
                if (!hasVip && dailyLikes >= maxDailyLikes) {
                    likeButton.setBackgroundResource(R.mipmap.outoflikes);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {}

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {}
        });
    }

    /**
     * Signs out of Firebase and Facebook, then replaces this screen with the login screen.
     */
    public void logOutUser(View view) {
        firebaseAuth.signOut();
        logOutFacebook();
        startActivity(new Intent(this, LogOrRegisterActivity.class));
        finish();
    }

    /**
     * Does nothing without a Facebook token; otherwise it revokes permissions and then logs out in
     * the callback.
     */
    public void logOutFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    // Asks users in European countries once whether ads may be personalized
    public void checkIfEurope() {
        // "notYetShownGDPR" defaults to true and is set false after the loop whatever the outcome,
        // so the check runs only once per install.
        if (localPrefs.getBoolean("notYetShownGDPR", true)) {
            // The network country code from the SIM's network is compared in lower case against
            // the list.
            String networkCountryIso = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            String[] countries = {"al", "ad", "at", "by", "be", "ba", "bg", "hr", "cy", "cz", "dk", "ee", "fo", "fi", "fr",
                    "de", "gi", "gr", "hu", "is", "ie", "im", "it", "rs", "lv", "li", "lt", "lu", "mk", "mt", "md",
                    "mc", "me", "nl", "no", "pl", "pt", "ro", "ru", "sm", "rs", "sk", "si", "es", "se", "ch", "ua",
                    "gb", "va", "rs"};
            for (int i = 0; i <= countries.length - 1; i++) {
                if (countries[i].toString().toLowerCase().equals(networkCountryIso.toLowerCase())) {
                    // Non-personalized is stored before the dialog appears, so the ad request made
                    // right after this call in onCreate is non-personalized. If the dialog is
                    // dismissed without an answer, it stays that way.
                    localPrefs.edit().putBoolean("showPersonalizedAds", false).commit();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.personalize_ads_title));
                    builder.setMessage(getResources().getString(R.string.personalize_ads_text));
                    builder.setPositiveButton(getResources().getString(R.string.yes_agree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            localPrefs.edit().putBoolean("showPersonalizedAds", true).commit();
                            localPrefs.edit().putBoolean("notYetShownGDPR", false).commit();
                            personalizedAds = true;
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no_thank_you), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            localPrefs.edit().putBoolean("showPersonalizedAds", false).commit();
                            localPrefs.edit().putBoolean("notYetShownGDPR", false).commit();
                            personalizedAds = false;
                        }
                    });
                    builder.show();
                    // Stops at the first matching country so the dialog is shown only once.
                    break;
                }
            }
            localPrefs.edit().putBoolean("notYetShownGDPR", false).commit();
        }
    }

    public void animateChoice() {
        // Moves the choice icon to the absolute y of 420 pixels while fading it from fully visible
        // to invisible over 500 ms. After the first run it already sits at 420, so later runs only
        // replay the fade.
        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(choiceImage, "y", 420.0F);
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(choiceImage, View.ALPHA, 1.0F, 0.0F);
        fadeAnimator.setDuration(500L);
        moveAnimator.setDuration(500L);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(moveAnimator, fadeAnimator);
        set.start();
    }

    /**
     * Handles the place picker result and then passes every result to the billing library, calling
     * super only when the library does not consume it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == placePickerRequestCode && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(this, data);
            try {
                Map<String, Object> map = new HashMap<>();
                // The picked point is saved to the user record as doubles and to prefs as floats.
                // onCreate reads the floats back for VIP users as the manual location.
                map.put("location/lat", place.getLatLng().latitude);
                map.put("location/long", place.getLatLng().longitude);
                defaultPrefs.edit().putFloat("locationManuallyChangedLat", (float) place.getLatLng().latitude).commit();
                defaultPrefs.edit().putFloat("locationManuallyChangedLong", (float) place.getLatLng().longitude).commit();
                // Only after the server write completes is the flag stored and the activity
                // restarted, so onCreate and loadCards run again with the new point.
                currentUserReference.updateChildren(map).addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        defaultPrefs.edit().putBoolean("locationManuallyChanged", true).commit();
                        finish();
                        startActivity(getIntent());
                    }
                });
            } catch (Exception e) {
                Log.d("PlacePickerLoc", "Can't set location");
            }
        }
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the whole task to the background instead of destroying this activity, so its state and
     * listeners stay alive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Releases the billing service binding and stops the card listener so no callbacks reach a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        if (cardsListener != null) {
            usersReference.removeEventListener(cardsListener);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Throws when no listener was ever created, for example when the network provider is
            // on; the catch covers that case.
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            // no location updates were requested
        }
    }

    /**
     * Without a location permission it requests one and returns early, which also skips the day
     * check below. Otherwise it stores the fused last location in myLocation, currentLat and
     * currentLng and on the server, and closes the location dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (fusedLocationClient != null) {
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermissions();
                return;
            }
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    String logText;
                    if (task.isSuccessful() && task.getResult() != null) {
                        myLocation.setLatitude(task.getResult().getLatitude());
                        myLocation.setLongitude(task.getResult().getLongitude());
                        currentLat = task.getResult().getLatitude();
                        currentLng = task.getResult().getLongitude();
                        Map<String, Object> map = new HashMap<>();
                        map.put("location/lat", currentLat);
                        map.put("location/long", currentLng);
                        currentUserReference.updateChildren(map);
                        locationDialog.cancel();
                        logText = String.valueOf(task.getResult().getLatitude());
                    } else {
                        logText = String.valueOf(task.getException());
                    }
                    Log.d("NewLocGet", logText);
                }
            });
        }
        // "thisDay" is separate from loadUserData's "DAY". When it differs from today, including
        // the first run with "none", the activity restarts so onCreate and loadUserData perform
        // the daily reset.
        String lastDay = defaultPrefs.getString("thisDay", "none");
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        if (!lastDay.equals(today)) {
            defaultPrefs.edit().putString("thisDay", today).commit();
            finish();
            startActivity(getIntent());
        }
        Log.d("DailyLikes", "Daily likes left: " + dailyLikes + "; Max Likes: " + maxDailyLikes);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without either location permission it requests them and returns, skipping the location
        // check and the internet service start.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissions();
            return;
        }
        try {
            checkLocationEnabled();
        } catch (Exception e) {
            Log.d("LocationError", "Can't get Location");
        }
        // Starts the CheckForInternet service on every start of this activity.
        startService(new Intent(getApplicationContext(), CheckForInternet.class));
        new NotificationCompat.Builder(this);
    }

    /**
     * Request code 1340 is shared with the permission request in checkLocationEnabled.
     */
    public void requestLocationPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                1340);
    }

    // Resets the daily like limits and refreshes the subscription state
    public void resetDaily() {
        // Clearing videoWatched means the next onCreate no longer turns ads off because of a
        // video.
        defaultPrefs.edit().putBoolean("videoWatched", false).commit();
        defaultPrefs.edit().putInt("dailyLikes", 0).commit();
        // The isSubscribed calls read the library's purchase cache, refreshed just before.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        // Without any of the three VIP subscriptions, the local and server VIP flags are set
        // false; with one, they are set true.
        if (!billingProcessor.isSubscribed("vip.one.month") && !billingProcessor.isSubscribed("vip.three.months")
                && !billingProcessor.isSubscribed("vip.six.months")) {
            hasVip = false;
            Log.d("VIP", "No VIP");
            Map<String, Object> map = new HashMap<>();
            map.put("other/HasVip", false);
            currentUserReference.updateChildren(map);
            defaultPrefs.edit().putBoolean("hasVip", false).commit();
        } else {
            hasVip = true;
            // VIP users lose the manual location each new day, so a picked point lasts only until
            // the next daily reset.
            defaultPrefs.edit().putBoolean("locationManuallyChanged", false).commit();
            defaultPrefs.edit().putBoolean("hasVip", true).commit();
            defaultPrefs.edit().putBoolean("noAds", true).commit();
            Map<String, Object> map;
            Boolean vipValue;
            if (hasVip) {
                map = new HashMap<>();
                vipValue = true;
            } else {
                map = new HashMap<>();
                vipValue = false;
            }
            map.put("other/HasVip", vipValue);
            currentUserReference.updateChildren(map);
            Log.d("VIP", "Has VIP");
        }
        // The no-ads products alone decide the noAds pref here, even for VIP; onCreate still turns
        // ads off for VIP because it forces noAds when hasVip is stored.
        if (!billingProcessor.isSubscribed("no.ads.one.month") && !billingProcessor.isSubscribed("no.ads.three.months")
                && !billingProcessor.isSubscribed("no.ads.six.months")) {
            noAds = false;
            defaultPrefs.edit().putBoolean("noAds", false).commit();
        } else {
            noAds = true;
            defaultPrefs.edit().putBoolean("noAds", true).commit();
        }
        // Restores the default limits; for VIP the like limit is ignored anyway, because every
        // check tests hasVip first.
        dailyLikes = 0;
        maxDailyLikes = 40;
        maxCards = 200;
        checkedCount = 0;
        likeButton.setBackgroundResource(R.mipmap.like);
    }

    /**
     * Shows the rate dialog over a hidden card stack. "Rate" opens the app's store page built from
     * the package name. "Later" resets the launch counter to 0 so the dialog returns later, and
     * "never" only closes it.
     */
    public void showRateDialog() {
        rateDialog = new Dialog(this);
        rateDialog.setTitle(getResources().getString(R.string.rate_title));
        rateDialog.setContentView(R.layout.rate_dialogue);
        rateDialog.setCancelable(true);
        rateDialog.show();
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateDialog.getWindow().setGravity(Gravity.TOP);
        cardStack.setVisibility(View.GONE);
        rateDialog.getWindow().getDecorView().getHeight();
        matchOverlay.setVisibility(View.VISIBLE);
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                matchOverlay.setVisibility(View.GONE);
                cardStack.setVisibility(View.VISIBLE);
            }
        });
        ((Button) rateDialog.findViewById(R.id.rate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = getApplicationContext().getPackageName();
                Intent intent = new Intent("android.intent.action.VIEW")
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(intent);
                rateDialog.cancel();
            }
        });
        ((Button) rateDialog.findViewById(R.id.later)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countPrefs.edit().putInt("countNum", 0).commit();
                rateDialog.cancel();
            }
        });
        ((Button) rateDialog.findViewById(R.id.never)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateDialog.cancel();
            }
        });
    }
}
