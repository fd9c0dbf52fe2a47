/*
 * Tests TNK's RC4 streams against a known nine-byte ciphertext and a round trip, the rejection of
 * an empty key, and that a TagStyle written to a Parcel reads back with its set values, its
 * defaults and the parent links of its boxes.
 */
package com.tnkfactory;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.Parcel;

import com.tnkfactory.ad.TagStyle;
import com.tnkfactory.framework.cipher.DecryptingInputStream;
import com.tnkfactory.framework.cipher.EncryptingOutputStream;
import com.tnkfactory.framework.cipher.Rc4Cipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TnkTest {

    /**
     * RC4 is stateful, so each stream gets a new Rc4Cipher built from this key; the decrypting
     * stream's keystream then starts from the beginning.
     */
    private static final byte[] KEY = "Key".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void rc4StreamsMatchTheTestVectorAndRoundTrip() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        EncryptingOutputStream out = new EncryptingOutputStream(sink, new Rc4Cipher(KEY).init());
        out.write("Plaintext".getBytes(StandardCharsets.US_ASCII));
        // The ciphertext is one byte per plaintext byte, nine bytes in all.
        out.close();
        byte[] expected = {(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3};
        assertArrayEquals(expected, sink.toByteArray());

        DecryptingInputStream in = new DecryptingInputStream(
                new ByteArrayInputStream(sink.toByteArray()), new Rc4Cipher(KEY).init());
        byte[] back = new byte[9];
        back[0] = (byte) in.read();
        // Reading one byte and then a bulk read of 8 at offset 1 covers both read paths of the
        // decrypting stream.
        assertEquals(8, in.read(back, 1, 8));
        assertEquals("Plaintext", new String(back, StandardCharsets.US_ASCII));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rc4RejectsAnEmptyKey() {
        new Rc4Cipher(new byte[0]).init();
    }

    @Test
    public void tagStyleReadsBackFromAParcel() {
        TagStyle style = new TagStyle();
        style.Paid.textColor = Color.RED;
        style.Web.textSize = 14;
        Parcel parcel = Parcel.obtain();
        style.writeToParcel(parcel, 0);
        // The position must return to 0 before reading; otherwise the parcel constructor would
        // read past the written data.
        parcel.setDataPosition(0);
        TagStyle back = new TagStyle(parcel);
        // Type 1 for Paid and type 3 for Confirm were never set by the test, so they are defaults
        // that must survive the parcel. The parent of each box is set again to the new TagStyle.
        assertEquals(1, back.Paid.type);
        assertEquals(Color.RED, back.Paid.textColor);
        assertEquals(14, back.Web.textSize);
        assertEquals(3, back.Confirm.type);
        assertSame(back, back.Confirm.parent);
    }
}
