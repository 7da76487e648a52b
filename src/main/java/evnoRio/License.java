/*
 * Decides whether a license key matches this machine and which operation mode it enables. The
 * constructor reads a disk serial number and an Ethernet MAC address from shell commands and
 * hashes them. The license is valid when the key contains 19 characters picked from that hash. The
 * key's last character selects the operation mode. On Mac OS X, any exception during these checks
 * sets the key to "2" and marks the license valid.
 */
package evnoRio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

/**
 * License.
 *
 */
public class License {	
	
	private String licenseKey = "";
	
	public static final int OPERATION_MODE_PUMP_CONSOLE = 0;
	public static final int OPERATION_MODE_DRY_STOCK_POS = 1;
	public static final int OPERATION_MODE_WET_STOCK_ONLY_POS = 2;
	
	private String macAddress = "";
	private String ssID = "";
	
	private boolean validLicense = false;
	
	//--------------------------------------------------------------------------------------
	// PUBLIC INTERFACE
	//--------------------------------------------------------------------------------------
	public License(final String licenseKey) throws SQLException {
		
		// A null key skips both checks and leaves the license invalid.
		this.licenseKey = licenseKey;
		
		try {
		
			if(licenseKey != null) {
				getInfo();
				validateLicense();
			}
			
		} catch(Exception e) {
			
			// - 
			// if it is not a valid registered device then invalid license...
			// unless it's using the OS X operating system...
			// - 
			if(new String(System.getProperty("os.name")).equalsIgnoreCase(new String("Mac OS X"))) {
				// Key "2" enables only OPERATION_MODE_DRY_STOCK_POS in isOperationModeEnabled; on
				// other systems an exception leaves validLicense false.
				this.licenseKey = "2";
				validLicense = true;
			}
		}
	}
	
	//
	// isValid
	//
	public boolean isValid() {
		return this.validLicense;
	}
	
	//
	// isOperationModeEnabled
	//
	public boolean isOperationModeEnabled(final int operationMode) {

		boolean result = false;
		
		// Only the last character counts. For example, key "ABCD1" enables only the pump console,
		// and a key ending in any character other than 0, 1 or 2 enables no mode.
		switch(operationMode) {
			case OPERATION_MODE_PUMP_CONSOLE :
				result = this.licenseKey.endsWith("1");
				break;
				
			case OPERATION_MODE_DRY_STOCK_POS :
				result = this.licenseKey.endsWith("2");
				break;
				
			case OPERATION_MODE_WET_STOCK_ONLY_POS :
				result = this.licenseKey.endsWith("0");
				break;
				
			default :
				result = false;
				break;
		}
		
		return result;
	}
	
	//--------------------------------------------------------------------------------------
	// PRIVATE METHODS
	//--------------------------------------------------------------------------------------
	private void getInfo() throws Exception {

		String line = null;
		
		//
		// Disk serial number...
		//
		String shellCommand = "sudo hdparm -i /dev/sda";
		// Runs through sudo; the 2-second wait below bounds a stalled command, and a timeout or
		// non-zero exit throws to the constructor's catch.
		Process process = Runtime.getRuntime().exec(shellCommand);

		BufferedReader bufferedReader = null;
		
		if(process.waitFor(2, TimeUnit.SECONDS) == false) {
			throw new Exception("Shell command (1) process wait timeout exception");
		}
		
		int returnCode = process.exitValue();
		if(returnCode == 0) {

			try {
				
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while((line = bufferedReader.readLine()) != null) { 
					if(line.contains("SerialNo=") == true) {
						// Takes everything after the 9-character "SerialNo=" to the end of the
						// line; if no line matches, ssID stays empty.
						ssID = line.substring(line.indexOf("SerialNo=") + 9, line.length());
						break;
					}                   
				}
				
			} finally {
				bufferedReader.close();
			}
			
		} else {
			throw new Exception("Shell command (1) process execution exception");
		}
		
		//
		// MAC Address...
		//
		line = null;
		bufferedReader = null;
		process = null;
		
		shellCommand = "sudo nmcli";
		process = Runtime.getRuntime().exec(shellCommand);
		
		// Unlike the first command, this wait has no timeout.
		if(process.waitFor() == 0) {

			try {
				
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while((line = bufferedReader.readLine()) != null) { 
					if(line.contains("), ") == true && line.toLowerCase().contains("ethernet") == true) {
						// Reads the 17 characters after "), " on the first Ethernet line, the
						// length of a colon-separated MAC address; removing the colons leaves 12
						// characters.
						macAddress = line.substring(line.indexOf("), ") + 3, line.indexOf("), ") + 3 + 17);
						macAddress = macAddress.replace(":", "");
						break;
					}
				}
				
			} finally {
				bufferedReader.close();
			}
			
		} else {
			throw new Exception("Shell command (2) proess execution exception");
		}
	}
	
	private void validateLicense() throws UnsupportedEncodingException, NoSuchAlgorithmException {

		String hardwareHash = "";
		
		hardwareHash = BitShuffler.getMD5Hash(this.ssID + this.macAddress);
		// Left-padding to 32 characters keeps charAt(31) below in range.
		while(hardwareHash.length() < 32) {
			hardwareHash = "0" + hardwareHash;
		}
		
		// Odd indexes 1 to 31 followed by 14, 16 and 18 select 19 characters of the hash.
		int[] intArray = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 14, 16, 18 };
		String hardwareLicenseKey = "";
		for(int i : intArray) {
		    hardwareLicenseKey = hardwareLicenseKey + hardwareHash.charAt(i);
		}
		
		// The match may sit anywhere in the key, so extra characters such as the trailing mode
		// digit do not affect validity.
		this.validLicense = this.licenseKey.contains(hardwareLicenseKey);
	}
}
