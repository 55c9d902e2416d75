package tracking.solutions.tsofleetbase;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.MaintenanceUnits;

/**
 * The main screen, started by LaunchActivity and Login after sign-in (no extras). It hosts the
 * sections as fragments, one at a time under its TAG; the action bar's home item shows the list of
 * sections to move between them. The list's last entry, after the sections, loads the units' maintenance
 * schedules and opens AddMaintenance with them.
 */
public class MainActivity extends ActivityBase {

	/** Section titles, in the order of SECTION_TAGS, then the maintenance entry. */
	static final int[] SECTION_TITLES = { R.string.units_locator, R.string.unit_status, R.string.historical_location,
			R.string.find_closest, R.string.garmin_messages, R.string.share_position, R.string.remote_control,
			R.string.sensors, R.string.unit_lock, R.string.work_orders, R.string.add_maintenance };
	static final String[] SECTION_TAGS = { UnitsLocator.TAG, UnitStatus.TAG, HistoricalLocationFilter.TAG,
			FindClosestFilter.TAG, MobilityDirector.TAG, SharePosition.TAG, RemoteControl.TAG,
			SensorList.TAG, UnitsLock.TAG, WorkOrdersList.TAG };

	ListView lvSections;
	int section = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_main);
			ToolbarColor(R.color.blue_tso);
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);

			String[] titles = new String[SECTION_TITLES.length];
			for (int i = 0; i < titles.length; i++)
				titles[i] = getString(SECTION_TITLES[i]);
			lvSections = (ListView) findViewById(R.id.lvSections);
			lvSections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
			lvSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position < SECTION_TAGS.length) {
						ShowSection(position);
					} else {
						lvSections.setVisibility(View.GONE);
						new AsyncTask_LoadMaintenances().execute();
					}
				}
			});

			ShowSection(savedInstanceState == null ? 0 : savedInstanceState.getInt("section", 0));
		} catch (Exception exc) { ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreate"); }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("section", section);
	}

	/** Shows the section at the position, creating its fragment the first time. */
	public void ShowSection(int position) {
		try {
			lvSections.setVisibility(View.GONE);
			setTitle(SECTION_TITLES[position]);
			if (position == section && getSupportFragmentManager().findFragmentByTag(SECTION_TAGS[position]) != null)
				return;
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(SECTION_TAGS[position]);
			if (fragment == null)
				fragment = NewSection(position);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, SECTION_TAGS[position]).commit();
			section = position;
			invalidateOptionsMenu();
		} catch (Exception exc) { ExceptionManager.Publish(exc, getClass().getSimpleName(), "ShowSection"); }
	}

	private Fragment NewSection(int position) {
		switch (position) {
			case 1: return new UnitStatus();
			case 2: return new HistoricalLocationFilter();
			case 3: return new FindClosestFilter();
			case 4: return new MobilityDirector();
			case 5: return new SharePosition();
			case 6: return new RemoteControl();
			case 7: return new SensorList();
			case 8: return new UnitsLock();
			case 9: return new WorkOrdersList();
			default: return new UnitsLocator();
		}
	}

	/**
	 * The home item is handled here, before any fragment sees it, because several fragments act on
	 * every item they get.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			lvSections.setVisibility(lvSections.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (lvSections.getVisibility() == View.VISIBLE)
			lvSections.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A task still running closes its dialog here, while its window still exists; its own
		// dismiss after the screen is gone then does nothing.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	/** Loads the units with their maintenance schedules and starts AddMaintenance with them. */
	private class AsyncTask_LoadMaintenances extends AsyncTask<Context, String, Integer> {
		ArrayList<MaintenanceUnits> resultList;
		String serverMessage = "";

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.getting_information), true);
		}

		@Override
		protected Integer doInBackground(Context... context) {
			int result = -1;
			try {
				Registry r = Registry.GetInstance();
				OperationLogic unitsBL = new OperationLogic();
				resultList = unitsBL.getSensorsMaintenceTask(r.GetAttributeAsString("Token"));
				beRestCallResult rs = unitsBL.result;
				if (rs != null) {
					result = rs.ErrorCode.getValue();
					if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
						serverMessage = rs.Result;
				}
			} catch (Exception exc) {
				ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
				result = 10;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				switch (beRestCallResult.enumErrorCode.fromInteger(result)) {
					case OK:
						Intent intent = new Intent(MainActivity.this, AddMaintenance.class);
						intent.putExtra("maintenances", resultList);
						startActivity(intent);
						break;
					case SERVERMESSAGE:
						ShowToast(serverMessage, ToastType.Warning);
						break;
					case CONNECTION_ERROR:
					case CONNECTION_DISABLED:
					case REQUEST_EXCEPTION:
					case RESPONSE_INVALID:
						ShowToast(getString(R.string.error_connection), ToastType.Warning);
						break;
				}
			} catch (Exception exc) {
				ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
}
