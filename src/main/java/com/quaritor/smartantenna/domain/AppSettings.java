/*
 * Singleton over one SharedPreferences file that stores volume, a discoverability flag, the last
 * antenna address with a history of earlier ones, the last station, and scanned and favorite
 * station lists. Stations are stored as text, each as key::::short::::long::::available, with
 * ";;;;" after each entry, and the lists are cached in memory after their first read. The
 * available list is derived from the scanned list and is dropped whenever the scanned list is set.
 * Every write goes through setValues, and some getters return fixed values rather than stored
 * ones.
 */
package com.quaritor.smartantenna.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class AppSettings {
    private final static String TAG = "SmartAntenna_AppSettings";
    public static final String ROOT_PACKAGE = "com.quaritor.smartantenna";
    private final static String SETTINGS_PREFERENCES_NAME = ROOT_PACKAGE + ".SmartAntenna";

    private static final String KEY_BLUETOOTH_DISCOVERABILITY_REQUESTED = "BluetoothDiscoverabilityRequested";
    private static final String KEY_ANTENNA_ADDRESS = "LastAntennaAddress";
    private static final String KEY_ANTENNA_ADDRESSES_HISTORY = "AntennaAddressesHistory";
    private static final String KEY_LAST_STATION = "LastSelectedStation";
    private static final String KEY_SCANNED_STATIONS = "ScannedStations";
    private static final String KEY_FAVORITES_STATIONS = "FavoritesStations";
    private static final String KEY_VOLUME = "Volume";

    private static AppSettings appSettings;
    public SharedPreferences backingPreferences;
    private ApplicationInfo applicationInfo;
    private PackageManager packageManager;

    private Station lastSelectedStation;
    private List<Station> scannedStations;
    private List<Station> availableStations;
    private List<Station> favoritesStations;

    private AppSettings(SharedPreferences backingPreferences, ApplicationInfo applicationInfo, PackageManager packageManager) {
        this.backingPreferences = backingPreferences;
        this.applicationInfo = applicationInfo;
        this.packageManager = packageManager;
    }

    /**
     * Keeps the preferences and package details of the first context passed in, and later contexts
     * are ignored.
     */
    public static AppSettings instance(Context context) {
        if (appSettings == null) {
            SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFERENCES_NAME, 0);
            appSettings = new AppSettings(settings, context.getApplicationInfo(), context.getPackageManager());
        }
        return appSettings;
    }

    public String getVersionLabel() {
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(ROOT_PACKAGE, 0);
            // For example, versionName "1.2" with versionCode 5 gives "v1.2-b5", and an empty
            // string is returned if the package is not found.
            return "v" + pInfo.versionName + "-b" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    public boolean isDebugMode() {
        // True when the application is marked debuggable.
        return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isDebugWithNoAntenna() {
        return false;
    }

    public boolean isDebugWithNoEmitter() {
        return false;
    }

    public int getScanArea() {
        return 2;
    }

    public int getVolume() {
        // Returns 0 until a volume has been saved.
        return backingPreferences.getInt(KEY_VOLUME, 0);
    }

    public void setVolume(int volume) {
        setValues(KEY_VOLUME, volume);
    }

    public boolean isBluetoothDiscoverabilityRequested() {
        return backingPreferences.getBoolean(KEY_BLUETOOTH_DISCOVERABILITY_REQUESTED, false);
    }

    public void setBluetoothDiscoverabilityRequested(boolean bluetoothDiscoverabilityRequested) {
        setValues(KEY_BLUETOOTH_DISCOVERABILITY_REQUESTED, bluetoothDiscoverabilityRequested);
    }

    public String getLastAntennaAddress() {
        return backingPreferences.getString(KEY_ANTENNA_ADDRESS, null);
    }

    public void setLastAntennaAddress(String lastAntennaAddress) {
        String previousLastAddress = getLastAntennaAddress();
        // When last=A is set to B, the history becomes [A]; setting A again gives [A, B].
        // Repeating the same address, or setting the first one, adds nothing. History entries may
        // repeat.
        if (previousLastAddress != null && !previousLastAddress.equals(lastAntennaAddress)) {
            List<String> addressesHistory = getAntennaAddressesHistory();
            addressesHistory.add(previousLastAddress);
            serializeAddressesHistory(addressesHistory);
        }
        setValues(KEY_ANTENNA_ADDRESS, lastAntennaAddress);
    }

    public boolean hasAlreadyBeenConnectedTo(String address){
        // && binds tighter than ||, so this means a match on the last address or any match in the
        // history.
        return getLastAntennaAddress() != null && getLastAntennaAddress().equals(address) ||
                getAntennaAddressesHistory().contains(address);
    }

    private List<String> getAntennaAddressesHistory() {
        String s = backingPreferences.getString(KEY_ANTENNA_ADDRESSES_HISTORY, null);
        List<String> antennaAdresses = new LinkedList<String>();
        if (s != null) {
            // Splits on runs of four semicolons. Trailing empty pieces are dropped by split, and
            // blank entries are skipped.
            String[] antennaAdressesArray = s.split("[;]{4}");
            for (String antennaAdress : antennaAdressesArray) {
                if (antennaAdress != null && !antennaAdress.trim().equals("")) {
                    antennaAdresses.add(antennaAdress);
                }
            }
        }
        return antennaAdresses;
    }

    private void serializeAddressesHistory(List<String> addressesHistory) {
        StringBuilder s = new StringBuilder();
        // An empty list returns without writing, leaving the stored history as it was.
        if (addressesHistory.size() > 0) {
            for (String address : addressesHistory) {
                // Every entry is followed by the separator, so [A, B] becomes "A;;;;B;;;;".
                s.append(address).append(";;;;");
            }
        } else {
            return;
        }
        setValues(KEY_ANTENNA_ADDRESSES_HISTORY, s.toString());
    }

    public Station getLastSelectedStation() {
        // A null result is not cached, so each call re-reads preferences until a station decodes.
        if (lastSelectedStation != null) return lastSelectedStation;
        String s = backingPreferences.getString(KEY_LAST_STATION, null);
        lastSelectedStation = decodeStation(s);
        return lastSelectedStation;
    }

    public void setLastSelectedStation(Station lastSelectedStation) {
        this.lastSelectedStation = lastSelectedStation;
        // The station must be non-null, because encodeStation reads its fields.
        setValues(KEY_LAST_STATION, encodeStation(lastSelectedStation));
    }

    public synchronized List<Station> getScannedStations() {
        if (scannedStations != null) {
            // Returns the cached list itself, so changes made by callers alter the shared copy.
            return scannedStations;
        }
        Log.d(TAG, "Reading previously scanned stations");
        scannedStations = readSerializedStations(KEY_SCANNED_STATIONS);
        return scannedStations;
    }

    public synchronized void setScannedStations(List<Station> scannedStations) {
        // The derived available list must be rebuilt from the new scanned list on the next read.
        availableStations = null;
        this.scannedStations = scannedStations;
        serializeStations(KEY_SCANNED_STATIONS, scannedStations);
    }

    public synchronized List<Station> getAvailableStations() {
        if (availableStations == null) {
            // Keeps only stations whose available flag is set, in scanned order.
            List<Station> tempAvailable = new ArrayList<Station>(getScannedStations().size());
            for (Station s : getScannedStations()) {
                if (s.isAvailable()) {
                    tempAvailable.add(s);
                }
            }
            availableStations = tempAvailable;
            return tempAvailable;
        } else {
            return availableStations;
        }
    }

    public synchronized List<Station> getFavoritesStations() {
        if (favoritesStations != null) {
            return favoritesStations;
        }
        favoritesStations = readSerializedStations(KEY_FAVORITES_STATIONS);
        return favoritesStations;
    }

    public synchronized void setFavoritesStations(List<Station> favoritesStations) {
        this.favoritesStations = favoritesStations;
        serializeStations(KEY_FAVORITES_STATIONS, favoritesStations);
    }

    public synchronized void addFavoriteStation(Station station) {
        Log.i(TAG, "Adding " + station + " to favorites");
        List<Station> savedFavoriteStations = getFavoritesStations();
        // The list does not check for an existing entry, so adding a station twice stores two
        // copies.
        savedFavoriteStations.add(station);
        setFavoritesStations(savedFavoriteStations);
    }

    public synchronized void removeFavoriteStation(Station station) {
        Log.i(TAG, "Removing " + station + " from favorites");
        List<Station> savedFavoriteStations = getFavoritesStations();
        // Matching uses Station.equals, which compares keys only, and only the first match is
        // removed.
        savedFavoriteStations.remove(station);
        setFavoritesStations(savedFavoriteStations);
    }

    public synchronized boolean isFavoriteStation(Station station) {
        return getFavoritesStations().contains(station);
    }

    private List<Station> readSerializedStations(String key) {
        // With nothing stored, "" splits into one empty piece that decodeStation rejects, so the
        // result is an empty list.
        String serializedStations = backingPreferences.getString(key, "");
        Log.v(TAG, "Serialized stations: " + serializedStations +
                " - key: " + key);
        String[] stationStrings = serializedStations.split("[;]{4}");
        List<Station> stations = new ArrayList<Station>(stationStrings.length);
        for (String stationString : stationStrings) {
            Station station = decodeStation(stationString);
            if (station != null) {
                stations.add(station);
            }
        }
        Log.v(TAG, "Unserialized stations: " + stations +
                " - key: " + key);
        return stations;
    }

    private Station decodeStation(String stationString) {
        if (stationString != null) {
            // "7::::FM1::::Radio One::::true" decodes to Station(7, "FM1", "Radio One", true). Any
            // other field count returns null, and a non-numeric key throws NumberFormatException.
            String[] stationInfos = stationString.split("[\\:]{4}");
            if (stationInfos.length == 4) {
                return new Station(Integer.parseInt(stationInfos[0]),
                        stationInfos[1], stationInfos[2], Boolean.parseBoolean(stationInfos[3]));
            }
        }
        return null;
    }

    private void serializeStations(String key, Collection<Station> stations) {
        StringBuilder s = new StringBuilder();
        if (stations != null) {
            for (Station fs : stations) {
                s.append(encodeStation(fs)).append(";;;;");
            }
        }
        setValues(key, s.toString());
    }

    private String encodeStation(Station station) {
        // A null name is written as the text "null" and read back as that string.
        return String.format("%d::::%s::::%s::::%s", station.getKey(),
                station.getShortName(), station.getLongName(), station.isAvailable());
    }

    private void setValues(String preferenceName, Object value) {
        SharedPreferences.Editor editor = backingPreferences.edit();
        // Values of other types write nothing, though the log line still reports them.
        if (value instanceof String) {
            editor.putString(preferenceName, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(preferenceName, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(preferenceName, (Boolean) value);
        }
        Log.d(TAG, "Saving " + preferenceName + ": " + value);
        // apply() queues a background write, and commit() then writes synchronously on the calling
        // thread; its result is ignored.
        editor.apply();
        editor.commit();
    }

    @Override
    public String toString() {
        return "- LastAntennaAddress: " + getLastAntennaAddress() + " \n" +
                "- AntennaAddressesHistory: " + getAntennaAddressesHistory() + " \n";
    }
}
