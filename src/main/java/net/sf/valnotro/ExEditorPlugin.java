package net.sf.valnotro;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 *
 */
public class ExEditorPlugin extends AbstractUIPlugin {
    /**
     * The notice is kept as a string constant so it is compiled into the class.
     */
    public static final String COPYRIGHT =
        "Copyright (c) 2005 by " +
        "Jane Q. Sample," +
        " All Rights Reserved.";
//The shared instance.
    private static ExEditorPlugin plugin;
    //Resource bundle.
    private ResourceBundle resourceBundle;
    /**
     * The constructor.
     */
    public ExEditorPlugin() {
        super();
        // Publishes this instance as the shared one; getDefault returns null until a plugin object
        // has been constructed.
        plugin = this;
        try {
            resourceBundle =
                ResourceBundle.getBundle(
                    "net.sf.valnotro.Resources");
            } catch (MissingResourceException x) {
            // A missing bundle is not fatal: getResourceString then returns every key unchanged.
            resourceBundle = null;
        }
    }
    /** @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext) */
    public void start(BundleContext context) throws Exception {
        try {
            super.start(context);
        } catch (Exception e) {
            // The failure is printed to standard error and then rethrown, so the platform still
            // sees it.
            e.printStackTrace(System.err);
            throw e;
        }
    }

    /** @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext) */
    public void stop(BundleContext context) throws Exception {
        try {
            super.stop(context);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw e;
        }
    }
    /**
     * Returns the shared instance.
     */
    public static ExEditorPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the string from the plugin's resource bundle,
     * or 'key' if not found.
     */
    public static String getResourceString(String key) {
        // Requires the plugin to be constructed, since getDefault() is dereferenced directly.
        ResourceBundle bundle =
            ExEditorPlugin.getDefault().getResourceBundle();
        try {
            return (bundle != null) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            // A key absent from the bundle falls back to the key itself, the same as having no
            // bundle.
            return key;
        }
    }
    /**
     * Returns the plugin's resource bundle,
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }
}
