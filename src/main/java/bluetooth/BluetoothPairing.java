/*
 * Shows a screen with two lists: Bluetooth devices already bonded to this phone, and nearby
 * devices found by a Bluetooth LE scan, where tapping an entry starts bonding with it.
 * LoadControls checks that the device supports BLE, fills the paired list, sets up both adapters
 * and starts the first scan. Scan results arrive through mLeScanCallback, are moved onto the UI
 * thread and merged into the available list by addDevice. btnScan_Click limits each scan to
 * TIMEOUT_SCAN milliseconds, PairDevice refreshes both lists and rescans after a successful bond
 * request, and onStop and onDestroy stop any running scan.
 */
package bluetooth;

import adapters.GenericAdapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.util.ArrayList;
import java.util.Set;

import tracking.solutions.framework.R;

public class BluetoothPairing extends ActivityBase
{
    //region Variables
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from the moment a scan is started until its timed stop runs.
     */
    private boolean scanning = false;
    /**
     * Created lazily by btnScan_Click and used only to post the delayed scan stop.
     */
    private Handler mHandler;

    // Stops scanning after 10 seconds.
    private static final long TIMEOUT_SCAN = 10000;

    /**
     * Assigned only in LoadControls after BLE support is confirmed, so it stays null when the
     * activity finished early.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    //endregion

    //region Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before LoadControls looks up the two list views.
        setContentView(R.layout.bluetooth_pairing);

        LoadControls();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onStart", false);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            // Leaving the screen ends the scan so results stop arriving for a hidden activity; the
            // null checks cover the early-finish paths in LoadControls.
            if (mBluetoothAdapter != null && mLeScanCallback != null)
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onStop", false);
        }
    }

    @Override
    protected  void onDestroy()
    {
        super.onDestroy();
        try
        {
            if (mBluetoothAdapter != null && mLeScanCallback != null)
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onDestroy", false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    //endregion

    //region Private Methods

    private void LoadControls()
    {
        try
        {
            // API level 18 is where BluetoothManager and the LeScanCallback scan API first appear;
            // older devices get a message and the activity closes.
            if(Build.VERSION.SDK_INT >= 18)
            {
                // Devices without BLE hardware are turned away before any adapter is touched.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                {
                    Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
                // getAdapter returns null when the device has no Bluetooth adapter at all.
                if (mBluetoothAdapter == null)
                {
                    Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                mLeScanCallback =
                        new BluetoothAdapter.LeScanCallback()
                        {
                            @Override
                            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
                            {
                                // Scan callbacks are not guaranteed to arrive on the UI thread, so
                                // each result is posted there before addDevice changes the adapter
                                // and list view.
                                BluetoothPairing.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        BluetoothPairing.this.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                BluetoothPairing.this.addDevice(device,rssi);
                                            }
                                        });
                                    }
                                });
                            }
                        };

                // Bonded devices are read once here; after this, only PairDevice refreshes the
                // paired list.
                Set<BluetoothDevice> pairedDevices = this.mBluetoothAdapter.getBondedDevices();
                ArrayList obj = new ArrayList();
                obj.addAll(pairedDevices);


                // Rows use bluetooth_item_available; each shows the device name, or its hardware
                // address when the name is null or empty.
                GenericAdapter adapterPaired = new GenericAdapter(this, R.layout.bluetooth_item_available, obj, 0)
                {
                    @Override
                    protected void LoadItemView(View v, Object obj, int position)
                    {
                        try
                        {
                            BluetoothDevice device = (BluetoothDevice)obj;

                            TextView lblTitle = (TextView) v.findViewById(R.id.lblTitle);
                            if (lblTitle != null) {
                                String title = device.getName();
                                if (title == null || title.equals(""))
                                {
                                    title = device.getAddress();
                                }
                                lblTitle.setText(title);
                            }

                        }
                        catch (Exception exc)
                        {
                            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "adapterPaired.LoadItemView", false);
                        }
                    }
                };
                ListView lstPaired = (ListView)findViewById(R.id.lvwPaired);
                lstPaired.setAdapter(adapterPaired);
                this.setListViewHeightBasedOnChildren(lstPaired);

                // Starts empty and is filled only by addDevice as scan results come in.
                GenericAdapter adapterAvailable = new GenericAdapter(this, R.layout.bluetooth_item_available,
                        new ArrayList<>(), 0)
                {
                    @Override
                    protected void LoadItemView(View v, Object obj, int position)
                    {
                        try
                        {
                            BluetoothDevice device = (BluetoothDevice)obj;

                            TextView lblTitle = (TextView) v.findViewById(R.id.lblTitle);
                            if (lblTitle != null) {
                                String title = device.getName();
                                if (title == null || title.equals(""))
                                {
                                    title = device.getAddress();
                                }
                                lblTitle.setText(title);
                            }

                        }
                        catch (Exception exc)
                        {
                            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "adapterAvailable.LoadItemView", false);
                        }
                    }
                };
                ListView lstAvailable = (ListView)findViewById(R.id.lvwAvailable);
                lstAvailable.setAdapter(adapterAvailable);

                // Tapping an available device starts bonding with it; the row item is the
                // BluetoothDevice object that addDevice added.
                lstAvailable.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
                    {
                        try
                        {
                            BluetoothDevice device = (BluetoothDevice)arg0.getAdapter().getItem(position);
                            BluetoothPairing.this.PairDevice(device);
                        }
                        catch (Exception exc)
                        {
                            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "lstAvailable.onListItemClick");
                        }
                    }

                });

                // The first scan starts as soon as the screen is built, without any button press.
                this.btnScan_Click();
            }
            else
            {
                Toast.makeText(this, R.string.device_not_compatible, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "LoadControls");
        }
        finally
        {
            // Runs even when the activity finished early above, so NFC detection is switched on in
            // every path.
            this.setNfcDetecting(true);
        }
    }
    /**
     * Devices are matched by hardware address rather than object identity, because a scan reports
     * the same device once per advertisement it hears; a device reported five times still gets one
     * row.
     */
    private void addDevice(BluetoothDevice device, int rssi) {

        try {
            boolean deviceFound = false;

            ListView lst = (ListView)findViewById(R.id.lvwAvailable);
            GenericAdapter adapterAvailable = (GenericAdapter)lst.getAdapter();

            for (int i = 0; i < adapterAvailable.getCount(); i++)
            {
                BluetoothDevice item = (BluetoothDevice) adapterAvailable.getItem(i);
                if (item.getAddress().equals(device.getAddress()))
                {
                    deviceFound = true;
                    break;
                }
            }

            if (! deviceFound)
            {
                adapterAvailable.add(device);
                // notifyDataSetChanged makes the list show the newly added row.
                adapterAvailable.notifyDataSetChanged();
                this.setListViewHeightBasedOnChildren(lst);
            }

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "addDevice");
        }
    }
    /**
     * Posts the stop runnable before starting the scan, so each scan gets a stop TIMEOUT_SCAN ms
     * (10 s) later; each call posts its own stop.
     */
    private void btnScan_Click()
    {
        try
        {
            if (mHandler == null)
            {
                // The first call comes from LoadControls on the UI thread, so this Handler binds
                // to the main looper and the stop runnable runs on the UI thread.
                mHandler = new Handler();
            }

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, TIMEOUT_SCAN);

            scanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "btnScan_Click");
        }
    }
    private void PairDevice(BluetoothDevice device)
    {
        try
        {
            // createBond only asks the system to start bonding and returns false if that request
            // fails at once. On true, the paired list is rebuilt from getBondedDevices as it
            // stands at that moment.
            boolean bond = device.createBond();
            if (bond)
            {
                Set<BluetoothDevice> pairedDevices = this.mBluetoothAdapter.getBondedDevices();
                ArrayList<BluetoothDevice> obj = new ArrayList<>();
                obj.addAll(pairedDevices);

                ListView lstPaired = (ListView)findViewById(R.id.lvwPaired);
                GenericAdapter adapter = (GenericAdapter)lstPaired.getAdapter();
                adapter.SetData(obj);
                this.setListViewHeightBasedOnChildren(lstPaired);

                ListView lst = (ListView)findViewById(R.id.lvwAvailable);
                GenericAdapter adapterAvailable = (GenericAdapter)lst.getAdapter();
                // The available list is emptied so the rescan below rebuilds it from fresh
                // results.
                adapterAvailable.clear();

                btnScan_Click();
            }
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "PairDevice");
        }
    }
    //endregion
}
