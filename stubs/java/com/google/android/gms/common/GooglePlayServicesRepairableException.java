// Stand-in for Google Play services' exception for services that need an update (declared, never
// thrown here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
