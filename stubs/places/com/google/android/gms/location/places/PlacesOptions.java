/*
 * Stands in for Google's play-services-places library, which the package registry does not serve
 * at any version.
 */
package com.google.android.gms.location.places;

/**
 * Options for the place clients. The app passes none (null).
 */
public class PlacesOptions {
}
