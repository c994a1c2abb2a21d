package net.calvero.workspace.windowsagent.orchestrator.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrchStringConverter
{
    // Orchestrator support date patterns of "yyyy-MM-dd-HH:mm:ss"
    public static String dateFormat = "yyyy-MM-dd-HH:mm:ss";

    public static class StringConverterException extends Exception
    {
        public StringConverterException(String message)
        {
            super(message);
        }
    }

    // <summary>
    // Format a date of the following format: "yyyy-MM-dd-HH:mm:ss"
    // </summary>
    // <param name="date">date object</param>
    // <returns>a formatted string</returns>	
    public static String formatDate(Date date)
    {
        // Uses the default time zone, so a formatted value parses back to the same instant only
        // under that zone.
        DateFormat formatter = new SimpleDateFormat(dateFormat);

        if (date != null)
        {
            return formatter.format(date);
        }
        else
        {
            return null;
        }
    }

    // <summary>
    // Parse date string of the following format: "yyyy-MM-dd-HH:mm:ss". It also validates the date
    // </summary>
    // <param name="dateStr">a date string</param>
    // <returns>a date object in accordance with the given date string</returns>
    public static Date parseDate(String dateStr) throws StringConverterException
    {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
        // this method is static.
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        try
        {
            if (dateStr != null)
            {
                Date date = formatter.parse(dateStr);
                // Parse doesn't throw an exception if digits are passed instead of just one number
                // So, now we format the date again and compare it against the origin
                String dateCheck = formatter.format(date);
                // Round-trip check: lenient parsing accepts "2021-02-30-00:00:00" as March 2,
                // which formats differently and is rejected, as is "2021-1-05-00:00:00" against
                // "2021-01-05".
                if (dateStr.equalsIgnoreCase(dateCheck))
                {
                    return date;
                }
                else
                {
                    throw new StringConverterException("Date (" + dateStr + ") not a valid date. Should be yyyy-MM-dd-HH:mm:ss");
                }
            }
            else
            {
                // Null input gives null, not an exception, mirroring formatDate.
                return null;
            }
        }
        catch (ParseException e)
        {
            // Only the message is kept; the ParseException itself is not chained.
            throw new StringConverterException("The date \"" + dateStr + "\" was not in the expected format. Should be " + dateFormat);            
        }
    }

}
