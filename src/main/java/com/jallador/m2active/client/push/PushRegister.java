/*
 * Bridge module that exposes push functions and callback slots to the script runtime. register()
 * runs only on SDK 8 or higher; it registers the class, its native functions and callback names,
 * then creates the single instance. Each native function checks its argument count and forwards to
 * PushClient. Scripts assign handler functions as properties, which setFunctionProperty stores,
 * and the notify methods called by PushClient invoke them. Incoming notifications are queued until
 * notificationHandler is set and are then posted to the main handler as DeliverNotification
 * runnables; register() must run first, because instance stays null until then.
 */
package com.jallador.m2active.client.push;

import android.os.Build;
import android.os.Handler;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.BridgeModule;
import com.jallador.m2active.client.core.Settings;
import com.jallador.m2active.client.script.errors.ArgumentCountException;
import com.jallador.m2active.logging.AppLogger;

import java.util.ArrayList;

import script.engine.runtime.api.CallContext;
import script.engine.runtime.api.JsFunction;
import script.engine.runtime.api.JsObject;
import script.engine.runtime.api.NativeFunction;

public class PushRegister extends BridgeModule
{
    private static final String TAG = PushRegister.class.getSimpleName();
    /**
     * Null until register() runs on SDK 8 or higher. The native functions and PushClient's notify
     * calls use it.
     */
    private static PushRegister instance;
    private PushClient client;

    /**
     * Guarded by this object's lock in addNotification and in the notificationHandler branch of
     * setFunctionProperty.
     */
    private ArrayList pendingNotifications = new ArrayList();

    /**
     * While this is null, addNotification queues messages instead of posting them.
     */
    JsFunction notificationHandler;

    private JsFunction registerForTokenFailedHandler, registerForTokenOkHandler, registerPreferenceFailedHandler,
    registerPreferenceOkHandler, unRegisterTokenFailedHandler, unRegisterTokenOkHandler, unRegisterPreferenceFailedHandler,
    unRegisterPreferenceOkHandler;

    /**
     * Takes no script arguments; the service name comes from Settings.
     */
    private static class RegisterToken implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 0) throw new ArgumentCountException(0, nArg, "");
            String serviceName = Settings.getInstance().getPushServiceName();

            instance.registerForToken(serviceName);

            return 0;
        }
    }

    private static class UnRegisterToken implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 0) throw new ArgumentCountException(0, nArg, "");
            // The service name is read from Settings here as well, not passed in by the script.
            String serviceName = Settings.getInstance().getPushServiceName();

            // Handled by client.deleteRegistration, which reports back through the unRegisterToken
            // callbacks.
            instance.unRegisterToken(serviceName);

            return 0;
        }
    }

    private static class RegisterStringPreference implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 2) throw new ArgumentCountException(2, nArg, "key, value");
            // The casts throw ClassCastException if the script passes values of another type.
            final String key = (String) ctx.getArgument(0);
            final String value = (String) ctx.getArgument(1);
            instance.client.setStringPreference(key, value);
            return 0;
        }
    }

    private static class RegisterTimePreference implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 2) throw new ArgumentCountException(2, nArg, "key, value");
            final String key = (String) ctx.getArgument(0);
            final String value = (String) ctx.getArgument(1);
            instance.client.setTimePreference(key, value);
            return 0;
        }
    }

    private static class RegisterDatePreference implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 2) throw new ArgumentCountException(2, nArg, "key, value");
            final String key = (String) ctx.getArgument(0);
            final String value = (String) ctx.getArgument(1);
            instance.client.setDatePreference(key, value);
            return 0;
        }
    }

    private static class RegisterBooleanPreference implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 2) throw new ArgumentCountException(2, nArg, "key, value");
            final String key = (String) ctx.getArgument(0);
            // A Boolean argument is expected here, and the cast throws for any other type.
            final Boolean value = (Boolean) ctx.getArgument(1);
            instance.client.setBooleanPreference(key, value.booleanValue());
            return 0;
        }
    }

    private static class RegisterIntegerPreference implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 2) throw new ArgumentCountException(2, nArg, "key, value");
            final String key = (String) ctx.getArgument(0);
            // Script numbers arrive as Double, and intValue truncates toward zero, so 3.9 becomes
            // 3.
            final Double value = (Double) ctx.getArgument(1);
            instance.client.setIntegerPreference(key, value.intValue());
            return 0;
        }
    }

    private static class UnRegisterPreference implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 1) throw new ArgumentCountException(1, nArg, "key");
            final String key = (String) ctx.getArgument(0);
            instance.client.deletePreference(key);
            return 0;
        }
    }

    private static class SetBadgeCount implements NativeFunction
    {

        @Override
        public int call(CallContext ctx, int nArg)
        {
            if (nArg != 1) throw new ArgumentCountException(1, nArg, "badgeCount");
            // Converted the same way as integer preferences before being forwarded.
            final Double badgeCount = (Double) ctx.getArgument(0);
            instance.client.setBadgeCount(badgeCount.intValue());
            return 0;
        }
    }

    /**
     * Below SDK 8 nothing is registered and instance stays null; the reminder is logged in both
     * cases.
     */
    public static void register()
    {
        if (Build.VERSION.SDK_INT >= 8)
        {
            registerClass("PushRegister", PushRegister.class);
            registerFunction("registerForToken", new RegisterToken());
            registerFunction("unRegisterToken", new UnRegisterToken());
            registerFunction("registerStringPreference", new RegisterStringPreference());
            registerFunction("registerIntegerPreference", new RegisterIntegerPreference());
            registerFunction("registerBooleanPreference", new RegisterBooleanPreference());
            registerFunction("registerDatePreference", new RegisterDatePreference());
            registerFunction("registerTimePreference", new RegisterTimePreference());
            registerFunction("unRegisterPreference", new UnRegisterPreference());
            registerFunction("setBadgeCount", new SetBadgeCount());
            // callbacks
            registerCallback("notificationHandler");
            // These names match the keys that setFunctionProperty accepts.
            registerCallback("registerForTokenFailed");
            registerCallback("registerForTokenOk");
            registerCallback("registerPreferenceFailed");
            registerCallback("registerPreferenceOk");
            registerCallback("unRegisterTokenFailed");
            registerCallback("unRegisterTokenOk");
            registerCallback("unRegisterPreferenceFailed");
            registerCallback("unRegisterPreferenceOk");

            // Created only after all functions and callbacks are registered.
            instance = new PushRegister();
            registerInstance(instance);
        }
        AppLogger
                .info(TAG,
                        "Remember: Android Push requires SDK 8 or higher !!!!");

    }

    protected PushRegister()
    {
        // Binds to the PushClient singleton, which every native function here uses.
        client = PushClient.getInstance();
    }

    public static PushRegister getInstance()
    {
        return instance;
    }

    @Override
    protected String getTypeName()
    {
        return "PushRegister";
    }

    private void registerForToken(String serviceName)
    {
        AppLogger.debug(TAG, "pushregister registerForToken");
        client.register(serviceName);
    }

    private void unRegisterToken(String serviceName)
    {
        AppLogger.debug(TAG, "pushregister unRegisterToken");
        client.deleteRegistration(serviceName);

    }

    @Override
    protected boolean setNumberProperty(String key, double value)
    {
        if ("badgeCount" == key)
        {
            // The value is forwarded and then passed to the superclass as well.
            client.setBadgeCount((int) value);
        }
        return super.setNumberProperty(key, value);
    }

    @Override
    protected boolean setFunctionProperty(String key, JsFunction value)
    {
        if ("notificationHandler" == key)
        {
            synchronized (this)
            {
                // Assigned inside the same lock as addNotification, so no message can be queued
                // after this drain.
                notificationHandler = value;
                // Queued messages are posted in the order they arrived.
                for (int i = 0, l = pendingNotifications.size(); i < l; i++)
                {
                    final JsObject message = (JsObject) pendingNotifications.get(i);
                    final Runnable pendingNotificationRunnable = new DeliverNotification(this, message);
                    Handler h = M2ActiveClient.mainHandler;
                    // Delivery runs later from the main thread's message queue, not inside this
                    // setter.
                    h.postDelayed(pendingNotificationRunnable, 1);
                }
                // Replacing the list keeps the queued messages from being delivered twice.
                pendingNotifications = new ArrayList();
                return true;
            }
        }
        else if ("registerForTokenFailed" == key)
        {
            registerForTokenFailedHandler = value;
            return true;
        }
        else if ("registerForTokenOk" == key)
        {
            registerForTokenOkHandler = value;
            return true;
        }
        else if ("registerPreferenceFailed" == key)
        {
            registerPreferenceFailedHandler = value;
            return true;
        }
        else if ("registerPreferenceOk" == key)
        {
            registerPreferenceOkHandler = value;
            return true;
        }
        else if ("unRegisterTokenFailed" == key)
        {
            unRegisterTokenFailedHandler = value;
            return true;
        }
        else if ("unRegisterTokenOk" == key)
        {
            unRegisterTokenOkHandler = value;
            return true;
        }
        else if ("unRegisterPreferenceFailed" == key)
        {
            unRegisterPreferenceFailedHandler = value;
            return true;
        }
        else if ("unRegisterPreferenceOk" == key)
        {
            unRegisterPreferenceOkHandler = value;
            return true;
        }
        else
        {
            return super.setFunctionProperty(key, value);
        }
    }

    /**
     * Synchronized with the notificationHandler setter, so each message is either queued before
     * the drain or posted directly.
     */
    public synchronized void addNotification(JsObject message)
    {
        if (notificationHandler == null)
        {
            // Held until a notification handler is set
            pendingNotifications.add(message);
        }
        else
        {
            final Runnable r = new DeliverNotification(this, message);
            Handler h = M2ActiveClient.mainHandler;
            h.postDelayed(r, 1);
        }
    }

    /**
     * Each notify method passes its reason or key arguments to the handler the script assigned,
     * which may be unset.
     */
    public void notifyRegisterTokenFailed(String reason)
    {
        invoke(registerForTokenFailedHandler, new Object[] {reason});
    }

    public void notifyRegisterTokenOk()
    {
        // The success notifications for tokens carry no arguments.
        invoke(registerForTokenOkHandler);
    }

    public void notifyRegisterPreferenceFailed(String key, String reason)
    {
        invoke(registerPreferenceFailedHandler, new Object[] {key, reason});
    }

    public void notifyRegisterPreferenceOk(String key)
    {
        invoke(registerPreferenceOkHandler, new Object[] {key});
    }

    public void notifyUnRegisterTokenFailed(String reason)
    {
        invoke(unRegisterTokenFailedHandler, new Object[] {reason});
    }

    public void notifyUnRegisterTokenOk()
    {
        invoke(unRegisterTokenOkHandler);
    }

    public void notifyUnRegisterPreferenceFailed(String key, String reason)
    {
        invoke(unRegisterPreferenceFailedHandler, new Object[] {key, reason});
    }

    public void notifyUnRegisterPreferenceOk(String key)
    {
        invoke(unRegisterPreferenceOkHandler, new Object[] {key});
    }
}
