/*
 * Turns a latitude/longitude pair into a postal address by calling the Google Geocoding web
 * service over HTTP and reading the first result's address components into a beAddress.
 * ReverseGeocoding does the whole round trip in one call: build the URL, open the connection with
 * fixed timeouts, read the body as a string, parse the JSON, then map component types onto address
 * fields. Any failure is reported to ExceptionManager rather than thrown, and the connection is
 * released in the finally block.
 */
package googleMaps;

import exceptions.ExceptionManager;

import gps.beAddress;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Utilities;

public class GMapGeocoder {
	public static final String MODE_DRIVING = "driving";
	public static final String MODE_WALKING = "walking";

	/**
	 * Timeouts in milliseconds: 15000 to wait for data and 20000 to connect.
	 */
	private final int TIMEOUT_READ = 1000 * 15;
	private final int TIMEOUT_CONNECTION = 1000 * 20;

	
	/**
	 * Returns null when the reply is not HTTP 200, the body is empty, status is not OK or results
	 * is empty; if an exception occurs after the beAddress is created, the partly filled object is
	 * returned.
	 */
	public beAddress ReverseGeocoding(double Latitude, double Longitude){
		HttpURLConnection urlConnection = null;
		beAddress Address = null;
		
		try {
			String strRequest = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + Latitude + "," + Longitude;
			URL oURL = new URL(strRequest);
			urlConnection = (HttpURLConnection)oURL.openConnection();
			urlConnection.setReadTimeout(TIMEOUT_READ);
			urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);

			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK){
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				
				if (in != null){
					String strResult = Utilities.convertInputStreamToString(in);
					if (!strResult.equals("")){
						JSONObject objJSON = new JSONObject(strResult);
						
						if (objJSON.has("status") && objJSON.getString("status").equals("OK")){							
							JSONArray objJSONResults = objJSON.getJSONArray("results");

							if (objJSONResults.length() > 0){
								JSONObject objAddress = objJSONResults.getJSONObject(0);
								JSONArray objJSONAddress = objAddress.getJSONArray("address_components");

								Address = new beAddress();
								Address.Latitude = Latitude;
								Address.Longitude = Longitude;
								// Only the first entry of each component's types array is checked;
								// street_number and route are appended to Address1 with a trailing
								// space in response order, so 123 then Main St gives "123 Main St
								// ".
								for (int i = 0; i < objJSONAddress.length(); i++){
									JSONObject objComponent = objJSONAddress.getJSONObject(i);

									String strAddressType = objComponent.getJSONArray("types").getString(0);
									if (strAddressType.equals("street_number"))
										Address.Address1 = Address.Address1 + objComponent.getString("long_name") + " ";
									else if(strAddressType.equals("route"))
											Address.Address1 = Address.Address1 + objComponent.getString("long_name") + " ";
									else if(strAddressType.equals("sublocality_level_1"))
										Address.Address1 = Address.Address1 + objComponent.getString("long_name");
									else if(strAddressType.equals("sublocality_level_1"))
										Address.Address1 = Address.Address1 + objComponent.getString("long_name");
									else if(strAddressType.equals("locality"))
										Address.City = Address.City + objComponent.getString("long_name");
									else if(strAddressType.equals("administrative_area_level_1"))
										Address.State = Address.State + objComponent.getString("long_name");
									else if(strAddressType.equals("country"))
										Address.CountryCode = Address.CountryCode + objComponent.getString("short_name");
									else if(strAddressType.equals("postal_code"))
										Address.PostalCode = Address.PostalCode + objComponent.getString("short_name");
								}
							}
						}
					}
				}			
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "ReverseGeocoding");
		} finally {
			if (urlConnection != null)
				try { urlConnection.disconnect(); } catch (Exception exc) { }
		}
		
		
		return Address;
	}
	

}
