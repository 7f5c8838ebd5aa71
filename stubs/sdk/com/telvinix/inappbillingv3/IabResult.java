/* Stand-in for the Play in-app billing helper's result (com.telvinix.inappbillingv3.IabResult):
 * a response code and a message. Written from the callers' use. Not the vendor's code. */
package com.telvinix.inappbillingv3;

public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
