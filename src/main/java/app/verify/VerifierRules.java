package app.verify;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import util.ReadResult;

/**
 * Reflective calls into the IAB Open Measurement SDK, looked up by name once. When its classes
 * are not on the class path (as here), available is false, every lookup is null and every call
 * fails, so the callers take their "unavailable" paths.
 */
public final class VerifierRules {
    /**
     * Every find prepends this, so a class outside this package is never found.
     */
    private static final String PACKAGE = "com.iab.omid.library.samplevendor1.";

    /**
     * Static fields initialise in source order, so each class is found before the methods that
     * name it. A null owner or parameter type makes the lookup null.
     */
    public static final Class<?> resourceClass = find("adsession.VerificationScriptResource");
    public static final Class<?> contextClass = find("adsession.AdSessionContext");
    public static final Class<?> sessionClass = find("adsession.AdSession");
    public static final Class<?> eventsClass = find("adsession.AdEvents");
    public static final Class<?> mediaEventsClass = find("adsession.media.MediaEvents");
    private static final Class<?> omidClass = find("Omid");
    private static final Class<?> partnerClass = find("adsession.Partner");
    private static final Class<?> configurationClass = find("adsession.AdSessionConfiguration");
    private static final Class<?> creativeTypeClass = find("adsession.CreativeType");
    private static final Class<?> impressionTypeClass = find("adsession.ImpressionType");
    private static final Class<?> ownerClass = find("adsession.Owner");
    private static final Class<?> purposeClass = find("adsession.FriendlyObstructionPurpose");

    /**
     * The success value of invoke is the created resource, or null if the method returned null.
     */
    public static final Method resourceWithParamsMethod = method(resourceClass,
            "createVerificationScriptResourceWithParameters", String.class, URL.class, String.class);
    public static final Method resourceMethod = method(resourceClass,
            "createVerificationScriptResourceWithoutParameters", URL.class);
    public static final Method contextMethod = method(contextClass, "createNativeAdSessionContext",
            partnerClass, String.class, List.class, String.class, String.class);
    public static final Method sessionMethod = method(sessionClass, "createAdSession", configurationClass, contextClass);
    public static final Method eventsMethod = method(eventsClass, "createAdEvents", sessionClass);
    public static final Method mediaEventsMethod = method(mediaEventsClass, "createMediaEvents", sessionClass);
    // the media events a stalled or recovered movie reports
    public static final Method STALLED_METHOD = method(mediaEventsClass, "bufferStart");
    /**
     * Like every media, control and purpose lookup, this is outside the available test. It can be
     * null while available is true, and invoke then fails.
     */
    public static final Method RECOVERED_METHOD = method(mediaEventsClass, "bufferFinish");
    // the media events of the movie view: start (duration s, volume), pause, resume, complete
    public static final Method VIDEO_START = method(mediaEventsClass, "start", float.class, float.class);
    public static final Method PAUSE = method(mediaEventsClass, "pause");
    public static final Method RESUME = method(mediaEventsClass, "resume");
    public static final Method VIEW_THROUGH = method(mediaEventsClass, "complete");
    // the ad controller's calls: sound on or off, a click, the session's end, the ad loaded, the
    // view to measure, the session's start
    public static final Method VOLUME_METHOD = method(mediaEventsClass, "volumeChange", float.class);
    /**
     * InteractionType is looked up here and again for CLICK_INTERACTION. Both give the same class
     * or both null.
     */
    public static final Method INTERACTION_METHOD = method(mediaEventsClass, "adUserInteraction", find("adsession.media.InteractionType"));
    public static final Method FINISH_METHOD = method(sessionClass, "finish");
    public static final Method LOADED_METHOD = method(eventsClass, "loaded");
    public static final Method REGISTER_VIEW_METHOD = method(sessionClass, "registerAdView", View.class);
    public static final Method START_METHOD = method(sessionClass, "start");
    /**
     * Private; reached only through addFriendlyObstruction, which fails cleanly when this is null.
     */
    private static final Method addFriendlyObstructionMethod = method(sessionClass, "addFriendlyObstruction",
            View.class, purposeClass, String.class);
    public static final Method getVersionMethod = method(omidClass, "getVersion");
    private static final Method configurationMethod = method(configurationClass, "createAdSessionConfiguration",
            creativeTypeClass, impressionTypeClass, ownerClass, ownerClass, boolean.class);

    /**
     * Each constant is read from a public static field (an enum constant), or null when that field
     * is absent.
     */
    public static final Object loadImpression = constant(impressionTypeClass, "LOADED");
    public static final Object renderImpression = constant(impressionTypeClass, "BEGIN_TO_RENDER");
    public static final Object viewImpression = constant(impressionTypeClass, "VIEWABLE");
    public static final Object movieCreativeType = constant(creativeTypeClass, "VIDEO");
    public static final Object displayCreativeType = constant(creativeTypeClass, "NATIVE_DISPLAY");
    public static final Object nativeOwner = constant(ownerClass, "NATIVE");
    public static final Object noOwner = constant(ownerClass, "NONE");
    // why an overlay view covers the movie
    public static final Object PURPOSE_VIDEO_CONTROLS = constant(purposeClass, "VIDEO_CONTROLS");
    public static final Object PURPOSE_CLOSE_AD = constant(purposeClass, "CLOSE_AD");
    public static final Object PURPOSE_NOT_VISIBLE = constant(purposeClass, "NOT_VISIBLE");
    public static final Object PURPOSE_OTHER = constant(purposeClass, "OTHER");
    public static final Object CLICK_INTERACTION = constant(find("adsession.media.InteractionType"), "CLICK");

    /** True only when every class, method and constant above was found. */
    public static final boolean available = resourceWithParamsMethod != null && resourceMethod != null
            && contextMethod != null && sessionMethod != null && eventsMethod != null
            && mediaEventsMethod != null && getVersionMethod != null && configurationMethod != null
            && loadImpression != null && renderImpression != null && viewImpression != null
            && movieCreativeType != null && displayCreativeType != null && nativeOwner != null && noOwner != null;

    /**
     * No instances; everything is static.
     */
    private VerifierRules() {
    }

    /**
     * Calls method on targetAndArgs[0] (null for a static method) with the rest as arguments. Fails
     * when the method was not found, when it throws, or when its value is not of returnType.
     */
    public static ReadResult<Object> invoke(Method method, Class<?> returnType, Object... targetAndArgs) {
        if (method == null) {
            return ReadResult.failure(new ErrorInfo(ErrorCode.VERIFICATION_UNAVAILABLE, "method not found"));
        }
        // With no elements the target is null, which works only for a static method.
        Object target = targetAndArgs.length > 0 ? targetAndArgs[0] : null;
        // Copies the arguments after the target; with one element the method gets no arguments.
        Object[] args = targetAndArgs.length > 1
                ? Arrays.copyOfRange(targetAndArgs, 1, targetAndArgs.length) : new Object[0];
        try {
            Object value = method.invoke(target, args);
            // A null value passes. Primitive returnTypes, Void.TYPE included, are not checked,
            // since reflection boxes the value.
            if (value != null && !returnType.isPrimitive() && !returnType.isInstance(value)) {
                return ReadResult.failure(new ErrorInfo(ErrorCode.VERIFICATION_UNAVAILABLE,
                        method.getName() + " returned " + value.getClass().getName()));
            }
            return ReadResult.success(value);
        } catch (InvocationTargetException e) {
            // Unwraps the method's own exception, so the failure carries the real cause.
            return ReadResult.failure(new ErrorInfo(ErrorCode.VERIFICATION_UNAVAILABLE, method.getName(), e.getCause(), null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Only exceptions become failures; an Error thrown during the call still propagates.
            return ReadResult.failure(new ErrorInfo(ErrorCode.VERIFICATION_UNAVAILABLE, method.getName(), e, null));
        }
    }

    /** Builds the session configuration for a creative type, an impression type and two owners. */
    public static ReadResult<Object> buildConfiguration(Object creativeType, Object impressionType, Object impressionOwner,
                                                        Object mediaEventsOwner, boolean isolateScripts) {
        // The null target makes this a static call. isolateScripts is boxed and unboxed again for
        // the boolean parameter.
        return invoke(configurationMethod, configurationClass, null, creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateScripts);
    }

    /** Tells the measurement session that view covers the movie on purpose (a control, say). */
    public static ReadResult<Object> addFriendlyObstruction(Object omSession, View view, Object purpose, String detail) {
        // Void.TYPE because the method returns nothing, so a success holds null.
        return invoke(addFriendlyObstructionMethod, Void.TYPE, omSession, view, purpose, detail);
    }

    /**
     * Returns null rather than throwing, so a missing SDK never breaks the static initialisation
     * of VerifierRules.
     */
    private static Class<?> find(String name) {
        try {
            // forName also initialises the class. Linkage and initialiser errors are caught too,
            // because Throwable is caught.
            return Class.forName(PACKAGE + name);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * getMethod finds public methods only, inherited ones included. A null owner throws inside the
     * try and gives null.
     */
    private static Method method(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            return owner.getMethod(name, parameterTypes);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Needs a public static field, hence get(null); a null owner gives null.
     */
    private static Object constant(Class<?> owner, String name) {
        try {
            return owner.getField(name).get(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
