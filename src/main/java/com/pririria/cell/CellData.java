package com.pririria.cell;

import android.telephony.TelephonyManager;

import com.pririria.util.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is describe the information of the specific network facility.
 *
 * <p>The data are include network type, generation type, network operator,
 * country code, area code, cell ID, primary scrambling code, received signal
 * strength indication.
 *
 * <p>Cell means a residential area being assigned a base station.The base
 * station is responsible for communicating and transferring signal with the
 * wireless terminal (e.g. a cell phone) .Each cell is assigned a Cell ID.
 *
 */
public class CellData {

    /**
     * Leading digit of every identifier built by buildIdentifier; changing it changes every
     * identifier and breaks string equality with stored ones.
     */
    private static final int SUB_VERSION = 1;
    // Radio type: 1 GSM, 2 WCDMA, 3 LTE, 4 CDMA, 9 unknown
    private int radioType = 1;
    private int mcc = -1;
    private int mnc = -1;
    private int lac = -1;
    private int cid = -1;
    private int psc = -1;
    /**
     * 0 is the unset signal strength; isPartial only reports true once a negative dBm value has
     * been stored.
     */
    private int rssi = 0;
    /**
     * -1 marks an unknown system ID; isValid rejects a CDMA cell while it stays -1.
     */
    private int systemId = -1;
    /**
     * Integer.MAX_VALUE marks an unknown coordinate; isValid rejects a CDMA cell while either
     * coordinate still holds it.
     */
    private int latitude = Integer.MAX_VALUE;
    private int longitude = Integer.MAX_VALUE;
    private boolean flagged = false;
    /**
     * Set at construction; the monitor overwrites it with the notify time on every copy it hands
     * to listeners.
     */
    private long timestamp = System.currentTimeMillis();

    /**
     * A string identifier combined version, radio type, network operator, country code,
     * area code, cell id and Rx level to identify the specific cell.
     *
     * @return The string identifier.
     */
    private String buildIdentifier() {
        // Layout is one fixed-width field after another, so each field must stay its padded width
        // or later fields shift.
        StringBuffer pattern = new StringBuffer();
        // Starts with version
        pattern.append(SUB_VERSION);
        // Followed by the radio type.
        pattern.append(radioType).append("00");
        // Followed by mobile country code and mobile network code
        pattern.append(AppUtils.toPaddedString(mcc, 10, 3))
                .append(AppUtils.toPaddedString(mnc, 10, 3));
        // Follow with location area codes and cell id
        pattern.append(AppUtils.toPaddedString(lac, 16, 4))
                .append(AppUtils.toPaddedString(cid, 16, 4)).append(AppUtils.toPaddedString(psc, 16, 4));
        // Followed by signal strength
        pattern.append(AppUtils.toPaddedString(rssi < 0 ? rssi + 110 : rssi, 16, 4));
        // Followed by an end marker and zero padding
        pattern.append("FF");
        // Fifteen zero digits follow the "FF" marker, as padding for the fixed layout.
        pattern.append(AppUtils.toPaddedString(0, 10, 15));
        return pattern.toString();
    }

    /**
     * Combined the string identifier and checksum to form a complete identifier.
     *
     * @return A complete identifier.
     */
    public String toIdentifier() {
        // The checksum appended here is always zero, so two cells with equal fields always give
        // equal identifiers.
        StringBuffer identifier = new StringBuffer(buildIdentifier());
        int checkSum = 0;
        identifier.append(AppUtils.toPaddedString(checkSum, 10, 15));
        return identifier.toString();
    }

    /**
     * Used to specify which radio type is actively using by device or base station.
     * And it makes some difference among Cell, UMTS and CDMA.
     *
     * @param radioType 1 for GSM, 2 for WCDMA, 3 for LTE, 4 for CDMA, 9 for unknown.
     */
    public void setRadioType(int radioType) {
        this.radioType = radioType;
    }

    /**
     * Determine a radio type according to the network type and phone type.
     *
     * @param networkType Returns a constant indicating the radio technology (network type)
     * currently in use on the device for data transmission. See {@link TelephonyManager NETWORK_TYPE_*}
     * @param phoneType   Returns a constant indicating the device phone type. See {@link TelephonyManager
     * PHONE_TYPE_*}
     */
    public void selectRadioType(int networkType, int phoneType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                radioType = 1;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                radioType = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                radioType = 4;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                radioType = 3;
                break;
            // Unlisted network types fall back on the phone type: CDMA phones give 4, GSM phones
            // give 1, anything else gives 9.
            default:
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                    radioType = 4;
                    return;
                }
                if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    radioType = 1;
                    return;
                }
                radioType = 9;
        }
    }

    /**
     * Specify the timestamp of the cell data.
     *
     * @param timestamp Timestamp in milliseconds.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns a key of the cell for the map using.
     * The key is formed by LAC (location area code) and cell ID.
     *
     * @return The key (long type) of the cell.
     */
    public long getCellKey() {
        // LAC fills the high part and CID the low 16 bits; for example lac 2 and cid 5 give 2 *
        // 65536 + 5 = 131077. A CID of 65536 or more overlaps the next LAC's keys, and the long
        // multiply keeps a large LAC from overflowing int.
        return lac * 65536L + cid;
    }

    /**
     * Specify the country code, a three-digit number that
     * is uniquely identify the country of the network operator.
     *
     * @param mcc Country code.
     */
    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    /**
     * Returns a object of JSONObject that contains information
     * of the cell data.
     *
     * @return The object of JSONObject that contains MCC, MNC, LAC, CID and RSSI.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("mcc", mcc);
            jsonObj.put("mnc", mnc);
            jsonObj.put("lac", lac);
            jsonObj.put("ci", cid);
            jsonObj.put("rssi", rssi);
        } catch (JSONException e) {
            // A put failure returns the fields written so far instead of throwing.
            return jsonObj;
        }
        return jsonObj;
    }

    /**
     * Specify network operator of the cellular network.A Mobile Country Code
     * (default value is -1, as invalid) is followed by a Mobile Network Code
     * to uniquely identify GSM/UMTS/LTE networks.
     *
     * @param mnc Network operator.
     */
    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    /**
     * Clones a copy of the CellData object.
     *
     * @return The CellData object that a copy.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Clones a copy of the CellData object.
     *
     * @return The CellData object that a copy.
     */
    public CellData copy() {
        // Field-by-field copy so listeners can hold or change their copy without touching the
        // monitor's working cells.
        CellData copiedCell = new CellData();
        copiedCell.radioType = radioType;
        copiedCell.psc = psc;
        copiedCell.cid = cid;
        copiedCell.lac = lac;
        copiedCell.mcc = mcc;
        copiedCell.mnc = mnc;
        copiedCell.rssi = rssi;
        copiedCell.timestamp = timestamp;
        copiedCell.systemId = systemId;
        copiedCell.latitude = latitude;
        copiedCell.longitude = longitude;
        copiedCell.flagged = flagged;
        return copiedCell;
    }

    /**
     * Specify the location area code (LAC) used for identifying a location area within
     * a cellular Public Land Mobile Network (PLMN). Location area codes are broadcast
     * to mobile devices continuously, and updated when a change of the location area code
     * has been detected from the broadcast.
     *
     * @param lac LAC provides up to 64 * 1024 unique location areas per PLMN motion.
     */
    public void setLac(int lac) {
        this.lac = lac;
    }

    /**
     * Specify the cell id.The Cell ID is used to uniquely identify each GSM/UMTS
     * base station within a Location Area Code (LAC).
     *
     * @param cid Communication identification number.
     */
    public void setCid(int cid) {
        this.cid = cid;
    }

    /**
     * Determine the cell data is valid or not.
     *
     * @return true, the cell data is valid. Otherwise, it returns false.
     */
    public boolean isValid() {
        // Any of these still at its -1 default, or set negative, makes the cell invalid.
        if (mcc < 0 ||
                mnc < 0 ||
                cid < 0 ||
                lac < 0) {
            return false;
        }
        // CDMA cells also need a system ID and both base station coordinates; other radio types do
        // not.
        return !(radioType == 4 && (systemId == -1 ||
                latitude == Integer.MAX_VALUE || longitude == Integer.MAX_VALUE));
    }

    /**
     * Compare the CellData instance with the specified object.
     *
     * @param object The object to compare with.
     * @return true, the object is the same as this instance.
     */
    @Override
    public boolean equals(Object object) {
        // Only MCC, MNC, LAC and CID take part; radio type, signal strength and timestamp are
        // ignored.
        if (object instanceof CellData) {
            CellData other = (CellData) object;
            if (mcc != other.mcc ||
                    mnc != other.mnc ||
                    lac != other.lac ||
                    cid != other.cid) {
                return false;
            }
            return true;
        }
        // A string is compared with the identifier ignoring case, so this equality is not
        // symmetric with String.equals.
        if (object instanceof String) {
            return toIdentifier().equalsIgnoreCase((String) object);
        }
        return super.equals(object);
    }

    /**
     * Built from the same fields as equals, so equal cells share a hash.
     */
    @Override
    public int hashCode() {
        return ((mcc * 31 + mnc) * 31 + lac) * 31 + cid;
    }

    /**
     * Specify the received radio signal strength on the cell phone.
     *
     * @param rssi Radio signal strength.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Determine whether the data is valid with negative rssi.
     *
     * @return true, the data is valid with a negative signal strength.
     * Otherwise, it returns false.
     */
    public boolean isPartial() {
        // A partial cell is a valid one that also carries a measured, negative signal strength.
        if (rssi < 0) {
            return isValid();
        }
        return false;
    }

    /**
     * Returns a country code of a cellular Public Land Mobile Network.
     *
     * @return Country code, default value is -1.
     */
    public int getMcc() {
        return mcc;
    }

    /**
     * Specify the CDMA System ID for CDMA registration.
     *
     * @param systemId An integer to be used as CDMA System Id.
     */
    public void setSystemId(int systemId) {
        this.systemId = systemId;
    }

    /**
     * Returns a network operator of a cellular Public Land Mobile Network.
     *
     * @return Network operator, default value is -1.
     */
    public int getMnc() {
        return mnc;
    }

    /**
     * Specify the latitude of the cellular network base tower of the current cell.
     *
     * @param latitude Latitude of the cellular network base.
     */
    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    /**
     * Returns a cell ID.
     *
     * @return Cell ID, default value is -1.
     */
    public int getCid() {
        // Only the low 16 bits' range is returned; for example a stored CID of 70000 gives 70000 %
        // 65536 = 4464, and a negative CID stays negative.
        return cid % 65536;
    }

    /**
     * Specify the longitude of the cellular network base tower of the current cell.
     *
     * @param longitude Longitude of the cellular network base.
     */
    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns a rssi.
     *
     * @return Rssi, default value is 0.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Returns a string format of JSONObject that contains information of the cell data.
     *
     * @return The string format of JSONObject that contains MCC, MNC, LAC, CID and RSSI.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }
}
