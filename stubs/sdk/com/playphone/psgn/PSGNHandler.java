/* Stand-in for the Playphone PSGN SDK (com.playphone.psgn): the init handler. Not the vendor's code. */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNHandler
{
    void onComplete(HashMap<String, Object> result);

    void onFail(HashMap<String, Object> result);
}
