package com.lorrolor.auto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.service.media.MediaBrowserService;

import com.lorrolor.TestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The car's side of Android Auto: a media browser connected to the app's MediaBrowserService, and a
 * controller on the session the service hands it. Under Robolectric the system's media session service
 * is a void (every call returns nothing); Sessions stands in for it, and Controller lets MediaController
 * talk to it as on a device. Tests that use Car name both in @Config(shadows = ...).
 */
public class Car {
    /**
     * The browser is created once; controller or refused is set by the connection callback.
     */
    final MediaBrowser browser;
    MediaController controller;
    boolean refused;

    /** Connects to the service as the car does; the connection is refused when onGetRoot gives no root. */
    public Car(MediaBrowserService service) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, service.getClass());
        // bindService on this component then hands back this binder, so the browser talks to the
        // instance passed in rather than a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                controller = new MediaController(app, browser.getSessionToken());
            }

            @Override
            public void onConnectionFailed() {
                refused = true;
            }
        }, null);
        browser.connect();
        // A connection either succeeds or is refused; both end the wait.
        TestSupport.await(() -> controller != null || refused);
    }

    public boolean connected() {
        return controller != null;
    }

    public String root() {
        return browser.getRoot();
    }

    /** The children the service lists under parentId, once it has answered. */
    public List<MediaBrowser.MediaItem> children(String parentId) {
        // A one-element array lets the callback pass the list out.
        Object[] loaded = new Object[1];
        browser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> items) {
                loaded[0] = items;
            }
        });
        // Only the first onChildrenLoaded is kept.
        TestSupport.await(() -> loaded[0] != null);
        // Unsubscribing ends the subscription, so a later call for the same parent subscribes
        // afresh and waits for a new answer.
        browser.unsubscribe(parentId);
        @SuppressWarnings("unchecked")
        List<MediaBrowser.MediaItem> items = (List<MediaBrowser.MediaItem>) loaded[0];
        return items;
    }

    public MediaController.TransportControls controls() {
        return controller.getTransportControls();
    }

    public int state() {
        PlaybackState state = controller.getPlaybackState();
        // Before the session publishes any state, the car reads STATE_NONE.
        return state == null ? PlaybackState.STATE_NONE : state.getState();
    }

    public String title() {
        MediaMetadata metadata = controller.getMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    public String artist() {
        MediaMetadata metadata = controller.getMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
    }

    /**
     * The system's media session service: it keeps what a session publishes and hands a controller's
     * transport controls to the session's callback (controller play(pkg, ...) becomes callback
     * onPlay(pkg, pid, uid, ...)).
     */
    @Implements(MediaSessionManager.class)
    public static class Sessions extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle info) {
            Binder binder = new Binder();
            // Index 0 holds the playback state and index 1 the metadata; atomic access lets the
            // service's threads write while the test thread reads.
            AtomicReferenceArray<Object> published = new AtomicReferenceArray<>(2); // playback state, metadata (set from any thread)
            ISessionController controller = (ISessionController) Proxy.newProxyInstance(
                    ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            // Both proxies return the same binder, so the session and its
                            // controller share one token.
                            case "asBinder": return binder;
                            case "getPlaybackState": return published.get(0);
                            case "getMetadata": return published.get(1);
                            case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                        }
                        String name = method.getName();
                        // A controller call such as "play" is relayed to the callback method
                        // "onPlay".
                        String on = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                        for (Method m : callback.getClass().getMethods()) {
                            // The callback method takes two more arguments than the controller
                            // call: pid and uid after the first. For example, (a, b) becomes (a,
                            // pid, uid, b).
                            if (m.getName().equals(on) && m.getParameterCount() == method.getParameterCount() + 2) {
                                Object[] relayed = new Object[m.getParameterCount()];
                                relayed[0] = args[0];
                                relayed[1] = Process.myPid();
                                relayed[2] = Process.myUid();
                                System.arraycopy(args, 1, relayed, 3, args.length - 1);
                                return m.invoke(callback, relayed);
                            }
                        }
                        // A call with no matching callback method, or with none of the cases
                        // above, gets the default for its return type.
                        return none(method.getReturnType());
                    });
            return (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[]{ISession.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "asBinder": return binder;
                            case "getController": return controller;
                            // What the session publishes is kept, so the controller's
                            // getPlaybackState and getMetadata read it back.
                            case "setPlaybackState": published.set(0, args[0]); return null;
                            case "setMetadata": published.set(1, args[0]); return null;
                        }
                        return none(method.getReturnType());
                    });
        }

        private static Object none(Class<?> type) {
            // A proxy handler that returns null for a primitive return type throws
            // NullPointerException, so primitives get zero or false.
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return 0f;
            return null;
        }
    }

    /** MediaController as on a device: it asks the session (through Sessions) rather than Robolectric's stored values. */
    @Implements(MediaController.class)
    public static class Controller {
    }
}
