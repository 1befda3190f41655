/*
 * Checks MpdFilter, which reads a DASH manifest, keeps only the representations named by packed
 * ids, and writes the result to a second path, deleting the input. Adaptation sets and periods
 * left with no kept representation disappear, while other children such as ContentProtection stay.
 * Each case runs on the manifest both pretty-printed and compacted, so whitespace text nodes
 * cannot change the result. Bad input, a manifest with no Period or an output path equal to the
 * input, must fail with IOException and leave the input file untouched.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MpdFilter: what the offline manifest keeps (UpdateProgress runs it on completion). */
@RunWith(RobolectricTestRunner.class)
public class MpdFilterTest {
    /**
     * A fresh temporary directory per test, removed afterwards.
     */
    @Rule public final TemporaryFolder dir = new TemporaryFolder();

    /**
     * Periods appear in id order 2, 0, 1 and representations in set 0 as 0, 5, 1, so a kept result
     * proves selection by id attribute rather than by position.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\">\n"
            + " <Period id=\"2\">\n  <AdaptationSet id=\"0\">\n   <Representation id=\"1\"/>\n  </AdaptationSet>\n </Period>\n"
            + " <Period id=\"0\">\n"
            + "  <AdaptationSet id=\"1\">\n   <Representation id=\"2\"/>\n  </AdaptationSet>\n"
            + "  <AdaptationSet id=\"0\">\n   <ContentProtection schemeIdUri=\"x\"/>\n"
            + "   <Representation id=\"0\"/>\n   <Representation id=\"5\"/>\n   <Representation id=\"1\"/>\n  </AdaptationSet>\n </Period>\n"
            + " <Period id=\"1\">\n  <AdaptationSet id=\"2\">\n"
            + "   <Representation id=\"3\"/>\n   <Representation id=\"4\"/>\n  </AdaptationSet>\n </Period>\n"
            + "</MPD>\n";

    private File write(String name, String text) throws IOException {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String compact(String xml) {
        // Drops whitespace between tags, so the pretty and compact forms compare equal.
        return xml.replaceAll(">\\s+<", "><");
    }

    @Test
    public void keepsOnlyThePackedTracksAndDeletesTheOriginal() throws Exception {
        for (String xml : new String[]{MPD, compact(MPD)}) {
            File in = write("manifest.tmp", xml), out = new File(dir.getRoot(), "manifest.mpd");
            // 1 keeps period 0, set 0, representation 1; (1 << 16) | (2 << 8) | 3 = 66051 keeps
            // period 1, set 2, representation 3, so period 2 and set 1 are left empty and removed.
            new MpdFilter(in.getPath(), out.getPath(), new int[]{1, (1 << 16) | (2 << 8) | 3}).run();
            assertFalse(in.exists());
            // The XML declaration and namespace attribute are stripped so only the element
            // structure is compared.
            String kept = compact(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8))
                    .replaceAll("<\\?xml[^>]*>", "").replace(" xmlns=\"urn:mpeg:dash:schema:mpd:2011\"", "");
            assertEquals("<MPD><Period id=\"0\"><AdaptationSet id=\"0\"><ContentProtection schemeIdUri=\"x\"/>"
                    + "<Representation id=\"1\"/></AdaptationSet></Period><Period id=\"1\"><AdaptationSet id=\"2\">"
                    + "<Representation id=\"3\"/></AdaptationSet></Period></MPD>", kept);
        }
    }

    @Test
    public void rejectsNoPeriodAndSamePaths() throws Exception {
        File in = write("a.mpd", "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"></MPD>");
        // A manifest without a Period fails, and the input is kept because nothing was written.
        assertThrows(IOException.class, () -> new MpdFilter(in.getPath(), dir.getRoot() + "/b.mpd", new int[]{0}).run());
        assertTrue(in.exists());
        File same = write("c.mpd", MPD);
        // Identical input and output paths fail before writing, leaving the file byte for byte as
        // it was.
        assertThrows(IOException.class, () -> new MpdFilter(same.getPath(), same.getPath(), new int[]{0}).run());
        assertEquals(MPD, new String(Files.readAllBytes(same.toPath()), StandardCharsets.UTF_8));
    }
}
