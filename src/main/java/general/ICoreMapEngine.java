/*
 * Module contract for setting up and closing maps, navigating and showing routes, each configured
 * by JSON.
 */
package general;

import org.json.JSONObject;

public interface ICoreMapEngine extends ICoreModule {
	boolean InitializeMaps(JSONObject jParams);
	void CloseMaps(JSONObject jParams);	
	boolean NavigateTo(JSONObject jParams);
	boolean ShowRouteTo(JSONObject jParams);
}
