package com.pririria.cell;

/**
 * A geographic position. A position includes a latitude, a longitude,
 * and a timestamp in milliseconds which denotes the age of the position.
 * A position may also include an altitude, an accuracy value, a bearing,
 * a source identifier and a quality value.
 */
public class GeoPoint2 {

    /**
     * Constructs a position with accuracy unknown.
     *
     * @param latitude degrees latitude in the range [-90, 90].
     * @param longitude degrees longitude in the range [-180, 180).
     * @param source identifier for the data source of this position.
     * @param altitude meters altitude.
     * @param quality quality value of this position.
     * @throws IllegalArgumentException if the range of latitude or
     *         longitude is invalid
     */
    public GeoPoint2(double latitude, double longitude,
                     int source, double altitude, int quality) {
        // Accuracy starts at -1, which means unknown.
        assign(latitude, longitude, altitude,
                source, -1.0f, quality);
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setAccuracy(float accuracy) {
        // Only a positive accuracy counts as known.
        if (accuracy > 0) {
            hasAccuracy = true;
        } else {
            hasAccuracy = false;
        }
        this.accuracy = accuracy;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns true if this position is validated in some way.
     */
    public boolean isValidated() {
        return validated;
    }

    /**
     * Returns the quality of this position.
     */
    public int getQuality() {
        // Cell and network quality codes always report quality 2, whatever was stored.
        if (isCellSource() || isNetworkSource()) {
            return 2;
        }
        return quality;
    }

    /**
     * Sets the bearing of this position.
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /**
     * Returns the latitude of this position in micro degrees,
     * i.e. multiplied by 1E6, resulting in an integer value.
     */
    public int getLatitudeE6() {
        // Truncates toward zero; for example 25.0339999 gives 25033999.
        return (int) (latitude * 1E6);
    }

    /**
     * Returns the longitude of this position in micro degrees,
     * i.e. multiplied by 1E6, resulting in an integer value.
     */
    public int getLongitudeE6() {
        return (int) (longitude * 1E6);
    }

    /**
     * Returns the degrees latitude of this position.
     */
    public double getLatitude() {
        return latitude;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof GeoPoint2) {
            GeoPoint2 gp = (GeoPoint2) object;
            int latdiff = Math.abs(gp.getLatitudeE6() - getLatitudeE6());
            int londiff = Math.abs(gp.getLongitudeE6() - getLongitudeE6());
            // With integer differences, this is true only when both micro-degree values match
            // exactly.
            if (latdiff < 1 && londiff < 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the degrees longitude of this position.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the altitude in meters.
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * Returns the source identifier for the data source of this position.
     */
    public int getSource() {
        return source;
    }

    /**
     * Returns a system timestamp in milliseconds which denotes the age of this position.
     */
    public long getTimestamp() {
        return timestamp;
    }

    private void assign(double latitude, double longitude, double altitude,
                        int source, float accuracy, int quality) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Throws before any other field is set, leaving the point unvalidated.
        validateCoordinates(getLatitudeE6(), getLongitudeE6(),
                "Invalid value");
        validated = true;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.quality = quality;
        this.source = source;
        timestamp = System.currentTimeMillis();
    }

    private void validateCoordinates(int latitudeE6, int longitudeE6, String errormsg) {
        if (latitudeE6 < -90000000 || latitudeE6 > 90000000 ||
                longitudeE6 < -180000000 || longitudeE6 >= 180000000) {
            throw new IllegalArgumentException(
                    errormsg + ":" + latitudeE6 + "," + longitudeE6);
        }
    }

    protected boolean isNetworkSource() {
        return quality == 512 ||
                quality == 256 ||
                quality == 2048;
    }

    protected boolean isCellSource() {
        return quality == 128 ||
                quality == 32 ||
                quality == 16;
    }

    protected double latitude;
    protected double longitude;
    protected double altitude;
    protected long timestamp;
    protected int quality = 1;
    protected boolean validated = false;
    protected int source = 0;
    protected boolean hasAccuracy = false;
    protected float accuracy = -1.0f;
    protected float bearing = 0.0f;
}
