/*
 * Drives the matches screen through Robolectric using database records prepared by Steps. The
 * screen is a list of match rows, each with a name, a picture and an optional new-message mark,
 * plus a search box that hides rows by shrinking their layout size. The open helper builds three
 * users and reaches the screen from the main screen, and item finds a row by its displayed name.
 * The third test loads eight matches directly and rebinds one view holder to different positions,
 * checking that a reused row takes on its new match's state.
 */
package com.welridex.bonbon.Matches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welridex.bonbon.Chat.ChatActivity;
import com.welridex.bonbon.R;
import com.welridex.bonbon.SettingsActivity;
import com.welridex.bonbon.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The matches screen of a user with two matches, Ann and Cat. */
@RunWith(RobolectricTestRunner.class)
public class MatchesTest {

    /**
     * Ids returned by Steps.user; each call of open sets them, and they only mean something after
     * it.
     */
    private String ann;
    private String cat;
    private String bob;

    /** Bob matches Ann and Cat on the main screen and opens his matches from there. */
    private MatchesActivity open(boolean annWrote) {
        ann = Steps.user("Ann", "Female", true, false, 25, 52.0, 13.0);
        cat = Steps.user("Cat", "Female", true, false, 26, 52.0, 13.0);
        bob = Steps.user("Bob", "Male", false, true, 27, 52.0, 13.0);
        Activity main = Steps.match(ann, cat);
        if (annWrote) {
            // Stored as the string "true" under Bob's match entry for Ann before the screen opens,
            // so the first load already sees it.
            FirebaseDatabase.getInstance().getReference().child("Users/" + bob + "/connections/matches/" + ann + "/NewMessage").setValue("true");
        }
        return Steps.choose(main, R.string.matches, MatchesActivity.class);
    }

    /**
     * Looks only at rows attached to the RecyclerView; a row hidden by search still counts because
     * it stays attached at zero size, and a name with no row fails the test with an
     * AssertionError.
     */
    private static View item(Activity matches, String name) {
        RecyclerView list = (RecyclerView) matches.findViewById(R.id.recycleView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.matchName)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no match " + name);
    }

    /** Lists names, pictures and the new-message mark; a tap opens the chat; settings and back buttons. */
    @Test
    public void listsMatchesAndOpensChat() throws Exception {
        MatchesActivity matches = open(true);
        assertEquals(2, ((RecyclerView) matches.findViewById(R.id.recycleView)).getAdapter().getItemCount());
        // Only Ann's entry carries NewMessage, so her mark is visible and Cat's is gone, while
        // neither picture may be the male placeholder resource.
        assertEquals(View.VISIBLE, item(matches, "Ann").findViewById(R.id.newMessagePic).getVisibility());
        assertEquals(View.GONE, item(matches, "Cat").findViewById(R.id.newMessagePic).getVisibility());
        for (String name : new String[]{"Ann", "Cat"}) {
            ImageView picture = (ImageView) item(matches, name).findViewById(R.id.matchImage);
            assertNotEquals(R.mipmap.male_no_pic, shadowOf(Steps.picture(picture)).getCreatedFromResId());
        }

        // Tapping Cat's row must start ChatActivity with Cat's id in "matchId"; the settings
        // intent must carry "From" as "matches", and back finishes the screen.
        item(matches, "Cat").performClick();
        assertEquals(cat, Steps.next(matches, ChatActivity.class).getIntent().getStringExtra("matchId"));
        matches.findViewById(R.id.settingsButton).performClick();
        Intent settings = shadowOf(matches).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("matches", settings.getStringExtra("From"));
        matches.findViewById(R.id.backToMainButton).performClick();
        assertTrue(matches.isFinishing());
    }

    /** Search keeps only the matches whose name holds the typed text, in any case, at their size. */
    @Test
    public void searchHidesOtherMatches() {
        MatchesActivity matches = open(false);
        SearchView search = (SearchView) matches.findViewById(R.id.searchMatches);
        // Each pair is a query and the names that must stay visible, joined into one string
        // checked with contains: "AN" keeps only Ann, so case is ignored; "t" keeps only Cat; ""
        // keeps both because "AnnCat" contains each; "x" keeps none because the empty string
        // contains neither.
        String[][] cases = {{"AN", "Ann"}, {"t", "Cat"}, {"", "AnnCat"}, {"x", ""}};
        for (String[] query : cases) {
            search.setQuery(query[0], false);
            // Lets the filter callbacks run before row sizes are read.
            Steps.idle();
            for (String name : new String[]{"Ann", "Cat"}) {
                View item = item(matches, name);
                // A row counts as hidden when its layout height or width is 0; any other size,
                // WRAP_CONTENT included, counts as shown.
                boolean shown = item.getLayoutParams().height != 0 && item.getLayoutParams().width != 0;
                assertEquals(query[0] + " " + name, query[1].contains(name), shown);
            }
        }
    }

    /**
     * Eight matches, more than the screen holds: a record without sex is listed, a row bound again shows its
     * own match's mark and picture, and search reaches the last row.
     */
    @Test
    public void manyMatchesShowTheirOwnRowsAndSearch() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            ids.add(Steps.user("Pal" + i, "Male", false, true, 30, 52.0, 13.0));
        }
        // Sorted so adapter positions line up with ids, since the rows load in id order.
        Collections.sort(ids);
        String me = Steps.user("Eve", "Female", true, false, 30, 52.0, 13.0);
        DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("Users");
        for (String id : ids) {
            users.child(me + "/connections/matches/" + id + "/ChatId").setValue("chat" + id);
        }
        // Only the third match, ids.get(2), gets the new-message flag and female sex, so its row
        // state differs from the first row's.
        users.child(me + "/connections/matches/" + ids.get(2) + "/NewMessage").setValue("true");
        users.child(ids.get(2) + "/sex").setValue("Female");
        // Removing the last match's sex leaves a record without that field, which must still
        // produce a row.
        users.child(ids.get(7) + "/sex").setValue(null);
        MatchesActivity matches = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        Steps.idle();
        RecyclerView list = (RecyclerView) matches.findViewById(R.id.recycleView);
        // All eight rows are attached, the sexless one included.
        assertEquals(8, list.getChildCount());
        // Loaded in id order. The list reuses a row of the third match for the first, as when it scrolls.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder bound first to position 2 picks up the mark. Binding it to position 0
        // must then reset the id text, hide the mark and return the picture to the male
        // placeholder instead of keeping position 2's state.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 2);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.newMessagePic).getVisibility());
        adapter.onBindViewHolder(row, 0);
        assertEquals(ids.get(0), ((TextView) row.itemView.findViewById(R.id.matchesId)).getText().toString());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.newMessagePic).getVisibility());
        // The expected resource is read from the field named model of the object stored as the
        // image view's tag.
        assertEquals((Object) R.mipmap.male_no_pic, ReflectionHelpers.getField(row.itemView.findViewById(R.id.matchImage).getTag(), "model"));

        String last = ((TextView) list.getChildAt(7).findViewById(R.id.matchName)).getText().toString();
        ((SearchView) matches.findViewById(R.id.searchMatches)).setQuery(last, false);
        Steps.idle();
        for (int i = 0; i < 8; i++) {
            // Searching the last row's own name leaves only row 7 at WRAP_CONTENT height; rows 0
            // to 6 drop to 0.
            assertEquals(i == 7 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, list.getChildAt(i).getLayoutParams().height);
        }
    }
}
