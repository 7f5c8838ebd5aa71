/* Stand-in for the TStore in-app purchase library (com.feelingk.iap): the settings handed to
 * IAPActivity.IAPLibInit. Not the vendor's code. */
package com.feelingk.iap;

public class IAPLibSetting
{
    public String AppID;
    public String BP_IP;
    public int BP_Port;
    public IAPLib.OnClientListener ClientListener;
}
