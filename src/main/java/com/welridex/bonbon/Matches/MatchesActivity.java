/*
 * Lists the signed-in user's matches and lets the user search the list, open a chat or go to
 * settings. onCreate sets up a MatchAdapter over the shared matches list and calls loadMatches.
 * loadMatches reads the ids under Users/<me>/connections/matches once and, for each id, starts
 * loadMatch to read that user's profile. Each completed profile becomes a MatchItem, is appended,
 * and redraws the list. A loading screen covers the list until the first profile arrives, a
 * profile read is cancelled, or three seconds pass.
 */
package com.welridex.bonbon.Matches;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.welridex.bonbon.R;
import com.welridex.bonbon.SettingsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class MatchesActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private String currentUserId;
    private SearchView searchView;
    private ViewGroup.LayoutParams shownParams;
    private ViewGroup.LayoutParams hiddenParams;
    private Button backButton;
    private Button settingsButton;
    private RelativeLayout loadingScreen;

    /**
     * Shared with MatchAdapter through getMatches; entries are appended as each profile read
     * completes.
     */
    private ArrayList<MatchItem> matches = new ArrayList<>();

    private void loadMatches() {
        DatabaseReference userDb = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).child("connections").child("matches");
        userDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no matches node nothing is added, and only the three-second timer in
                // onCreate hides the loading screen.
                if (dataSnapshot.exists()) {
                    for (DataSnapshot match : dataSnapshot.getChildren()) {
                        String newMessage = "false";
                        // dataSnapshot.child(match.getKey()) is the same node as match. The flag
                        // becomes "true" only when NewMessage holds exactly the string "true",
                        // which ChatActivity.notifyNewMessage writes and ChatActivity.onCreate
                        // resets to "false". Any other value, or a missing node, gives "false".
                        if(dataSnapshot.child(match.getKey()).hasChild("NewMessage")){
                            if(dataSnapshot.child(match.getKey()).child("NewMessage").getValue().equals("true")){
                                newMessage = "true";
                                Log.d("NewMessage", "Has new message");
                            } else{
                                Log.d("NewMessage", "No new message");
                            }
                        }
                        // Each match starts its own profile read, so three matches mean three
                        // separate reads.
                        loadMatch(match.getKey(), newMessage);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void loadMatch(String matchId, final String newMessage) {
        DatabaseReference matchDb = FirebaseDatabase.getInstance().getReference().child("Users").child(matchId);
        matchDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The key of Users/<matchId> is the match's user id, which is later written
                    // into the row for MatchViewHolder to open the chat.
                    String userId = dataSnapshot.getKey();
                    // These defaults keep every MatchItem field non-null, which
                    // MatchAdapter.bindMatch relies on when it calls equals on them. Any sex other
                    // than "Female", including none, is stored as "Male".
                    String name = "";
                    if (dataSnapshot.child("name").getValue() != null) {
                        name = dataSnapshot.child("name").getValue().toString();
                    }
                    String profileImageUrl = "";
                    if (dataSnapshot.child("profileImage0Url").getValue() != null) {
                        profileImageUrl = dataSnapshot.child("profileImage0Url").getValue().toString();
                    }
                    String sex = "Male";
                    if ("Female".equals(dataSnapshot.child("sex").getValue())) {
                        sex = "Female";
                    }
                    MatchItem obj = new MatchItem(userId, name, profileImageUrl, sex, newMessage);
                    matches.add(obj);
                    adapter.notifyDataSetChanged();
                    // Hidden after the first profile is added; later calls set it again with no
                    // further effect.
                    loadingScreen.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingScreen.setVisibility(View.GONE);
            }
        });
    }

    private List<MatchItem> getMatches() {
        return matches;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        // If the user is logged out there is no reason to display the activity
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            finish();
            return;
        }

        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(MatchesActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MatchAdapter(getMatches(), MatchesActivity.this);
        recyclerView.setAdapter(adapter);

        searchView = (SearchView) findViewById(R.id.searchMatches);
        backButton = (Button) findViewById(R.id.backToMainButton);
        settingsButton = (Button) findViewById(R.id.settingsButton);

        // loadMatches runs before loadingScreen is looked up below. Its callbacks use
        // loadingScreen, so this relies on them arriving after onCreate returns.
        loadMatches();

        loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
        loadingScreen.setVisibility(View.VISIBLE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Hides rows by resizing their views instead of filtering the list. A
                // case-insensitive substring match keeps a view at wrap-content size, and anything
                // else is set to 0 by 0. For example, typing "an" keeps "Anna" ("anna" contains
                // "an") and collapses "Bob". Indexes in matches are used as adapter positions.
                try {
                    for (int i = 0; i < matches.size(); i++){
                        if (matches.get(i).getName().toString().toLowerCase().contains(newText.toLowerCase())) {
                            shownParams = recyclerView.getLayoutManager().findViewByPosition(i).getLayoutParams();
                            shownParams.height = ActionBar.LayoutParams.WRAP_CONTENT;
                            shownParams.width = ActionBar.LayoutParams.WRAP_CONTENT;
                            recyclerView.getLayoutManager().findViewByPosition(i).setLayoutParams(shownParams);
                        } else {
                            hiddenParams = recyclerView.getLayoutManager().findViewByPosition(i).getLayoutParams();
                            hiddenParams.height = 0;
                            hiddenParams.width = 0;
                            recyclerView.getLayoutManager().findViewByPosition(i).setLayoutParams(hiddenParams);
                        }
                    }
                } catch (Exception e) {
                    // An exception from the loop is logged and ends that pass, so rows after the
                    // failing index keep their previous size.
                    Log.d("SearchError", e.getLocalizedMessage());
                }
                // Returning false leaves the default SearchView handling in place.
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MatchesActivity.this, SettingsActivity.class);
                // Settings opens on top without finishing this activity, so it stays in the back
                // stack.
                intent.putExtra("From","matches");
                startActivity(intent);
            }
        });

        // Hides the loading screen after 3000 ms even if no profile ever loaded, for example when
        // the user has no matches.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingScreen.setVisibility(View.GONE);
            }
        }, 3000);
    }
}
