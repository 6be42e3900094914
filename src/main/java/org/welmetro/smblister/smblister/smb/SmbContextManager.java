/*
 * Keeps one shared set of JCIFS contexts: a default one and a copy capped at SMB1, each with an
 * optional variant that carries credentials. setupJCIFS runs initBaseContext on an AsyncTask
 * background thread using the listener's properties, then on the UI thread checks that smb URLs
 * are understood and reports to the listener. initAuthenticationContext needs that setup to have
 * succeeded first. getSmbContext hands out the credentialed context when one exists and the plain
 * one otherwise, and throws CIFSException before setup.
 */
package org.welmetro.smblister.smblister.smb;

import android.os.AsyncTask;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.Config;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

// JCIFS initializing helper
public class SmbContextManager {

    /**
     * Built from the listener's properties; legacyContext gets the same properties with maxVersion
     * forced to SMB1.
     */
    private CIFSContext baseContext;
    private CIFSContext authenticationContext;

    // SMB V1 context (LEGACY)
    private CIFSContext legacyContext;

    /**
     * Stays null unless legacyContext existed when initAuthenticationContext ran;
     * getSmbContext(true) then falls back to legacyContext.
     */
    private CIFSContext authenticationLegacyContext;


    private static SmbContextManager instance;

    private SmbContextManager() {
    }

    public static SmbContextManager getInstance()
    {
        // Created lazily on the first call; later calls return the same object and its contexts.
        if (instance==null)
            instance = new SmbContextManager();

        return instance;
    }

    // Test if the root Servers listing is supported by JCIFS.
    @SuppressWarnings("unused")
    private boolean testServerListingSupported() {
        Properties props = new Properties();
        props.setProperty("jcifs.smb.client.dfs.disabled",Boolean.toString(true));
        props.setProperty("jcifs.smb.lmCompatibility",Integer.toString(1));
        props.setProperty("jcifs.smb.client.enableSMB2",Boolean.toString(false));
        props.setProperty("jcifs.smb.client.maxVersion","SMB1");
        props.setProperty("jcifs.smb.client.allowGuestFallback",Boolean.toString(true));
        props.setProperty("jcifs.smb.client.useExtendedSecurity",Boolean.toString(false));

        try {
            CIFSContext cfx = new BaseContext(new PropertyConfiguration(props));
            SmbFile smbTest = new SmbFile("smb://",cfx);
            SmbFile[] smbFiles = smbTest.listFiles();
            Log.e("JCIFS","Servers: " + Arrays.toString(smbFiles));
        } catch (Exception e) {
            Log.e("JCIFS","Servers listing is no supported", e);
            return false;
        }

        return true;
    }

    /**
     * Initialize JCIFS.
     * Execute this code only once.
     */
    private synchronized void initBaseContext(Properties props) throws CIFSException {
        // Work happens only while baseContext is null and off the main thread, so a second setup
        // keeps the first properties. A main-thread call before setup throws.
        if (baseContext==null && !SmbFileUtils.isOnMainThread()) {
            // A copy, so the SMB1 override below never changes the caller's Properties, and
            // legacyContext keeps every other setting.
            Properties xprops = new Properties();
            if (props != null) { // init BaseContext
                xprops.putAll(props);
            }
            baseContext = new BaseContext(new PropertyConfiguration(xprops));

            // SMB V1 support
            xprops.setProperty("jcifs.smb.client.maxVersion","SMB1");
            legacyContext = new BaseContext(new PropertyConfiguration(xprops));
        } else if (baseContext==null) {
            throw new CIFSException("JCIFS can not be initialized on the Main thread");
        }
    }

    public void setupJCIFS(final OnSetupJCIFSListener listener) {
        try {
            SetupJCIFSTask setupTask = new SetupJCIFSTask(this,listener);
            // Exceptions thrown while starting the task go to listener.onFailure. Errors inside
            // the task are reported later by onPostExecute.
            setupTask.execute();
        } catch (Exception e) {
            if (listener!=null)
                listener.onFailure(e);
        }
    }

    private static class SetupJCIFSTask extends AsyncTask<Void,Void,CIFSContext> {

        private final SmbContextManager smbContextManager;
        private final OnSetupJCIFSListener listener;
        private Exception err;

        public SetupJCIFSTask(SmbContextManager cm, OnSetupJCIFSListener listener)
        {
            this.smbContextManager = cm;
            this.listener = listener;
        }

        @Override
        protected CIFSContext doInBackground(Void... args) {
            // Errors are stored in err instead of thrown so onPostExecute can log them on the UI
            // thread. ctx stays null in that case.
            CIFSContext ctx = null;
            try {
                Properties props = null;
                if (listener != null) {
                    props = listener.getConfig();
                }
                smbContextManager.initBaseContext(props);
                ctx = smbContextManager.baseContext;
            } catch (Exception e) {
                err = e;
            }

            return ctx;
        }

        @Override
        protected void onPostExecute(CIFSContext ctx) {
            if (err != null) {
                Log.w("setupJCIFSAsync", "! Failed to initialize default JCIFS Base Context !", err);
            }

            // A MalformedURLException means the smb scheme is unknown. After the JCIFS handler is
            // registered, the listener still gets onSuccess with the same ctx, which is null if
            // initialization failed.
            try {
                // Test if the smb URL protocol is known; register the JCIFS handler otherwise
                new SmbFile("smb://localhost/", ctx);
                Log.i("setupJCIFSAsync", "* JCIFS initialized");
                if (listener != null) {
                    listener.onSuccess(ctx);
                }
            } catch (MalformedURLException e) {
                // The warning is logged only when no handler packages were set before
                // registration.
                String protoPackages = System.getProperty("java.protocol.handler.pkgs");
                if (protoPackages==null) {
                    Log.w("setupJCIFSAsync", "! We might be breaking other URL protocols support here !");
                }
                Config.registerSmbURLHandler();
                if (listener != null) {
                    listener.onSuccess(ctx);
                }
            } catch (Exception unhandledError) {
                if (listener != null) {
                    listener.onFailure(unhandledError);
                }
            }
        }
    }

    /**
     * Supplies the properties read on the background thread and receives the result on the UI
     * thread. onFailure only logs unless overridden.
     */
    public static abstract class OnSetupJCIFSListener {

        private final Properties config;

        public OnSetupJCIFSListener(Properties config) {
            this.config = config;
        }

        public Properties getConfig() {
            return config;
        }

        public abstract void onSuccess(CIFSContext ctx);

        public void onFailure(Throwable err) {
            Log.e("setupJCIFSAsync", "* JCIFS Failed", err);
        }
    }

    /**
     * Set up the authentication contexts (default and SMB V1) for the given user and password.
     * The user may be given as "domain\\user".
     */
    public void initAuthenticationContext(String user, String password) throws CIFSException {
        // Both credentialed contexts are rebuilt on each call, so a later call replaces the
        // previous user.
        if (baseContext==null) {
            throw new CIFSException("JCIFS has to be initialized first");
        } else {
            authenticationContext = initAuthenticationContext(user,password,baseContext);
            if (legacyContext!=null)
                authenticationLegacyContext = initAuthenticationContext(user,password,legacyContext);
        }
    }

    /** Create a context with NTLM credentials, or with anonymous ones if no user is given */
    private CIFSContext initAuthenticationContext(String user, String password, CIFSContext context) throws CIFSException {
        // A null or empty user yields anonymous credentials, and the password is ignored.
        if (user == null || user.isEmpty()) {
            return context.withAnonymousCredentials();
        } else {
            String actualDomain = null;
            String userdomain = user;

            // Only the first backslash splits the name: "CORP\\alice" gives domain "CORP" and user
            // "alice". Without a backslash the domain stays null.
            int delim = userdomain.indexOf('\\');
            if (delim != -1) {
                actualDomain = userdomain.substring(0, delim);
                userdomain = userdomain.substring(delim + 1);
            }
            return context.withCredentials(new NtlmPasswordAuthenticator(actualDomain, userdomain, password));
        }
    }

    /**
     * Get JCIFS context with user credentials
     */
    public CIFSContext getSmbContext() throws CIFSException {
        return getSmbContext(false);
    }

    /**
     * Get JCIFS context with user credentials, optionally with v1 protocol support
     */
    public CIFSContext getSmbContext(boolean supportSMBV1) throws CIFSException {
        // For example, after setup but before initAuthenticationContext, getSmbContext(true)
        // returns the plain legacyContext without credentials.
        if (supportSMBV1) {
            if (legacyContext==null) {
                throw new CIFSException("JCIFS has to be initialized first");
            }
            return authenticationLegacyContext != null ? authenticationLegacyContext : legacyContext;
        } else {
            if (baseContext==null) {
                throw new CIFSException("JCIFS has to be initialized first");
            }
            return authenticationContext != null ? authenticationContext : baseContext;
        }
    }
}
