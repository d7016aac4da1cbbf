package rhen.taxiandroid.system;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunTimeCalculator {

    public SunTimeCalculator() { }

    /**
     * Returns the sunrise for the day containing currTime, or null when the sun never rises or never
     * sets there that day. Lat and longit are in degrees.
     */
    public Date getSunrise(final double lat, final double longit,
                           final Date currTime, final TimeZone localTimeZone) {
        Logger log = LoggerFactory.getLogger(SunTimeCalculator.class);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(currTime);
        cal.setTimeZone(localTimeZone);
        // The day and year are read after the zone is set, so they belong to localTimeZone rather
        // than the default zone.
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int originatingYear = cal.get(Calendar.YEAR);

        // Each 15 degrees of longitude is one hour, so 30 degrees gives 2 hours.
        double lnHour = longit / 15;

        // approximate time of the event, used as the base for the sun position
        double approxTime = dayOfYear + ((6 - lnHour) / 24);
        double Msun = (0.9856 * approxTime) - 3.289;
        double Lsun = Msun + (1.916 * Math.sin(Msun * (0.017453292519943295)))
                + (0.020 * Math.sin(Msun * (2) * (0.017453292519943295)))
                + 282.634;

        // 0.017453292519943295 converts degrees to radians,
        // 57.29577951308232 converts radians to degrees

        // keep the true longitude within 0..360
        if (Lsun < 0) {
            Lsun += 360;
        }
        if (Lsun > 360) {
            Lsun -= 360;
        }

        // right ascension of the sun
        double alphasun = Math.atan(0.91764 * Math.tan((0.017453292519943295) * Lsun));
        alphasun = alphasun * (57.29577951308232);

        // right ascension must be in the same quadrant as the true longitude
        double Lquadrant = (Math.floor(Lsun / 90)) * 90;
        double ARquadrant = (Math.floor(alphasun / 90)) * 90;

        // converted into hours
        alphasun = alphasun + (Lquadrant - ARquadrant);
        alphasun = (alphasun / 15);
        double sinDECsun = 0.39782 * Math.sin((0.017453292519943295) * Lsun);
        double cosDECsun = Math.cos(Math.asin(sinDECsun));
        double LocalSunHour = (-0.01454 - (sinDECsun * Math.sin((0.017453292519943295) * (lat))))
                / (cosDECsun * (Math.cos((0.017453292519943295) * (lat))));

        // the sun never rises (above 1) or never sets (below -1) at this location on this date
        if (LocalSunHour > 1 || LocalSunHour < -1) {
            return null;
        }
        else {
            // Math.acos is defined only on -1..1, so the check above has to run first. Values
            // above 1 mean the sun stays below the horizon all day.
            LocalSunHour = (Math.acos(LocalSunHour));
        }
        LocalSunHour = (LocalSunHour * 57.29577951308232);

        // Subtracting from 360 takes the morning side of the hour angle. Sunset uses the angle
        // directly.
        LocalSunHour = ((360 - LocalSunHour) / 15);

        // local mean time of the event
        double localMeanTime = LocalSunHour + alphasun - (0.06571 * approxTime) - 6.622;

        double utcTime = localMeanTime - lnHour;
        log.debug("calcCurrTheme CalcSunRise localMeanTime:" + localMeanTime
                + ", longitudeHour:" + lnHour + ", utcTime=" + utcTime);
        if (utcTime < 0) {
            utcTime += 24;
            // Once wrapped, the UTC time falls on the previous day, so the day of year moves back
            // one.
            dayOfYear--;
        }
        if (utcTime > 24) {
            utcTime -= 24;
        }

        // milliseconds from the start of the day
        int msOfDay = (int) (Math.floor(utcTime * (60) * (60) * (1000)));

        log.debug("calcCurrTheme CalcSunRise dayOfYear:" + dayOfYear
                        + ", returnTime=" + msOfDay);
        // Clearing drops the time of currTime, so the added milliseconds (a UTC time of day) count
        // from UTC midnight of the chosen day.
        cal.clear();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.YEAR, originatingYear);
        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        // adding the number of ms until sunrise
        cal.add(Calendar.MILLISECOND, msOfDay);
        return cal.getTime();
    }

    /**
     * Returns the sunset for the day containing currTime, or null when the sun never sets or never
     * rises there that day.
     */
    public Date getSunset(final double lat, final double longit, final Date currTime,
                          final TimeZone localTimeZone) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTimeZone(localTimeZone);
        cal.setTime(currTime);
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int originatingYear = cal.get(Calendar.YEAR);

        double lnHour = longit / 15;

        // approximate time of the event, same steps as for sunrise
        double approxTime = dayOfYear + ((18 - lnHour) / 24);
        double Msun = (0.9856 * approxTime) - 3.289;
        double Lsun = Msun + (1.916 * Math.sin(Msun * (0.017453292519943295)))
                + (0.020 * Math.sin(Msun * (2) * (0.017453292519943295)))
                + 282.634;

        // keep the true longitude within 0..360
        if (Lsun < 0) {
            Lsun += 360;
        }
        if (Lsun > 360) {
            Lsun -= 360;
        }

        // right ascension of the sun
        double alphasun = Math.atan(0.91764 * Math.tan((0.017453292519943295) * Lsun));
        alphasun = alphasun * (57.29577951308232);

        // right ascension must be in the same quadrant as the true longitude
        double Lquadrant = Math.floor(Lsun / 90) * 90;
        double ARquadrant = Math.floor(alphasun / 90) * 90;

        // converted into hours
        alphasun = alphasun + (Lquadrant - ARquadrant);
        alphasun = alphasun / 15;
        double sinDECsun = 0.39782 * Math.sin((0.017453292519943295) * Lsun);
        double cosDECsun = Math.cos(Math.asin(sinDECsun));
        double LocalSunHour = (-0.01454 - (sinDECsun * Math.sin((0.017453292519943295)* lat)))
                / (cosDECsun * (Math.cos((0.017453292519943295) * lat)));

        // the sun never sets (below -1) or never rises (above 1) at this location on this date
        if (LocalSunHour < -1 || LocalSunHour > 1) {
            return null;
        }
        else {
            LocalSunHour = (Math.acos(LocalSunHour));
        }
        LocalSunHour = (LocalSunHour * 57.29577951308232);

        LocalSunHour = (LocalSunHour / 15);

        // local mean time of the event
        double localMeanTime = LocalSunHour + alphasun - (0.06571 * approxTime) - 6.622;

        double utcTime = (localMeanTime - lnHour);

        // A negative time is wrapped into 0..24 hours, but the day of year is kept.
        if (utcTime < 0) {
            utcTime += 24;
        }

        // milliseconds from the start of the day
        int msOfDay = (int) (Math.floor(utcTime * (60) * (60) * (1000)));
        cal.clear();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.YEAR, originatingYear);
        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        cal.add(Calendar.MILLISECOND, msOfDay);
        return cal.getTime();
    }
}
