// Starts the STS stand-in before the first test, unless -Dsositest:stsurl names another STS.
package dk.ralvavex.stsstandin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StsStandInListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("sositest:stsurl") == null) {
            System.setProperty("sositest:stsurl", new StsStandIn().start());
        }
    }
}
