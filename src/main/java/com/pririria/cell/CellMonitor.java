/*
 * Tracks the serving cell and its signal strength through the Android telephony service and hands
 * copies of CellData to EstimateListener objects. Two shared CellData instances, one for GSM,
 * WCDMA and LTE and one for CDMA, are updated in place by polling in refreshCellData and by the
 * nested PhoneStateListener subclasses. Those read either CellInfo lists or the older CellLocation
 * and ServiceState values, chosen by API level and the useCellInfo flag. Every update goes through
 * notifyCellChanged or notifyActiveListeners, which copy the shared cell, stamp the copy with the
 * current time, keep it as lastCell and pass further copies on. addListener registers the signal
 * strength listener for the first listener and posts StartListeningTask to the main looper;
 * removeListener unregisters it when the last one leaves.
 */
package com.pririria.cell;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class is able to get the current cell data, which includes the country code,
 * network operator, cell ID, Rx level, service status, and locations around base stations.
 *
 * <p>Cell means a residential area being assigned a base station.The base
 * station is responsible for communicating and transferring signal with the
 * wireless terminal (e.g. a cell phone) .Each cell is assigned a Cell ID.
 *
 */
public final class CellMonitor {

    /**
     * Shared monitor; getInstance replaces it once the weakly held context has been cleared.
     */
    private static CellMonitor instance;
    /**
     * Holds the application context weakly; each method that reads it checks for null and skips
     * its work when the context is gone.
     */
    WeakReference contextRef;
    TelephonyManager telephony;
    final PhoneStateListener cellListener;
    /**
     * Receives GSM, WCDMA and LTE data and is changed in place, so a field missing from one update
     * keeps the value from an earlier one.
     */
    private CellData gsmCell = new CellData();
    /**
     * Receives CDMA data only; for radio type 4 isValid also needs the system ID, latitude and
     * longitude set here.
     */
    private CellData cdmaCell = new CellData();
    /**
     * Set is never filled; removeListener removes from it and stops listening
     * when it is empty.
     */
    private HashSet listeners = new HashSet();
    /**
     * Listeners added through addListener; while it is non-empty, signalStrengthListener is
     * registered with the telephony service.
     */
    private HashSet activeListeners = new HashSet();
    /**
     * Checked by stopListening, which does nothing unless it is true, and by getCurrentCell, which
     * polls only while it is false.
     */
    boolean started = false;
    /**
     * Time of the last scan that refreshCellData let through, used for its one-second throttle.
     */
    private long lastScanTime = 0;
    /**
     * Most recent copy that passed validation, handed at once to each listener added later.
     */
    private CellData lastCell = null;
    final PhoneStateListener signalStrengthListener = new SignalStrengthListener();
    /**
     * Together with useCellInfo this forms a two-step fallback: handleCellInfo sets it on the
     * first empty cell-info result and clears useCellInfo on the next.
     */
    boolean cellInfoRetry = false;
    /**
     * While true on API 17 and higher, the polling path and every listener callback read cell data
     * from getAllCellInfo instead of CellLocation or ServiceState.
     */
    boolean useCellInfo = true;

    private CellMonitor(Context context) {
        // On Samsung devices where the app targets API 21 or higher, both flags start in their
        // fallback state, so only the CellLocation path is used from the start.
        if ((Build.MANUFACTURER.equals("samsung")
                || Build.BRAND.equals("samsung")) && targetsApi21OrHigher(context)) {
            cellInfoRetry = true;
            useCellInfo = false;
        }

        // API 18 and up gets the WCDMA-aware watcher, API 17 the CellInfo watcher without WCDMA,
        // older versions the CellLocation listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cellListener = new CellInfoWatcher();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cellListener = new LegacyCellInfoWatcher();
        } else {
            cellListener = new CellLocationListener();
        }

        // Keeps only the application context, so the monitor does not hold on to an activity.
        contextRef = new WeakReference(context.getApplicationContext());
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns a single instance of CellMonitor.
     *
     * @param context Interface to global information about the application environment.
     * @return A single instance.
     */
    public static CellMonitor getInstance(Context context) {
        // A new monitor is built on the first call and again after the old context has been
        // cleared; otherwise the argument is ignored.
        if (instance == null || instance.contextRef.get() == null) {
            instance = new CellMonitor(context.getApplicationContext());
            return instance;
        }
        return instance;
    }

    /**
     * Maps the telephony network type to a radio type, falling back to the phone type when the
     * network type is not in the list.
     */
    private void updateRadioType(CellData cell) {
        cell.selectRadioType(telephony.getNetworkType(), telephony.getPhoneType());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void handleCellInfo(List cellInfo) {
        // Every caller in this class passes null, so the list is always fetched here from
        // getAllCellInfo.
        if (cellInfo == null) {
            cellInfo = telephony.getAllCellInfo();
        }

        // A null list the first time only sets cellInfoRetry; a second null list turns useCellInfo
        // off, and nothing in this class turns it back on.
        if (cellInfo == null) {
            if (cellInfoRetry) {
                useCellInfo = false;
            } else {
                cellInfoRetry = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            parseWcdmaCellInfo(cellInfo);
        } else {
            parseLegacyCellInfo(cellInfo);
        }
    }

    private synchronized void notifyActiveListeners(CellData cellData) {

        // The shared cell is copied first so listeners never hold the object that later updates
        // change.
        CellData notifyCell = cellData.copy();
        // Only a valid cell with a negative RSSI is sent, which the signal strength listener
        // always supplies for GSM.
        if (notifyCell.isPartial()) {
            notifyCell.setTimestamp(System.currentTimeMillis());
            lastCell = notifyCell;

            EstimateListener listener;
            // The listener call sits in the loop's update clause, so it runs after each next();
            // each listener gets its own copy. The loop runs on a copy of the set, so a listener
            // may remove itself while it is told.
            for (Iterator i = new HashSet(activeListeners).iterator(); i.hasNext(); listener.onEstimate(notifyCell.copy())) {
                listener = (EstimateListener) i.next();
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void parseLegacyCellInfo(List cellInfo) {
        // Handles GSM, LTE and CDMA entries; other entry types, such as WCDMA, are skipped here.
        if (cellInfo != null) {
            Iterator i = cellInfo.iterator();
            do {
                if (!i.hasNext())
                    break;
                CellInfo info = (CellInfo) i.next();
                if (info instanceof CellInfoGsm) {
                    CellInfoGsm gsmInfo = (CellInfoGsm) info;
                    CellIdentityGsm gsmIdent = gsmInfo.getCellIdentity();
                    if (gsmIdent != null) {
                        // Integer.MAX_VALUE is what the platform reports for an unknown identity
                        // field, so such fields leave the earlier value in place.
                        if (gsmIdent.getLac() != Integer.MAX_VALUE) {
                            gsmCell.setLac(gsmIdent.getLac());
                        }
                        if (gsmIdent.getCid() != Integer.MAX_VALUE) {
                            gsmCell.setCid(gsmIdent.getCid());
                        }
                        if (gsmIdent.getMcc() != Integer.MAX_VALUE) {
                            gsmCell.setMcc(gsmIdent.getMcc());
                        }
                        if (gsmIdent.getMnc() != Integer.MAX_VALUE) {
                            gsmCell.setMnc(gsmIdent.getMnc());
                        }
                        // The radio type is set only when an identity is present; a signal-only
                        // entry keeps the previous type.
                        gsmCell.setRadioType(1);
                    }

                    CellSignalStrengthGsm gsmSignal = gsmInfo.getCellSignalStrength();
                    if (gsmSignal != null) {
                        gsmCell.setRssi(gsmSignal.getDbm());
                    }
                    // Each matching entry triggers a notification, so a list with several GSM or
                    // LTE cells notifies once per entry, each time with the shared cell as left by
                    // that entry.
                    notifyCellChanged(gsmCell);
                    continue;
                }
                // LTE data goes into the same GSM cell, with the tracking area code stored as LAC
                // and the cell identity as CID.
                if (info instanceof CellInfoLte) {
                    CellInfoLte lteInfo = (CellInfoLte) info;
                    CellIdentityLte lteIdent = lteInfo.getCellIdentity();
                    if (lteIdent != null) {
                        if (lteIdent.getTac() != Integer.MAX_VALUE) {
                            gsmCell.setLac(lteIdent.getTac());
                        }
                        if (lteIdent.getCi() != Integer.MAX_VALUE) {
                            gsmCell.setCid(lteIdent.getCi());
                        }
                        if (lteIdent.getMcc() != Integer.MAX_VALUE) {
                            gsmCell.setMcc(lteIdent.getMcc());
                        }
                        if (lteIdent.getMnc() != Integer.MAX_VALUE) {
                            gsmCell.setMnc(lteIdent.getMnc());
                        }
                        gsmCell.setRadioType(3);
                    }

                    CellSignalStrengthLte lteSignal = lteInfo.getCellSignalStrength();
                    if (lteSignal != null) {
                        gsmCell.setRssi(lteSignal.getDbm());
                    }
                    notifyCellChanged(gsmCell);
                    continue;
                }
                // For CDMA the network ID is stored as LAC and the base station ID as CID,
                // alongside the system ID and base station position.
                if (info instanceof CellInfoCdma) {
                    CellInfoCdma cdmaInfo = (CellInfoCdma) info;
                    CellIdentityCdma cdmaIdent = cdmaInfo.getCellIdentity();
                    if (cdmaIdent != null) {
                        if (cdmaIdent.getNetworkId() != Integer.MAX_VALUE) {
                            cdmaCell.setLac(cdmaIdent.getNetworkId());
                        }
                        if (cdmaIdent.getBasestationId() != Integer.MAX_VALUE) {
                            cdmaCell.setCid(cdmaIdent.getBasestationId());
                        }
                        if (cdmaIdent.getSystemId() != Integer.MAX_VALUE) {
                            cdmaCell.setSystemId(cdmaIdent.getSystemId());
                        }
                        if (cdmaIdent.getLatitude() != Integer.MAX_VALUE) {
                            cdmaCell.setLatitude(cdmaIdent.getLatitude());
                        }
                        if (cdmaIdent.getLongitude() != Integer.MAX_VALUE) {
                            cdmaCell.setLongitude(cdmaIdent.getLongitude());
                        }
                        cdmaCell.setRadioType(4);
                    }

                    CellSignalStrengthCdma cdmaSignal = cdmaInfo.getCellSignalStrength();
                    if (cdmaSignal != null) {
                        cdmaCell.setRssi(cdmaSignal.getCdmaDbm());
                    }
                    notifyCellChanged(cdmaCell);
                }
            } while (true);
        }
    }

    /**
     * Determine whether application targets API 21 or higher by querying the
     * versions of package.
     *
     * @param context Interface to global information about the application environment.
     * @return true, application targets API 21 or higher.
     */
    public static boolean targetsApi21OrHigher(Context context) {
        PackageManager pm = context.getPackageManager();
        int targetSdkVersion = 0;
        try {
            // If the package cannot be found the target stays 0 and the method returns false.
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            targetSdkVersion = pInfo.applicationInfo.targetSdkVersion;
        } catch (NameNotFoundException e) {
        }
        // LOLLIPOP is API 21, so a target of 21 or higher returns true.
        return targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP;
    }

    private synchronized void dispatchOnMainLooper() {
        Context context = (Context) contextRef.get();
        if (context != null) {

            Handler mainHandler;
            // A thread without a looper gets one prepared; in both branches the handler is bound
            // to the main looper, so the task runs on the main thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
                mainHandler = new Handler(context.getMainLooper());
            } else {
                mainHandler = new Handler(context.getMainLooper());
            }
            // Posted on every addListener call, not only for the first listener.
            mainHandler.post(new StartListeningTask(this));
        }
    }

    /**
     * Register cellMonitor to the telephony manager.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    synchronized void startListening(Context context) {
        // Registers the version-specific cellListener chosen in the constructor for cell info
        // callbacks.
        telephony.listen(cellListener, PhoneStateListener.LISTEN_CELL_INFO);
        Handler mainHandler = new Handler(context.getMainLooper());
        // RefreshListenTask runs on the main thread one second after registration.
        mainHandler.postDelayed(new RefreshListenTask(this), 1000);
    }

    private synchronized void notifyCellChanged(CellData cellData) {

        CellData notifyCell = cellData.copy();
        // Invalid copies, for example with MCC, MNC, LAC or CID still -1, are dropped without
        // touching lastCell.
        if (notifyCell.isValid()) {
            notifyCell.setTimestamp(System.currentTimeMillis());
            lastCell = notifyCell;

            EstimateListener listener;
            // Same pattern as in notifyActiveListeners, each listener getting its own copy of the
            // stamped cell.
            for (Iterator i = new HashSet(listeners).iterator(); i.hasNext(); listener.onEstimate(notifyCell.copy())) {
                listener = (EstimateListener) i.next();
            }

            // Active listeners are told only when the RSSI is negative as well as the cell being
            // valid.
            if (notifyCell.isPartial()) {

                EstimateListener activeListener;
                for (Iterator i = new HashSet(activeListeners).iterator(); i.hasNext(); activeListener.onEstimate(notifyCell.copy())) {
                    activeListener = (EstimateListener) i.next();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void parseWcdmaCellInfo(List cellInfo) {
        if (cellInfo != null) {
            // Non-WCDMA entries are collected here and handed to parseLegacyCellInfo after the
            // loop, so WCDMA entries are applied first.
            ArrayList otherInfo = new ArrayList();
            Iterator i = cellInfo.iterator();
            do {
                if (!i.hasNext())
                    break;
                CellInfo info = (CellInfo) i.next();
                if (info instanceof CellInfoWcdma) {
                    CellInfoWcdma wcdmaInfo = (CellInfoWcdma) info;
                    CellIdentityWcdma wcdmaIdent = wcdmaInfo.getCellIdentity();
                    if (wcdmaIdent != null) {
                        if (wcdmaIdent.getLac() != Integer.MAX_VALUE) {
                            gsmCell.setLac(wcdmaIdent.getLac());
                        }
                        if (wcdmaIdent.getCid() != Integer.MAX_VALUE) {
                            gsmCell.setCid(wcdmaIdent.getCid());
                        }
                        if (wcdmaIdent.getMcc() != Integer.MAX_VALUE) {
                            gsmCell.setMcc(wcdmaIdent.getMcc());
                        }
                        if (wcdmaIdent.getMnc() != Integer.MAX_VALUE) {
                            gsmCell.setMnc(wcdmaIdent.getMnc());
                        }
                        // WCDMA is radio type 2 and shares the GSM cell with GSM and LTE data.
                        gsmCell.setRadioType(2);
                    }

                    CellSignalStrengthWcdma signal = wcdmaInfo.getCellSignalStrength();
                    if (signal != null) {
                        gsmCell.setRssi(signal.getDbm());
                    }
                    notifyCellChanged(gsmCell);
                    continue;
                }
                otherInfo.add(info);
            } while (true);
            parseLegacyCellInfo(otherInfo);
        }
    }

    private synchronized void stopListening() {
        // Registration is undone only once; a second call finds started false and returns.
        if (started) {
            started = false;
            Context context = (Context) contextRef.get();
            if (context != null) {
                // Unregisters cellListener through a telephony manager freshly obtained from the
                // stored context.
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                manager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    private boolean hasCoarseLocationPermission() {
        Context context = (Context) contextRef.get();
        // Returns false when the context has been cleared, which makes getCurrentCell return null.
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Force cell monitor to get the most recent cell data.
     */
    public void refreshCellData() {
        // Calls within one second of the last scan return at once; after a scan at 5000 ms a call
        // at 5800 ms is ignored and one at 6000 ms proceeds.
        if (System.currentTimeMillis() - lastScanTime < 1000) {
            return;
        }

        lastScanTime = System.currentTimeMillis();
        // With cell info in use the scan goes through handleCellInfo and skips the CellLocation
        // path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && useCellInfo) {
            handleCellInfo(null);
            return;
        }
        // The legacy path resets both radio types before reading; updateRadioType may change them
        // again later.
        gsmCell.setRadioType(1);
        cdmaCell.setRadioType(4);
        if (telephony != null) {
            String network = telephony.getNetworkOperator();
            int mcc = -1;
            int mnc = -1;

            // An empty operator string falls back to the MCC and MNC from the resource
            // configuration.
            if (network == null || network.equals("")) {
                Context context = (Context) contextRef.get();
                if (context != null) {
                    Configuration config = context.getResources().getConfiguration();
                    mcc = config.mcc;
                    mnc = config.mnc;
                    // Configuration uses 0 for an undefined MNC and reports a real MNC of zero as
                    // 65535, which is turned back into 0 here.
                    if (mnc != 0 && mnc == 65535) {
                        mnc = 0;
                    }
                }
            } else {
                try {
                    // The first three digits are the MCC and the rest the MNC, so "310260" gives
                    // 310 and 260; a parse failure leaves -1 and the cells invalid.
                    mcc = Integer.parseInt(network.substring(0, 3));
                    mnc = Integer.parseInt(network.substring(3));
                } catch (Exception ex) {
                }
            }

            // Both cells get the same operator codes, since either may be the one notified below.
            gsmCell.setMcc(mcc);
            gsmCell.setMnc(mnc);
            cdmaCell.setMcc(mcc);
            cdmaCell.setMnc(mnc);

            CellLocation cellLocation = telephony.getCellLocation();
            if (cellLocation != null) {
                if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    if (cellLocation instanceof GsmCellLocation) {
                        GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                        int lac = gsmCellLocation.getLac();
                        int cid = gsmCellLocation.getCid();
                        // A value of -1 is unknown and keeps the old value; others keep their low
                        // 16 bits, so 0x1A2B3C4 becomes 0xB3C4.
                        if (lac != -1) {
                            gsmCell.setLac(lac & 0xffff);
                        }
                        if (cid != -1) {
                            gsmCell.setCid(cid & 0xffff);
                        }
                        updateRadioType(gsmCell);
                        notifyCellChanged(gsmCell);
                    }
                } else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    if (cellLocation instanceof CdmaCellLocation) {
                        // The radio type is chosen first here, while for GSM it is chosen after
                        // LAC and CID are set; either way it is in place before the notification.
                        updateRadioType(cdmaCell);

                        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                        cdmaCell.setLac(cdmaCellLocation.getNetworkId());
                        cdmaCell.setCid(cdmaCellLocation.getBaseStationId());
                        cdmaCell.setSystemId(cdmaCellLocation.getSystemId());
                        cdmaCell.setLatitude(cdmaCellLocation.getBaseStationLatitude());
                        cdmaCell.setLongitude(cdmaCellLocation.getBaseStationLongitude());
                        notifyCellChanged(cdmaCell);
                    }
                }
            } else {
                // Without a location both cells are made invalid, so getCurrentCell returns null
                // until a later scan sets LAC and CID again.
                gsmCell.setLac(-1);
                gsmCell.setCid(-1);
                cdmaCell.setLac(-1);
                cdmaCell.setCid(-1);
            }
        }
    }

    /**
     * Register a listener to cellMonitor and get the last cell data.
     *
     * @param listener A specific component to get the cell data.
     */
    public synchronized void addListener(EstimateListener listener) {
        // Only the first listener registers for signal strength; if the context is gone the
        // listener is not added at all.
        if (activeListeners.size() == 0) {
            Context context = (Context) contextRef.get();
            if (context == null) {
                stopListening();
                return;
            }

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        activeListeners.add(listener);
        // lastCell itself is passed here, not a copy as in the notify methods.
        if (lastCell != null)
            listener.onEstimate(lastCell);
        dispatchOnMainLooper();
    }

    /**
     * Return an estimate of the current cell data
     * if the coarse location permission has been acquired.
     *
     * @return If coarse location permission is acquired, then return an estimate
     * of the current cell data, otherwise return null.
     */
    public CellData getCurrentCell() {
        // Without coarse location permission the method returns null without polling.
        if (hasCoarseLocationPermission()) {
            if (!started) {
                refreshCellData();
            }
            // The GSM cell is preferred; the CDMA cell is returned only when the GSM one is
            // invalid, and a copy is returned so callers cannot change the shared state.
            if (gsmCell.isValid()) {
                return gsmCell.copy();
            }
            if (cdmaCell.isValid()) {
                return cdmaCell.copy();
            }
        }
        return null;
    }

    /**
     * Remove a listener to cellMonitor and shut down when the last listener
     * is removed.
     *
     * @param listener A specific component that wants to get the cell data.
     */
    public synchronized void removeListener(EstimateListener listener) {
        // Signal strength updates stop only when this call removed the last active listener;
        // removing an unknown listener changes nothing here.
        if (activeListeners.remove(listener) && activeListeners.size() == 0) {
            Context context = (Context) contextRef.get();
            if (context == null) {
                stopListening();
                return;
            }
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
        }
        listeners.remove(listener);
        // With the listeners set empty, every call reaches stopListening, which acts only while
        // started is true.
        if (listeners.size() == 0)
            stopListening();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class LegacyCellInfoWatcher extends CellMonitor.CellLocationListener {

        @Override
        public void onCellInfoChanged(List cellInfo) {

            parseLegacyCellInfo(cellInfo);
            super.onCellInfoChanged(cellInfo);
        }
    }

    /**
     * Used directly below API 17 and as the base for both cell info watchers, so its service state
     * and location callbacks apply on every version.
     */
    private class CellLocationListener extends PhoneStateListener {

        @Override
        public void onServiceStateChanged(ServiceState state) {
            // With cell info in use the service state is ignored and a fresh cell info list is
            // parsed instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && useCellInfo) {
                handleCellInfo(null);
            } else {
                try {
                    String strOprtNum = state.getOperatorNumeric();
                    // A missing or short operator string throws, and the catch below leaves both
                    // cells unchanged.
                    int mcc = Integer.parseInt(strOprtNum.substring(0, 3));
                    int mnc = Integer.parseInt(strOprtNum.substring(3));
                    gsmCell.setMcc(mcc);
                    cdmaCell.setMcc(mcc);
                    gsmCell.setMnc(mnc);
                    cdmaCell.setMnc(mnc);
                    // Both cells are offered; each reaches listeners only if it passes isValid.
                    notifyCellChanged(gsmCell);
                    notifyCellChanged(cdmaCell);
                } catch (Exception ex) {
                }
            }
            super.onServiceStateChanged(state);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && useCellInfo) {
                handleCellInfo(null);
            } else if (location instanceof GsmCellLocation) {
                GsmCellLocation glocation = (GsmCellLocation) location;
                int lac = glocation.getLac();
                int cid = glocation.getCid();
                // Same masking as in refreshCellData: -1 keeps the old value, other values keep
                // their low 16 bits.
                if (lac != -1) {
                    gsmCell.setLac(lac & 0xffff);
                }
                if (cid != -1) {
                    gsmCell.setCid(cid & 0xffff);
                }
                notifyCellChanged(gsmCell);
            } else if (location instanceof CdmaCellLocation) {
                CdmaCellLocation clocation = (CdmaCellLocation) location;
                // CDMA values are stored as reported, without masking or checks for unknown
                // values.
                cdmaCell.setLac(clocation.getNetworkId());
                cdmaCell.setCid(clocation.getBaseStationId());
                cdmaCell.setSystemId(clocation.getSystemId());
                cdmaCell.setLatitude(clocation.getBaseStationLatitude());
                cdmaCell.setLongitude(clocation.getBaseStationLongitude());
                notifyCellChanged(cdmaCell);
            }
            super.onCellLocationChanged(location);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class CellInfoWatcher extends LegacyCellInfoWatcher {

        @Override
        public void onCellInfoChanged(List cellInfo) {
            // parseWcdmaCellInfo already sends non-WCDMA entries to parseLegacyCellInfo, and the
            // super call parses the whole list again, so GSM, LTE and CDMA entries are applied
            // twice per callback.
            parseWcdmaCellInfo(cellInfo);
            super.onCellInfoChanged(cellInfo);
        }
    }

    /**
     * Registered only while active listeners exist, and it notifies only them through
     * notifyActiveListeners.
     */
    private class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signal) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && useCellInfo) {
                handleCellInfo(null);
            } else {
                int cdmaDbm = signal.getCdmaDbm();
                int gsmLevel = signal.getGsmSignalStrength();
                // -110 dBm is the floor used whenever the reported value is out of range.
                int rssi = -110;
                if (signal.isGsm()) {
                    // Converts the 0-31 ASU value to dBm; for example 10 gives 10 * 2 - 113 = -93.
                    // Below -110, and the unknown 99, which gives 85, the value drops to -110.
                    gsmLevel = gsmLevel * 2 - 113;
                    if (gsmLevel >= -110 && gsmLevel <= -51) {
                        rssi = gsmLevel;
                    }
                    // Listeners hear only about changes; an unchanged RSSI sends nothing and
                    // leaves the radio type as it was.
                    if (rssi != gsmCell.getRssi()) {
                        gsmCell.setRssi(rssi);
                        updateRadioType(gsmCell);
                        notifyActiveListeners(gsmCell);
                    }
                } else {
                    // CDMA dBm below -110 is replaced by the -110 floor; no upper limit is
                    // applied.
                    if (cdmaDbm >= -110) {
                        rssi = cdmaDbm;
                    }
                    if (rssi != cdmaCell.getRssi()) {
                        cdmaCell.setRssi(rssi);
                        updateRadioType(cdmaCell);
                        notifyActiveListeners(cdmaCell);
                    }
                }
            }
            super.onSignalStrengthsChanged(signal);
        }
    }

}
