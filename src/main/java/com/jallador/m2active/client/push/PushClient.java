/*
 * Singleton that registers the device for C2DM push messages and mirrors the registration and
 * per-device preferences on an HTTP push server. Settings are read lazily by ensureConfigured,
 * which throws a RuntimeException for the first missing value. Server URLs take the form base url,
 * then a slash, service name, device id and a suffix. Each request reports its result
 * asynchronously through a small listener class that calls the matching PushRegister notify
 * method, and only status 200 counts as success. register must run before updateRegistration,
 * which throws without a service name, and the class also supplies digest credentials for its
 * requests.
 */
package com.jallador.m2active.client.push;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.c2dm.C2DMessaging;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.DeviceInfo;
import com.jallador.m2active.client.core.RegistrationStore;
import com.jallador.m2active.client.core.Settings;
import com.jallador.m2active.client.core.storage.RegistrationException;
import com.jallador.m2active.client.net.http.HttpDeleteRequest;
import com.jallador.m2active.client.net.http.HttpPostRequest;
import com.jallador.m2active.client.net.http.HttpResponse;
import com.jallador.m2active.client.net.http.HttpResponseListener;
import com.jallador.m2active.client.net.http.JsonConverter;
import com.jallador.m2active.client.net.http.PushListener;
import com.jallador.m2active.logging.AppLogger;

import script.engine.runtime.api.JsObject;

import org.json.JSONObject;

public class PushClient implements PushListener
{

    private static final String TAG = PushClient.class.getSimpleName();
    /**
     * Becomes true only after every setting passes validation; later calls reuse the cached
     * fields.
     */
    private boolean configured = false;
    private static PushClient instance = new PushClient();

    /**
     * Set by register and cleared by a successful unregister response. deleteRegistration and
     * updateRegistration check it for null.
     */
    private String serviceName;

    private String url;
    private String username;
    private String password;

    private String senderId;
    private String googleAccount;
    /**
     * True when a Google account setting is present; it selects the C2DM sender and the
     * registration URL suffix.
     */
    private boolean useGoogleAccount;

    /**
     * Snapshot of the C2DM id taken in register before re-registering, which updateRegistration
     * compares with the new id.
     */
    private String registrationId;

    public static PushClient getInstance()
    {
        return instance;
    }

    /**
     * Stores the service name before any checks, then starts C2DM registration, which does not
     * return a result here. A missing package is reported through notifyRegisterTokenFailed, and
     * ensureConfigured may throw.
     */
    public void register(String serviceName)
    {
        this.serviceName = serviceName;

        Context context = M2ActiveClient.getInstance();

        try
        {
            PackageManager pm = context.getPackageManager();
            // Only the exception matters here: NameNotFoundException means the package is absent.
            pm.getPackageInfo("com.google.android.gsf", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            PushRegister.getInstance().notifyRegisterTokenFailed("Google APIs are not present in your device.");
            return;
        }

        registrationId = C2DMessaging.getRegistrationId(context);

        if (!configured)
        {
            ensureConfigured();
        }

        // The Google account is used as the C2DM sender when configured; otherwise senderId is
        // used.
        if (useGoogleAccount)
        {
            C2DMessaging.register(context, googleAccount);
        }
        else
        {
            C2DMessaging.register(context, senderId);
        }

    }

    /**
     * Deletes the device's registration on the push server. A null serviceName means register was
     * never called or a later unregister succeeded; success is then reported without a request.
     * A 200 response clears serviceName and the C2DM registration.
     */
    public void deleteRegistration(String serviceName)
    {
        if (this.serviceName != null)
        {
            AppLogger.info(TAG, "@@Start Http Operation");
            // Makes sure a single slash follows the base, so "a/b" and "a/b/" both become "a/b/".
            String url = this.url;
            if (!url.endsWith("/")) url += "/";

            String deviceId = DeviceInfo.getInstance().getDeviceId();

            // The URL uses the serviceName argument, while the stored field only decides whether a
            // request is sent. Example: base "x/", service "svc", device "d1" gives
            // "x/svc/d1/registrationid".
            if (useGoogleAccount)
            {
                url += serviceName + "/" + deviceId + "/gcmregistrationid";
            }
            else
            {
                url += serviceName + "/" + deviceId + "/registrationid";
            }

            HttpDeleteRequest request = new HttpDeleteRequest(url);
            request.setCredentialsProvider(this);
            request.setListener(new UnRegisterTokenCallback());
            request.execute();
        }
        else
        {
            PushRegister.getInstance().notifyUnRegisterTokenOk();
        }
    }

    /**
     * Sends no request when the new id equals the snapshot from register and reports success at
     * once. Otherwise it POSTs the id to the server.
     */
    public void updateRegistration(String updatedRegistrationId)
    {
        if (serviceName == null)
        {
            throw new RuntimeException("Trying to register m2push without a service name, can't continue");
        }

        if (!updatedRegistrationId.equals(registrationId))
        {
            if (!configured)
            {
                ensureConfigured();
            }

            String url = this.url;
            if (!url.endsWith("/")) url += "/";

            String deviceId = DeviceInfo.getInstance().getDeviceId();
            // The body is read again from C2DMessaging rather than taken from the argument, and
            // the registrationId field is not changed.
            String registrationId = C2DMessaging.getRegistrationId(M2ActiveClient.getInstance());
            if (useGoogleAccount)
            {
                url += serviceName + "/" + deviceId + "/gcmregistrationid";
            }
            else
            {
                url += serviceName + "/" + deviceId + "/registrationid";
            }
            AppLogger.info(TAG, "GCM token has changed, registering with M2Push: " + registrationId);
            HttpPostRequest request = new HttpPostRequest(url);
            request.setCredentialsProvider(this);
            request.setContentType(1);
            request.setBody(registrationId);
            request.setListener(new TokenUpdateCallback());
            request.execute();
        }
        else
        {
            AppLogger.info(TAG, "GCM token has not changed: " + updatedRegistrationId);
            PushRegister.getInstance().notifyRegisterTokenOk();
        }

    }

    /**
     * Only removes the local "m2push" entry from RegistrationStore, sending no network request; a
     * failure is logged and swallowed.
     */
    public void unregister()
    {
        RegistrationStore registrationStore = RegistrationStore.getInstance();
        try
        {
            registrationStore.delete("m2push");
        }
        catch (RegistrationException e)
        {
            AppLogger.debug(TAG, "Cannot delete m2push registration", e);
        }
    }

    /**
     * Checks url, username and password in that order, then lets a non-empty Google account make
     * senderId optional. Example: account "" and senderId "" throws the sender message. A throw
     * leaves configured false, so the next call reads the settings again.
     */
    private void ensureConfigured()
    {
        if (!configured)
        {
            this.url = Settings.getInstance().getPushUrl();
            if (url == null || url.equals(""))
                throw new RuntimeException("Please define m2push_url in your settings.");

            this.username = Settings.getInstance().getPushUsername();
            if (username == null || username.equals(""))
                throw new RuntimeException("Please define m2push_username in your settings.");

            this.password = Settings.getInstance().getPushPassword();
            if (password == null || password.equals(""))
                throw new RuntimeException("Please define m2push_password in your settings.");

            this.googleAccount = Settings.getInstance().getPushGoogleAccount();
            if (googleAccount == null || googleAccount.equals(""))
                useGoogleAccount = false;
            else
                useGoogleAccount = true;

            this.senderId = Settings.getInstance().getPushSenderId();
            if ((senderId == null || senderId.equals("")) && !useGoogleAccount)
                throw new RuntimeException(
                        "Please define m2push_android_sender_id or m2push_android_googleaccount in your settings.");

            if (username == null || password == null || url == null || (senderId == null && googleAccount == null))
                throw new RuntimeException("Push not configured correctly!");

            configured = true;
        }
    }

    public void setBadgeCount(int badgeCount)
    { // not implemented yet
    }

    public void setStringPreference(String key, String value)
    {
        sendPreference(key, value, "STRING");
    }

    /**
     * Integer and boolean values become text, so 42 is sent as "42" and true as "true".
     */
    public void setIntegerPreference(String key, int value)
    {
        sendPreference(key, "" + value, "INTEGER");
    }

    public void setBooleanPreference(String key, boolean value)
    {
        sendPreference(key, "" + value, "BOOLEAN");
    }

    public void setDatePreference(String key, String value)
    {
        sendPreference(key, value, "DATE");
    }

    public void setTimePreference(String key, String value)
    {
        sendPreference(key, value, "TIME");
    }

    /**
     * Example: key "lang" with type "STRING" posts to "x/svc/d1/preference/lang?type=STRING",
     * using the stored serviceName. Unlike the other requests, credentials are set on the request
     * itself rather than supplied through getCredentials.
     */
    private void sendPreference(String key, String value, String type)
    {
        ensureConfigured();

        String url = this.url;
        if (!url.endsWith("/")) url += "/";

        String deviceId = DeviceInfo.getInstance().getDeviceId();
        url += serviceName + "/" + deviceId + "/preference/" + key + "?type=" + type;
        HttpPostRequest request = new HttpPostRequest(url);
        request.setCredentials(this.username, this.password);
        request.setSendCredentials(true);
        request.setContentType(1);
        request.setBody(value);
        request.setListener(new SetPreferenceCallback(key));

        request.execute();
    }

    /**
     * Same path as sendPreference but without the type query, sent as a DELETE.
     */
    public void deletePreference(String key)
    {
        ensureConfigured();

        String url = this.url;
        if (!url.endsWith("/")) url += "/";

        String deviceId = DeviceInfo.getInstance().getDeviceId();
        url += serviceName + "/" + deviceId + "/preference/" + key;

        HttpDeleteRequest request = new HttpDeleteRequest(url);
        request.setCredentialsProvider(this);
        request.setListener(new DeletePreferenceCallback(key));
        request.execute();
    }

    /**
     * Any exception is logged and the message dropped, including malformed JSON, a result that is
     * not a JsObject, or a PushRegister that was never created.
     */
    public static void handleNotification(String json)
    {
        try
        {
            JsObject message = (JsObject) JsonConverter.fromJson(new JSONObject(json));
            PushRegister.getInstance().addNotification(message);
        }
        catch (Exception e)
        {
            AppLogger.warning(TAG, "Cannot convert JSON to lua", e);
        }
    }

    /**
     * On 200 it clears serviceName, so a later deleteRegistration reports success without a
     * request, and it also unregisters from C2DM.
     */
    private class UnRegisterTokenCallback implements HttpResponseListener
    {

        @Override
        public void onResponse(HttpResponse response, int requestId)
        {
            AppLogger.info(TAG, "@@HTTP Finished " + response.getStatusCode());
            if (response.getStatusCode() == 200)
            {
                PushClient.this.serviceName = null;
                C2DMessaging.unregister(M2ActiveClient.getInstance());
                PushRegister.getInstance().notifyUnRegisterTokenOk();
            }
            else
                PushRegister.getInstance().notifyUnRegisterTokenFailed("HTTP status " + response.getStatusCode());
        }
    }

    /**
     * Any status other than 200, for example 201, is reported as a failure with the text "HTTP
     * status 201".
     */
    private class TokenUpdateCallback implements HttpResponseListener
    {

        @Override
        public void onResponse(HttpResponse response, int requestId)
        {
            if (response.getStatusCode() == 200)
            {
                PushRegister.getInstance().notifyRegisterTokenOk();
            }
            else
            {
                PushRegister.getInstance().notifyRegisterTokenFailed("HTTP status " + response.getStatusCode());
            }
        }
    }

    /**
     * Static because it needs only the key and no PushClient state.
     */
    private static class SetPreferenceCallback implements HttpResponseListener
    {
        private final String key;

        public SetPreferenceCallback(String key)
        {
            this.key = key;
        }

        @Override
        public void onResponse(HttpResponse response, int requestId)
        {
            if (200 == response.getStatusCode())
            {
                PushRegister.getInstance().notifyRegisterPreferenceOk(this.key);
            }
            else
            {
                PushRegister.getInstance().notifyRegisterPreferenceFailed(this.key, "HTTP status " + response.getStatusCode());
            }
        }
    }

    private class DeletePreferenceCallback implements HttpResponseListener
    {
        private final String key;

        public DeletePreferenceCallback(String key)
        {
            this.key = key;
        }

        @Override
        public void onResponse(HttpResponse response, int requestId)
        {
            if (200 == response.getStatusCode())
            {
                PushRegister.getInstance().notifyUnRegisterPreferenceOk(this.key);
            }
            else
            {
                PushRegister.getInstance().notifyUnRegisterPreferenceFailed(this.key, "HTTP status " + response.getStatusCode());
            }
        }
    }

    /**
     * Ensures the settings are loaded before answering.
     */
    @Override
    public String[] getCredentials(HttpResponse response, String host, String user)
    {
        if (configured == false)
        {
            ensureConfigured();
        }

        // Give up after three authentication attempts
        if (response.getAuthAttempts() < 3)
        {
            // Attempts 0, 1 and 2 receive the username and password. From the third attempt on,
            // the request is aborted and null is returned.
            String[] auth = new String[2];
            auth[0] = username;
            auth[1] = password;

            return auth;
        }
        response.abort();

        // This is reported as a token-registration failure, whichever request asked for
        // credentials.
        PushRegister.getInstance().notifyRegisterTokenFailed("Can't register with M2Push, digest authentication failed for host: "
                + host);

        return null;
    }
}
