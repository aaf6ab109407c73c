// Stand-in for Google Play services' OnFailureListener (see README).
package com.google.android.gms.tasks;

public interface OnFailureListener { void onFailure(Exception exception); }
