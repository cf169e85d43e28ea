// Stand-in for Google Play services, which needs the Play services app and Google's servers.
package com.google.android.gms.common;

public class ConnectionResult {
}
