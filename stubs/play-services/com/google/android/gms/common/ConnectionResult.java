// Stands in for Google Play services, which no served version provides as classes; the real
// service is a device app that cannot run here.
package com.google.android.gms.common;

/**
 * Empty in this stub, unlike the real class, which carries an error code and a resolution.
 */
public class ConnectionResult {
}
