package com.teldemex.gwgconnect;

import com.teldemex.tbutils.res.PropertyResourceProvider;
import com.teldemex.tbutils.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * depending on the apps anwend_kz, the property file configured by
 * <b>gwgconnect.&lt;anwend_kz&gt;.properties</b> (relative to the home dir) is being loaded
 * and put in front of the resource providers.
 * For anwend_kz <b>P</b> the property file configured by
 * <b>gwgconnect.P_KYC.properties</b> is loaded as well.
 *
 * @see Resources
 * @see PropertyResourceProvider
 */
public class AppCodeResources {
	private static final Logger logger = Logger.getLogger(AppCodeResources.class);

    /**
     * Static helpers only, so no instances are created.
     */
    private AppCodeResources(){}

    /**
     * Each call prepends again to the provider list of the returned Resources, so repeated calls
     * on the same object stack duplicate providers.
     */
    public static Resources instance(String appCode){
        Resources res = Resources.instance();
        return addAppCodeProperties(res, appCode);
    }

    public static Resources instance(Locale locale, Class clazz, String appCode){
        Resources res = Resources.instance(locale, clazz);
        return addAppCodeProperties(res, appCode);
    }

    /**
     * Does nothing when gwgconnect.<appCode>.properties is unset. A file that is missing or
     * unreadable adds no provider, but the KYC step for "P" still runs.
     */
    private static Resources addAppCodeProperties(Resources res, String appCode){
        String propertyFile;
        // The value is a path relative to the home dir. For appCode "R" the key is
        // "gwgconnect.R.properties".
        propertyFile = res.getOptionalString("gwgconnect." + appCode + ".properties", null);
        if (propertyFile != null) {
            Properties props = loadPropertyFile(res, propertyFile);
            if (props != null) {
            	PropertyResourceProvider pp = new PropertyResourceProvider(propertyFile, props);
                //prepend a new PropertyResourceProvider based on package specific properties:
                res.getProviders().add(0, pp);
            }


            if ("P".equals(appCode)) {//loading ${tbeller.home}/sironkyc/sironkyc.properties
            	logger.info("Loading ${tbeller.home}/sironkyc/sironkyc.properties");

                // For "P" the key is "gwgconnect.P_KYC.properties". Because it is added at index 0
                // after the main file, it ends up in front of it.
                String kycFile = res.getOptionalString("gwgconnect." + appCode + "_KYC.properties", null);
                if (kycFile != null) {
                    Properties kycProps = loadPropertyFile(res, kycFile);
                	if (kycProps != null) {
                		PropertyResourceProvider kp = new PropertyResourceProvider(kycFile, kycProps);
                		//prepend a new PropertyResourceProvider based on package specific properties:
                		res.getProviders().add(0, kp);
                        //append the main properties once more at the end of the provider list
                        if(props != null){
                            PropertyResourceProvider pp = new PropertyResourceProvider(propertyFile, props);
                            res.getProviders().add(pp);
                        }
                	}
                }
            }
        }
        return res;
    }

    /**
     * Returns null if the file is missing (logged as info) or unreadable (logged as error). The
     * stream is closed in every case.
     */
    private static Properties loadPropertyFile(Resources res, String propertyFile){
        File f = new File(res.getHomeDir(), propertyFile);
        FileInputStream fis = null;
        try {
        	fis = new FileInputStream(f);
            Properties p = new Properties();
            p.load(fis);
            return p;
        } catch (FileNotFoundException e) {
            logger.info("could not load " + f);
            return null;
        } catch (IOException e) {
            logger.error(null, e);
            return null;
        }finally{
        	if(fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(null, e);
				}
        }
    }
}
