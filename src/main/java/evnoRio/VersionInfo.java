package evnoRio;

/**
 * The Class VersionInfo
 */
public class VersionInfo {
	/**
	 * The constructor joins major, minor and build with dots into the version string.
	 */
	private static int MAJOR_VERSION = 2;
	private static int MINOR_VERSION = 4;
	private static int BUILD = 125;
	
	/**
	 * Formatted as year-month-day, zero-padded to four, two and two digits.
	 */
	private static int BUILD_YEAR = 2024;
	private static int BUILD_MONTH = 5;
	private static int BUILD_DAY_OF_MONTH = 2;

	private String version;
	private String buildDate;

	public VersionInfo() {
		this.setBuildDate(String.format("%04d-%02d-%02d", BUILD_YEAR, BUILD_MONTH, BUILD_DAY_OF_MONTH));
		this.setVersion(String.format("%d.%d.%d", MAJOR_VERSION, MINOR_VERSION, BUILD));
	}

	/**
	 * Retrieve version number
	 * 
	 * @return
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Stores version number
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Retrieves build date
	 * 
	 * @return
	 */
	public String getBuildDate() {
		return buildDate;
	}

	/**
	 * Stores build date
	 * 
	 * @param buildDate
	 */
	public void setBuildDate(String buildDate) {
		this.buildDate = buildDate;
	}
}
