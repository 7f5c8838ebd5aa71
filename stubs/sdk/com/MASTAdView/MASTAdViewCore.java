/* Stand-in for the Mocean/MAST ad view SDK (com.MASTAdView): the base view and its download listener.
 * Not the vendor's code. */
package com.MASTAdView;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class MASTAdViewCore extends FrameLayout {
    public interface MASTOnAdDownload {
        void begin(MASTAdView view);

        void end(MASTAdView view);

        void error(MASTAdView view, String error);
    }

    protected MASTAdViewCore(Context context) {
        super(context);
    }
}
