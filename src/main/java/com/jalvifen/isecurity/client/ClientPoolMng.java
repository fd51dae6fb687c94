/*
 * Manages one ClientPool per property bundle for a named server and chooses which pool hands out
 * each connection. The constructor loads each listed bundle, builds a pool only where the
 * server.<name>.start key is TRUE, and then either starts a background PoolChecker thread or
 * checks every pool once. getConnection tries the prime pool first, or the least loaded pool in
 * balance mode, and then scans the pools in property order until the connection timeout runs out.
 * checkPools refreshes the shared workablePool count and prime property that getConnection reads.
 * The checker thread stops itself after a quiet period, and the next getConnection restarts it.
 */
package com.jalvifen.isecurity.client;

import com.jalvifen.isecurity.ISecurityException;
import com.jalvifen.isecurity.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * all the ClientPool to the diffrencent iSecurity server within one server group each server is devided into muti part so there's a 2-nd
 * level of pool management
 */

public class ClientPoolMng
{
    /**
     * Values of checkPoolStatus: no checker, checker running, checker stopped and waiting to be
     * restarted by getConnection.
     */
    private static final byte CHECKPOOL_DISABLE = 0x70;
    private static final byte CHECKPOOL_ENABLE = 0x71;
    private static final byte CHECKPOOL_STOP = 0x72;

    /**
     * Written by the constructor, close, enablePoolChecker and the checker thread as it exits;
     * getConnection reads it to decide whether to restart the checker.
     */
    private byte checkPoolStatus;
    /**
     * Static, so it is shared by every manager; it serialises the on-demand pool checks in
     * getConnection across all of them.
     */
    private static Object lock = new Object();

    private String poolName = null;
    /**
     * Bundle names in the order given; the fallback loop in getConnection walks them in this
     * order, so earlier names are tried first.
     */
    private java.util.ArrayList props = null;
    /**
     * Milliseconds between background checks; zero or less means no checker thread. It stays 0
     * when no bundle started.
     */
    private long checkPoolInterval;

    /**
     * Updated by every getConnection; the checker thread compares it against
     * ClientEnv.getInitialConnTimeout to decide when to go idle.
     */
    private long lastGetConnection = System.currentTimeMillis();
    /**
     * Start time of the latest checkPools run, used to rate-limit on-demand checks to one per 15
     * seconds.
     */
    private long lastCheck = System.currentTimeMillis();

    /**
     * Bundle tried first by getConnection(); it starts as the first listed name even when that
     * bundle's server did not start.
     */
    private String primeProp = null;
    /**
     * Count of pools found workable, replaced wholesale by checkPools and by each pass of the
     * fallback loop.
     */
    private int workablePool = 0;

    /**
     * Keyed by each pool's getUsingPropName; holds only bundles whose start key was TRUE.
     */
    private HashMap pools = new HashMap();

    /**
     * Slot i holds the pool name for bundle i, or null where that bundle did not start.
     */
    private String[] strArrProps = null;

    private PoolChecker poolChecker = null;

    private short iPropIdx = 0;

    private Log log = null;

    public ClientPoolMng(String srvName, java.util.ArrayList comingProps)
    {
        poolName = srvName;
        props = comingProps;

        // With an empty list the manager keeps no pools, no log and no status, and no checker is
        // started.
        if (comingProps.size() <= 0)
            return;

        primeProp = (String) comingProps.get(0);

        String m = " INIT " + poolName + " ";
        log = new Log("isec" + Log.getLogFileNameGap() + poolName, "ClientPool Mng");

        boolean hasEnable = false;

        strArrProps = new String[props.size()];

        for (int i = 0; i < props.size(); i++)
        {
            // For a poolName of "auth" the key read below is server.auth.start.
            String sevInitKey = "server." + poolName;

            ClientPool instance = null;

            String propName = (String) props.get(i);
            try
            {
                log.debug(m, "Trying to enable server [" + srvName + "][" + propName + "] ...");

                //get a new rsBundle for this property
                java.util.ResourceBundle bundle = null;

                // A missing bundle or key throws here and is caught below, so that bundle simply
                // stays disabled.
                bundle = java.util.ResourceBundle.getBundle(propName);

                if (bundle.getString(sevInitKey + ".start").trim().equalsIgnoreCase("TRUE"))
                {
                    hasEnable = true;
                    instance = new ClientPool(poolName, propName, bundle);
                }
                log.debug(m, "Server [" + srvName + "][" + propName + "] is enable.");
            }
            catch (Exception ex)
            {
                log.warn(m, "Server [" + srvName + "][" + propName + "] is disable: " + ex.getMessage());
            }

            // A pool that started but is not yet workable is still stored, so later checks can
            // bring it back.
            if (instance != null)
            {
                //add to list
                pools.put(instance.getUsingPropName(), instance);
                strArrProps[i] = instance.getUsingPropName();
                if (instance.isWorkable())
                {
                    workablePool++;
                    if (primeProp == null)
                        primeProp = instance.getUsingPropName();
                }
            }
        }

        //pool checking starts disabled
        checkPoolStatus = CHECKPOOL_DISABLE;

        //check pool status
        //if pools not empty then init checkpool
        if (hasEnable == true)
        {
            // Nonzero interval means periodic background checks; otherwise pools are checked once
            // now and afterwards only on demand.
            checkPoolInterval = ClientEnv.getCheckPoolInterval();
            if (checkPoolInterval > 0)
            {
                //enable check pool
                enablePoolChecker();
            }
            else
            {
                //check once
                checkPools();
            }
        }
    }

    /**
     * Calls checkPool on every stored pool and counts those that come out workable. A pool whose
     * check throws is logged and not counted. A workable pool whose name equals
     * ClientEnv.PROPERTY_FILE_NAME and that has a free connection becomes prime, so the default
     * bundle regains priority once it recovers.
     */
    protected void checkPools()
    {
        // Stamped before the checks run, so the 15-second throttle in getConnection counts from
        // when a check began.
        lastCheck = System.currentTimeMillis();

        String m = "\tcheck(" + poolName + ")\t";
        log.debug(m, "poolMng[" + poolName + "] hasProp(" + pools.size() + ") available(" + workablePool
                + ") default(" + primeProp + ") start...");

        int availablePool = 0;

        Iterator enu = pools.keySet().iterator();
        while (enu.hasNext())
        {
            String pn = (String) enu.next();

            ClientPool pool = (ClientPool) pools.get(pn);

            try
            {
                log.debug(m, "pool " + poolName + " start check property " + pn + "'s pool");

                //check this property pool
                pool.checkPool();

                //check success
                if (pool.isWorkable())
                {
                    if (pn.equalsIgnoreCase(ClientEnv.PROPERTY_FILE_NAME) && pool.hasFreeConnection() && primeProp != pn)
                    {
                        primeProp = pn;
                        log.debug(m, "isecurity is available, set to prime");
                    }
                    availablePool++;
                }
            }
            catch (Throwable tb)
            {
                log.warn(m, "exception during check pool[" + pool.getPoolName() + "][" + pool.getUsingPropName()
                        + "]: " + tb.getMessage());
            }
        }
        // With three pools where one throws and one is not workable, workablePool becomes 1.
        workablePool = availablePool; //count available pools
        log.debug(m, "poolMng[" + poolName + "] available(" + workablePool + ") end...");
    }

    /**
     * Each pool is closed in its own try, so one failing pool does not stop the rest. The
     * checker's loop runs only while status is ENABLE, and the interrupt wakes it from its sleep
     * so it reaches that test. Because status ends as STOP, a later getConnection will start a new
     * checker.
     */
    public void close()
    {
        Iterator enu = pools.keySet().iterator();
        while (enu.hasNext())
        {
            try
            {
                String pn = (String) enu.next();
                ((ClientPool) pools.get(pn)).close();
            }
            catch (Exception ex)
            {}
        }

        checkPoolStatus = CHECKPOOL_STOP;
        if (poolChecker != null)
        {
            try
            {
                poolChecker.interrupt();
            }
            catch (Exception ex)
            {}
        }
    }

    /**
     * Called by the checker thread when it goes idle; errors from single pools are ignored.
     */
    public void releaseAllConnection()
    {
        Iterator enu = pools.keySet().iterator();
        while (enu.hasNext())
        {
            try
            {
                String pn = (String) enu.next();
                ((ClientPool) pools.get(pn)).releaseAllConnection();
            }
            catch (Exception ex)
            {}
        }
    }

    /**
     * Uses the prime bundle with fallback allowed, and lets a fallback pool become the new prime.
     */
    public ClientConnection getConnection() throws ISecurityException
    {
        return getConnection(primeProp, false, true);
    }

    /**
     * Three stages: the requested pool alone when onlyAssignedProperty is true; otherwise the
     * requested or least-loaded pool, then a timed scan over all pools in property order.
     */
    public ClientConnection getConnection(String propName, boolean onlyAssignedProperty, boolean setItPrimeWhenAvailable)
            throws ISecurityException
    {
        // Restarts background checking after the checker went idle or after close.
        if (checkPoolStatus == CHECKPOOL_STOP)
            enablePoolChecker();
        lastGetConnection = System.currentTimeMillis();

        String m = "  getConnection(,)  ";

        // No fallback here, so an exception from that pool's getConnection reaches the caller. The
        // prime changes only after a connection was obtained.
        if (onlyAssignedProperty == true)
        {
            if (!pools.containsKey(propName))
                throw new ISecurityException("no " + poolName + " server connect by [" + propName + "]");

            ClientConnection rtnConn = ((ClientPool) pools.get(propName)).getConnection();

            if (setItPrimeWhenAvailable == true)
            {
                primeProp = propName;
                log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + poolName + "][" + propName
                        + "] set it to prime");
            }
            else
                log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + poolName + "][" + propName
                        + "]");

            return rtnConn;
        }

        try
        {
            //try the requested property first
            String strTargetProp = propName;

            /**
             * when balancer mode is on, return the connection from the workable pool with the lowest loading level
             */
            if (ClientEnv.isBalance())
            {
                // Picks the workable pool with the lowest getLoadingLevel; with levels 3 and 1 the
                // second wins, and on ties the first one met in HashMap order is kept. If none is
                // workable, the target stays propName.
                Iterator itPool = pools.values().iterator();
                int iConns = Integer.MAX_VALUE;
                while (itPool.hasNext())
                {
                    ClientPool cp = (ClientPool) itPool.next();
                    if (cp.isWorkable())
                    {
                        int iCpConn = cp.getLoadingLevel();
                        if (iCpConn < iConns)
                        {
                            iConns = iCpConn;
                            strTargetProp = cp.getUsingPropName();
                        }
                    }
                }
            }

            // A name with no started pool gives null here; the resulting exception is caught below
            // and control moves on to the fallback path.
            ClientPool prime = (ClientPool) pools.get(strTargetProp);

            ClientConnection rtnConn = prime.getConnection();

            log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + poolName + "][" + rtnConn.getPropertyName() + "]");

            return rtnConn;
        }
        catch (Exception ex)
        {
            log.info(m, "can not get the connection from property [" + propName + "] : " + ex.getMessage());
        }

        //connection from prime connection pool fail, try others
        if (workablePool <= 0)
            synchronized (lock)
            {
                // Checks now when the next background check is more than 15 s away; with a 60000
                // ms interval and the last check 10 s ago, 60000 − 10000 = 50000 > 15000. With an
                // interval of 0 this value is negative, so the else branch applies.
                if ((lastCheck + checkPoolInterval - System.currentTimeMillis()) > 15 * 1000)
                {
                    //no one pool is workable, check every pool to identify whether it's ready
                    checkPools();
                }
                else
                {
                    //no background checker and no one pool is workable
                    if (checkPoolInterval == 0 && (System.currentTimeMillis() - lastCheck) > 15 * 1000)
                    {
                        //for on-demand check pool, it will checkpools at most every 15 seconds
                        checkPools();
                    }
                }
            }

        long nowTime = System.currentTimeMillis();
        // Repeats passes over the bundles while any pool is workable and the elapsed time is under
        // ClientEnv.getGetConnectionTimeout ms. The time is tested only between passes, so one
        // pass can run past the limit.
        while (workablePool > 0 && System.currentTimeMillis() - nowTime < ClientEnv.getGetConnectionTimeout())
        {
            int exist = 0;

            for (int i = 0; i < props.size(); i++)
            {
                // A bundle with no started pool yields null; the call below then throws inside the
                // try and is handled like any other failure.
                ClientPool pool = (ClientPool) pools.get(props.get(i));

                try
                {
                    if (!pool.isWorkable())
                        continue;
                    // Counts pools that are workable on this pass, even when their getConnection
                    // then fails.
                    exist++;

                    ClientConnection rtnConn = pool.getConnection();

                    // The prime moves to this pool only when the caller allows it and the pool
                    // differs from the current prime.
                    if (!primeProp.equals(pool.getUsingPropName()) && setItPrimeWhenAvailable == true)
                    {
                        primeProp = pool.getUsingPropName();
                        log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + poolName + "][" + props.get(i)
                                + "] set it to prime");
                    }
                    else
                        log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + poolName + "][" + primeProp
                                + "]");

                    return rtnConn;
                }
                catch (Exception ex)
                {
                    //can't get the connection, try next pool
                    log.debug(m, "can not get the connection [" + poolName + "] from [" + props.get(i) + "] : "
                            + ex.getMessage());
                    try
                    {
                        // Pauses 500 ms after each failed pool before trying the next one.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // A pass that finds no workable pool sets the count to 0 and ends the loop.
            workablePool = exist;
        }
        log.info(m, "get connection fail, number of workablePool[" + workablePool + "]");
        //no pool is available
        //if existed pool that is available
        if (workablePool > 0)
        {
            // Workable pools exist but none gave a connection in time; the other message means no
            // pool was workable at all.
            throw new ISecurityException("[ClientPoolMng][getConnection] no free connection existed in pool " + poolName
                    + ".");
        }
        else
        {
            throw new ISecurityException("pool " + poolName + " have no available connection."
                    + " please check property files and i-Security servers.");
        }
    }

    protected String[] getProperties()
    {
        // Returns every listed bundle name, including those whose server did not start.
        return (String[]) props.toArray(new String[0]);
    }

    /**
     * Routes the connection back by its property name. If no pool has that name, the connection is
     * closed instead of pooled.
     */
    public void returnConnection(ClientConnection returned)
    {
        if (returned == null)
            return;
        String prop = returned.getPropertyName();
        if (pools.containsKey(prop))
        {
            ((ClientPool) pools.get(prop)).returnConnection(returned);
        }
        else
        {
            //connection is not needing anymore. destroy it
            returned.close();
        }
    }

    /**
     * Synchronized on this manager, so concurrent callers cannot start two checkers. It does
     * nothing if a checker is already enabled, and it interrupts a still-living old thread before
     * starting a new one.
     */
    private synchronized void enablePoolChecker()
    {
        if (checkPoolStatus == CHECKPOOL_ENABLE)
            return;

        if (checkPoolInterval <= 0)
        {
            checkPoolStatus = CHECKPOOL_DISABLE;
            return;
        }

        //if thread hanging
        if (poolChecker != null && poolChecker.isAlive())
        {
            try
            {
                poolChecker.interrupt();
            }
            catch (Exception ex)
            {}
        }

        poolChecker = new PoolChecker(this);
        poolChecker.start();

        checkPoolStatus = CHECKPOOL_ENABLE;
    }

    /**
     * Background thread that calls checkPools every checkPoolInterval ms on its manager, reading
     * and writing the manager's fields directly.
     */
    static class PoolChecker extends Thread
    {
        private final ClientPoolMng poolMng;

        PoolChecker(ClientPoolMng mng)
        {
            poolMng = mng;
        }

        public void run()
        {
            String m = "\tcheck(" + poolMng.poolName + ")\t";

            poolMng.log.info(m, "pool " + poolMng.poolName + " enable check pool.");
            try
            {
                // Short delay before the first check.
                Thread.sleep(300);
            }
            catch (Exception ex)
            {}

            // Loops while status is ENABLE and either the idle limit is 0 or the last
            // getConnection was within it; with a 600000 ms limit and no request for 11 minutes,
            // the thread leaves after its current sleep.
            while ((poolMng.checkPoolStatus == CHECKPOOL_ENABLE)
                    && (ClientEnv.getInitialConnTimeout() == 0 || (System.currentTimeMillis()
                            - poolMng.lastGetConnection <= ClientEnv.getInitialConnTimeout())))
            {
                poolMng.checkPools();

                //sleep for checkPoolInterval time to check pool again
                try
                {
                    Thread.sleep(poolMng.checkPoolInterval);
                }
                catch (Exception ex)
                {}
            }

            // STOP tells the next getConnection to restart checking; connections are released
            // because nobody is using the pool.
            poolMng.checkPoolStatus = CHECKPOOL_STOP;

            poolMng.releaseAllConnection();

            poolMng.log.info(m, "pool " + poolMng.poolName + " is silence.");
        }
    }

    /////////////////////////////////////////
    //  Prints the connection info of every pool.
    public void printConnectionInfo()
    {
        java.util.Iterator em = pools.values().iterator();
        while (em.hasNext())
        {
            ClientPool elem = (ClientPool) em.next();
            elem.printConnectionInfo();
        }
    }

    /**
     * Returns 0 for a name with no started pool.
     */
    public int getConnectionNumber(String sProp)
    {
        ClientPool cpPool = (ClientPool) pools.get(sProp);
        if (cpPool == null)
            return 0;
        return cpPool.getConnectionNumber();
    }

    /**
     * Sums getConnectionNumber over every started pool.
     */
    public int getConnectionNumber()
    {
        int iRtn = 0;
        java.util.Iterator em = pools.values().iterator();
        while (em.hasNext())
        {
            ClientPool elem = (ClientPool) em.next();
            iRtn += elem.getConnectionNumber();
        }
        return iRtn;
    }
}
