package com.adobe.fmdita.service;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services from code that is not a component.
 */
public final class OSGIServiceUtil {

    private OSGIServiceUtil() {
    }

    /**
     * @param caller a class of the calling bundle
     * @param service the service interface
     * @return the service, or null outside OSGi or when none is registered
     */
    public static Object getService(Class<?> caller, Class<?> service) {
        // getBundle returns null when the caller was not loaded by an OSGi bundle. Each later step
        // then also yields null.
        Bundle bundle = FrameworkUtil.getBundle(caller);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        ServiceReference<?> reference = context == null ? null : context.getServiceReference(service.getName());
        // The service is taken from the caller's bundle context, so the caller's bundle must be
        // active.
        return reference == null ? null : context.getService(reference);
    }
}
