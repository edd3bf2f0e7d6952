/*
 * Maps an ISO-8601 subscription period code to an amount and unit pair, with a year given as 12
 * months: "P1Y" becomes ("12","Month").
 */
package utils;

import java.util.AbstractMap;

public class DurationMapper {
    /**
     * Unlisted codes such as "P2W" return null, and a null argument throws from the string switch.
     */
    public static AbstractMap.SimpleEntry<String,String> parsePeriod(String unit){
        switch (unit){
            case "P6M":
                return new AbstractMap.SimpleEntry<>("6","Month");
            case "P3M":
                return new AbstractMap.SimpleEntry<>("3","Month");
            case "P1M":
                return new AbstractMap.SimpleEntry<>("1","Month");
            case "P1W":
                return new AbstractMap.SimpleEntry<>("1","Week");
            case "P1Y":
                return new AbstractMap.SimpleEntry<>("12","Month");
        }
       return null;
    }
}
