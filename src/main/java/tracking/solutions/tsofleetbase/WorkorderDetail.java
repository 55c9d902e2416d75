package tracking.solutions.tsofleetbase;

import android.os.Bundle;

import general.ActivityBase;

/**
 * One work order; started by WorkOrdersList with extra "data" (WorkOrders).
 */
public class WorkorderDetail extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
