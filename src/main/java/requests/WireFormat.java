package requests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ads.model.AdResponse;
import ads.model.AdResponseBuilder;
import app.model.AdGroup;

/**
 * Reads the ad server's JSON into the model classes. The keys of an object are the Java field
 * names of the class it becomes; an enum is written by its code when it has a public int field
 * "code", else by its name; lists and collections are arrays, maps are objects. A class
 * with a public no-argument constructor gets each public field whose key is present; a class of
 * final fields is made through its constructor, each parameter taking the next final field of its
 * type in declaration order (the one-line rule the model classes follow). ads.model.AdResponse is
 * read through AdResponseBuilder. Unknown keys are ignored; a missing key or a null leaves a
 * field's default (0 or false for a constructor's number or flag), while a value of the wrong type
 * or an unknown enum fails the whole read.
 */
public final class WireFormat {
    private WireFormat() {
    }

    /** The ad list reply: {"ads": [..], "adsByName": {slot: [AdScore]}, "metadata": CacheMode, "extras": [..]}. */
    public static ads.core.AdResponse parseAdList(String text) throws JSONException {
        return parse(text, ads.core.AdResponse.class);
    }

    /** The show check reply: {"mode": ShowPolicy code, "ads": [{"showType": code, "adData": ad, "adId": id}]}. */
    public static AdGroup parseShowCheck(String text) throws JSONException {
        return parse(text, AdGroup.class);
    }

    static <T> T parse(String text, Class<T> type) throws JSONException {
        try {
            // Anything thrown by the reflection or the casts becomes a JSONException naming the
            // target class, so callers handle one exception type.
            return type.cast(read(new JSONObject(text), type));
        } catch (RuntimeException e) {
            throw failure(type.getSimpleName(), e);
        }
    }

    static Object read(Object value, Type type) throws JSONException {
        Class<?> raw = rawClass(type);
        if (value == null || value == JSONObject.NULL) {
            // A missing key or JSON null gives 0, 0L, 0.0 or false for a primitive, and null
            // otherwise.
            return raw.isPrimitive() ? defaultValue(raw) : null;
        }
        // An Object target takes the value as org.json produced it: JSONObject, JSONArray, String,
        // Boolean or Number.
        if (raw == Object.class) {
            return value;
        }
        if (raw == String.class) {
            return expect(value, String.class, type);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return expect(value, Boolean.class, type);
        }
        if (raw == int.class || raw == Integer.class) {
            // Only an Integer is accepted. 3.0, or a number beyond int range, fails rather than
            // being truncated.
            if (!(value instanceof Integer)) {
                throw mismatch(value, type);
            }
            return value;
        }
        if (raw == long.class || raw == Long.class) {
            // An Integer is widened to long; a fractional Double fails.
            if (!(value instanceof Integer || value instanceof Long)) {
                throw mismatch(value, type);
            }
            return ((Number) value).longValue();
        }
        if (raw == double.class || raw == Double.class) {
            // Any Number, integral ones included, is widened to double.
            return expect(value, Number.class, type).doubleValue();
        }
        if (raw.isEnum()) {
            return readEnum(raw, value);
        }
        // Only these declared types get a list. A LinkedList or Set field falls through and fails
        // as a mismatch on the array.
        if (raw == List.class || raw == Collection.class || raw == ArrayList.class) {
            JSONArray array = expect(value, JSONArray.class, type);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Elements are read as the type argument; with a raw List they are kept as
                // org.json produced them.
                list.add(read(array.get(i), typeArgument(type, 0)));
            }
            return list;
        }
        if (raw == Map.class || raw == HashMap.class) {
            JSONObject object = expect(value, JSONObject.class, type);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys always stay strings, whatever key type is declared. Only the values are
                // converted, using the second type argument.
                map.put(key, read(object.get(key), typeArgument(type, 1)));
            }
            return map;
        }
        JSONObject object = expect(value, JSONObject.class, type);
        if (raw == AdResponse.class) {
            // The builder is filled first. The built ad then gets its public non-final fields from
            // the same object.
            AdResponse ad = ((AdResponseBuilder) read(object, AdResponseBuilder.class)).build();
            setFields(ad, object);
            return ad;
        }
        return readObject(raw, object);
    }

    static Object readObject(Class<?> raw, JSONObject object) throws JSONException {
        Constructor<?> constructor = null;
        // The public constructor with the fewest parameters is chosen. On a tie the first one
        // returned wins, and getConstructors gives no fixed order.
        for (Constructor<?> candidate : raw.getConstructors()) {
            if (constructor == null || candidate.getParameterTypes().length < constructor.getParameterTypes().length) {
                constructor = candidate;
            }
        }
        if (constructor == null) {
            throw new JSONException("no public constructor in " + raw.getName());
        }
        List<Field> finals = new ArrayList<>();
        // Only final fields declared on this class count; inherited ones are never passed to the
        // constructor.
        for (Field field : raw.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers)) {
                finals.add(field);
            }
        }
        Class<?>[] parameters = constructor.getParameterTypes();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Field match = null;
            for (Field field : finals) {
                // Types must match exactly, so an int parameter never takes an Integer field.
                if (field.getType() == parameters[i]) {
                    match = field;
                    break;
                }
            }
            if (match == null) {
                throw new JSONException("no field for parameter " + i + " of " + raw.getName());
            }
            // Removing the match lets the next parameter of the same type take the next field. For
            // (String, String) with fields a then b, a goes first.
            finals.remove(match);
            // opt gives null for a missing key, which read turns into the default for the field's
            // type.
            args[i] = read(object.opt(match.getName()), match.getGenericType());
        }
        Object result;
        try {
            result = constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown by the constructor itself, so the message names what it
            // rejected.
            throw failure(raw.getSimpleName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw failure(raw.getSimpleName(), e);
        }
        // Non-final fields are set after construction and overwrite anything the constructor put
        // in them.
        setFields(result, object);
        return result;
    }

    /** Sets each public, non-final field of the object whose key is present. */
    static void setFields(Object target, JSONObject object) throws JSONException {
        // getFields includes inherited public fields, unlike the declared fields used for the
        // constructor.
        for (Field field : target.getClass().getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers) || !object.has(field.getName())
                    || field.getType().isPrimitive() && object.isNull(field.getName())) {
                continue;
            }
            try {
                field.set(target, read(object.get(field.getName()), field.getGenericType()));
            } catch (IllegalAccessException e) {
                throw failure(field.getName(), e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object readEnum(Class<?> raw, Object value) throws JSONException {
        Object result = null;
        Field code = codeField(raw);
        if (code != null) {
            // The code must be a JSON integer here; a code written as a string fails as a
            // mismatch.
            int wanted = (Integer) read(value, int.class);
            for (Object constant : raw.getEnumConstants()) {
                try {
                    // The first constant with the wanted code wins; a later constant with the same
                    // code is never returned.
                    if (code.getInt(constant) == wanted) {
                        result = constant;
                        break;
                    }
                } catch (IllegalAccessException e) {
                    throw failure(raw.getSimpleName(), e);
                }
            }
        } else {
            try {
                // Names must match exactly, case included.
                result = Enum.valueOf((Class) raw, (String) read(value, String.class));
            } catch (IllegalArgumentException unknown) {
                // reported below
            }
        }
        if (result == null) {
            throw new JSONException("unknown " + raw.getSimpleName() + ": " + value);
        }
        return result;
    }

    /** The enum's public int field "code", or null when it is written by name. */
    static Field codeField(Class<?> raw) {
        try {
            Field field = raw.getField("code");
            // A code field of another type means the enum is read by name.
            return field.getType() == int.class ? field : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // A type variable or wildcard is read as Object, which keeps the JSON value unconverted.
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            // Clamped, so index 1 on a one-argument type gives that argument rather than throwing.
            return arguments[Math.min(index, arguments.length - 1)];
        }
        return Object.class;
    }

    static Object defaultValue(Class<?> primitive) {
        if (primitive == boolean.class) {
            return false;
        }
        if (primitive == long.class) {
            return 0L;
        }
        if (primitive == double.class) {
            return 0.0;
        }
        // Falls back to Integer 0, the default for int.
        return 0;
    }

    static <T> T expect(Object value, Class<T> kind, Type type) throws JSONException {
        if (!kind.isInstance(value)) {
            throw mismatch(value, type);
        }
        return kind.cast(value);
    }

    static JSONException mismatch(Object value, Type type) {
        return new JSONException("expected " + type + " but found " + value);
    }

    static JSONException failure(String what, Throwable cause) {
        JSONException e = new JSONException("cannot read " + what + ": " + cause);
        // The cause is chained so its stack trace survives the conversion.
        e.initCause(cause);
        return e;
    }
}
