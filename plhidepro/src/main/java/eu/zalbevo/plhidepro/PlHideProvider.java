/*
 * Static holder for the running platform's PlHidePro; getPlHidePro returns null until setPlHidePro
 * is called.
 */
package eu.zalbevo.plhidepro;

/**
 * Holds the running platform's PlHidePro.
 */
public class PlHideProvider {

    private static PlHidePro plHidePro;

    public static PlHidePro getPlHidePro() {
        return plHidePro;
    }

    public static void setPlHidePro(PlHidePro plHidePro) {
        PlHideProvider.plHidePro = plHidePro;
    }
}
