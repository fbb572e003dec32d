package velverix.ui.api.actions;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.utility.DataSendUtility;

/**
 * Action that sends the value of a provider to the response output stream.
 */
public class ProviderAction extends AbstractAction {

    /** Content type to be used during data sending */
    private final String contentType;
    /** Data provider */
    private final Provider<?> provider;
    /** Level for logging the errors */
    private final Level errorLevel;
    /** If true logs the error stack trace */
    private final boolean errorShowTrace;

    /**
     * Creates a new instance of ProviderAction with provided id
     * @param id action id to be generated in the context path
     * @param provider data provider
     * @param contentType content type used for data sending to the client
     * @param errorLevel level for logging the errors
     * @param errorShowTrace if true then the logged error is followed by a stack trace
     */
    @ConfigConstructor(attributes={
        @ConfigAttribute(name="id", required=true),
        @ConfigAttribute(name="provider", required=true, idref=true),
        @ConfigAttribute(name="contentType"),
        @ConfigAttribute(name="logLevel"),
        @ConfigAttribute(name="logTrace", defaultValue="true")
    })
    public ProviderAction(String id, Provider<?> provider, String contentType, Level errorLevel, boolean errorShowTrace) {
        super(id);
        this.provider = provider;
        this.contentType = contentType;
        // logLevel is optional; when it is null, errors are not logged at all, because
        // AbstractAction.log drops records without a level.
        this.errorLevel = errorLevel;
        this.errorShowTrace = errorShowTrace;
    }

    @Override
    public boolean execute(Context context) throws IOException {
        try {
            // A provider failure is answered with status 500 and the exception text. An
            // IOException is logged and rethrown to the container.
            DataSendUtility.sendData(provider.getValue(context), contentType, context.getResponse());
        } catch (ProviderException e) {
            log(context, e, errorLevel, errorShowTrace);
            context.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
        } catch (IOException e) {
            log(context, e, errorLevel, errorShowTrace);
            throw e;
        }
        // This returns true after a provider failure too, since an error response was sent.
        return true;
    }

}
