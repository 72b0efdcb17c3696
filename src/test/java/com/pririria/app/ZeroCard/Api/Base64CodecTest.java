package com.pririria.app.ZeroCard.Api;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Base64CodecTest {
    @Test
    public void decodesWhatItEncodesAndWrappedText() throws Exception {
        // 100 bytes encode to more than 76 characters (136 with padding), so the split at 76 falls
        // inside the text.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            // i * 7 wraps past 127, so negative bytes are covered: i = 19 gives 133, stored as
            // -123.
            data[i] = (byte) (i * 7);
        }
        String text = Base64Codec.encode(data);
        assertArrayEquals(data, Base64Codec.decode(text));
        assertArrayEquals(data, Base64Codec.decode(text.substring(0, 76) + "\n" + text.substring(76)));
    }

    @Test(expected = IOException.class)
    public void textThatIsNotBase64Throws() throws Exception {
        // '*' and '!' are outside the Base64 alphabet.
        Base64Codec.decode("not*base64!");
    }
}
