package velverix.ui.api.providers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * External command wrapper that executes a given command and returns its output
 * (standard error is merged into standard output).
 */
public class ExternalCmdProvider extends AbstractParametrizedProvider<InputStream> implements ConfigFinishable {
    
    /**
     * Constructs a new provider.
     * @param id       the ID of the provider
     * @param scope    command execution scope
     * @param logLevel the log level for this provider
     * @param timeAttribute the name of the time attribute
     * @throws IllegalArgumentException if the given arguments are rejected by the parent provider
     */
    @ConfigConstructor( attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute"),
    })
    public ExternalCmdProvider(String id, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
        super(id, InputStream.class, scope, logLevel, timeAttribute);
    }

    /**
     * Add a new provider to get command arguments
     * @param provider another provider of command limited to String values.
     */
    @Override
    public void addProvider(Provider<?> provider) {
        // Only String providers are accepted, which makes the cast of each argument in
        // getValueNoCache hold.
        if (!String.class.equals(provider.getValueClass()))
            throw new IllegalArgumentException("External command provider can accept only String parameters, but " + provider.getValueClass() + " was specified");
        super.addProvider(provider);
    }

    @Override
    public void configFinish() throws Exception {
        // The first parameter is the command and any further ones are its arguments.
        // ProcessBuilder passes them directly, without a shell.
        if (getParameterCount() == 0)
            throw new IllegalArgumentException("External command provider must have at least one provider with the command name");
    }

    @Override
    protected InputStream getValueNoCache(Context context) throws ProviderException {
        try {
            // get the arguments
            String[] cmdLine = new String[getParameterCount()];
            for (int i = 0; i < cmdLine.length; i++)
                cmdLine[i] = (String)getParameter(i, context);

            // execute the command
            Process process = new ProcessBuilder(cmdLine).redirectErrorStream(true).start();
            // Closing standard input gives the command end of file at once instead of leaving it
            // waiting for input. The error stream is merged into the output, so closing it drops
            // nothing.
            process.getOutputStream().close();
            process.getErrorStream().close();
            // The caller owns the returned stream; the process is not waited for here.
            return new BufferedInputStream(process.getInputStream());
        } catch (IOException e) {
            throw new ProviderException(this, e);
        }
    }

}
