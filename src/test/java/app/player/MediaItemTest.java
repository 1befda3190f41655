/*
 * Checks MediaItem's rules: the clip range is validated when build() runs, not when setClip is
 * called, and an item survives a Parcel round trip unchanged. equals and hashCode must cover every
 * field, and setting a license server switches the item to uri mode, clearing uri and keyId.
 * full() sets each field away from its default, and the equality test changes one field at a time
 * from that base.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: MediaItem's Builder rules, parcel round trip and equality. */
@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {
    /** Every field set away from its default (equality below checks each one counts). */
    private static MediaItem.Builder full() {
        return new MediaItem.Builder().setUri("otp").setKeyId("info").setTitle("t").setArtwork("a")
                .setClip(1000, 9000).setBitrate(800).setAudioOnly(false).setMuted(true).setLooping(true)
                .setWidth(640).setHeight(360).setHeaders(new String[]{"format=dash"}).setAutoPlay(true)
                .setPreload(false).setLanguage("en").setForceHighestBitrate(true).setForceLowestBitrate(true)
                .setSkipNetworkCheck(true).setMaxBufferMs(60000).setResumePosition(1500).setServerToken("st");
    }

    @Test
    public void clipRuleIsCheckedOnBuild() {
        // An empty clip (start equal to end) is rejected, and so is a negative start, both only
        // when build() runs.
        MediaItem.Builder builder = new MediaItem.Builder().setClip(5000, 5000);
        assertThrows(IllegalArgumentException.class, builder::build);
        assertThrows(IllegalArgumentException.class, () -> builder.setClip(-1, 10).build());
        MediaItem item = new MediaItem.Builder().build();
        // An unclipped item runs from 0 to Integer.MAX_VALUE.
        assertEquals(0, item.startMs);
        assertEquals(Integer.MAX_VALUE, item.endMs);
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        // Three items: every field set, every field set plus uri mode, and all defaults, so null
        // strings and arrays are written and read back too.
        for (MediaItem item : new MediaItem[]{full().build(), full().setLicenseServer("offline-1").build(),
                new MediaItem.Builder().build()}) {
            Parcel parcel = Parcel.obtain();
            item.writeToParcel(parcel, 0);
            // Rewinds to the start so createFromParcel reads what writeToParcel wrote.
            parcel.setDataPosition(0);
            MediaItem back = MediaItem.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            assertEquals(item, back);
            assertEquals(item.hashCode(), back.hashCode()); // equal items find each other in hash sets and maps
        }
    }

    @Test
    public void equalityTakesEveryField() {
        assertEquals(full().build(), full().build());
        // Each change alters exactly one field from full(); setClip appears twice to vary start
        // and end separately, and setHeaders(null) checks the array field.
        List<Consumer<MediaItem.Builder>> each = Arrays.asList(
                b -> b.setUri("x"), b -> b.setKeyId("x"), b -> b.setTitle("x"), b -> b.setArtwork("x"),
                b -> b.setLicenseServer("x"), b -> b.setClip(0, 9000), b -> b.setClip(1000, 8000),
                b -> b.setBitrate(1), b -> b.setAudioOnly(true), b -> b.setMuted(false), b -> b.setLooping(false),
                b -> b.setWidth(1), b -> b.setHeight(1), b -> b.setHeaders(null), b -> b.setAutoPlay(false),
                b -> b.setPreload(true), b -> b.setLanguage("de"), b -> b.setForceHighestBitrate(false),
                b -> b.setForceLowestBitrate(false), b -> b.setSkipNetworkCheck(false), b -> b.setMaxBufferMs(1),
                b -> b.setResumePosition(1), b -> b.setServerToken("x"));
        for (Consumer<MediaItem.Builder> change : each) {
            // full() returns a new Builder each time, so no change leaks into the next case or
            // into the compared item.
            MediaItem.Builder b = full();
            change.accept(b);
            assertNotEquals(full().build(), b.build());
        }
    }

    @Test
    public void licenseServerSwitchesToUriMode() {
        // full() had set uri and keyId, yet the license server clears both.
        MediaItem item = full().setLicenseServer("offline-1").build();
        assertTrue(item.uriMode);
        assertEquals("offline-1", item.licenseServer);
        assertNull(item.uri);
        assertNull(item.keyId);
    }
}
