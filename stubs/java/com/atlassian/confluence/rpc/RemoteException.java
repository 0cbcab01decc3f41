// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// a failure of a remote or storage call.
package com.atlassian.confluence.rpc;

public class RemoteException extends Exception
{
    public RemoteException(Throwable cause)
    {
        super(cause);
    }
}
