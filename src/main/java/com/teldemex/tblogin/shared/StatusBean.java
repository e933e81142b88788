/*
 * Gathers status information: the repository directory, the remote server setting, the configured
 * application codes with their properties files, environment information, and the outcome of
 * connecting to the database for the selected code. The constructor reads the configuration
 * through Resources, builds the code list, makes its first entry current and runs checkDb.
 * setAnwendKz switches the current code and runs checkDb again. checkDb clears and refills the
 * connection info, master database list, availability flag and any caught exception, which the
 * getters then expose.
 */
package com.teldemex.tblogin.shared;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.Database;
import com.teldemex.gwgconnect.DatabaseDAO;
import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.GwgConnectFactory;
import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.gwgconnect.impl.Availability;
import com.teldemex.gwgconnect.impl.DatabaseDAOImpl;
import com.teldemex.gwgconnect.impl.GwgConnectFactoryImpl;
import com.teldemex.tblogin.core.EnvInfo;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbTypeFactory;
import com.teldemex.tbutils.sqlconnect.SqlConnect;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.DataSource;

public class StatusBean {
    
    /**
     * One configured application code with its title and the path of its properties file. When a
     * key is missing, the title or file name falls back to a "property not found" text.
     */
    public static class AnwKZ {
        private String anwKz;
        private String anwName;
        private String properties;
               
        public AnwKZ(String anwKz, String anwName, String properties) {
            this.anwKz = anwKz;
            this.anwName = anwName;
            this.properties = properties;            
        }
                
        public String getAnwKz() {
            return anwKz;
        }
        
        public String getAnwName() {
            return anwName;
        }
        
        public String getProperties() {
            return properties;
        }
        
        /**
         * True only when the path names an existing file that is not a directory.
         */
        public boolean isPropsFound() {
            File f = new File(properties);
            return f.exists() && !f.isDirectory();
        }
        
    }
    /**
     * The list keeps configuration order, and the map finds the same entries by code for
     * setAnwendKz.
     */
    List<AnwKZ> anwKzList;
    Map<String,AnwKZ> anwKzMap;
    AnwKZ currentAnwKz;
    /**
     * The last failure caught by checkDb, or null when it succeeded or the client was not found.
     */
    private Throwable exception;
    private GwgConnectFactory.ConnectInfo connectInfo;
    private EnvInfo envInfo;
    private File repositoryDir;
    private String repositoryDirError;
    private String remoteServer;
    private boolean clientMode;
    private List<Database> mdbList;    
    /**
     * Holds "true" or "false" once checkDb reaches the availability check; it is null if checkDb
     * stopped earlier.
     */
    private String databaseAvailable;
    
    public StatusBean() {
        Resources res = Resources.instance();
        repositoryDir = res.getHomeDir();
        // A missing directory is only recorded as a message, and construction continues.
        if (!repositoryDir.isDirectory()) {
            repositoryDirError = "repository directory does not exist or is not a directory";            
        }
        
        remoteServer = res.getOptionalString("tblogin.remote.server", "");

        anwKzList = new ArrayList<AnwKZ>();
        anwKzMap = new HashMap<String,AnwKZ>();

        // A null value means no list is configured, so the single default code is used instead.
        String anwKzString = res.getOptionalString("gwgconnect.anwend_kz.list",null);
        if (anwKzString != null) {
            
            // The list is split on whitespace, so "P X" yields the codes P and X.
            StringTokenizer st = new StringTokenizer(anwKzString);
            while (st.hasMoreTokens()) {
                String kz = st.nextToken();
                String nameKey = "gwgconnect." + kz + ".title";
                String name = res.getOptionalString(nameKey, nameKey + " property not found");                
                String propsKey = "gwgconnect." + kz + ".properties";
                String props = res.getOptionalString(propsKey, propsKey + " property not found");
                // The properties path is resolved against the home directory. If the key is
                // missing, the fallback text itself becomes the file name.
                File propsFile = new File(res.getHomeDir(), props);
                AnwKZ anwKz = new AnwKZ(kz, name, propsFile.getPath());
                anwKzList.add(anwKz);
                anwKzMap.put(kz,anwKz);
                
                // Code P also gets a companion entry P_KYC with its own title and properties keys,
                // added right after P.
                if ("P".equals(kz)) {
                nameKey = "gwgconnect." + kz + "_KYC.title";
                name = res.getOptionalString(nameKey, nameKey + " property not found");                
                propsKey = "gwgconnect." + kz + "_KYC.properties";
                props = res.getOptionalString(propsKey, propsKey + " property not found");
                File kycPropsFile = new File(res.getHomeDir(), props);                
                String kycKZ = kz + "_KYC";
                AnwKZ kycAnwKz = new AnwKZ(kycKZ, name, kycPropsFile.getPath());
                anwKzList.add(kycAnwKz);
                anwKzMap.put(kycKZ,kycAnwKz);
                }
            }
                     
            // If the list property is present but contains no tokens, the list is empty and get(0)
            // throws IndexOutOfBoundsException.
            currentAnwKz = anwKzList.get(0);
        } else {
            currentAnwKz = initCurrentAnwKz(res);
        }
        
        envInfo = new EnvInfo();
        envInfo.init();
        
        checkDb();        
    }

    /**
     * Builds the entry for GwgConnectProperties.ANWEND_KZ from the same title and properties key
     * patterns the listed codes use.
     */
    private AnwKZ initCurrentAnwKz(Resources res) {
        String nameKey = "gwgconnect." + GwgConnectProperties.ANWEND_KZ + ".title";
        String name = res.getOptionalString(nameKey, nameKey + " property not found");                
        String propsKey = "gwgconnect." + GwgConnectProperties.ANWEND_KZ + ".properties";
        String props = res.getOptionalString(propsKey, propsKey + " property not found");
        File propsFile = new File(res.getHomeDir(), props);
        return new AnwKZ(GwgConnectProperties.ANWEND_KZ, name, propsFile.getPath());
    }
           
    private void checkDb() {        
        // Clears the result fields first so values from a previous code do not remain after a
        // failed check; clientMode is not cleared.
        exception = null;
        connectInfo = null;
        mdbList = null;
        databaseAvailable = null;
        String appCode = currentAnwKz.getAnwKz();
        // the KYC entry uses the connection of "P"
        if(appCode!=null && appCode.equalsIgnoreCase("P_KYC"))
        	appCode="P";
        try {
            GwgConnectFactory gcf = new GwgConnectFactoryImpl();            
            connectInfo = gcf.getConnectInfo(null, appCode);
            clientMode = gcf.isClientRequired();
            
            // get list of master databases
            if (clientMode) {
                // The master database list is read only in client mode; otherwise mdbList stays
                // null.
                DataSource ds = SqlConnect.getDataSource(
                        connectInfo.getDbDatasource(), 
                        connectInfo.getDbDriver(), 
                        connectInfo.getDbUrl(), 
                        connectInfo.getDbUser(), 
                        connectInfo.getDbPass());

                DatabaseDAO dd = new DatabaseDAOImpl(ds, connectInfo.getStaticSchema(), DbTypeFactory.instance(ds));
                mdbList = dd.findAllDatabases(appCode);
            }

            GwgConnect gwgConnect = gcf.createInstance(null, appCode);

            // check whether the database is available
            databaseAvailable = "false";
            try {
                Availability.check(appCode);
                databaseAvailable = "true";
            } catch (SQLException e) {
                // ignore               
            }            
            
            // GwpDb database information         
            envInfo.retrieveDatabaseInfo(gwgConnect);
            
        } catch (ClientNotFoundException e) {
            // this is OK.          
        } catch (Throwable t) {
            // Any other Throwable is stored instead of rethrown, so checkDb itself never throws,
            // and neither the constructor nor setAnwendKz fails here.
            exception = t;
        }
        
    }
    
    
    /**
     * An unknown code keeps the current entry, but the database check still runs again.
     */
    public void setAnwendKz(String anwendKz) {
        AnwKZ akz = anwKzMap.get(anwendKz);
        if (akz != null)
            currentAnwKz = akz;
        checkDb();
    }
    
    public List<AnwKZ> getAnwKzList() {
        return anwKzList;
    }
    
    public AnwKZ getCurrentAnwKz() {
        return currentAnwKz;
    }

    public Throwable getException() {
        return exception;
    }

    public GwgConnectFactory.ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public File getRepositoryDir() {
        return repositoryDir;
    }

    public String getRepositoryDirError() {
        return repositoryDirError;
    }

    public String getRemoteServer() {
        return remoteServer;
    }

    public boolean isClientMode() {
        return clientMode;
    }
    
    public EnvInfo getEnvInfo() {
        return envInfo;
    }

    public List<Database> getMdbList() {
        return mdbList;
    }
    
    public String getDatabase() {
        return databaseAvailable;        
    }
}
