package cn.gd.convert;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** DateToString - some functions to transform Java dates into strings.
*    
*
*/
public final class DateToString {

    public static final String cvsid = "$Id: DateToString.java,v 1.2 2001/12/19 06:45:24 hwh Exp $";

    private DateToString() {
	super();
    }


/** 
* Returns the time as a string.
* @param date date
* @return the time as a string, without the date, in the form hh:mm:ss.sss
*/
    public static String getTime(Date date) {
	String Buffer;
	// Output always uses the fixed GMT+8:00 offset, not the default zone.
	TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
	long t = date.getTime();
	GregorianCalendar c = new GregorianCalendar(tz);
	c.setTime(date);
	// The fraction comes from epoch millis, so a date before 1970 gives a negative remainder; e.g.
	// 12:00:05.250 gives sec 5.25.
	double sec = c.get(Calendar.SECOND) + (t % 1000) / 1000.0F;
	int hour = c.get(Calendar.HOUR_OF_DAY);
	int minute = c.get(Calendar.MINUTE);
	Buffer = "" + (hour < 10 ? "0" : "") + hour + ":" + 
	    (minute < 10 ? "0" : "") + minute + ":" + 
	    (sec < 10 ? "0" : "") + DoubleFormat.toString(sec,3);

	return Buffer;
    }


/** 
* Returns the date as a string.
* @param d date
* @return the date as a string, without the time, in the form YYYYMMDD 
*/
    public static String getDate(Date d) {
	TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
	GregorianCalendar c = new GregorianCalendar(tz);
	c.setTime(d);
	StringBuffer strBuffer = new StringBuffer();
	cs_printf P = new cs_printf(strBuffer);
	// Month is zero based in Calendar, hence the +1; e.g. 5 Mar 2001 prints 20010305.
	P.printf("%4.4d%2.2d%2.2d", 
		   new Integer (c.get(Calendar.YEAR)),
		   new Integer (c.get(Calendar.MONTH) + 1),
		   new Integer (c.get(Calendar.DATE)));

	return strBuffer.substring(0);
    }
    
    
/** 
* Returns the full date and time as a string.
* @param d date
* @return the full date and time as a string, in the form YYYYMMDDhhmmss
*/
    public static String getFullTime(Date d) {
	TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
	GregorianCalendar c = new GregorianCalendar(tz);
	c.setTime(d);
	StringBuffer strBuffer = new StringBuffer();
	cs_printf P = new cs_printf(strBuffer);
	P.printf("%4.4d%2.2d%2.2d", 
		   new Integer (c.get(Calendar.YEAR)),
		   new Integer (c.get(Calendar.MONTH) + 1),
		   new Integer (c.get(Calendar.DATE)));
	
	// Appended straight after the date, so 5 Mar 2001 14:07:09 gives 20010305140709.
	P.printf("%2.2d%2.2d%2.2d",
		   new Integer (c.get(Calendar.HOUR_OF_DAY)),
		   new Integer (c.get(Calendar.MINUTE)),
		   new Integer (c.get(Calendar.SECOND)));
	return strBuffer.substring(0);
    }

    /**
     * Date2String - This method convert the Date to the string, using the UTC time zone.
     *
     * @param date This is the initial Date object to be converted.
     * @param pattern This is the GSE Calendar style date object
     * ,It is like ".000" .ms is 0.000
     */

    public static String Date2GSE(Date date,String pattern){
	return Date2GSE(date,pattern,"UTC");
    } 

    /**
     * Date2String - This method convert the Date to the string.
     *
     * @param date This is the initial Date object to be converted.
     * @param pattern This is the GSE Calendar style date object
     * ,It is like ".000" .ms is 0.000
     * @param tz This is the time zone which is used.
     */

    public static String Date2GSE(Date date,String pattern,String tz){
	// Only the text after the last dot is treated as the fraction; the part before it goes to
	// SimpleDateFormat.
	int index = pattern.lastIndexOf('.');
	
	String msStr="";

	if(index==-1){
	    index = pattern.length();
	}else{
	    String msPattern = pattern.substring(index);
	    // Each 's' becomes a DecimalFormat digit; e.g. ".sss" with 250 ms formats 0.25 as ".25".
	    msPattern = msPattern.replace('s','#');

	    // A date before 1970 gives a negative remainder here.
	    double ms = date.getTime() % 1000;
	    ms/=1000.0;
	    DecimalFormat df = new DecimalFormat(msPattern);
	    msStr = df.format(ms);
	}
	SimpleDateFormat formatter = new SimpleDateFormat(pattern.substring(0,index));
	formatter.setTimeZone(TimeZone.getTimeZone(tz));
	String dateTimeStr = formatter.format(date);
	return new StringBuffer().append(dateTimeStr).append(msStr).toString();
    }

    /**
     * GSE2Date - This method converts the string to a Date, using the UTC time zone.
     *
     * @param dateStr This is the GSE Calendar style date string
     * @param pattern This is the GSE Calendar style date object
     * ,It is like ".000" .ms is 0.000
     * ,It returns the date object which is parsed.
     * @exception ParseException If wrong pattern is given ,this exception is thrown.
     *
     */

    public static Date GSE2Date(String dateStr,String pattern) throws ParseException{
	return GSE2Date(dateStr,pattern,"UTC");
    }


    /**
     * GSE2Date - This method converts the string to a Date.
     *
     * @param dateStr This is the GSE Calendar style date string
     * @param pattern This is the GSE Calendar style date object
     * ,It is like ".000" .ms is 0.000
     * @param tz This is the time zone which is used.
     * ,It returns the date object which is parsed.
     * @exception ParseException If wrong pattern is given ,this exception is thrown.
     *
     */

    public static Date GSE2Date(String dateStr,String pattern,String tz) throws ParseException{
	// The dot index in the pattern is assumed to match the dot position in dateStr, so both need
	// the same fixed width.
	int index = pattern.lastIndexOf('.');
	int mSec=0;
	if(index==-1){
	    index = pattern.length();
	}else{
	    // The digits after the dot are read as a fraction of a second: ".5" adds 500 ms.
	    mSec = (int) Math.round(Double.parseDouble("0." + dateStr.substring(index+1)) * 1000);
	}
	SimpleDateFormat formatter = new SimpleDateFormat(pattern.substring(0,index));
	formatter.setTimeZone(TimeZone.getTimeZone(tz));
	// Only the part before the dot is parsed; a mismatch there throws ParseException.
	Date date= formatter.parse(dateStr.substring(0,index));
	date.setTime(date.getTime()+mSec);
	return date;
    }
}
