package com.dalvato.clonephone;

/**
 * The Interface {@link IStorage}.
 */
public interface IStorage {

    /**
     * On storage bundle removed.
     *
     * @param a_BundleId
     *            the a_ bundle id
     */
    public void onStorageBundleRemoved(long a_BundleId);

    /**
     * On storage bundle added.
     *
     * @param a_BundleId
     *            the a_ bundle id
     */
    public void onStorageBundleAdded(long a_BundleId);

    /**
     * On storage data fetched remotely.
     */
    public void onStorageDataFetchedRemotely();

    /**
     * On storage data fetched locally.
     *
     * @param a_IsInit
     *            the a_ is init
     */
    public void onStorageDataFetchedLocally(boolean a_IsInit);

    /**
     * Called when the storage limit is almost reached.
     */
    public void onStorageLimitAlmostReached();

    /**
     * Called when the storage limit is reached.
     */
    public void onStorageLimitReached();
}
