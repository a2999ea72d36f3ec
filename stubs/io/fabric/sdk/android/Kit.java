package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's io.fabric.sdk.android.Kit, the type Fabric.Builder.kits takes.
 */
public abstract class Kit {
}
