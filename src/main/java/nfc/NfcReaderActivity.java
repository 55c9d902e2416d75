/*
 * Base activity that turns NFC intents into NfcTag objects and hands them to hooks that subclasses
 * override. nfcIntentDetected builds the tag's hex id, gathers every record of every NDEF message
 * into one Message, and calls readNdefMessage or readEmptyNdefMessage and then readTag. write puts
 * an NdefMessage on a tag, and each outcome goes to a hook whose default shows a long toast
 * through Registry. createNdefMessage builds a single external-type record from a string. The NFC
 * state callbacks do nothing here.
 */
package nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.IOException;
import java.nio.charset.Charset;

import nfc.externaltype.GenericExternalTypeRecord;

import tracking.solutions.framework.R;

public abstract class NfcReaderActivity extends NfcDetectorActivity {
	

	@Override
	public void onNfcStateEnabled() {

	}

	@Override
	public void onNfcStateDisabled() {

	}

	@Override
	public void onNfcStateChange(boolean enabled) {

	}

	@Override
	public void onNfcFeatureNotFound() {

	}

	@Override
	public void nfcIntentDetected(Intent intent, String action) {
		try {
			NdefMessage[] msgs = null;

			Parcelable[] rawMsgs = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

			byte[] empty = new byte[] {};
			byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
			Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			// If reading the tag id fails, the RuntimeException reaches the outer catch, which
			// ends handling without calling any hook.
			NfcTag tagInfo = new NfcTag();
			try {
				tagInfo = dumpTagData(tag);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// Keeps the platform Tag so that write can later get Ndef or NdefFormatable from it.
			tagInfo.TagObj = intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			if (rawMsgs != null) {

				msgs = new NdefMessage[rawMsgs.length];
				
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
				
				if (msgs.length > 0) {
					tagInfo.Msg = new Message();
							
					for (int j = 0; j < msgs.length; j++) {
						NdefMessage message = msgs[j];
						for (NdefRecord record : message.getRecords()) {

							// A record that Record.parse rejects with FormatException is kept as
							// an UnsupportedRecord, so one bad record does not drop the rest.
							try {
								tagInfo.Msg.add(Record.parse(record));
							} catch (FormatException e) {
								tagInfo.Msg.add(UnsupportedRecord.parse(record));
							}
							
						}
					}
					
					// Gets a single Message holding the records of all the messages in order.
					readNdefMessage(tagInfo.Msg);
				} else {

					readEmptyNdefMessage();
				}

			} else {

				// With no NDEF extra, a single TNF_UNKNOWN record is built. It has an empty type,
				// the tag id as its id and the hex id text as its payload, so readTag still gets
				// one message.
				NdefRecord rec = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, id, tagInfo.GetPayLoad());
				NdefMessage msg = new NdefMessage(rec);
												
				msgs = new NdefMessage[] { msg };
			}

			// Runs after the NDEF path and the synthetic-record path alike, but not when an
			// exception reached the outer catch.
			readTag(tagInfo, msgs);
		} catch (Exception ex) {
		}
	}

	/**
	 * Formats the tag when it is formattable; otherwise writes to an NDEF tag after checking
	 * writability and size. Returns true only after a completed write, and every failure path
	 * reports through a hook. The connection is closed on every path.
	 */
	public boolean write(NdefMessage message, NfcTag tag) {

		boolean success = false;

		NdefFormatable format = NdefFormatable.get(tag.TagObj);
		
		// A formattable tag is formatted and written in one step by format(message), with no
		// writability or size check.
		if (format != null) {
						
			try {
				format.connect();
				format.format(message);

				writeNdefSuccess(tag.UniqueID);
				success = true;
				
				return success;
				
			} catch (IOException ex) {
				writeNdefFailed(ex);
			} catch (FormatException ex) {
				writeNdefFailed(ex);
			} catch (Exception ex) {
				writeNdefFailed(ex);
			} finally {
				try {
					format.close();
				} catch (IOException ex) {
				}
			}

		} else {

			Ndef ndef = Ndef.get(tag.TagObj);
			
			if (ndef != null) {
				
				try {

					ndef.connect();

					if (!ndef.isWritable()) {
						writeNdefNotWritable();
						return false;
					}

					// Compares the serialised message length with the tag's capacity. For example,
					// a 200-byte message on a tag with a maximum of 137 calls
					// writeNdefTooSmall(200, 137).
					int size = message.toByteArray().length;
					if (ndef.getMaxSize() < size) {
						writeNdefTooSmall(size, ndef.getMaxSize());
						return false;
					}

					ndef.writeNdefMessage(message);
					writeNdefSuccess(tag.UniqueID);
					success = true;
					return success;
				} catch (Exception ex) {
					writeNdefFailed(ex);
				} finally {
					try {
						ndef.close();
					} catch (IOException ex) {
					}
				}

			} else {
				writeNdefCannotWriteTech();
			}
		}

		return false;
	}


	public void readNdefMessage(Message message) {

	}

	public void readEmptyNdefMessage() {

	}

	public void readNonNdefMessage() {

	}

	public void readTag(NfcTag tag, NdefMessage[] msgs) {

	}

	/**
	 * Builds an NfcTag holding the tag id as hex
	 * 
	 * @param p the tag parcelable
	 * @return the tag info
	 */
	private NfcTag dumpTagData(Parcelable p) {

		NfcTag tagInfo = new NfcTag();
		Tag tag = (Tag) p;
		byte[] id = tag.getId();
		tagInfo.UniqueID = getHex(id);

		return tagInfo;
	}

	// Hex bytes in reverse order, separated by spaces
	private String getHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// Walks the bytes from last to first and pads each to two lowercase digits, so {0x04,
		// 0xA1} gives "a1 04".
		for (int i = bytes.length - 1; i >= 0; --i) {
			int b = bytes[i] & 0xff;
			if (b < 0x10)
				sb.append('0');
			sb.append(Integer.toHexString(b));
			if (i > 0) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Puts the UTF-8 bytes of content into one external-type record whose domain is the NFCDomain
	 * registry attribute and whose type is "externalType". Any exception is published and null is
	 * returned.
	 */
	protected NdefMessage createNdefMessage(String content) {

		NdefMessage msg = null;

		try {
			
			String domain = Registry.GetInstance().GetAttributeAsString("NFCDomain");
			NfcMessage m = new NfcMessage();
			
			GenericExternalTypeRecord record = new GenericExternalTypeRecord(
					domain, "externalType");
		
			byte[] data = content.getBytes(Charset.forName("UTF-8"));
			
			record.setData(data);
			
			m.add(record);
			msg = m.getNdefMessage();
			
		} catch (Exception e) {
			ExceptionManager.Publish(e,
					"NfcReaderActivity", "createNdefMessage");
		}

		return msg;
	}

	/**
	 * Default failure hook shows a toast and does not use the exception. Subclasses can override
	 * it.
	 */
	protected void writeNdefFailed(Exception ex) {
		Registry.GetInstance().ShowToast(getString(R.string.nfc_WriteFailed), Toast.LENGTH_LONG);
	}

	public void writeNdefNotWritable() {
		Registry.GetInstance().ShowToast(getString(R.string.nfc_tagNotWritable), Toast.LENGTH_LONG);
	}

	/**
	 * The default ignores both sizes and shows only a fixed message.
	 */
	public void writeNdefTooSmall(int size, int maxsize) {		
		Registry.GetInstance().ShowToast(getString(R.string.nfc_tagTooSmallMessage), Toast.LENGTH_LONG);		
	}

	public void writeNdefCannotWriteTech() {
		Registry.GetInstance().ShowToast(getString(R.string.nfc_cannotWriteTechMessage), Toast.LENGTH_LONG);
	}

	protected void writeNdefSuccess(String uniqueID) {
		Registry.GetInstance().ShowToast(getString(R.string.nfc_WriteSuccess), Toast.LENGTH_LONG);
	}
}
