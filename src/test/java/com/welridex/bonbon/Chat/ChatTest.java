/*
 * Drives ChatActivity end to end through the shared Steps helpers. open() builds a match between
 * Bob and Ann, stores a message from Ann and sets a NewMessage flag, then opens the chat as Bob
 * would, from his matches list. messages() turns the visible rows into strings tagged by how each
 * bubble is drawn, so a test can compare a whole conversation in one assertion. The tests check
 * what the screen shows and which database flags change on sending and on leaving.
 */
package com.welridex.bonbon.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welridex.bonbon.Matches.MatchesActivity;
import com.welridex.bonbon.R;
import com.welridex.bonbon.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The chat between Bob and his match Ann. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * These user ids are set only by open(); matchWithoutRecordOpens does not call it and leaves
     * them null.
     */
    private String ann;
    private String bob;

    /** Bob matches Ann on the main screen; Ann's earlier message waits; Bob opens her chat from his matches. */
    private ChatActivity open() {
        ann = Steps.user("Ann", "Female", true, false, 25, 52.0, 13.0);
        bob = Steps.user("Bob", "Male", false, true, 27, 52.0, 13.0);
        Activity main = Steps.match(ann);
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        Map<String, Object> message = new HashMap<>();
        message.put("createdByUser", ann);
        message.put("text", "Hi Bob");
        // The message goes under the chat id stored on Bob's match entry for Ann, the same node
        // the chat screen reads. push() gives it a unique key.
        db.child("Chat/" + Steps.value("Users/" + bob + "/connections/matches/" + ann + "/ChatId")).push().setValue(message);
        // The flag is set before the matches list opens, so the test can see the chat screen reset
        // it.
        db.child("Users/" + bob + "/connections/matches/" + ann + "/NewMessage").setValue("true");
        MatchesActivity matches = Steps.choose(main, R.string.matches, MatchesActivity.class);
        ((RecyclerView) matches.findViewById(R.id.recycleView)).getChildAt(0).performClick();
        return Steps.next(matches, ChatActivity.class);
    }

    /** The messages shown, each marked as the adapter draws it: mine (purple, right) or theirs (green, left). */
    private static List<String> messages(Activity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycleView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.message);
            int background = shadowOf(text.getBackground()).getCreatedFromResId();
            // A row counts as right-aligned only when all bits of Gravity.END are set in its
            // gravity.
            boolean right = (((LinearLayout) list.getChildAt(i)).getGravity() & Gravity.END) == Gravity.END;
            // A bubble whose colour and side disagree is tagged "(?)", which makes any list
            // comparison fail.
            shown.add(text.getText() + (background == R.drawable.chat_back_purple && right ? " (mine)"
                    : background == R.drawable.chat_back_green && !right ? " (theirs)" : " (?)"));
        }
        return shown;
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageBody)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        Steps.idle();
    }

    /** Chat: name, picture and conversation; sending; the new-message flags; the other user sees the message. */
    @Test
    public void chatShowsAndSendsMessages() throws Exception {
        ChatActivity chat = open();
        assertEquals("Ann", ((TextView) chat.findViewById(R.id.name)).getText().toString());
        ImageView picture = (ImageView) chat.findViewById(R.id.profileImage);
        // Ann's record says female, so finding the male placeholder here would mean the wrong
        // picture was loaded.
        assertNotEquals(R.mipmap.male_no_pic, shadowOf(Steps.picture(picture)).getCreatedFromResId());
        // Opening the chat turns the "true" set in open() into "false".
        assertEquals("false", Steps.value("Users/" + bob + "/connections/matches/" + ann + "/NewMessage"));
        assertEquals(Arrays.asList("Hi Bob (theirs)"), messages(chat));

        Steps.signIn("Ann");
        // This is Ann's own chat with Bob, built after signIn switches the user, so both sides of
        // one chat are on screen at once.
        ChatActivity other = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("matchId", bob)).setup().get();
        Steps.idle();
        send(chat, "Hello Ann");
        assertEquals(Arrays.asList("Hi Bob (theirs)", "Hello Ann (mine)"), messages(chat));
        assertEquals(Arrays.asList("Hi Bob (mine)", "Hello Ann (theirs)"), messages(other));
        // Sending alone does not flag Ann. Her flags appear only after Bob leaves the chat below.
        assertNull(Steps.value("Users/" + ann + "/other/NewMessages"));
        chat.findViewById(R.id.matchesButton).performClick();
        Steps.idle();
        assertTrue(chat.isFinishing());
        assertEquals("true", Steps.value("Users/" + ann + "/other/NewMessages"));
        assertEquals("true", Steps.value("Users/" + ann + "/connections/matches/" + bob + "/NewMessage"));
    }

    /** A match whose record has no name, picture or sex (a deleted profile) still opens its chat. */
    @Test
    public void matchWithoutRecordOpens() {
        Steps.user("Bob", "Male", false, true, 27, 52.0, 13.0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("matchId", "gone")).setup().get();
        Steps.idle();
        // With no name in the record, the name field stays empty and the screen still opens.
        assertEquals("", ((TextView) chat.findViewById(R.id.name)).getText().toString());
    }

    /** An empty field sends nothing, and leaving then flags no new message for the other user. */
    @Test
    public void emptyFieldSendsNothing() {
        ChatActivity chat = open();
        String chatId = (String) Steps.value("Users/" + bob + "/connections/matches/" + ann + "/ChatId");
        send(chat, "");
        // The chat still has one child, Ann's message from open(), so no empty message was added.
        assertEquals(1, ((Map<?, ?>) Steps.value("Chat/" + chatId)).size());
        assertEquals(Arrays.asList("Hi Bob (theirs)"), messages(chat));
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        assertNull(Steps.value("Users/" + ann + "/other/NewMessages"));
        assertNull(Steps.value("Users/" + ann + "/connections/matches/" + bob + "/NewMessage"));
    }
}
