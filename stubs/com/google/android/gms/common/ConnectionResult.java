// Stand-in for Play services' ConnectionResult: the outcome handed to a failed connection's listener.
package com.google.android.gms.common;

public class ConnectionResult {
}
