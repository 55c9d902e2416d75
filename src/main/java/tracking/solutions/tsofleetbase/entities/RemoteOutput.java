package tracking.solutions.tsofleetbase.entities;

public class RemoteOutput {
    public String Id;
    public String UnitId;
    public String OutputId;
    public String Name;
    public String MessageId;
    // Set by RemoteControl when the output is picked in the list; false until then.
    public boolean Selected;
}
