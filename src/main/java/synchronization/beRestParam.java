/*
 * Pairs a parameter name with its string value in two public fields.
 */
package synchronization;

public class beRestParam
{
    public beRestParam(String _name, String _value)
    {
        this.Name = _name;
        this.Value = _value;
    }
    public String Name;
    public String Value;
}
