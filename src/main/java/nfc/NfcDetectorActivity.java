package nfc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Watches the NFC adapter for its subclasses: reports whether the feature exists and its on/off
 * state, and, while detecting, takes the NFC intents through foreground dispatch. Intents that
 * carry a tag go to nfcIntentDetected.
 */
public abstract class NfcDetectorActivity extends FragmentActivity {

	protected NfcAdapter nfcAdapter;
	private PendingIntent nfcPendingIntent;

	private boolean detecting = true;
	private boolean foreground = false;
	private boolean resumed = false;
	// The intent that started the activity is handed over once, on the first onResume.
	private boolean startIntentProcessed = false;

	private final BroadcastReceiver nfcStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The turning on/off states in between are not reported.
			int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
			if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
				boolean enabled = state == NfcAdapter.STATE_ON;
				onNfcStateChange(enabled);
				if (enabled)
					onNfcStateEnabled();
				else
					onNfcStateDisabled();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			onNfcFeatureNotFound();
			return;
		}

		// Tags found while this activity is in front come back to it through onNewIntent.
		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		nfcPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		if (nfcAdapter.isEnabled())
			onNfcStateEnabled();
		else
			onNfcStateDisabled();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		if (nfcAdapter != null) {
			registerReceiver(nfcStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
			if (detecting)
				enableForeground();
		}

		if (!startIntentProcessed) {
			startIntentProcessed = true;
			processIntent(getIntent());
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		if (nfcAdapter != null) {
			disableForeground();
			unregisterReceiver(nfcStateReceiver);
		}
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}

	/**
	 * Turns tag detection on or off. Takes effect at once when the activity is in front,
	 * otherwise on the next onResume.
	 */
	public void setNfcDetecting(boolean detecting) {
		this.detecting = detecting;
		if (resumed && nfcAdapter != null) {
			if (detecting)
				enableForeground();
			else
				disableForeground();
		}
	}

	private void enableForeground() {
		if (!foreground) {
			nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
			foreground = true;
		}
	}

	private void disableForeground() {
		if (foreground) {
			nfcAdapter.disableForegroundDispatch(this);
			foreground = false;
		}
	}

	private void processIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			nfcIntentDetected(intent, action);
		}
	}

	protected abstract void onNfcStateEnabled();

	protected abstract void onNfcStateDisabled();

	protected abstract void onNfcStateChange(boolean enabled);

	protected abstract void onNfcFeatureNotFound();

	protected abstract void nfcIntentDetected(Intent intent, String action);
}
