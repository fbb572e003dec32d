package velverix.ui.api.actions;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import velverix.ui.api.Action;
import velverix.ui.api.Context;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigInstantiate;
import velverix.ui.utility.Utility;

/**
 * Action that contains several sub-actions.
 * The first part of the request <code>path-info</code> is used as the
 * <code>id</code> of the sub-action to execute; the remaining path-info is passed to it.
 * If the path-info is empty, the request is redirected to the default action.
 * <p>Actions of this group may be fetched using their id.</p>
 */
public class GroupAction extends AbstractAction {

    /** Default action to be used in requests to this group */
    private final String defaultAction;

    /** Actions of this group by their id */
    private final Map<String, Action> actions = new HashMap<>();

    /**
     * Creates a new instance of GroupAction with provided id
     * @param id action id to be generated in the context path
     * @param defaultAction default action to redirect to
     */
    @ConfigConstructor(attributes={
        @ConfigAttribute(name="id", required=true),
        @ConfigAttribute(name="defaultAction")
    })
    public GroupAction(String id, String defaultAction) {
        super(id);
        this.defaultAction = defaultAction;
    }

    /**
     * Adds the new action in this group of actions
     * @param action added action
     * @throws NullPointerException if the action is null
     * @throws IllegalArgumentException if an action with the same id has already been inserted
     */
    @ConfigInstantiate(
        tagNames={"action-group", "action-page", "action-data", "action-forward", "action-resource"},
        tagClasses={GroupAction.class, PageAction.class, ProviderAction.class, ForwardAction.class, ResourceAction.class}
    )
    public void addAction(Action action) throws NullPointerException, IllegalArgumentException {
        // A duplicate id is rejected instead of replacing the existing action; a null action fails
        // on getId() with a NullPointerException.
        if(actions.containsKey(action.getId()))
            throw new IllegalArgumentException("Cannot add another action with the same '" + action.getId() + "' identifier");
        actions.put(action.getId(), action);
    }

    /**
     * Removes the action with specified id.
     * @param id action id
     * @return the removed action or null if there has not been such an action
     */
    public Action removeAction(String id) {
        return actions.remove(id);
    }

    /**
     * Gets the action defined by provided id.
     * @param id id of desired action
     * @return the action definition, null if action does not exist
     */
    public Action getAction(String id) {
        return actions.get(id);
    }

    /**
     * Gets the actions that have been registered in this group
     * @return an unmodifiable collection of actions
     */
    public Collection<Action> getActions() {
        // This is a read-only view of the map's values, so it reflects later add and remove calls.
        return Collections.unmodifiableCollection(actions.values());
    }

    @Override
    public boolean execute(Context context) throws ServletException, IOException {
        // Empty path-info means the group itself was requested, so the client is redirected to the
        // default action under this group's path. Path-info must not be null here.
        if (context.getPathInfo().length() == 0)
            return Utility.sendRedirect(context.getRequest(), context.getResponse(), context.getPath(), defaultAction);

        // The child context takes the first segment as the action id; for example, path-info
        // "search/results" selects "search" and passes on "results".
        GroupActionContext newContext = new GroupActionContext(context, actions);
        // An unknown id returns false, leaving the request unhandled by this group.
        if (newContext.getAction() == null)
            return false;
        else
            return newContext.getAction().execute(newContext);
    }

}
