/*
 * Bundles launch state, rating prompt state and purchase state, which are read from shared
 * preferences and written back by save in one commit. The purchase part (status, sku, token and
 * purchase time) also round-trips through JSON for backups. The whole object round-trips through a
 * Parcel, which clone uses for a deep copy. AccountInfoListener lets a screen react when any of
 * these preference keys change.
 */
package com.lorronex.habit.model;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account kept in the default preferences: launch steps, rate prompt and purchase state. The
 * purchase state is written under the account_ keys.
 */
public final class UserAccount implements Parcelable {

    public interface AccountInfoCallback {
        void onAccountInfoChanged();
    }

    /**
     * Calls back when any account key changes. The preferences hold their listeners weakly, so
     * this object must be kept while listening.
     */
    public static class AccountInfoListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Set by startListening, and onSharedPreferenceChanged calls it, so startListening must
         * run before any change arrives.
         */
        private AccountInfoCallback callback;

        public void startListening(SharedPreferences prefs, AccountInfoCallback callback) {
            this.callback = callback;
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        public void stopListening(SharedPreferences prefs) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // The key is checked for null before startsWith; the LaunchState and RateState checks
            // receive it as it is.
            if (LaunchState.isStoredKey(key) || RateState.isRateKey(key)
                    || (key != null && key.startsWith("account_"))) {
                callback.onAccountInfoChanged();
            }
        }
    }

    public LaunchState launchState;
    public RateState rateState;
    /** 200 or 400 once billing answered; any other value while an update is in progress. */
    public int status;
    /**
     * Set by save to the time of the last write.
     */
    public long updateTime;
    /** Next purchase check. */
    public long alarmTime;
    private String sku;
    private String token;
    private long purchaseTime;

    private UserAccount(SharedPreferences prefs) {
        // Missing keys default to zero or null, which gives an unsubscribed account whose status 0
        // isUpdateInProgress treats as in progress.
        launchState = new LaunchState(prefs);
        rateState = new RateState(prefs);
        status = prefs.getInt("account_status", 0);
        updateTime = prefs.getLong("account_update_time", 0);
        alarmTime = prefs.getLong("account_alarm_time", 0);
        sku = prefs.getString("account_sku", null);
        token = prefs.getString("account_token", null);
        purchaseTime = prefs.getLong("account_purchase_time", 0);
    }

    /**
     * The backup holds the purchase state only: saving this leaves the launch and rate keys as
     * they are, and save sets the times.
     */
    public UserAccount(JSONObject json) throws JSONException {
        launchState = new LaunchState();
        rateState = new RateState();
        // status and purchase_time are required and throw JSONException when absent; sku and token
        // default to null, which is also how asJson leaves them when null, because JSONObject.put
        // with a null value removes the key.
        status = json.getInt("status");
        sku = json.optString("sku", null);
        token = json.optString("token", null);
        purchaseTime = json.getLong("purchase_time");
    }

    private UserAccount(Parcel in) {
        // Must read in exactly the order writeToParcel writes: launch state, rate state, then the
        // six scalar fields.
        launchState = LaunchState.CREATOR.createFromParcel(in);
        rateState = RateState.CREATOR.createFromParcel(in);
        status = in.readInt();
        updateTime = in.readLong();
        alarmTime = in.readLong();
        sku = in.readString();
        token = in.readString();
        purchaseTime = in.readLong();
    }

    /**
     * Never null: on a first run every value is at its default.
     */
    public static UserAccount fromPreferences(SharedPreferences prefs, int versionCode) {
        return new UserAccount(prefs);
    }

    /**
     * Holds only the purchase fields; launchState, rateState, updateTime and alarmTime are left
     * out.
     */
    public JSONObject asJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("sku", sku);
        json.put("token", token);
        json.put("purchase_time", purchaseTime);
        return json;
    }

    /**
     * Stamps updateTime and, once the last one is due, moves the next purchase check a day ahead.
     */
    public void save(SharedPreferences prefs) {
        long now = System.currentTimeMillis();
        updateTime = now;
        // For example, an alarmTime of 0 on a first save becomes now plus one day; an alarmTime
        // still in the future is kept.
        if (alarmTime <= now) {
            alarmTime = now + AlarmManager.INTERVAL_DAY;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Launch and rate states write their keys into the same editor, so everything lands in one
        // commit.
        launchState.writeChanges(editor);
        rateState.writeChanges(editor);
        // commit writes synchronously before save returns.
        editor.putInt("account_status", status)
                .putLong("account_update_time", updateTime)
                .putLong("account_alarm_time", alarmTime)
                .putString("account_sku", sku)
                .putString("account_token", token)
                .putLong("account_purchase_time", purchaseTime)
                .commit();
    }

    public void setSkuEntitled(String sku, String token) {
        // An entitlement is stored as a subscription with purchase time 0.
        setSkuSubscribed(sku, token, 0);
    }

    public void setSkuSubscribed(String sku, String token, long purchaseTime) {
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
    }

    public void revokeSku(String sku) {
        // Only the SKU currently held is cleared; TextUtils.equals treats two nulls as equal.
        if (TextUtils.equals(sku, this.sku)) {
            setSkuSubscribed(null, null, 0);
        }
    }

    /**
     * Forgets the purchase, and billing is asked again.
     */
    public void clear() {
        setSkuSubscribed(null, null, 0);
        // Status 0 is neither 200 nor 400, so isUpdateInProgress becomes true.
        status = 0;
    }

    public boolean isSubscribed() {
        // Any held SKU counts, whether set as an entitlement or as a subscription.
        return sku != null;
    }

    public boolean isUpdateInProgress() {
        // Any code other than 200 or 400, including the initial 0, counts as in progress.
        return status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_BAD_REQUEST;
    }

    @Override
    public UserAccount clone() {
        // Writing to a Parcel and reading it back gives the copy its own LaunchState and RateState
        // objects.
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new UserAccount(parcel);
        } finally {
            // Recycled in finally, even when reading fails.
            parcel.recycle();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserAccount)) {
            return false;
        }
        UserAccount them = (UserAccount) o;
        return launchState.equals(them.launchState) && rateState.equals(them.rateState)
                && status == them.status && updateTime == them.updateTime
                && alarmTime == them.alarmTime && TextUtils.equals(sku, them.sku)
                && TextUtils.equals(token, them.token) && purchaseTime == them.purchaseTime;
    }

    @Override
    public int hashCode() {
        // Boxes the fields equals compares into one array so Arrays.hashCode combines them.
        return Arrays.hashCode(new Object[]{launchState, rateState, status, updateTime, alarmTime,
                sku, token, purchaseTime});
    }

    @Override
    public String toString() {
        return "UserAccount{" + launchState + ", " + rateState + ", status=" + status
                + ", updateTime=" + updateTime + ", alarmTime=" + alarmTime + ", sku=" + sku
                + ", purchaseTime=" + purchaseTime + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is what the Parcel constructor reads back.
        launchState.writeToParcel(dest, flags);
        rateState.writeToParcel(dest, flags);
        dest.writeInt(status);
        dest.writeLong(updateTime);
        dest.writeLong(alarmTime);
        dest.writeString(sku);
        dest.writeString(token);
        dest.writeLong(purchaseTime);
    }

    public static final Parcelable.Creator<UserAccount> CREATOR = new Parcelable.Creator<UserAccount>() {
        @Override
        public UserAccount createFromParcel(Parcel source) {
            return new UserAccount(source);
        }

        @Override
        public UserAccount[] newArray(int size) {
            return new UserAccount[size];
        }
    };
}
