/*
 * Tests how a screen reads and writes NFC tags under Robolectric. A Chip answers the NFC service's
 * calls for a tag and keeps the last NDEF message written to it. tag() builds a Tag that reaches
 * that Chip. touch() delivers the Tag through the screen's foreground-dispatch intent, and
 * TagScreen records which read hook fired. setUp must enable NFC and start the screen before
 * touch(), because touch() reads the dispatch intent the running screen registered.
 */
package nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import general.ActivityBase;
import general.Registry;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import nfc.externaltype.GenericExternalTypeRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import support.Host;

/** Job 31: tags read and written by a screen (every screen is an NfcReaderActivity). */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    /** A screen that keeps what the NFC hooks hand it, as a screen of an app on the framework would. */
    public static class TagScreen extends ActivityBase {
        NfcTag tag;
        NdefMessage[] msgs;
        Message msg;
        boolean empty;

        @Override public void readNdefMessage(Message message) { msg = message; }
        @Override public void readEmptyNdefMessage() { empty = true; }
        @Override public void readTag(NfcTag tag, NdefMessage[] msgs) { this.tag = tag; this.msgs = msgs; }
    }

    /** The tag's chip as the NFC service reaches it: keeps the NDEF message written to it. */
    static class Chip {
        NdefMessage stored;
        boolean ndef;

        INfcTag service() {
            // The proxy dispatches on the method name alone. formatNdef turns a blank chip into an
            // NDEF one, and ndefWrite takes the message from its second argument. Other methods
            // return 0, false or null to match their return type, because a proxy returning null
            // for a primitive return type throws a NullPointerException.
            return (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "isTagUpToDate": case "isPresent": return true;
                    case "isNdef": return ndef;
                    case "formatNdef": ndef = true; return 0;
                    case "ndefWrite": stored = (NdefMessage) a[1]; return 0;
                    case "ndefRead": return stored;
                    default: return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
                }
            });
        }
    }

    /**
     * The screen reports this id as hex bytes in reverse order, so {0x04, 0xA1, 0x5C} becomes "5c
     * a1 04".
     */
    static final byte[] ID = {0x04, (byte) 0xA1, 0x5C};
    ActivityController<TagScreen> controller;
    TagScreen screen;
    Chip chip = new Chip();

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        ShadowNfcAdapter.setNfcHardwareExists(true); // a phone with NFC
        shadowOf(Registry.GetInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(TagScreen.class).setup();
        screen = controller.get();
    }

    /** A tag with an NDEF area of the given size and state, or a blank formattable one (size 0). */
    Tag tag(int maxSize, int cardState) {
        // A size of 0 gives a blank, formattable tag whose chip reports no NDEF until formatNdef
        // runs.
        chip.ndef = maxSize > 0;
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The cached message is whatever the chip holds now, which is null when nothing has been
        // written yet.
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, chip.stored);
        int tech = maxSize > 0 ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE;
        Tag tag = new Tag(ID, new int[] {TagTechnology.NFC_A, tech}, new Bundle[] {new Bundle(), ndef}, 1, 7, chip.service());
        // Robolectric's tag technologies connect without the NFC service, which would mark the tag connected
        tag.setConnectedTechnology(tech);
        return tag;
    }

    /** Hands the tag to the screen the way foreground dispatch does: through the screen's pending intent. */
    void touch(Tag tag, String action, NdefMessage... msgs) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(screen);
        // Fails at once if the screen has not enabled foreground dispatch, because the saved
        // intent below would be missing.
        assertSame(screen, shadowOf(adapter).getEnabledActivity());
        // Copies the intent saved in the screen's pending intent, so the screen receives it as its
        // own dispatch plus the tag extras.
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent()).setAction(action)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, ID);
        // A null array adds no messages extra, which is how the plain-tag and tech-discovered
        // cases run. An empty varargs call adds an empty array, which triggers
        // readEmptyNdefMessage.
        if (msgs != null) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, msgs);
        controller.newIntent(intent);
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void readsTheTagAndWritesBack() throws Exception {
        chip.stored = new NdefMessage(NdefRecord.createExternal("tracking.solutions.framework", "externalType",
                "unit 1001".getBytes(StandardCharsets.UTF_8)), NdefRecord.createTextRecord("en", "hello"));
        touch(tag(137, Ndef.NDEF_MODE_READ_WRITE), NfcAdapter.ACTION_NDEF_DISCOVERED, chip.stored);
        assertEquals("5c a1 04", screen.tag.UniqueID);
        assertEquals(2, screen.msg.size());
        GenericExternalTypeRecord unit = (GenericExternalTypeRecord) screen.msg.get(0);
        assertEquals("tracking.solutions.framework", unit.getDomain());
        assertEquals("unit 1001", text(unit.getData()));
        assertTrue(screen.msg.get(1) instanceof UnsupportedRecord);
        // The screen's Message keeps the NdefMessage it was parsed from, so it equals what the
        // chip held.
        assertEquals(screen.msg.getNdefMessage(), chip.stored);

        assertTrue(screen.write(screen.createNdefMessage("unit 1002"), screen.tag));
        NdefRecord written = chip.stored.getRecords()[0];
        // createExternal lowercases the domain and type, so "externalType" is stored as
        // "externaltype".
        assertEquals("tracking.solutions.framework:externaltype", text(written.getType()));
        assertEquals("unit 1002", text(written.getPayload()));
        assertEquals("NFC tag written.", Host.lastToast());
    }

    @Test
    public void plainAndEmptyTags() throws Exception {
        // a tag without NDEF: one record of type 5 carrying the id
        touch(tag(0, 0), NfcAdapter.ACTION_TAG_DISCOVERED, (NdefMessage[]) null);
        // A tag without NDEF fires no readNdefMessage. readTag gets a made-up message instead,
        // whose single record carries the tag id.
        assertNull(screen.msg);
        NdefRecord idRecord = screen.msgs[0].getRecords()[0];
        assertEquals(NdefRecord.TNF_UNKNOWN, idRecord.getTnf());
        assertArrayEquals(ID, idRecord.getId());
        assertEquals("5c a1 04", text(idRecord.getPayload()));

        // a blank tag is formatted with the message
        assertTrue(screen.write(screen.createNdefMessage("unit 1003"), screen.tag));
        // The write to a blank tag formatted it first, so the chip now reports NDEF.
        assertTrue(chip.ndef);
        assertEquals("unit 1003", text(chip.stored.getRecords()[0].getPayload()));

        // an NDEF tag with no message
        touch(tag(137, Ndef.NDEF_MODE_READ_WRITE), NfcAdapter.ACTION_NDEF_DISCOVERED);
        assertTrue(screen.empty);
        // The screen got an empty message array, not null, so readEmptyNdefMessage ran.
        assertEquals(0, screen.msgs.length);
    }

    @Test
    public void readOnlyAndTooSmallTagsAreNotWritten() throws Exception {
        touch(tag(137, Ndef.NDEF_MODE_READ_ONLY), NfcAdapter.ACTION_TECH_DISCOVERED, (NdefMessage[]) null);
        assertFalse(screen.write(screen.createNdefMessage("unit 1001"), screen.tag));
        assertEquals("This NFC tag is read-only.", Host.lastToast());

        // A 20-byte NDEF area cannot hold the message, so the write is refused before the chip is
        // reached.
        touch(tag(20, Ndef.NDEF_MODE_READ_WRITE), NfcAdapter.ACTION_TECH_DISCOVERED, (NdefMessage[]) null);
        assertFalse(screen.write(screen.createNdefMessage("unit 1001"), screen.tag));
        assertEquals("This NFC tag is too small for the data.", Host.lastToast());
        // Neither refused write reached the chip, which still holds nothing.
        assertNull(chip.stored);
    }
}
