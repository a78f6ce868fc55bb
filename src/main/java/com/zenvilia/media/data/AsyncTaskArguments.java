package com.zenvilia.media.data;

/**
 * Groups the arguments for a background task; the constructor overrides every field default.
 */
public class AsyncTaskArguments {
    public AsyncTaskArguments (boolean ManualConnection,boolean boolAllowEx, int Number)
    {
        this.ManualConnectionArg = ManualConnection;
        this.AllowExecutionOnce=boolAllowEx;
        this.UpdateControlFlag=Number;
    }
    public boolean ManualConnectionArg;
    public boolean AllowExecutionOnce=false;
    public int UpdateControlFlag=0;
}
