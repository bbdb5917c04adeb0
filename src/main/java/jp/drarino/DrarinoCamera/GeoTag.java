/*
 * Plain data holder for one geotag: a centre given by latitude and longitude, a radius, a validity
 * window from validfrom to validto, and two owning ids. Every field is a nullable wrapper set only
 * by the all-fields constructor or the setters, so a missing coordinate or date is null rather
 * than zero. No query, relation or persistence method is defined here.
 */
package jp.drarino.DrarinoCamera;

/**
 * A circle on the map (centre and radius) with the period it is valid in, and the ids of the
 * effect and the geotag it belongs to.
 */
public class GeoTag {

    private Long id;
    private Double latitude;
    private Double longitude;
    private Double radius;
    /**
     * Both bounds are java.util.Date, and either may be null.
     */
    private java.util.Date validfrom;
    private java.util.Date validto;
    /**
     * These are plain ids, not loaded objects; getting the Effect or GeoTag they refer to takes a
     * separate DAO load.
     */
    private Long effectid;
    private Long geotagid;

    private transient DaoSession daoSession;

    /**
     * The only constructor, so every field is given at once; pass null for unknown values.
     */
    public GeoTag(Long id, Double latitude, Double longitude, Double radius, java.util.Date validfrom, java.util.Date validto, Long effectid, Long geotagid) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.validfrom = validfrom;
        this.validto = validto;
        this.effectid = effectid;
        this.geotagid = geotagid;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public java.util.Date getValidfrom() {
        return validfrom;
    }

    public void setValidfrom(java.util.Date validfrom) {
        this.validfrom = validfrom;
    }

    public java.util.Date getValidto() {
        return validto;
    }

    public void setValidto(java.util.Date validto) {
        this.validto = validto;
    }

    public Long getEffectid() {
        return effectid;
    }

    public void setEffectid(Long effectid) {
        this.effectid = effectid;
    }

    public Long getGeotagid() {
        return geotagid;
    }

    public void setGeotagid(Long geotagid) {
        this.geotagid = geotagid;
    }

}
