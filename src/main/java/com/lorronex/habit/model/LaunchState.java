/*
 * Holds the launch flags kept in shared preferences: wizard accepted, EULA version accepted,
 * enableAcra, and the version code last recorded as installed. Each instance keeps a private
 * snapshot of the values last loaded or written, so writeChanges can emit only the keys that were
 * edited. pendingStep checks the steps in the order eula, wizard, upgrade and returns the first
 * unfinished one. The state can be passed around as a Parcelable, and equals and hashCode cover
 * the four fields but not the snapshot.
 */
package com.lorronex.habit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorronex.habit.util.AppInfo;

/** Saved data. */
final public class LaunchState implements Parcelable {

    public boolean acceptedWizard;
    public boolean enableAcra = true;
    /**
     * Only the value 1 counts as accepted; it is 0 when nothing is stored.
     */
    private int acceptedEulaVersion;
    /**
     * Compared against the current version code. It is 0 when never stored, so once the EULA and
     * wizard are done a fresh install reports "upgrade" until updateInstalledVersion is called and
     * written.
     */
    int installedVersion;

    /** last saved state */
    private LaunchState original;

    LaunchState(SharedPreferences prefs) {
        acceptedWizard = prefs.getBoolean("accepted_wizard", false);
        enableAcra = prefs.getBoolean("acra.enable", true);
        acceptedEulaVersion = prefs.getInt("accepted_eula", 0);
        installedVersion = prefs.getInt("installed", 0);
        // The snapshot is taken after loading, so the values just read count as unchanged.
        original = new LaunchState(this);
    }

    LaunchState() {
        super();
        // The fields keep their declared defaults (false, true, 0, 0) and the snapshot matches
        // them, so writeChanges writes nothing until a field is changed.
        original = new LaunchState(this);
    }

    /**
     * Leaves original null, so calling writeChanges on a snapshot does nothing.
     */
    private LaunchState(LaunchState other) {
        acceptedWizard = other.acceptedWizard;
        enableAcra = other.enableAcra;
        acceptedEulaVersion = other.acceptedEulaVersion;
        installedVersion = other.installedVersion;
    }

    /**
     * Matches, case-sensitively, exactly the four keys this class reads and writes.
     */
    static boolean isStoredKey(String prefsKey) {
        return "accepted_wizard".equals(prefsKey)
                || "acra.enable".equals(prefsKey)
                || "accepted_eula".equals(prefsKey)
                || "installed".equals(prefsKey);
    }

    public void acceptEula() {
        acceptedEulaVersion = 1;
    }

    public void updateInstalledVersion(Context appContext) {
        installedVersion = AppInfo.getVersionCode(appContext);
    }

    /**
     * Only fields that differ from the last saved snapshot are written, so untouched keys are never
     * stored and keep reading as their defaults. The snapshot then takes the values written.
     */
    void writeChanges(SharedPreferences.Editor editor) {
        if (null != original) {
            if (original.acceptedWizard != acceptedWizard) {
                editor.putBoolean("accepted_wizard", acceptedWizard);
            }
            if (original.enableAcra != enableAcra) {
                editor.putBoolean("acra.enable", enableAcra);
            }
            if (original.acceptedEulaVersion != acceptedEulaVersion) {
                editor.putInt("accepted_eula", acceptedEulaVersion);
            }
            if (original.installedVersion != installedVersion) {
                editor.putInt("installed", installedVersion);
            }
            // After this call the values count as saved even if the caller never commits the
            // editor, so a second call writes nothing.
            original = new LaunchState(this);
        }
    }

    public String pendingStep(Context appContext) {
        if (acceptedEulaVersion != 1) {
            return "eula";
        }
        if (!acceptedWizard) {
            return "wizard";
        }
        // For example, a stored 3 against a current code of 4 gives "upgrade". The method returns
        // null only when all three checks pass.
        if (installedVersion != AppInfo.getVersionCode(appContext)) {
            return "upgrade";
        }
        return null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        final boolean rv;
        if (o instanceof LaunchState) {
            final LaunchState them = (LaunchState) o;
            rv = (acceptedEulaVersion == them.acceptedEulaVersion
                    && acceptedWizard == them.acceptedWizard
                    && enableAcra == them.enableAcra
                    && installedVersion == them.installedVersion);
        }
        else {
            rv = false;
        }
        return rv;
    }

    @Override
    public int hashCode() {
        int result = (acceptedWizard ? 1 : 0);
        result = 31 * result + (enableAcra ? 1 : 0);
        result = 31 * result + acceptedEulaVersion;
        result = 31 * result + installedVersion;
        return result;
    }

    @Override
    public String toString() {
        return "LaunchState{" +
                "acceptedWizard=" + acceptedWizard +
                ", enableAcra=" + enableAcra +
                ", acceptedEulaVersion=" + acceptedEulaVersion +
                ", installedPackageVersion=" + installedVersion +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (wizard, enableAcra, EULA version, installed version, with booleans as 1 or
        // 0) must match the reads in the Parcel constructor.
        dest.writeInt(acceptedWizard ? 1 : 0);
        dest.writeInt(enableAcra ? 1 : 0);
        dest.writeInt(acceptedEulaVersion);
        dest.writeInt(installedVersion);
    }

    private LaunchState(Parcel src) {
        acceptedWizard = (src.readInt() == 1);
        enableAcra = (src.readInt() == 1);
        acceptedEulaVersion = src.readInt();
        installedVersion = src.readInt();
        // The parceled copy treats the values it received as already saved, so edits that were
        // never written before parceling will not be written from the copy.
        original = new LaunchState(this);
    }

    public static final Parcelable.Creator<LaunchState> CREATOR
            = new Parcelable.Creator<LaunchState>()
    {
        @Override
        public LaunchState createFromParcel(Parcel source) {
            return new LaunchState(source);
        }

        @Override
        public LaunchState[] newArray(int size) {
            return new LaunchState[size];
        }
    };
}
