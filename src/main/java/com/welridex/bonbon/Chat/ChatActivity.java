/*
 * Shows one conversation between the signed-in user and a match, reading and writing Firebase
 * Realtime Database nodes under Users and Chat. onCreate reads the match id from the intent,
 * clears this user's new-message flag for that match, and starts a one-time read of the stored
 * chat id. When the id arrives, chatRef is narrowed to Chat/<chatId> and a child listener streams
 * every existing and later message into the shared messages list that MessageAdapter draws.
 * Sending only pushes to the database, so the sender's own message also appears through that
 * listener. On leaving by back or the matches button, notifyNewMessage flags the match's nodes if
 * anything was sent, and onDestroy detaches the listener.
 */
package com.welridex.bonbon.Chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.welridex.bonbon.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private ImageView profileImage;
    private TextView nameText;
    private NestedScrollView scrollView;
    /**
     * chatRef starts at the Chat root and is replaced by Chat/<chatId> in listenForChatId;
     * sendMessage and onDestroy both use it after that narrowing.
     */
    private DatabaseReference userRef, chatIdRef, chatRef;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter messageAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private String currentUserId;
    private String matchId;
    private String chatId;
    private EditText messageInput;
    private Button sendButton, matchesButton;
    public boolean personalizedAds = false;
    /**
     * Ads are skipped only when hasVip, noAds and videoWatched are all true in the default
     * preferences.
     */
    private Boolean hasVip = false;
    public boolean noAds = false;
    public boolean videoWatched = false;
    private SharedPreferences prefs;
    public SharedPreferences localPrefs;
    /**
     * Set by sendMessage after a non-empty push. notifyNewMessage writes the match's flags only
     * when it is true, so opening and leaving a chat without sending changes nothing for the other
     * user.
     */
    private boolean messageSent = false;
    /**
     * Kept so onDestroy can detach this exact listener from chatRef; it stays null if no chat id
     * was ever found.
     */
    private ChildEventListener messagesListener;

    private InterstitialAd interstitialAd;

    /**
     * The same list instance MessageAdapter holds (handed over through getMessages), so appending
     * here and calling notifyDataSetChanged is how rows appear.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    BillingProcessor iapHelper;


    private void sendMessage() {
        // Until the chat id is loaded there is no conversation to write to; the text stays.
        if (chatId == null) {
            return;
        }
        String sendMessageText = messageInput.getText().toString();

        if (!sendMessageText.isEmpty()) {
            // push() creates a child with a generated key under Chat/<chatId>. The message is not
            // added to messages here, because the child listener in listenForMessages delivers it
            // back like any other message.
            DatabaseReference newMessageDb = chatRef.push();

            Map newMessage = new HashMap();
            newMessage.put("createdByUser", currentUserId);
            newMessage.put("text", sendMessageText);

            newMessageDb.setValue(newMessage);
            messageSent = true;
        }
        // The field is cleared even when the text was empty, so a blank tap only clears it and
        // rescrolls.
        messageInput.setText(null);
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void listenForChatId() {
        // Reads Users/<me>/connections/matches/<matchId>/ChatId once. If that node is absent
        // nothing changes: chatId stays null, no messages load, and sendMessage keeps returning
        // early.
        chatIdRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    chatId = dataSnapshot.getValue().toString();
                    // chatId is set before chatRef is narrowed, and the single-value listener
                    // fires once, so child() is applied to the Chat root only one time.
                    chatRef = chatRef.child(chatId);
                    listenForMessages();
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    private void listenForMessages() {
        // onChildAdded fires for each message already stored and then for each new one, so the
        // early calls fill the history and later calls append live messages.
        messagesListener = chatRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    String text = null;
                    if (dataSnapshot.child("text").getValue() != null) {
                        text = dataSnapshot.child("text").getValue().toString();
                    }

                    String createdByUser = null;
                    if (dataSnapshot.child("createdByUser").getValue() != null) {
                        createdByUser = dataSnapshot.child("createdByUser").getValue().toString();
                    }

                    // Children missing text or createdByUser are skipped instead of being drawn
                    // with a null.
                    if (text != null && createdByUser != null) {
                        // True when the author is the signed-in user; MessageAdapter uses it to
                        // choose the end-aligned purple bubble or the start-aligned green one.
                        Boolean currentUserBoolean = false;
                        if (createdByUser.equals(currentUserId)) {
                            currentUserBoolean = true;
                        }
                        ChatMessage newMessage = new ChatMessage(text, currentUserBoolean);
                        messages.add(newMessage);
                        messageAdapter.notifyDataSetChanged();
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        // Re-focuses the message input after each new row is added.
                        messageInput.clearFocus();
                        messageInput.setFocusableInTouchMode(true);
                        messageInput.requestFocus();
                    }

                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Returns the live list, not a copy, which is what lets the adapter see later additions.
     */
    private List<ChatMessage> getMessages() {
        return messages;
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int i, Throwable throwable) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onProductPurchased(String s, TransactionDetails details) {

    }

    // Marks the conversation as having a new message for the other user
    public void notifyNewMessage() {
        // Writes the string "true" to two of the match's nodes: Users/<matchId>/other/NewMessages,
        // and connections/matches/<me>/NewMessage, which MatchesActivity reads to show the
        // new-message icon.
        if (messageSent){
            Log.d("NewMessage", "New message sent");
            FirebaseDatabase.getInstance().getReference().child("Users").child(matchId).child("other").child("NewMessages").setValue("true");
            FirebaseDatabase.getInstance().getReference().child("Users").child(matchId).child("connections").child("matches").child(currentUserId).child("NewMessage").setValue("true");
        }
    }

    @Override
    public void onBackPressed() {
        // finish() replaces the default back handling, so the flag writes are issued before the
        // activity closes.
        notifyNewMessage();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Null when the chat id never loaded or onCreate returned early. Otherwise chatRef is the
        // narrowed Chat/<chatId> that the listener was added to.
        if (messagesListener != null) {
            chatRef.removeEventListener(messagesListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        noAds = prefs.getBoolean("noAds", false);
        hasVip = prefs.getBoolean("hasVip", false);
        videoWatched = prefs.getBoolean("videoWatched", false);

        String key = "YOUR_LICENSE_KEY";

        iapHelper = new BillingProcessor(this, key, this);

        scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        // Requires a "matchId" extra, which MatchViewHolder.onClick puts into the intent.
        matchId = getIntent().getExtras().getString("matchId");

        // getCurrentUser() returns null when nobody is signed in, so getUid() throws and the catch
        // runs. The toast, finish and return stop onCreate before any user-keyed path is built.
        try {
            currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_try_later), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        interstitialAd = new InterstitialAd(this);
        if (hasVip == true && noAds == true && videoWatched == true) {
            Log.d("SubscriptionStatus", "Has Subscription");
        } else {
            Log.d("SubscriptionStatus", "No Subscription");
            localPrefs = this.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
            personalizedAds = localPrefs.getBoolean("showPersonalizedAds", true);


            // showPersonalizedAds defaults to true when the local preference has never been
            // written.
            if (personalizedAds == true) {
                interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            } else {
                // Request non-personalized ads
                Bundle extras = new Bundle();
                // npa=1 in the AdMob network extras requests non-personalized ads.
                extras.putString("npa", "1");
                interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                interstitialAd.loadAd(adRequest);
            }
        }

        // Opening the chat clears this user's own NewMessage flag for the match, the mirror of
        // what notifyNewMessage sets on the other side.
        FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).child("connections").child("matches").child(matchId).child("NewMessage").setValue("false");

        chatIdRef = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).child("connections").child("matches").child(matchId).child("ChatId");
        chatRef = FirebaseDatabase.getInstance().getReference().child("Chat");
        // Started before the list and input views below are assigned. This relies on the database
        // callbacks running after onCreate returns, since listenForMessages uses messageAdapter
        // and messageInput.
        listenForChatId();

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // Nested scrolling is off so the outer NestedScrollView does the scrolling, which is why
        // new rows are revealed with scrollView.fullScroll.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(ChatActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        messageAdapter = new MessageAdapter(getMessages(), ChatActivity.this);
        recyclerView.setAdapter(messageAdapter);

        matchesButton = (Button) findViewById(R.id.matchesButton);
        nameText = (TextView) findViewById(R.id.name);
        profileImage = (CircleImageView) findViewById(R.id.profileImage);
        messageInput = (EditText) findViewById(R.id.messageBody);
        sendButton = (Button) findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });


        matchesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyNewMessage();

                // The ad is shown only if it finished loading; either way the activity finishes.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAGinterstitial", "The interstitial wasn't loaded yet.");
                }
                finish();
            }
        });

        userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(matchId);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.child("name").getValue() != null) {
                    nameText.setText(dataSnapshot.child("name").getValue().toString());
                }
                String profileImageUrl = "default";
                if (dataSnapshot.child("profileImage0Url").getValue() != null) {
                    profileImageUrl = dataSnapshot.child("profileImage0Url").getValue().toString();
                }
                // The "default" value or a missing URL falls back to a female placeholder when sex
                // is "Female"; otherwise the view keeps the image the layout gives it.
                if (!profileImageUrl.equals("default")) {
                    Glide.with(getApplication()).load(profileImageUrl).into(profileImage);
                } else if ("Female".equals(dataSnapshot.child("sex").getValue())) {
                    Glide.with(getApplication()).load(Integer.valueOf(R.mipmap.female_no_pic)).into(profileImage);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

}
