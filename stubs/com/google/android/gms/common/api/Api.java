/* Stand-in for Google Play services' Api: a marker naming an API given to GoogleApiClient.Builder.addApi. */
package com.google.android.gms.common.api;

public class Api
{
}
