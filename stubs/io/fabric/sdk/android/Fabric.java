package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric, which is not served (its service is shut
 * down). It keeps nothing and sends nothing.
 */
public class Fabric {

    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
