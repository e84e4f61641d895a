package com.dalvato.service;

import java.util.Map;

// ///////////////////////////////////////////////////////////////////////////
// / INTERFACE
// ///////////////////////////////////////////////////////////////////////////
public interface IServiceComponent
        extends IDatabaseProviderComponent {

    /** the default service version */
    public final static int DEFAULT_SERVICE_VERSION = 5000;

    /** get the service version */
    public int getServiceVersion();

    /**
     * Called once per enabled component during ServiceFactory.open, before onUpgrade and
     * autostart. a_ShareObjects holds only the objects shared by components created earlier in
     * configuration order.
     */
    public void onCreate(IServiceManager a_ServiceManager,
                         ServiceParserConfig.TServiceParameters a_Parameters,
                         Map a_ShareObjects);

    /**
     * Called on close for every created component, whether started or not.
     */
    public void onDestroy();

    /**
     * Receives the start request's Bundle, or null for autostart and start-all.
     */
    public void onStart(Object a_ServiceParam);

    /**
     * Called when the stored service version differs from the current one
     *
     * @param a_LastVersion previously stored version
     * @param a_NewVersion current version
     */
    public void onUpgrade(int a_LastVersion,
                          int a_NewVersion);

    /**
     * manage the ui, ui application called it
     */
    public void onUIStateChanged(boolean a_bUiEnabled);

    /**
     * check if the current component is started or not
     */
    public boolean isStarted();

    /**
     * @param a_Intent
     * @return Ibinder implementation
     */
    public Object onBind(Object a_Intent);

    /**
     * get the share object for other component
     *
     * @return Object if null, no object share for other service
     */
    public ShareObject getShareObject();
}
