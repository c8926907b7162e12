package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (crash reporting is a service that can't be had here): the type of
 * what {@link Fabric#with} starts. Crashlytics is the only kit the project hands it.
 */
public abstract class Kit {
}
