package synchronization;

/**
 * A table the sync exchanges with the server, as listed in the SyncObjects table.
 */
public class beSyncObject
{
    public int ID;
    public String TableName;
    public String MappedColumns;
    public String FilterToApply;
    public int ExecOrder;
    /** ICoreSync module run after a download brings rows of this table, "" for none */
    public String AfterDownload_ClassName;
}
