/*
 * Builds an event description from a loosely typed, JSON-style map and carries it between Android
 * components as a Parcelable. The map constructor reads each known key through castOrDefault,
 * which calls castOrConvert. castOrConvert returns the value unchanged when it already has the
 * requested type. Otherwise it parses strings as numbers or uses the toX helpers for boxed
 * numbers, booleans and characters. A Parcel is read strictly in the order its values were
 * written, so the Parcel constructor and writeToParcel depend on each other's sequence.
 */
package com.dradevik.mcpeaddons.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public class EventInfo implements Parcelable {

	/**
	 * Becomes false when the "enabled" key is absent or its value converts to null.
	 */
	public boolean enabled;
	public String eventCode;
	public String title;
	public String description;
	public String link;
	public String prize;
	/**
	 * Read as Integer, so boxed numbers and numeric strings are converted, for example "5"
	 * becomes 5; a missing key gives 0.
	 */
	public int from;
	public int to;
	/**
	 * Raw lists taken from the map as they are, or null when the key is missing or the value is
	 * not a List.
	 */
	public List terms;
	public List howto ;

	public String endDescription;
	public String endSubDescription;
	public String endRankedOn;
	public String endNotRanked;
	public String endNotJoined;

	/**
	 * jsonDetail must be non-null. Each key is read independently, and the default is used only
	 * when castOrConvert yields null. Example: "from" = "5" fails the direct cast to Integer, is
	 * parsed to 5.0 and narrowed to 5.
	 */
	public EventInfo(Map jsonDetail){
		this.enabled = castOrDefault(jsonDetail.get("enabled"), Boolean.class, Boolean.FALSE);
		this.eventCode = castOrDefault(jsonDetail.get("event_code"), String.class, null);
		this.title = castOrDefault(jsonDetail.get("title"), String.class, null);
		this.description = castOrDefault(jsonDetail.get("description"), String.class, null);
		this.link = castOrDefault(jsonDetail.get("link"), String.class, null);
		this.prize = castOrDefault(jsonDetail.get("prize"), String.class, null);
		this.from = castOrDefault(jsonDetail.get("from"), Integer.class, 0);
		this.to = castOrDefault(jsonDetail.get("to"), Integer.class, 0);
		this.howto = castOrDefault(jsonDetail.get("howto"), List.class, null);
		this.terms = castOrDefault(jsonDetail.get("terms"), List.class, null);
		this.endDescription = castOrDefault(jsonDetail.get("end_description"), String.class, null);
		this.endSubDescription = castOrDefault(jsonDetail.get("end_sub_description"), String.class, null);
		this.endRankedOn = castOrDefault(jsonDetail.get("end_ranked_on"), String.class, null);
		this.endNotRanked = castOrDefault(jsonDetail.get("end_not_ranked"), String.class, null);
		this.endNotJoined = castOrDefault(jsonDetail.get("end_not_joined"), String.class, null);
	}




	protected EventInfo(Parcel in) {
		// Read in the order writeToParcel writes.
		endNotJoined = in.readString();
		endNotRanked = in.readString();
		endRankedOn = in.readString();
		endSubDescription = in.readString();
		endDescription = in.readString();
		terms = in.readArrayList(EventInfo.class.getClassLoader());
		howto = in.readArrayList(EventInfo.class.getClassLoader());
		to = in.readInt();
		from = in.readInt();
		prize = in.readString();
		link = in.readString();
		description = in.readString();
		title = in.readString();
		eventCode = in.readString();
		// The boolean travels as an int, and any nonzero value reads back as true.
		enabled = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeList serialises each element with Parcel.writeValue, so list elements must be types
		// that Parcel can write.
		dest.writeString(endNotJoined);
		dest.writeString(endNotRanked);
		dest.writeString(endRankedOn);
		dest.writeString(endSubDescription);
		dest.writeString(endDescription);
		dest.writeList(terms);
		dest.writeList(howto);
		dest.writeInt(to);
		dest.writeInt(from);
		dest.writeString(prize);
		dest.writeString(link);
		dest.writeString(description);
		dest.writeString(title);
		dest.writeString(eventCode);
		// enabled is stored as the int 1 or 0.
		dest.writeInt(enabled ? 1 : 0);
	}

	/**
	 * The Parcelable mechanism looks up this static field by name to rebuild instances, and it
	 * delegates to the Parcel constructor.
	 */
	public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
		@Override
		public EventInfo createFromParcel(Parcel in) {
			return new EventInfo(in);
		}

		@Override
		public EventInfo[] newArray(int size) {
			return new EventInfo[size];
		}
	};

	/**
	 * Returns null for null input. It first tries a direct cast and only converts on
	 * ClassCastException. Targets other than the five numeric wrappers and String leave result
	 * null, so the method returns null. Example: Double 3.7 requested as int.class fails the cast,
	 * becomes Integer.class and is converted by toInt to 3.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T castOrConvert(Object obj, Class<T> clazz)
	{
		if(obj == null)
		{
			return null;
		}
		try
		{
			return clazz.cast(obj);
		}
		catch(NullPointerException e)
		{

		}
		catch(ClassCastException e)
		{
			Object result = null;
			// Class.cast on a primitive class such as int.class throws for every non-null object,
			// so primitives are mapped to their wrappers before converting.
			if(clazz == float.class){
				clazz = (Class<T>) Float.class;
			}else if(clazz == double.class){
				clazz = (Class<T>) Double.class;
			}else if(clazz == short.class){
				clazz = (Class<T>) Short.class;
			}else if(clazz == int.class){
				clazz = (Class<T>) Integer.class;
			}else if(clazz == long.class){
				clazz = (Class<T>) Long.class;
			}


			// Strings always go through a double parse, so "12.9" requested as Integer gives 12.
			// Longs beyond 2^53 lose precision.
			if(obj instanceof String)
			{
				Number number = parseNumber((String) obj);
				if(number != null){
					if(clazz == Float.class){
						result =  number.floatValue();
					}else if(clazz == Double.class){
						result =  number.doubleValue();
					}else if(clazz == Short.class){
						result =  number.shortValue();
					}else if(clazz == Integer.class){
						result =  number.intValue();
					}else if(clazz == Long.class){
						result =  number.longValue();
					}
				}
			}
			// Convert directly only when the string parse gave no number
			if(result == null)
			{
				if(clazz == Float.class){
					result = toFloat(obj);
				}else if(clazz == Double.class){
					result = toDouble(obj);
				}else if(clazz == Short.class){
					result = toShort(obj);
				}else if(clazz == Integer.class){
					result = toInt(obj);
				}else if(clazz == Long.class){
					result = toLong(obj);
				}else if(clazz == String.class){
					// Any object becomes its String.valueOf text, for example Integer 7 becomes
					// "7".
					result = String.valueOf(obj);
				}
			}



			// result is still null for unsupported targets, and clazz.cast(null) returns null.
			return clazz.cast(result);
		}
		// Reached only after the NullPointerException catch, which for a non-null obj means clazz
		// itself was null.
		return null;
	}

	/**
	 * The default applies only when the converted value is null. clazz.cast(defaultValue) throws
	 * ClassCastException unless the default is null or an instance of clazz.
	 */
	public static <T> T castOrDefault(Object obj, Class<T> clazz, Object defaultValue){
		T r = castOrConvert(obj, clazz);
		return (r == null) ? clazz.cast(defaultValue) : r;
	}


	/**
	 * Widens boxed numbers, maps Boolean to 1 or 0 and Character to its code. It parses strings
	 * with Double.valueOf. Unparsable strings, null and any other type all yield 0.
	 */
	public static double toDouble(Object obj)
	{
		if(obj instanceof Float)
		{
			return ((Float) obj);
		}
		else if(obj instanceof Double)
		{
			return ((Double) obj);
		}
		else if(obj instanceof Short)
		{
			return ((Short) obj);
		}
		else if(obj instanceof Integer)
		{
			return ((Integer) obj);
		}
		else if(obj instanceof Long)
		{
			return ((Long) obj);
		}
		else if(obj instanceof Boolean)
		{
			return ((Boolean) obj) ? 1 : 0;
		}
		else if(obj instanceof Character)
		{
			return ((Character) obj);
		}
		else if(obj instanceof String)
		{
			try{return(Double.valueOf(String.valueOf(obj)));
			}catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return 0;

	}


	public static float toFloat(Object obj)
	{
		if(obj instanceof Float)
		{
			return ((Float) obj);
		}
		else if(obj instanceof Double)
		{
			return (float) ((Double) obj).doubleValue();
		}
		else if(obj instanceof Short)
		{
			return ((Short) obj);
		}
		else if(obj instanceof Integer)
		{
			return ((Integer) obj);
		}
		else if(obj instanceof Long)
		{
			return ((Long) obj);
		}
		else if(obj instanceof Boolean)
		{
			return ((Boolean) obj) ? 1 : 0;
		}
		else if(obj instanceof Character)
		{
			return ((Character) obj);
		}
		else if(obj instanceof String)
		{
			try{return(Float.valueOf(String.valueOf(obj)));
			}catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return 0;

	}

	/**
	 * Float and Double are truncated toward zero. Long keeps its low 32 bits, so 4294967297L gives
	 * 1. Strings must be plain integers, so "3.5" fails to parse and gives 0.
	 */
	public static int toInt(Object obj)
	{
		if(obj instanceof Float)
		{
			return (int) ((Float) obj).floatValue();
		}
		else if(obj instanceof Double)
		{
			return (int) ((Double) obj).doubleValue();
		}
		else if(obj instanceof Short)
		{
			return ((Short) obj);
		}
		else if(obj instanceof Integer)
		{
			return ((Integer) obj);
		}
		else if(obj instanceof Long)
		{
			return (int) ((Long) obj).longValue();
		}
		else if(obj instanceof Boolean)
		{
			return ((Boolean) obj) ? 1 : 0;
		}
		else if(obj instanceof Character)
		{
			return ((Character) obj);
		}
		else if(obj instanceof String)
		{
			try{return(Integer.valueOf(String.valueOf(obj)));
			}catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return 0;

	}

	/**
	 * Float and Double are truncated toward zero. Strings must be plain integers, and anything
	 * unparsable gives 0.
	 */
	public static long toLong(Object obj)
	{
		if(obj instanceof Float)
		{
			return (long) ((Float) obj).floatValue();
		}
		else if(obj instanceof Double)
		{
			return (long) ((Double) obj).doubleValue();
		}
		else if(obj instanceof Short)
		{
			return ((Short) obj);
		}
		else if(obj instanceof Integer)
		{
			return ((Integer) obj);
		}
		else if(obj instanceof Long)
		{
			return ((Long) obj);
		}
		else if(obj instanceof Boolean)
		{
			return ((Boolean) obj) ? 1 : 0;
		}
		else if(obj instanceof Character)
		{
			return ((Character) obj);
		}
		else if(obj instanceof String)
		{
			try{return(Long.valueOf(String.valueOf(obj)));
			}catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return 0;

	}


	/**
	 * Narrowing keeps the low 16 bits, so Integer 70000 becomes 4464. Strings outside the short
	 * range fail to parse and give 0.
	 */
	public static short toShort(Object obj)
	{
		if(obj instanceof Float)
		{
			return (short) ((Float) obj).floatValue();
		}
		else if(obj instanceof Double)
		{
			return (short) ((Double) obj).doubleValue();
		}
		else if(obj instanceof Short)
		{
			return ((Short) obj);
		}
		else if(obj instanceof Integer)
		{
			return (short) ((Integer) obj).intValue();
		}
		else if(obj instanceof Long)
		{
			return (short) ((Long) obj).longValue();
		}
		else if(obj instanceof Boolean)
		{
			return (short) (((Boolean) obj) ? 1 : 0);
		}
		else if(obj instanceof Character)
		{
			return (short) ((Character) obj).charValue();
		}
		else if(obj instanceof String)
		{
			try{return(Short.valueOf(String.valueOf(obj)));
			}catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return 0;

	}


	/**
	 * Always yields a Double, or null for non-numeric text, so castOrConvert falls back to the
	 * default.
	 */
	private static Number parseNumber(String str){
		try{return Double.parseDouble(str);
		}catch (NumberFormatException e)
		{
			return null;
		}
	}

}
