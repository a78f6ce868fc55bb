/*
 * Holder for two boolean flags and one integer flag passed together as one argument object.
 */
package com.zenvilia.media.data;

public class AsyncTaskArguments {
    public AsyncTaskArguments (boolean ManualConnection,boolean AllowExecutionOnce, int UpdateControlFlag)
    {
        this.ManualConnectionArg = ManualConnection;
        this.AllowExecutionOnce=AllowExecutionOnce;
        this.UpdateControlFlag=UpdateControlFlag;
    }
    public boolean ManualConnectionArg;
    /**
     * These initializers run before the constructor body, which then overwrites them, so the
     * defaults never survive construction.
     */
    public boolean AllowExecutionOnce=false;
    public int UpdateControlFlag=0;
}
