package com.prilavia.nvx.rumi.sma;

public class Version {

	public final String getComponentName() {
		//NOCHKSRC
		return "nvx-rumi-sma";
		//ENDCHKSRC
	}
	
	public final int getMajorVersion() {
		//NOCHKSRC
		return 4;
		//ENDCHKSRC
	}

	public final String getMinorVersion() {
		//NOCHKSRC
		return "0";
		//ENDCHKSRC
	}

	public final int getBuildNumber() {
		//NOCHKSRC
		return 630;
		//ENDCHKSRC
	}

	/**
	 * Get the major/minor version string e.g. 3.1
	 * 
	 * @return
	 */

	public final String getReleaseVersion() {
		//NOCHKSRC
		return getMajorVersion() + "." + getMinorVersion();
		//ENDCHKSRC
	}

	/**
	 * Get the full version string (including build number) e.g. 3.1.515
	 * 
	 * @return
	 */

	public final String getFullVersion() {
		//NOCHKSRC
		return getReleaseVersion() + "." + getBuildNumber();
		//ENDCHKSRC
	}
	
    /**
     * Get a descriptive string of the component containing name, version and build information.
     * 
     * @return
     */

    public final String getComponentString() {
    	//NOCHKSRC
        return getComponentName() + " v" + getReleaseVersion() + " (build " + getBuildNumber() + ")";
        //ENDCHKSRC
    }

	/**
	 * Get the short descriptive string of the component containing name and full version information.
	 * 
	 * @return
	 */
	public final String getComponentStringShort() {
		//NOCHKSRC
		return getComponentName() + "-" + getFullVersion();
		//ENDCHKSRC
	}

	public Version() {}

	public Version(String[] args) {
		// Accepts either no arguments or exactly one argument equal to -forbuild, ignoring case.
		// Anything else throws.
		if (args.length != 0 && (args.length != 1 || args[0].compareToIgnoreCase("-forbuild") != 0))
			throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");

		if (args.length == 1) {
			// Build-tool output as key=value lines, for example build.version=4.0.630 and
			// build.releaseversion=4.0.
			System.out.println("build.version=" + getFullVersion());
			System.out.println("build.releaseversion=" + getReleaseVersion());
		} else {
			// With no arguments, prints a line such as "nvx-rumi-sma v4.0 (build 630)".
			System.out.println(getComponentString());
		}
	}

	public static void main(String[] args) {
		// All the work is done in the constructor, so main only needs to construct an instance.
		new Version(args);
	}
}
