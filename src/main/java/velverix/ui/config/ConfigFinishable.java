package velverix.ui.config;

/**
 * This interface indicates that this instance has a <u>finish</u>
 * method that completes its configuration from the XML config.
 * 
 */
public interface ConfigFinishable {

    /**
     * Finishing of the configuration process
     * @throws Exception if anything goes wrong
     */
    public void configFinish() throws Exception;
    
}
