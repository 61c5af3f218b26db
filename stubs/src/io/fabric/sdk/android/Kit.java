// Stand-in for Fabric (io.fabric.sdk.android:fabric), not the real library: no registry here serves
// it. Only what the app calls.
package io.fabric.sdk.android;

/** Base of the kits handed to Fabric.with. */
public abstract class Kit<Result> {
}
