/*
 * Sets up a flat approximation around a reference longitude and latitude and adds two sphere
 * helpers. The constructor derives the radii Rn and Rm from the reference latitude, and the
 * instance methods use only these and the stored reference. getX and getY map longitude and
 * latitude in radians to plane coordinates; getLon and getLat invert that mapping. distOnSphere
 * gives the angle between two points in degrees, and filam finds the point at a given distance and
 * azimuth from a centre.
 */
package cn.gd.convert;

import java.awt.geom.Point2D;

/** 一个球面到平面之间相互转换的类. 
*
*/

public class SphereAgainRect {

    public final static String cvsid = "$Id: SphereAgainRect.java,v 1.2 2001/12/19 06:45:24 hwh Exp $";

    final double a    	= 6378.160;	
    final double b    	= 6356.778;	
    final double e = 0.006693516541533384; //(a^2-b^2)/a^2

    double Lat0, Lon0;
    double Rn, Rm;

    public SphereAgainRect(double lon0, double lat0)
    {
        Lat0 = lat0;
        Lon0 = lon0;
        // Lat0 goes straight into sin and cos, so the reference point must be given in radians;
        // e is already the squared eccentricity.
        Rn = a/Math.sqrt(1.0-(e*Math.sin(Lat0)*Math.sin(Lat0)));
	// Rm is the radius along the meridian, Rn*(1-e)/(1-e*sin²(Lat0)).
	Rm = Rn*(1-e)/(1-(e*Math.sin(Lat0)*Math.sin(Lat0)));      
     }

    public double getX(double lon, double lat)
    {
	    double x = Rn*(lon-Lon0)*Math.cos(Lat0);
	    return x;
    }

    public double getY(double lon, double lat)
    {
	    // Same x as getX, recomputed here; getY then adds a tan(Lat0) correction that grows with x
	    // squared.
	    double x = Rn*(lon-Lon0)*Math.cos(Lat0);	
	    double y = Rm*(lat-Lat0) + (x*x)*Math.tan(Lat0)/(2.0*Rn);
	    return y;
    }

    public double getLon(double x, double y)
    {
	return x / (Rn * Math.cos(Lat0)) + Lon0;
    }

    public double getLat(double x, double y)
    {
	// Solves getY for lat: the x-squared term it added is divided by Rm and taken away.
	return y/Rm - (x*x)*Math.tan(Lat0)/(2.0*Rm*Rn) + Lat0;
    }
      
/**
*fi1, lam1 为点A的纬度和经度,fi2, lam2为点B的纬度和经度
*/

//convert to x,y,z co-ords on Earth
public static final double distOnSphere(double fi1, double lam1,
										double fi2, double lam2)
{
	double dist;

	//convert angle in degrees to radians
	fi1 = fi1*(Math.PI/180.);
	lam1 = lam1*(Math.PI/180.);
	fi2 = fi2*(Math.PI/180.);
	lam2 = lam2*(Math.PI/180.);

	double x1 = Math.cos(lam1)*Math.cos(fi1);
	double y1 = Math.cos(fi1)*Math.sin(lam1);
	double z1 = Math.sin(fi1);
	double x2 = Math.cos(lam2)*Math.cos(fi2);
	double y2 = Math.cos(fi2)*Math.sin(lam2);
	double z2 = Math.sin(fi2);

	dist = Math.sqrt( (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2) + (z1-z2)*(z1-z2) );

	// The chord between two unit vectors becomes an angle of 2*asin(chord/2); two equator points
	// 90 degrees apart give chord √2, then asin(0.7071)=45, so 90 degrees.
	dist = Math.asin(dist/2.0)*180./Math.PI*2.;

	return dist;
  }

  public static void filam(double f,double l,double dist,double aza,Point2D point)
 {
	double x,y,z,x1,y1,z1,x2,y2,z2;
        double grad=Math.PI/180.;
        double RZ=6371.0;

        aza=aza*grad;//观测点的方位角。
        f=f*grad;   //中心点的Lat
        l=l*grad;   //中心点的Lon
        // dist must use the same unit as RZ to become an angle in radians.
        dist=dist/RZ;   //观测点与中心点的距离,以弧度为单位

        x=Math.cos(f)*Math.cos(l);
        y=Math.cos(f)*Math.sin(l);
        z=Math.sin(f)*1;

        // 先进行绕Z轴旋转，以便使X轴与经度0度线重合。然后进行绕Y轴旋转，以使X轴与中心点重合。得到x1,y1,z1（相对于中心点的x')
        x1= x*Math.cos(l)+y*Math.sin(l);
        y1=-x*Math.sin(l)+y*Math.cos(l);
        z1=z;

        x2=-z1*Math.cos(f)+x1*Math.sin(f);
        y2=y1;
        z2= z1*Math.sin(f)+x1*Math.cos(f);

//以下求观测点的直角坐标。
        aza =-1.0*Math.PI-aza;
        x2=Math.sin(dist)*Math.cos(aza);
        y2=Math.sin(dist)*Math.sin(aza);
        z2=Math.cos(dist);

        //做逆变换，求观测点的直角坐标。
        x1=-(-z2*Math.cos(-f)+x2*Math.sin(-f));
        y1=y2;
        z1=-(z2*Math.sin(-f)+x2*Math.cos(-f));

        x=x1*Math.cos(-l)+y1*Math.sin(-l);
        y=-x1*Math.sin(-l)+y1*Math.cos(-l);
        z=z1;

        double fi=Math.asin(z)/grad;
        double lam=Math.atan2(y,x)/grad;

	// Latitude is stored as the point's x and longitude as its y.
	point.setLocation(fi,lam);
	// 注意球面起点的不一致性。

}

/**仅用于测试
 * @param args 
 */

public static void main(String[] args)
{

    SphereAgainRect c = new SphereAgainRect(23,23);
	
	
}


}
