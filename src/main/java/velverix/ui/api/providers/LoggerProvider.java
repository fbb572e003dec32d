/*
 * Supplies the logger held by whichever context the value is requested with; nothing is cached or
 * configured.
 */
package velverix.ui.api.providers;

import java.util.logging.Logger;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.config.ConfigConstructor;

public class LoggerProvider implements Provider<Logger> {

	@ConfigConstructor(attributes = {
		})
	public LoggerProvider() {
	}
	
	@Override
	public String getId() {
		// No id attribute is accepted, so the id is always null.
		return null;
	}
	
	@Override
	public Logger getValue(Context context) {
		return context.getLogger();
	}

	@Override
	public Class<? extends Logger> getValueClass() {
		return Logger.class;
	}
	
	@Override
	public String toString() {
		return "context logger";
	}

}
