package velverix.ui.api.actions;

import java.io.IOException;

import javax.servlet.ServletException;

import velverix.ui.api.Context;
import velverix.ui.api.ContextUpdater;
import velverix.ui.api.ContextUpdaterException;
import velverix.ui.api.util.ContextFixedVariable;
import velverix.ui.api.util.ContextProviderVariable;
import velverix.ui.api.util.ContextUpdaterList;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigInstantiate;
import velverix.ui.layout.ErrorTagHandler;
import velverix.ui.layout.Functions;
import velverix.ui.layout.components.PageComponentSetter;

/**
 * Action that creates an output JSP page.
 */
public class PageAction extends AbstractAction {

    /** Path to the output page to display */
    private final String page;
    /** Updaters that are applied to the context before the page is displayed */
    private final ContextUpdaterList<ContextUpdater> contextUpdaters = new ContextUpdaterList<>();

    /**
     * Creates a new instance of PageAction with provided id
     * @param id action id to be generated in the context path
     * @param source path to the JSP page to display
     */
    @ConfigConstructor(attributes={
        @ConfigAttribute(name="id", required=true),
        @ConfigAttribute(name="page", required=true)
    })
    public PageAction(String id, String source) {
        super(id);
        // The page path is used as-is for the request dispatcher.
        this.page = source;
    }

    /**
     * Add an updater of the context.
     * @param contextUpdater the updater to be added
     */
    @ConfigInstantiate(
        tagNames={"var-fixed", "var-provider", "component"},
        tagClasses={ContextFixedVariable.class, ContextProviderVariable.class, PageComponentSetter.class}
    )
    public void addContextUpdater(ContextUpdater contextUpdater) {
        // Null updaters are ignored.
        if (contextUpdater != null)
            contextUpdaters.add(contextUpdater);
    }

    @Override
    public boolean execute(Context context) throws ServletException, IOException {
        // Register context for EL function
        Functions.registerContext(context.getRequest(), context);

        // contextUpdate variables
        try {
            // Updater failures do not abort the page. The errors are logged and handed to
            // ErrorTagHandler on the request, and the page is still rendered.
            contextUpdaters.contextUpdate(context);
        } catch (ContextUpdaterException e) {
            // Each collected exception is logged at SEVERE with its stack trace.
            log(context, e.getExceptions());
            ErrorTagHandler.addErrors(context.getRequest(), e.getExceptions());
        }

        // Create view
        context.getRequest().getRequestDispatcher(page).forward(
                context.getRequest(), context.getResponse());
        // This always returns true, even after updater failures, because the page has been
        // forwarded.
        return true;
    }

}
