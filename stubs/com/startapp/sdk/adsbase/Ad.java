// Stand-in for the Start.io ad SDK, which no registry here serves. It has no ads: nothing is
// ever loaded or shown, so no ad appears and no reward is granted.
package com.startapp.sdk.adsbase;

/** What a load reports on; this stand-in never holds an ad. */
public class Ad {
}
