package cn.gd.seismology.evtformat;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
  * Location 记录Geographical position or coordinate ,For now ,Location known about
  * latitude and longtitude
  * The unit of latitude and longtitude is Degree;
  */
public class Location
    implements Serializable {
  public final static String cvsid = "$Id: Location.java,v 1.4 2002/01/14 08:20:22 devel Exp $";
  static final long serialVersionUID = 2104368791547695817L;
  protected double lat; //latitude
  protected double lon; //longtitude
  protected double alt; //Altitude

  // latitude type: geographic latitude
  public static final int LT_LATITUDE = 1;
  // latitude type: colatitude
public static final int LT_COLATITUDE = 0;

  public Location() {

  }

/**
   *
   * @param latitude
   * @param longtitude
   */
  public Location(double latitude, double longtitude) {
    this.lat = latitude;
    this.lon = longtitude;
  }

public Location(double latitude, double longtitude, double alt){
          this.lat = latitude;
          this.lon = longtitude;
          this.alt = alt;
  }

  public double getAltitude() {
    return alt;
  }

  public double getLatitude() {
    return lat;
  }

  /**
   * Converts degrees to radians; for example, 90 becomes π/2.
   */
  public double getLatitudeRadians() {
    return lat * Math.PI / 180;
  }

  public double getLongtitude() {
    return lon;
  }

  public double getLongtitudeRadians() {
    return lon * Math.PI / 180;
  }

public String toString(){
          return new String("Lat " + lat +
                                                " lon " + lon);
  }


  /**
   * Altitude is not written, so a round trip through writeExternal and readExternal loses it. The
   * class implements only Serializable, so these methods are not called automatically.
   */
  public void writeExternal(ObjectOutput out) throws IOException{
       out.writeDouble(lat);
       out.writeDouble(lon);
  }


  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
     lat = in.readDouble();
     lon = in.readDouble();
  }

 /**
  * eval calculate the  Station ,according to a refence position
  * @param point Location The position need to be calculated
  * @param ref Location The reference position
  * @return double[]
  */
 public static double[] eval(Location point, Location ref){
   return bjdaz2( ref.getLatitudeRadians(),
     ref.getLongtitudeRadians(), point.getLatitudeRadians(),
     point.getLongtitudeRadians(), LT_LATITUDE);
 }

 /**
  * Angles are in radians. With LT_LATITUDE they are geographic latitudes; otherwise they are
  * colatitudes.
  */
 public static double[] bjdaz2(double zlat0,double alon0,
                                double zlat, double alon, int lattype)
  {
//******************************************************************************
// *FUNCTION: This subroutine calculates distance and azimuths between
//         two points on a sphere.
//********************************************************************************
    double alat0,alat,twopi,b,a,dlon,sdlon,cdlon,cdelt,sdelt,ddelt,aze,azs,delt,
   az1,az2;
    double st0,ct0,ct1,s0c1,st1,s1c0;
    double pii=Math.PI;

    double[] ret = new double[3];

    twopi=2.0*pii;

    if (lattype==LT_LATITUDE){
 // change latitude to colatitude
        alat0=0.5*pii-zlat0;
        alat=0.5*pii-zlat;
    }
        else {
 // already colatitude
        alat0=zlat0;
        alat=zlat;
    }

  // Set up unit vectors at base point
   st0=Math.sin(alat0);
   ct0=Math.cos(alat0);
   ct1=Math.cos(alat);
   s0c1=st0*ct1;
   st1=Math.sin(alat);
  s1c0=st1*ct0;
   dlon=alon-alon0;
   sdlon=Math.sin(dlon);
  cdlon=Math.cos(dlon);

  // Set up rotation to principal frame
 cdelt=st0*st1*cdlon+ct0*ct1;
 b=s0c1-s1c0*cdlon;
 a=st1*sdlon;
 sdelt=Math.sqrt(b*b+a*a);
 // atan2 keeps the distance accurate near 0 and π, where acos would lose precision.
 ddelt=Math.atan2(sdelt,cdelt);
  aze=0;
 // For coincident points the azimuth is undefined, so it defaults to 0 and the back azimuth to π.
 if(sdelt!=0.0) aze=Math.atan2(a,b);

 // Now switch to principal frame to determine the azimuth of the local
 //zero latitude
        a=-sdlon*st0;
        b=s1c0-s0c1*cdlon;
        azs=pii;
        if(sdelt!=0.0) azs=Math.atan2(a,b);
        // Shifts the azimuths from (-π, π] into [0, 2π).
        if(aze<0.0) aze+=twopi;
        if(azs<0.0) azs+=twopi;
  delt=ddelt;
        az1=aze;
        az2=azs;

   ret[0] = delt;
   ret[1] = az1;
   ret[2] = az2;
   return ret;
  }
}
