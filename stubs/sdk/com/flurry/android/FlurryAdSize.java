/* Stand-in for the Flurry SDK's ad sizes (com.flurry.android). Not the vendor's code. */
package com.flurry.android;

public enum FlurryAdSize {
    /**
     * Only FULLSCREEN; the SDK also has banner sizes.
     */
    FULLSCREEN
}
