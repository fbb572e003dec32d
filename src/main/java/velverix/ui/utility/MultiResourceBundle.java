package velverix.ui.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Resource bundle that joins several bundles: a key resolves in the first bundle that holds it.
 */
public class MultiResourceBundle extends ResourceBundle {

    /** The joined bundles, in lookup order */
    private final List<ResourceBundle> bundles;

    /**
     * Creates a new instance of {@link MultiResourceBundle}.
     * @param bundles the bundles to join, in lookup order
     */
    public MultiResourceBundle(Collection<ResourceBundle> bundles) {
        // The collection is copied, so later changes to the caller's collection do not change the
        // lookup order.
        this.bundles = new ArrayList<>(bundles);
    }

    /**
     * Returns the bundles of the base names for the locale, in base-name order. Each bundle
     * comes from the first class loader that has it; a base name that no loader has is left out.
     * @param locale the locale of the bundles
     * @param loaders the class loaders to search, <code>null</code> items are skipped
     * @param baseNames the base names of the bundles
     * @return the set of found bundles
     */
    public static Set<ResourceBundle> getBundles(Locale locale, ClassLoader[] loaders, String... baseNames) {
        // Insertion order keeps the base-name order, and a bundle found a second time, for
        // instance through a repeated base name, is kept only once.
        Set<ResourceBundle> ret = new LinkedHashSet<>();
        for (String baseName : baseNames)
            for (ClassLoader loader : loaders) {
                if (loader == null)
                    continue;
                try {
                    ret.add(ResourceBundle.getBundle(baseName, locale, loader));
                    // Only the first loader that has the base name contributes; later loaders are
                    // not asked for it.
                    break;
                } catch (MissingResourceException ignore) {
                    // try the next loader
                }
            }
        return ret;
    }

    @Override
    protected Object handleGetObject(String key) {
        for (ResourceBundle bundle : bundles)
            if (bundle.containsKey(key))
                return bundle.getObject(key);
        // Null tells ResourceBundle the key is not here; getObject then tries the parent and
        // finally throws MissingResourceException.
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        // A key held by several bundles is listed once, at the place of the first bundle that
        // holds it.
        Set<String> keys = new LinkedHashSet<>();
        for (ResourceBundle bundle : bundles)
            keys.addAll(bundle.keySet());
        return Collections.enumeration(keys);
    }

}
