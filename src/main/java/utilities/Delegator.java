package utilities;

import exceptions.ExceptionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a method given by name, so a dialog button can run a method of the screen that showed it.
 */
public class Delegator {

    /**
     * Call target.methodName() now, on the calling thread. The method takes no arguments; it may be
     * public or declared with any access by the target's class or one of its superclasses.
     * Failures are published and not thrown.
     *
     * @param target     Object whose method is called
     * @param methodName Name of the method
     */
    public static void buildRunnable(Object target, String methodName) {
        try {
            Method method = null;
            for (Class<?> cls = target.getClass(); cls != null && method == null; cls = cls.getSuperclass()) {
                try {
                    method = cls.getDeclaredMethod(methodName);
                } catch (NoSuchMethodException ignored) {
                }
            }

            if (method == null)
                throw new NoSuchMethodException(target.getClass().getName() + "." + methodName + "()");

            method.setAccessible(true);
            method.invoke(target);
        } catch (InvocationTargetException exc) {
            Throwable cause = exc.getCause();
            ExceptionManager.Publish((cause instanceof Exception) ? (Exception) cause : exc, "Delegator", methodName);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, "Delegator", "buildRunnable");
        }
    }
}
