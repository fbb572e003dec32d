package velverix.ui;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import velverix.ui.api.Context;
import velverix.ui.api.actions.AbstractAction;

/**
 * An action of the hot reload test that records when the on-init and on-exit methods of its
 * application call it.
 */
public class LifecycleAction extends AbstractAction {

    /** The calls, as "start version" and "stop version" */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    /** The version of the config that created this action */
    private final String version;

    /**
     * The version comes from the fixed value of the create tag, so each config version writes its
     * own events.
     */
    public LifecycleAction(String version) {
        super("version");
        this.version = version;
    }

    public void start() {
        // The list is static, so it collects the events of every instance and every reload; the
        // tests only check that an event is present.
        events.add("start " + version);
    }

    public void stop() {
        events.add("stop " + version);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        // The body is the bare version, which the reload test compares as a whole.
        context.getResponse().getWriter().print(version);
        return true;
    }

}
