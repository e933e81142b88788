/*
 * Looks up settings and texts in providers asked in order, and the first non-null value wins:
 * tbeller.properties from the home directory when that file exists, then the named bundles with
 * tbeller last. getString throws for a missing key, and the optional getters give the default
 * instead.
 */
package com.teldemex.tbutils.res;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Replacement for the maker's tbutils library (not served by any registry). Settings and texts
 * are looked up in a list of providers, first hit wins: ${tbeller.home}/tbeller.properties, then
 * classpath bundles. A new object each call.
 */
public class Resources {
	private static final String HOME_FILE = "tbeller.properties";
	private static final String BASE_BUNDLE = "tbeller";

	private final List<ResourceProvider> providers = new ArrayList<ResourceProvider>();

	private Resources(Locale locale, String... bundles) {
		if (locale == null)
			locale = Locale.getDefault();
		File home = new File(getHomeDir(), HOME_FILE);
		if (home.isFile()) {
			Properties p = new Properties();
			try {
				InputStream in = new FileInputStream(home);
				try {
					p.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("could not read " + home, e);
			}
			providers.add(new PropertyResourceProvider(home.getPath(), p));
		}
		for (String name : bundles) {
			try {
				final ResourceBundle rb = ResourceBundle.getBundle(name, locale);
				providers.add(new ResourceProvider() {
					public String getValue(String key) {
						// containsKey keeps a missing key at null, so the next provider is asked
						// instead of ResourceBundle.getString throwing.
						return rb.containsKey(key) ? rb.getString(key) : null;
					}
				});
			} catch (MissingResourceException e) {
				// bundle not shipped: nothing to add
			}
		}
	}

	public static Resources instance() {
		return instance(Locale.getDefault());
	}

	public static Resources instance(Locale locale) {
		return new Resources(locale, BASE_BUNDLE);
	}

	public static Resources instance(Class clazz) {
		return instance(Locale.getDefault(), clazz);
	}

	public static Resources instance(Locale locale, Class clazz) {
		return new Resources(locale, clazz.getPackage().getName() + ".resources", BASE_BUNDLE);
	}

	public static Resources instance(Locale locale, String baseName) {
		return new Resources(locale, baseName, BASE_BUNDLE);
	}

	/** The live list: providers put at its front are asked first. */
	public List<ResourceProvider> getProviders() {
		return providers;
	}

	public File getHomeDir() {
		return new File(System.getProperty("tbeller.home", System.getProperty("user.dir")));
	}

	private String lookup(String key) {
		for (ResourceProvider p : providers) {
			String value = p.getValue(key);
			if (value != null)
				return value;
		}
		return null;
	}

	/** MessageFormat is applied only when args are given. */
	public String getString(String key, Object... args) {
		String value = lookup(key);
		if (value == null)
			throw new MissingResourceException("missing resource " + key, getClass().getName(), key);
		return args.length == 0 ? value : MessageFormat.format(value, args);
	}

	public String getOptionalString(String key, String deflt) {
		String value = lookup(key);
		return value == null ? deflt : value;
	}

	public boolean getBoolean(String key) {
		return Boolean.valueOf(getString(key).trim()).booleanValue();
	}

	public boolean getOptionalBoolean(String key, boolean deflt) {
		String value = lookup(key);
		return value == null ? deflt : Boolean.valueOf(value.trim()).booleanValue();
	}

	public int getInteger(String key) {
		return Integer.parseInt(getString(key).trim());
	}

	public int getOptionalInteger(String key, int deflt) {
		String value = lookup(key);
		return value == null ? deflt : Integer.parseInt(value.trim());
	}
}
