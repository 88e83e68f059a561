/*
 * Tests NexSubtitle on subtitle files in several formats. Each file is written to a temporary
 * folder, opened, started at 0 and played through 5 s of simulated time on Robolectric's main
 * looper. The listener records the uptime and trimmed text of each cue. The times are made
 * relative to the start, so each can be checked against the cue's own time within 20 ms. Further
 * cases cover blank lines, the charset choice across files, an unknown extension and a malformed
 * time line.
 */
package com.lanlaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NexSubtitleTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    /**
     * These lists are filled by the listener and read by the assertions; a test that plays several
     * files clears them between files.
     */
    private final List<Long> mTimes = new ArrayList<>();
    private final List<String> mTexts = new ArrayList<>();

    private void play(String name, String content) throws IOException {
        play(new NexSubtitle(), name, content);
    }

    /** Opens and starts at 0 as MoviePlayer does, then lets 5 s of playback pass. */
    private void play(NexSubtitle sub, String name, String content) throws IOException {
        File f = new File(mDir.getRoot(), name);
        // Content is encoded as GB18030; ASCII text gives the same bytes in it, so only the
        // Chinese case depends on the charset.
        Files.write(f.toPath(), content.getBytes("GB18030"));
        sub.setListener(s -> {
            mTimes.add(SystemClock.uptimeMillis());
            mTexts.add(s.getText().trim());
        });
        assertEquals(0, sub.open(f.getPath()));
        long t0 = SystemClock.uptimeMillis();
        sub.start(0);
        // 500 steps of 10 ms make 5000 ms, past the last cue's end at 4500 ms; each step runs
        // whatever the subtitle posted for that time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Turns each recorded uptime into an offset from the start, e.g. a cue seen at t0 + 1510
        // becomes 1510.
        mTimes.replaceAll(t -> t - t0);
        sub.close();
    }

    @Test
    public void eachFormatShowsItsCuesAtTheirTimes() throws IOException {
        String[][] files = {
            {"a.srt", "1\n00:00:01,500 --> 00:00:02,500\nOne\n\n2\n00:00:03,500 --> 00:00:04,500\nTwo\n"},
            {"a.smi", "<SAMI>\n<BODY>\n<SYNC Start=1500><P Class=KRCC>One\n<SYNC Start=2500><P Class=KRCC>&nbsp;\n"
                    + "<SYNC Start=3500><P Class=KRCC>Two\n<SYNC Start=4500><P Class=KRCC>&nbsp;\n</BODY>\n</SAMI>\n"},
            // frames at 23.976 fps: 36 -> 1501 ms, 60 -> 2502, 84 -> 3503, 108 -> 4504
            {"a.sub", "{36}{60}One\n{84}{108}Two\n"},
            {"a.ssa", "[Events]\nFormat: Marked, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                    + "Dialogue: Marked=0,0:00:01.50,0:00:02.50,Default,,0000,0000,0000,,One\n"
                    + "Dialogue: Marked=0,0:00:03.50,0:00:04.50,Default,,0000,0000,0000,,Two\n"},
        };
        long[] at = {1500, 2500, 3500, 4500};
        for (String[] file : files) {
            mTimes.clear();
            mTexts.clear();
            play(file[0], file[1]);
            // Each cue gives its text at its start and an empty text at its end, so two cues give
            // four callbacks.
            assertEquals(file[0], List.of("One", "", "Two", ""), mTexts);
            for (int i = 0; i < at.length; i++) {
                // The 20 ms margin covers the 10 ms looper step and the .sub frames, which land up
                // to 4 ms after the round times.
                assertTrue(file[0] + " cue at " + mTimes.get(i), Math.abs(mTimes.get(i) - at[i]) <= 20);
            }
        }
    }

    @Test
    public void subFileWithBlankLinesLoads() throws IOException {
        // Blank lines between .sub cues must not stop the rest of the file from loading.
        play("b.sub", "{36}{60}One\n\n{84}{108}Two\n\n");
        assertEquals(List.of("One", "", "Two", ""), mTexts);
    }

    @Test
    public void simplifiedChineseWithPunctuationIsReadAsSuchAlsoAfterAnotherFile() throws IOException {
        String zh = "1\n00:00:01,500 --> 00:00:02,500\n你好、世界。\n";
        NexSubtitle sub = new NexSubtitle();
        // One NexSubtitle is reused across three files, so the charset chosen for one file must
        // not carry over to the next.
        play(sub, "zh.srt", zh);
        assertEquals(List.of("你好、世界。", ""), mTexts);
        // A tab fails the simplified Chinese probe, so this file is read as BIG5.
        sub.release();
        play(sub, "tab.srt", "1\n00:00:01,500 --> 00:00:02,500\nOne\tTwo\n");
        sub.release();
        // The texts of the tab file are not checked; clearing here leaves only the second Chinese
        // file's cues for the assertion.
        mTexts.clear();
        play(sub, "zh2.srt", zh);
        assertEquals(List.of("你好、世界。", ""), mTexts);
    }

    @Test
    public void otherExtensionGivesNoCues() throws IOException {
        // open still returns 0 for a .txt file, as play asserts, but no cue is ever reported.
        play("a.txt", "1\n00:00:01,500 --> 00:00:02,500\nOne\n");
        assertTrue(mTexts.isEmpty());
    }

    @Test
    public void malformedTimeLineFails() throws IOException {
        File f = mDir.newFile("bad.srt");
        Files.write(f.toPath(), "1\n00:00:01,500 to 00:00:02,500\nOne\n".getBytes(StandardCharsets.UTF_8));
        // The time line uses "to" instead of "-->", and open throws instead of returning a code.
        assertThrows(IllegalArgumentException.class, () -> new NexSubtitle().open(f.getPath()));
    }
}
