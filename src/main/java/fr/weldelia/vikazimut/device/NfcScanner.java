/*
 * Extracts the text of the first record of the first NDEF message carried by an NFC discovery
 * intent. getNfcContent picks out that record's payload, and getTextData decodes it as an NFC text
 * record: a status byte, a language code, then the text. A missing message or record, or a
 * malformed payload, yields null.
 */
package fr.weldelia.vikazimut.device;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;

public final class NfcScanner {

    private static final int ENCODING_MASK = 0x80;
    private static final int LENGTH_MASK = 0x3F;

    private NfcScanner() {
    }

    public static String getNfcContent(Intent intent) {
        final String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages == null) return null;
            if (rawMessages.length <= 0) return null;
            // Only the first message, and below only its first record, are read; any others are
            // ignored.
            NdefMessage message = (NdefMessage) rawMessages[0];
            NdefRecord[] records = message.getRecords();
            if (records.length > 0) {
                return getTextData(records[0].getPayload());
            }
        }
        return null;
    }

    @Nullable
    static String getTextData(byte[] payload) {
        if (payload == null) {
            return null;
        }
        try {
            String textEncoding = "UTF-8";
            // Bit 7 of the status byte selects UTF-16 instead of UTF-8.
            if ((payload[0] & ENCODING_MASK) != 0) textEncoding = "UTF-16";
            // The low six bits give the language code length; for example, a status byte of 0x02
            // means the text starts at index 3 and spans payload.length - 3 bytes.
            int languageSize = payload[0] & LENGTH_MASK;
            return new String(payload, languageSize + 1, payload.length - languageSize - 1, textEncoding);
        } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
            return null;
        }
    }
}
