// Stand-in for the native engine library "tnt" (not here, not rebuilt): the state and call record
// behind the shadows of this package, which implement every native method of the app's classes.
package tv.milevex.engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.milevex.youiengine.CYITextureView;

/**
 * What the engine was told, and what it answers.
 * <p>Every native call is recorded in order as a {@link Call} (name, boxed arguments without the
 * receiver, receiver in {@code self} or null for static natives), from any thread.
 * <p>{@link #answer} sets what a native returns from then on; a {@link Reply} given as the answer is
 * run on each call (outside the lock) and its result returned. Unset answers are plain: false, 0,
 * null; except {@code nativeOnCreate} and {@code nativeSurfaceCreated}: true, and
 * {@code nativeGetCustomChannelNamespaces}: an empty array (no custom channels).
 * <p>Out-arrays: {@code answer("nativeSynchronizeKeyboard", new int[]{maxCharacters, selection})}
 * fills {@code maxCharacters[0]} and {@code selection[0]} (left alone when unset); the native returns 0.
 * <p>Names are shared by natives of the same name in several classes (nativeOnKeyEvent, nativeOnPause,
 * nativeOnPlayerError, nativeOnVideoSizeChanged): tell them apart by {@code self}.
 * <p>{@link #reset} clears calls and answers: call it in each test class's {@code @Before}.
 */
public final class Engine {

    /** One native call. */
    public static final class Call {
        public final String name;
        public final Object[] args;
        public final Object self;

        Call(String name, Object self, Object[] args) {
            this.name = name;
            this.self = self;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    /** An answer worked out from the call. */
    public interface Reply {
        Object reply(Call call) throws Exception;
    }

    private static final List<Call> CALLS = new ArrayList<>();
    private static final Map<String, Object> ANSWERS = new HashMap<>();

    private Engine() {}

    public static synchronized List<Call> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : CALLS) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    public static synchronized Call last(String name) {
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            if (CALLS.get(i).name.equals(name)) {
                return CALLS.get(i);
            }
        }
        return null;
    }

    public static synchronized void answer(String name, Object value) {
        ANSWERS.put(name, value);
    }

    /**
     * Calls a Java method as the engine does through JNI: by name and argument count, private ones
     * too, looked up from the receiver's class upwards.
     */
    public static Object jni(Object target, String name, Object... args) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the engine thread has run every job queued so far. */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CYITextureView.postToEngineQueue(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the engine queue did not drain");
        }
    }

    public static synchronized void reset() {
        CALLS.clear();
        ANSWERS.clear();
    }

    /** Records the call and returns the answer set for {@code name}, or {@code otherwise}. */
    @SuppressWarnings("unchecked")
    public static <T> T call(String name, T otherwise, Object self, Object... args) {
        Call call = new Call(name, self, args);
        Object answer;
        synchronized (Engine.class) {
            CALLS.add(call);
            answer = ANSWERS.containsKey(name) ? ANSWERS.get(name) : otherwise;
        }
        if (answer instanceof Reply) {
            try {
                answer = ((Reply) answer).reply(call);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return (T) answer;
    }

    /** Records a call to a native that returns nothing. */
    public static void tell(String name, Object self, Object... args) {
        call(name, null, self, args);
    }
}
