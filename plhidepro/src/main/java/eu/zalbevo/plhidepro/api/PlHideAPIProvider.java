package eu.zalbevo.plhidepro.api;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.PlHideProvider;

/**
 * Entry point for other plug-ins: the running plug-in's event and player managers.
 */
public class PlHideAPIProvider {

    /**
     * Returns null until a platform has called PlHideProvider.setPlHidePro.
     */
    public static PlHidePro getApi() {
        return PlHideProvider.getPlHidePro();
    }
}
