/*
 * Serializable ID and name pair for a work order status; toString returns the status name, and the
 * no-argument constructor leaves both fields null.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class WorkOrderStatus implements Serializable  {

   public String Id;
   public String StatusName;



   public WorkOrderStatus(){

   }

    public WorkOrderStatus(String _id, String _statusName) {
        Id = _id;
        StatusName = _statusName;
    }

    public String toString() {
        return StatusName;
    }
}
