/*
 * Plain maintenance task record that can be turned into an org.json object whose keys match the
 * field names one for one.
 */
package tracking.solutions.tsofleetbase.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceSchudleTask {

    public String ID;
    public String TaskName;
    public String Comments;
    public String Cost;
    public String Units;

    /**
     * Get the object as json
     * @return The object in json format
     */
    public JSONObject getJSONObject(){
        JSONObject object = new JSONObject();
        // A JSONException ends the puts early, but the object is still returned with whichever
        // keys were added before it, so callers never get null.
        try {
            object.put("ID", this.ID);
            object.put("TaskName", this.TaskName);
            object.put("Comments", this.Comments);
            object.put("Cost", this.Cost);
            object.put("Units", this.Units);
        } catch (JSONException exc){
            // Fail silently
        }
        return object;
    }
}
