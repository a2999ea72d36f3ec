package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric, which is not served (its service is shut
 * down). It only holds the context and kits it is given and sends nothing.
 */
public class Fabric {
    private static Fabric singleton;

    final Context context;
    final Kit[] kits;

    Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        singleton = fabric;
        return fabric;
    }

    public static class Builder {
        private final Context context;
        private Kit[] kits;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits);
        }
    }
}
