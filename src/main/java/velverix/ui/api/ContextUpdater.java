package velverix.ui.api;

/**
 * This interface only defines one method {@link #contextUpdate(velverix.ui.api.Context) contextUpdate}.
 * It should be used by all the Bundles' classes that either
 * <ul>
 *  <li><b>provide a way to browse the structure in the bundle</b>,</li>
 *  <li><b>or</b> need to <b>make sure that some of their parameters have specified values in a specific context</b>,</li>
 *  <li><b>or</b> both points above.</li>
 * </ul>
 * 
 */
public interface ContextUpdater {

    /**
     * Contains all the code which should be executed within the scope of one context. Usually,
     * this should be called from the {@link velverix.ui.api.Action#execute(velverix.ui.api.Context) } method,
     * but it will be also usually called from every {@link velverix.ui.api.Provider Provider.getValue} within
     * a bundle.
     * @param context Context for which all the values of parameters of this object should be set.
     * @throws ContextUpdaterException The update has not been finished successfully.
     */
    public void contextUpdate(Context context) throws ContextUpdaterException;

}
