package velverix.ui.api;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * An action has its unique identifier and executes the requests
 */
public interface Action {

    /**
     * Returns the identifier of this action.
     * @return the identifier
     */
    public String getId();

    /**
     * Executes this action within the given context.
     * @param context the reference to the context
     * @return true if the action was successful, false otherwise
     * @throws ServletException if anything unexpected happen
     * @throws IOException if an I/O error occurs
     */
    public boolean execute(Context context) throws ServletException, IOException;


}
