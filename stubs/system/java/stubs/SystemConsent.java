package stubs;

import android.compat.Compatibility;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the system's screen-capture consent screen, a part of the phone that is not rebuilt
 * here. Its result carries the projection binder that MediaProjectionManager.getMediaProjection
 * reads; the projection behind it allows capture and does nothing else.
 */
public final class SystemConsent {

    private SystemConsent() {
    }

    /** MediaProjection's "register a callback before starting capture" rule. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    /**
     * The consent result for an allowed capture. The phone applies the callback rule only to apps
     * that target SDK 34 and up, while Robolectric enables it for every app: this follows the phone.
     */
    public static Intent grantedResult() throws ClassNotFoundException {
        int targetSdk = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != MEDIA_PROJECTION_REQUIRES_CALLBACK || targetSdk >= 34;
            }
        });
        Class<?> projection = Class.forName("android.media.projection.IMediaProjection");
        Object[] self = new Object[1];
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) self[0];
            }
        };
        self[0] = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[]{projection},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "canProjectVideo":
                        case "isValid":
                            return true;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        case "asBinder":
                            return binder;
                        default:
                            Class<?> type = method.getReturnType();
                            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }
}
