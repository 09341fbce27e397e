/*
 * Keeps a position, its resolved address line and the time it was last updated.
 * hasCoordinatesChanged decides whether the address must be looked up again: when the position
 * moves, when no address is stored, or once a day.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class AddressLocationModel extends DocumentObject {

  public static final String TAG = "AddressLocationModel";
  
  private static final long serialVersionUID = 4190881499649764804L;
  private double latitude;
  private double longitude;
  private String addressLine;
  private long lastUpdated;
  
    
  public AddressLocationModel() {
    super(TAG);

  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }
  
  /**
   * Coordinates are compared with exact double inequality, so any difference at all counts. With
   * lastUpdated still 0, the age check is always true. Example: an update 25 hours ago gives
   * 90,000,000 ms, which exceeds 86,400,000, so it returns true.
   */
  public boolean hasCoordinatesChanged(double latitude, double longitude) {
    if(this.latitude != latitude || this.longitude != longitude || hasAddressLine() == false) {
      return true;
    }
    // refresh the address at least once a day
    if(System.currentTimeMillis() - lastUpdated > 86400000L) {
      return true;
    }
    
    return false;
  }

  public String getAddressLine() {
    // Never returns null; an unset address reads as an empty string.
    return addressLine == null? "": addressLine;
  }

  public void setAddressLine(String addressLine) {
    this.addressLine = addressLine;
  }
  
  public boolean hasAddressLine() {
    
    // A null address and an empty address are treated alike.
    return addressLine != null && addressLine.length() > 0;
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  
  
  
}
