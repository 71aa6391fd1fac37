// Stand-in for LitePal's LitePalApplication: the application class whose context the LitePal
// stand-in (Connector, DataSupport) uses to read assets/litepal.xml and open the database.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static volatile Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    /** The running application, for the LitePal stand-in's own use. */
    public static Context getContext() {
        return sContext;
    }
}
