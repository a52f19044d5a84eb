// Stand-in for net.minecraft.gametest.framework.GameTestRegistry (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The registered tests, named as Forge names them: class.method, template namespace:[class.]template. */
public class GameTestRegistry {
    private static final Map<String, TestFunction> TESTS = new LinkedHashMap<>();

    public static synchronized void register(Class<?> holder) {
        Method[] methods = holder.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            if (m.isAnnotationPresent(GameTest.class)) add(fromMethod(m));
            if (m.isAnnotationPresent(GameTestGenerator.class)) {
                for (Object f : (Collection<?>) invoke(m, null)) add((TestFunction) f);
            }
        }
    }

    private static void add(TestFunction f) { TESTS.putIfAbsent(f.getTestName(), f); }

    public static synchronized List<TestFunction> getAllTestFunctions() { return new ArrayList<>(TESTS.values()); }
    public static synchronized TestFunction findTestFunction(String name) { return TESTS.get(name); }
    public static synchronized void reset() { TESTS.clear(); }

    private static TestFunction fromMethod(Method m) {
        GameTest gt = m.getAnnotation(GameTest.class);
        Class<?> holder = m.getDeclaringClass();
        String cls = holder.getSimpleName().toLowerCase(Locale.ROOT);
        String method = m.getName().toLowerCase(Locale.ROOT);
        GameTestHolder h = holder.getAnnotation(GameTestHolder.class);
        String ns = !gt.templateNamespace().isEmpty() ? gt.templateNamespace() : h != null && !h.value().isEmpty() ? h.value() : "minecraft";
        PrefixGameTestTemplate prefix = m.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null) prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
        String template = ns + ":" + (prefix == null || prefix.value() ? cls + "." : "") + (gt.m_177046_().isEmpty() ? method : gt.m_177046_());
        // The batch, setup ticks and required flag are fixed here at vanilla's defaults, and no
        // rotation is passed; vanilla reads all of these from the GameTest annotation.
        return new TestFunction("defaultBatch", cls + "." + method, template, gt.m_177042_(), 0L, true,
            helper -> invoke(m, helper));
    }

    private static Object invoke(Method m, GameTestHelper helper) {
        try {
            m.setAccessible(true);
            Object target = Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass().getDeclaredConstructor().newInstance();
            return helper == null ? m.invoke(target) : m.invoke(target, helper);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
