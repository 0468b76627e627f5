/*
 * Checks two rules of the app under Robolectric: how SentenceView splits a marked-up sentence into
 * word cells, and which sentence the three list adapters focus for a playback time. The words
 * helper renders a sentence and reads back each cell as "word/phonetic", so expected results
 * compare as plain strings. The highlight test drives every adapter through one sequence of times
 * and records each sentence passed to the handler's forcused callback.
 */
package com.cylerix.econversation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cylerix.econversation.adapter.ConversationAdapter;
import com.cylerix.econversation.adapter.PhraseAdapter;
import com.cylerix.econversation.adapter.StoryAdapter;
import com.cylerix.econversation.entry.SentenceEntry;
import com.cylerix.econversation.layout.SentenceView;
import com.cylerix.econversation.listener.ConversationItemHandler;
import com.cylerix.econversation.listener.HighlightHandler;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SentenceRulesTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private List<String> words(String sentence) {
        SentenceView view = new SentenceView(activity);
        view.setText(sentence, true, true, true, false);
        // Each child of the container is one word cell holding a tvWord and a tvPhonetic.
        ViewGroup container = view.findViewById(R.id.container);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View word = container.getChildAt(i);
            String phonetic = ((TextView) word.findViewById(R.id.tvPhonetic)).getText().toString();
            // A cell "you" with phonetic "ju" reads "you/ju"; a cell with an empty phonetic reads
            // as its word alone, so "H" stays "H".
            words.add(((TextView) word.findViewById(R.id.tvWord)).getText() + (phonetic.isEmpty() ? "" : "/" + phonetic));
        }
        return words;
    }

    @Test
    public void bracesMakeOneWordWithItsPhoneticAndOtherCharactersStandAlone() {
        // Every character outside braces, the space included, is its own cell, while "{you|ju}"
        // makes one cell with a phonetic.
        assertEquals(List.of("H", "i", " ", "you/ju"), words("Hi {you|ju}"));
        // A field after the phonetic is dropped.
        assertEquals(List.of("word/p"), words("{word|p|extra}"));
        // An unclosed brace and the text after it make no cell.
        assertEquals(List.of("a"), words("a{unclosed"));
        // A stray closing brace leaves an empty cell between its neighbours.
        assertEquals(List.of("a", "", "b"), words("a}b"));
    }

    @Test
    public void highlightSkipsUntimedSentencesAndTakesTheFirstWindowWithInclusiveBounds() {
        ArrayList<SentenceEntry> sentences = new ArrayList<>();
        // Its 0 to 0 window marks it untimed; the highlight calls below show the last two
        // arguments act as a sentence's time window.
        sentences.add(new SentenceEntry(1, 1, "Title", "{Title}", "N", "", 0, 0));
        sentences.add(new SentenceEntry(2, 1, "One", "{One}", "A", "", 5, 25));
        sentences.add(new SentenceEntry(3, 1, "Two", "{Two}", "B", "", 25, 40));
        List<SentenceEntry> focused = new ArrayList<>();
        ConversationItemHandler handler = new ConversationItemHandler() {
            @Override
            public void clicked(SentenceEntry sentence) {
            }

            @Override
            public void forcused(SentenceEntry sentence) {
                focused.add(sentence);
            }
        };
        HighlightHandler[] adapters = {new ConversationAdapter(activity, sentences, handler),
                new PhraseAdapter(activity, sentences, handler), new StoryAdapter(activity, sentences, handler)};
        for (HighlightHandler adapter : adapters) {
            // The focused list is shared by all adapters, so it is emptied before each one.
            focused.clear();
            adapter.highlight(0);
            adapter.highlight(25);
            adapter.highlight(30);
            adapter.highlight(40);
            adapter.highlight(41);
            adapter.highlight(5);
            // Time 0 focuses nothing, since the 0 to 0 title is skipped; 25 lies in 5 to 25 and in
            // 25 to 40 and the first, One, wins; 30 and 40 stay in Two and add nothing, so an
            // unchanged focus is not reported again; 41 matches no window; 5 returns to One.
            assertEquals(List.of(sentences.get(1), sentences.get(2), sentences.get(1)), focused);
        }
    }
}
