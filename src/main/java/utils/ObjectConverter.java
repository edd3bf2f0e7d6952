/*
 * Converts loosely typed values to a requested class. cast first tries a plain Class.cast; when
 * that fails it maps primitive classes to wrappers, parses strings as numbers through parseNumber,
 * or falls back on the toX helpers. castOrDefault substitutes a default when cast gives null. Each
 * toX helper accepts any boxed number, a Boolean (1 or 0), a Character (its code) or a numeric
 * String, and gives 0 for anything else, including null or text that fails to parse.
 */
package utils;

@SuppressWarnings("unchecked")
public class ObjectConverter {
    /**
     * Parsing goes through double, which reads the same text as float but keeps every whole
     * number up to 2^53 exact. For example, "16777217" stays 16777217 when it is narrowed.
     */
    private static Number parseNumber(String number){
        return Double.parseDouble(number);
    }

    /**
     * Returns null for null input, and a null clazz ends in the NullPointerException branch and
     * also gives null. A Character target always gives null. Boolean and other unsupported targets
     * are logged and give null.
     */
    public static <T> T cast(Object object, Class clazz)  {
        if(object == null)
            return null;
        try {
            return (T) clazz.cast(object);
        }catch (NullPointerException exception){
            return null;
        }catch (ClassCastException exception){
            boolean canDoCast = false;

            // Primitive classes are swapped for their wrapper classes before converting
            if (clazz == float.class) clazz = Float.class;
            else if (clazz == double.class) clazz = Double.class;
            else if (clazz == short.class) clazz = Short.class;
            else if (clazz == int.class) clazz = Integer.class;
            else if (clazz == long.class) clazz = Long.class;

            // A String target of a number class goes through parseNumber. For example, "12.7" as
            // Integer gives 12 because intValue truncates, and "70000" as Short gives 4464 because
            // the narrowing keeps the low 16 bits. Text that is not a number throws
            // NumberFormatException out of cast, whereas the toX helpers return 0.
            if(object instanceof String){
                Number number = ObjectConverter.parseNumber(String.valueOf(object));
                if(clazz == Float.class){
                    object = number.floatValue();
                    canDoCast = true;
                }else if(clazz == Double.class){
                    object = number.doubleValue();
                    canDoCast = true;
                }else if(clazz == Short.class){
                    object = number.shortValue();
                    canDoCast = true;
                }else if(clazz == Integer.class){
                    object = number.intValue();
                    canDoCast = true;
                }else if(clazz == Long.class){
                    object = number.longValue();
                    canDoCast = true;
                }
            }
            // Non-string input goes through the toX helpers, for example 5L as Integer gives 5.
            // Any value converted to String goes through valueOf, for example 5 gives "5".
            if(!canDoCast){
                if(clazz == Float.class){
                    object = toFloat(object);
                }else if(clazz == Double.class){
                    object = toDouble(object);
                }else if(clazz == Short.class){
                    object = toShort(object);
                }else if(clazz == Integer.class){
                    object = toInt(object);
                }else if(clazz == Long.class){
                    object = toLong(object);
                }else if(clazz == String.class){
                    object = String.valueOf(object);
                }else if(clazz == Character.class){
                    return null;
                }else{
                    LogUtils.error(LogUtils.getTag(),"test... "+clazz+" : "+object);
                    return null;
                }
            }
            return (T) clazz.cast(object);
        }
    }

    public static <T> T castOrDefault(Object object, Class<T> clazz, Object defaultValue){
        Object value = cast(object, clazz);
        // defaultValue is cast without conversion, so it must be null or an instance of clazz, or
        // a ClassCastException is thrown.
        return value == null ? clazz.cast(defaultValue) : (T) value;
    }

    public static double toDouble(Object object){
        // Float widens exactly to the nearest double of the float, so 0.1f becomes
        // 0.10000000149011612.
        if(object instanceof Float)         return ((Float) object).floatValue();
        if(object instanceof Double)        return ((Double) object);
        if(object instanceof Short)         return ((Short) object);
        if(object instanceof Integer)       return ((Integer) object);
        if(object instanceof Long)          return ((Long) object);
        if(object instanceof Boolean)       return ((Boolean) object) ? 1 : 0;
        // A Character gives its code, so 'A' becomes 65.
        if(object instanceof Character)     return ((Character) object);
        if(object instanceof String){
            try{
                return Double.parseDouble(String.valueOf(object));
            }catch (NumberFormatException e){
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Integer and Long values can round when widened to float: 16777217 becomes 16777216.
     */
    public static float toFloat(Object object){
        if(object instanceof Float)         return ((Float) object);
        if(object instanceof Double)        return (float)((Double) object).doubleValue();
        if(object instanceof Short)         return ((Short) object);
        if(object instanceof Integer)       return ((Integer) object);
        if(object instanceof Long)          return ((Long) object);
        if(object instanceof Boolean)       return ((Boolean) object) ? 1 : 0;
        if(object instanceof Character)     return ((Character) object);
        if(object instanceof String){
            try{
                return Float.parseFloat(String.valueOf(object));
            }catch (NumberFormatException e){
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Float and Double truncate toward zero and saturate: 3.9 gives 3, -3.9 gives -3 and 1e10
     * gives 2147483647. Long keeps its low 32 bits, so 4294967297L gives 1. Strings must be whole
     * numbers: "3.5" fails to parse and gives 0.
     */
    public static int toInt(Object object){
        if(object instanceof Float)         return ((Float) object).intValue();
        if(object instanceof Double)        return ((Double) object).intValue();
        if(object instanceof Short)         return ((Short) object);
        if(object instanceof Integer)       return ((Integer) object);
        if(object instanceof Long)          return ((Long) object).intValue();
        if(object instanceof Boolean)       return ((Boolean) object) ? 1 : 0;
        if(object instanceof Character)     return ((Character) object);
        if(object instanceof String){
            try{
                return Integer.parseInt(String.valueOf(object));
            }catch (NumberFormatException e){
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Fractions truncate toward zero, so 3.9 gives 3. A String must be a whole number, so "3.5"
     * gives 0.
     */
    public static long toLong(Object object){
        if(object instanceof Float)         return ((Float) object).longValue();
        if(object instanceof Double)        return ((Double) object).longValue();
        if(object instanceof Short)         return ((Short) object);
        if(object instanceof Integer)       return ((Integer) object);
        if(object instanceof Long)          return ((Long) object);
        if(object instanceof Boolean)       return ((Boolean) object) ? 1 : 0;
        if(object instanceof Character)     return ((Character) object);
        if(object instanceof String){
            try{
                return Long.parseLong(String.valueOf(object));
            }catch (NumberFormatException e){
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Every numeric input keeps only its low 16 bits after truncation, so 70000 gives 4464 and
     * 70000.5f gives 4464 as well.
     */
    public static short toShort(Object object){
        if(object instanceof Float)         return (short)((Float) object).intValue();
        if(object instanceof Double)        return ((Double) object).shortValue();
        if(object instanceof Short)         return ((Short) object);
        if(object instanceof Integer)       return ((Integer) object).shortValue();
        if(object instanceof Long)          return ((Long) object).shortValue();
        if(object instanceof Boolean)       return (short)(((Boolean) object) ? 1 : 0);
        if(object instanceof Character)     return (short)((Character) object).charValue();
        if(object instanceof String){
            try{
                return Short.parseShort(String.valueOf(object));
            }catch (NumberFormatException e){
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
}
