package velverix.ui.api.actions;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import velverix.ui.api.Action;
import velverix.ui.api.AttributeStorage;
import velverix.ui.api.Context;
import velverix.ui.utility.Utility;

/**
 * Implementation of a context for the GroupAction.
 * The purpose is to keep the particular values in the context for all the actions
 * the same as in the parent context of the GroupAction but to resolve the current path and to keep only the remaining path of context path argument.
 */
public class GroupActionContext implements Context {

    /** The parent context which contains all the values of the group action's context */
    private final Context parentContext;
    /** Action to be executed */
    private final Action action;
    /** Resolved current path (i.e. without path-info) */
    private final String currentPath;
    /** Resolved remaining path of the path-info to the current path */
    private final String remainingPath;

    /**
     * Creates a new context instance of GroupActionContext that resolves the current path and remaining path of the context path of the parentContext
     * and resolves the requested action of this group of actions.
     * @param parentContext context of the group action
     * @param basePath the path part already resolved during creating this context
     * @param path the path to be split to the first action in its path and the remaining path
     * @param actions map of actions by their id
     */
    protected GroupActionContext(Context parentContext, String basePath, String path, Map<String, ? extends Action> actions) {
        // The parent is kept so that every value except the path, the path-info and the action is
        // delegated to it.
        this.parentContext = parentContext;

        // Only the first slash splits the path. For example, "a/b/c" selects action "a", adds "a"
        // to basePath and leaves "b/c" as the remaining path.
        int nextPathPos = path.indexOf('/');
        if (nextPathPos == -1) {
            // Only this action's id - exact match
            action = actions == null ? null : actions.get(path);
            currentPath = Utility.addPath(basePath, path);
            remainingPath = "";
        } else {
            // Extract the action name, the rest of the path is kept for the action
            String actionName = path.substring(0, nextPathPos);
            action = actions == null ? null : actions.get(actionName);
            currentPath = Utility.addPath(basePath, actionName);
            remainingPath = path.substring(nextPathPos + 1);
        }
    }

    /**
     * Creates a new context instance of GroupActionContext that resolves the current path and remaining path of the context path of the parentContext
     * and resolves the requested action of this group of actions.
     * @param parentContext context of the group action
     * @param actions map of actions by their id
     * @throws NullPointerException if the parentContext is null
     */
    public GroupActionContext(Context parentContext, Map<String, ? extends Action> actions) throws NullPointerException {
        // A null parentContext throws a NullPointerException here. Path-info must be non-null for
        // the split.
        this(parentContext, parentContext.getPath(), parentContext.getPathInfo(), actions);
    }

    /**{@inheritDoc}*/
    @Override
    public HttpServletRequest getRequest() {
        return parentContext.getRequest();
    }

    /**{@inheritDoc}*/
    @Override
    public HttpServletResponse getResponse() {
        return parentContext.getResponse();
    }

    /**{@inheritDoc}*/
    @Override
    public ServletContext getServletContext() {
        return parentContext.getServletContext();
    }

    /**{@inheritDoc}*/
    @Override
    public String[] getRequestParameterValues(String name) {
        return parentContext.getRequestParameterValues(name);
    }

    /**{@inheritDoc}*/
    @Override
    public File getUploadedFile(String name) throws UnsupportedOperationException {
        return parentContext.getUploadedFile(name);
    }

    /**{@inheritDoc}*/
    @Override
    public String getPath() {
        // This path includes the segment of the selected action, not just the parent's path.
        return currentPath;
    }

    /**{@inheritDoc}*/
    @Override
    public String getPathInfo() {
        // This is never null: either empty or the text after the first slash.
        return remainingPath;
    }

    /**{@inheritDoc}*/
    @Override
    public Action getAction() {
        // This is null when the first segment names no registered action.
        return action;
    }

    /**{@inheritDoc}*/
    @Override
    public Context getParent() {
        return parentContext;
    }

    /**{@inheritDoc}*/
    @Override
    public long getProcessingTime() {
        return parentContext.getProcessingTime();
    }

    @Override
    public AttributeStorage getAttributeStorage() {
        return parentContext.getAttributeStorage();
    }

    @Override
    public Logger getLogger() {
        return parentContext.getLogger();
    }

    /**{@inheritDoc}*/
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(getClass().getName()).append('[');
        str.append("path=").append(getPath());
        str.append(", remainingPath=").append(getPathInfo());
        str.append(", action=").append(getAction());
        str.append(']');
        return str.toString();
    }

}
