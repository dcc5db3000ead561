package com.midavo.mobile.bams.trust;

import android.app.Application;
import android.content.Context;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds static trust state shared by every PinningTrustManager: the platform and app trust
 * managers, the file backed key store, the last server chain and the thumbprint cache. The static
 * initializer builds it all on first use of the class.
 */
public final class TrustStoreManager {

	// Used to maintain a list of certificate thumbprints that have been referenced
	// or have applicable key stored to prevent redundant key store lookups
	final static HashMap trustedThumbprints = new HashMap();

	/**
	 * Trusts the platform CA set; stays null if the factory could not be created.
	 */
	static X509TrustManager defaultTrustManager;
	/**
	 * Backed by keyStore and replaced every time addTrustedCertificates reinitializes the factory.
	 */
	static X509TrustManager appTrustManager;	
	private static X509TrustManager platformTrustManager;
	
	/**
	 * Last chain passed to checkServerTrusted, accepted or not; null until the first check.
	 */
	static X509Certificate[] serverCertificates = null;
	
	/**
	 * The file backed key store 
	 */
	static KeyStore keyStore;
	
	/**
	 * The key store file
	 */
	private static File keyStoreFile;
	
	/**
     * Constructor is private
     */
    private TrustStoreManager() {
    }
	
	/**
	 * Generate an X509 certificate
	 * @return X509 certificate
	 * @throws CertificateException
	 */
	private static X509Certificate generateCertificate(String certificateString) throws CertificateException {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		// The PEM text is ASCII, so the default charset does not change the bytes;
		// CertificateFactory accepts the BEGIN/END markers.
		InputStream inStream = new ByteArrayInputStream(certificateString.getBytes());
		X509Certificate cert = (X509Certificate) certFactory.generateCertificate(inStream);

		return cert;
	}
    
	/**
	 * Static initializer to set up the trust managers and the app private KeyStore
	 */
	static {
		// Initialize the trust manager list
		initTrustManagers();
	}
    
    /**
     * Get a Trust Manager suitable for the provided host name
     * @return A Trust Manager suitable for a host
     */
    public static X509TrustManager getTrustManager(String hostname, boolean debugMode) {
    	
    	// Each call builds a new trust manager, so a bound host is never shared between calls.
    	PinningTrustManager trustManager = new PinningTrustManager(new TrustStoreManager());
    	return trustManager.forHost(hostname);
    }    
    
    /**
     * Add trusted certificates to the app keystore
     * <b>Note:</b> If any of the parameters are <code>null</code> (or keyStore is not loaded), this method will silently return
     * @param certificates - certificates to add to the key store
     * @param password - key store password
     * @throws CertificateException
     */
    public static void addTrustedCertificates(X509Certificate[] certificates, String password) throws CertificateException {
    	
    	// Nothing is added or saved in these cases, and no error is reported.
    	if ((certificates == null) || (password == null) || (keyStore == null)) {
    		
    		return;
    	}
    	
    	try {
    		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
    		
    		// Write to the app KeyStore
    		for (int i = 0 ; i < certificates.length ; i++) {
    			
    			// The subject DN string is the alias, so a second certificate with the same DN
    			// replaces the first; PinningTrustManager relies on this alias when a host does
    			// not match.
    			String distinguishedName = certificates[i].getSubjectDN().toString();
    			keyStore.setCertificateEntry(distinguishedName, certificates[i]);
    		}
    			
    		// Reinitializing makes the new entries visible to appTrustManager at once, before and
    		// regardless of the file write below.
    		trustManagerFactory.init(keyStore);

    		TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
    		if (trustManagers != null) {
    			
    			for (TrustManager trustManager : trustManagers) {
    				
    				if (trustManager instanceof X509TrustManager) {
    					
    					appTrustManager= (X509TrustManager) trustManager;
    					break;
    				}
    			}
    		}
    					
		} catch (NoSuchAlgorithmException e) {
			
			AppLogger.error("MidavoPay", "Unable to get X509 Trust Manager ", e);
			// Returns before saving, so the file is left unchanged.
			return;
		} catch (KeyStoreException e) {
			
			AppLogger.error("MidavoPay", "Key Store exception while initializing TrustManagerFactory ", e);
			return;
		}
		
		// Write the keystore to a file with the same password
		FileOutputStream fos = null;
		
		try {

			fos = new FileOutputStream(keyStoreFile);
			// The file takes this call's password, and initTrustManagers loads it with a fixed
			// one; only the last save's password needs to match it.
			keyStore.store(fos, password.toCharArray());
			// Closing again in the finally block has no effect on an already closed stream.
			fos.close();

		} catch (FileNotFoundException e) {
			// Write failures reach the caller, but the entries stay in the in-memory key store and
			// trust manager.
			throw new CertificateException("File not found - Unable to write KeyStore: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new CertificateException("IO write fail - Unable to write KeyStore: " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			AppLogger.error("MidavoPay", "Unable to get X509 Trust Manager ", e);
		} catch (KeyStoreException e) {
			AppLogger.error("MidavoPay", "Key Store exception while initializing TrustManagerFactory ", e);
		} finally {

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					AppLogger.error("MidavoPay", "Keystore close problem~", e);
				}
			}
		}
			
    	return;
    }
    
    /**
     * Get an array of the stored server certificates.
     * The returned array contains copies of the certificates.
     * @return An array of server certificates
     */
    public static X509Certificate[] getServerCertificates() {

    	// A server check must have run first, since serverCertificates is null until then. Only
    	// the array is copied; the certificate objects are shared.
    	X509Certificate[] tempServerCertificates = new X509Certificate[serverCertificates.length];
    	System.arraycopy(serverCertificates, 0 , tempServerCertificates, 0, serverCertificates.length);

    	return tempServerCertificates;
    }
    
    /**
     * Delete the trust store and reinitialize the keystore
     */
    public static void deleteTrustCertificates() {
    	
    	try {
    		// Delete the file and initialize the trust store
    		if (keyStoreFile != null && keyStoreFile.exists()) {
    			
    			// After the file is gone, initTrustManagers starts from an empty key store and
    			// adds the built-in certificates again.
    			DeviceUtils.deleteFileSecurely(keyStoreFile);
    		}

    		// Initialize the trust store
    		initTrustManagers();
    		
    	} catch (Exception e) {

    		AppLogger.error("MidavoPay", "--deleteTrustCertificates--", e);
    	}
    }
    
    /**
     * Initialize the trust managers
     */
    private static void initTrustManagers() {

    	// Create the list of trust manager
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");

			// Initialize the keystore file and add in the server certificate
			final Application ctx = MidavoPay.getInstance();
			// getDir creates the private directory when missing; the file itself may not exist
			// yet.
			keyStoreFile = new File(ctx.getDir("KeyStore", Context.MODE_PRIVATE) + File.separator + "KeyStore.bks");

			// Load the keystore with the password of its last save below; if the file does not exist, passing "null" to the load method will create an empty keystore
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			FileInputStream fis = null;
			
			// A missing file leaves fis null, and load(null, ...) then creates an empty key store.
			try { fis = new FileInputStream(keyStoreFile); } catch (FileNotFoundException fnfe) { fis = null; }
			try {
							
				// Must match the password of the last addTrustedCertificates save, or load fails
				// and keyStore becomes null.
				keyStore.load(fis, SecurityUtils.generatePassword("SERVER_PUBLIC_KEYS_2", 8).toCharArray());
				
			} catch (CertificateException ce) {

				AppLogger.error("MidavoPay", "KeyStore CertificateException while initializing TrustManagerFactory ", ce);
				// With keyStore null, the factory below falls back to the platform CA set and
				// addTrustedCertificates returns without adding anything.
				keyStore = null;
					
			} catch (IOException ioe) {

			   	AppLogger.error("MidavoPay", "KeyStore IOException while initializing TrustManagerFactory ", ioe);
			   	keyStore = null;
				    
			} finally {
				
				if (fis != null) {
				    
					try {
						fis.close();
					} catch (IOException e) {
						
						AppLogger.error("MidavoPay", "File close error", e);
					}
				}
			}
			    
			trustManagerFactory.init(keyStore);
			
				
			TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
			if (trustManagers != null) {
					
				for (TrustManager trustManager : trustManagers) {
					
					if (trustManager instanceof X509TrustManager) {
						
						appTrustManager= (X509TrustManager) trustManager;
						break;
					}
				}
			}
			
			// Get the defaukt trust manager for all those other servers that have valid public
			// certificates!
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			// A null key store selects the platform default CA set.
			tmf.init((KeyStore) null);
			 
			trustManagers = tmf.getTrustManagers();
			if (trustManagers != null) {
					
				for (TrustManager trustManager : trustManagers) {
					
					if (trustManager instanceof X509TrustManager) {
						
						defaultTrustManager = (X509TrustManager) trustManager;
						break;
					}
				}
			}
    				
		} catch (NoSuchAlgorithmException e) {
			
			AppLogger.error("MidavoPay", "Unable to get X509 Trust Manager ", e);
		} catch (KeyStoreException e) {
			
			AppLogger.error("MidavoPay", "Key Store exception while initializing TrustManagerFactory ", e);
		}
    	
		/**
		 * Add the server public key certificates 
		 */
		platformTrustManager = new PlatformTrustManager();
		
		// Kept in separate arrays because each is saved with its own password; the second save's
		// password is the one loading expects.
		X509Certificate[] intermediateCertificates = new X509Certificate[1];
		X509Certificate[] rootCertificates = new X509Certificate[1];
		
		try {

			final String APP_PR_SERVER_PUBLIC_KEY = "-----BEGIN CERTIFICATE-----\n"
					+ "MIIF2jCCA8KgAwIBAgIKYUEnNwAAAAAABDANBgkqhkiG9w0BAQUFADCBlDElMCMG\n"
					+ "CSqGSIb3DQEJARYWY2VydHN1cHBvcnRAYXByaXZhLmNvbTELMAkGA1UEBhMCVVMx\n"
					+ "CzAJBgNVBAgTAkFaMRMwEQYDVQQHEwpTY290dHNkYWxlMQ8wDQYDVQQKEwZBcHJp\n"
					+ "dmExEjAQBgNVBAsTCUNvcnBvcmF0ZTEXMBUGA1UEAxMOQXByaXZhIENBIFJvb3Qw\n"
					+ "HhcNMDcxMDMxMjIzMzEzWhcNMjMxMDMxMjI0MzEzWjCBkTElMCMGCSqGSIb3DQEJ\n"
					+ "ARYWY2VydHN1cHBvcnRAYXByaXZhLmNvbTELMAkGA1UEBhMCVVMxCzAJBgNVBAgT\n"
					+ "AkFaMRMwEQYDVQQHEwpTY290dHNkYWxlMQ8wDQYDVQQKEwZBcHJpdmExEjAQBgNV\n"
					+ "BAsTCUNvcnBvcmF0ZTEUMBIGA1UEAxMLQXByaXZhIENBMDMwgZ8wDQYJKoZIhvcN\n"
					+ "AQEBBQADgY0AMIGJAoGBANHrQ+gSqpi847UwiOMdFeC1bnS5YRA5zP6+kw4mu1BZ\n"
					+ "4zms2RQAa4LYU2D0QvK7xN07ZZFJHDTdCQv16Lv8YM38BYQ/n2rnErNqVSD4gR5N\n"
					+ "yamYH/OBdNMmBk756yeZii7+SSx+uhEPoq+RjCmZZ/XAlc9cbRTEEKjfQczhS2T3\n"
					+ "AgMBAAGjggGxMIIBrTAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBQDmE3qWslX\n"
					+ "OWLE1lfoZ1b6aSaOUjALBgNVHQ8EBAMCAcYwEAYJKwYBBAGCNxUBBAMCAQAwgdAG\n"
					+ "A1UdIwSByDCBxYAUZxH3SZBmFz3ISVkGf2hjpTgjSQ2hgZqkgZcwgZQxJTAjBgkq\n"
					+ "hkiG9w0BCQEWFmNlcnRzdXBwb3J0QGFwcml2YS5jb20xCzAJBgNVBAYTAlVTMQsw\n"
					+ "CQYDVQQIEwJBWjETMBEGA1UEBxMKU2NvdHRzZGFsZTEPMA0GA1UEChMGQXByaXZh\n"
					+ "MRIwEAYDVQQLEwlDb3Jwb3JhdGUxFzAVBgNVBAMTDkFwcml2YSBDQSBSb290ghBr\n"
					+ "K/7e1fTBqU8f34+0k3H7MD4GA1UdHwQ3MDUwM6AxoC+GLWh0dHA6Ly9jZXJ0c3J2\n"
					+ "LmFwcml2YS5jb20vY2EvQXByaXZhQ0FSb290LmNybDBJBggrBgEFBQcBAQQ9MDsw\n"
					+ "OQYIKwYBBQUHMAKGLWh0dHA6Ly9jZXJ0c3J2LmFwcml2YS5jb20vY2EvQXByaXZh\n"
					+ "Q0FSb290LmNydDANBgkqhkiG9w0BAQUFAAOCAgEAavwsyxgNuknz9MTxTg5t1pIl\n"
					+ "rlV8fEZVFse3tMLsYpxpgv93yiU68zsvy6r+VQ969PwPwXWJvR1sdofQRLZqaMhx\n"
					+ "zvOcKjMxCd9LVpS6kireXOz8EJUnH5vfoYBL6mIni/QWjMuAa7Hm3tMBcJ9kZJxN\n"
					+ "xWClOvW/tvj0ZY8CdocGtUDIyyGVG6aVYdwqLUPo/v7HR4N5PUCmXqvWREB2qsG1\n"
					+ "MAwxdU9CEMFoU1hSgtugllWe46ApBUgxb5B3NPtMPDJ/aAXC2aWVPl7z5NKMYli/\n"
					+ "xHYlw/FR0eXbC7r/zrh0AOLTT2U/vNeoUVFW9WFPuTxJWr3cqEaf40aoEOYLxFNV\n"
					+ "8oeYwMOHfrVnC8u/dpUTFiQTG5wgSc8KsM/Q5dasuYsXK57y22xCZ1ApcXK8+8MT\n"
					+ "OHo6uZQL8rd4lhj9sPqyzE04V6VlWlPoSmT7cDvcMn6zPKJJmvnEHjGwyaYZR6hF\n" + "Df1AAT6ot3WJiBS/C8L7z8Ok5rOdb+53UnEA5hBhJ8HV2o92FOUOHLslC4LYFvh4\n" + "RaM1B6T8a/UcYCMG/eT+pPzl4XaiJsTxllkfhHBtF3CjUBmD8+uYhPGDnoqEfJNG\n"
					+ "k3lPzvHxkzrJZETDL23XipMdxO53BOHUlkgibz+boGBDz89DFdttp4j1I7INDjtV\n" + "qpMRHL44G/216Za8pQA=\n" + "-----END CERTIFICATE-----";

			final String APP_RR_SERVER_PUBLIC_KEY = "-----BEGIN CERTIFICATE-----\n"
					+ "MIIGHjCCBQagAwIBAgIQLEjdkw31WY75PJlUemDtQzANBgkqhkiG9w0BAQUFADCB\n"
					+ "yjELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQL\n"
					+ "ExZWZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTowOAYDVQQLEzEoYykgMjAwNiBWZXJp\n"
					+ "U2lnbiwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MUUwQwYDVQQDEzxW\n"
					+ "ZXJpU2lnbiBDbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0\n"
					+ "aG9yaXR5IC0gRzUwHhcNMDYxMTA4MDAwMDAwWhcNMTYxMTA3MjM1OTU5WjCBvjEL\n"
					+ "MAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQLExZW\n"
					+ "ZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTswOQYDVQQLEzJUZXJtcyBvZiB1c2UgYXQg\n"
					+ "aHR0cHM6Ly93d3cudmVyaXNpZ24uY29tL3JwYSAoYykwNjE4MDYGA1UEAxMvVmVy\n"
					+ "aVNpZ24gQ2xhc3MgMyBFeHRlbmRlZCBWYWxpZGF0aW9uIFNTTCBTR0MgQ0EwggEi\n"
					+ "MA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC9Voi6iDRkZM/NyrDu5xlzxXLZ\n"
					+ "u0W8taj/g74cA9vtibcuEBolvFXKQaGfC88ZXnC5XjlLnjEcX4euKqqoK6IbOxAj\n"
					+ "XxOx3QiMThTag4HjtYzjaO0kZ85Wtqybc5ZE24qMs9bwcZOO23FUSutzWWqPcFEs\n"
					+ "A5+X0cwRerxiDZUqyRx1V+n1x+q6hDXLx4VafuRN4RGXfQ4gNEXb8aIJ6+s9nriW\n"
					+ "Q140SwglHkMaotm3igE0PcP45a9PjP/NZfAjTsWXs1zakByChQ0GDcEitnsopAPD\n"
					+ "TFPRWLxyvAg5/KB2qKjpS26IPeOzMSWMcylIDjJ5Bu09Q/T25On8fb6OCNUfAgMB\n"
					+ "AAGjggIIMIICBDAdBgNVHQ4EFgQUTkPIHXbvN1N6T/JYb5TzOOLVvd8wEgYDVR0T\n"
					+ "AQH/BAgwBgEB/wIBADA9BgNVHSAENjA0MDIGBFUdIAAwKjAoBggrBgEFBQcCARYc\n"
					+ "aHR0cHM6Ly93d3cudmVyaXNpZ24uY29tL2NwczA9BgNVHR8ENjA0MDKgMKAuhixo\n"
					+ "dHRwOi8vRVZTZWN1cmUtY3JsLnZlcmlzaWduLmNvbS9wY2EzLWc1LmNybDAOBgNV\n"
					+ "HQ8BAf8EBAMCAQYwEQYJYIZIAYb4QgEBBAQDAgEGMG0GCCsGAQUFBwEMBGEwX6Fd\n"
					+ "oFswWTBXMFUWCWltYWdlL2dpZjAhMB8wBwYFKw4DAhoEFI/l0xqGrI2Oa8PPgGrU\n"
					+ "SBgsexkuMCUWI2h0dHA6Ly9sb2dvLnZlcmlzaWduLmNvbS92c2xvZ28uZ2lmMCkG\n"
					+ "A1UdEQQiMCCkHjAcMRowGAYDVQQDExFDbGFzczNDQTIwNDgtMS00ODAfBgNVHSME\n"
					+ "GDAWgBR/02Wnwt3su/AwCfNDOfoCrzMxMzA9BggrBgEFBQcBAQQxMC8wLQYIKwYB\n"
					+ "BQUHMAGGIWh0dHA6Ly9FVlNlY3VyZS1vY3NwLnZlcmlzaWduLmNvbTA0BgNVHSUE\n"
					+ "LTArBglghkgBhvhCBAEGCmCGSAGG+EUBCAEGCCsGAQUFBwMBBggrBgEFBQcDAjAN\n"
					+ "BgkqhkiG9w0BAQUFAAOCAQEAJ3SmNOodneFT1hydDKdbTKln8vAytwEP+0IYON7k\n"
					+ "7knIE8kL7ATDQHEYcnZDAiNdq3vISBQayHsd/PYKnzah0glzcWaWdVE0v5kwUWed\n"
					+ "VLcmRaxzCCOGJplx9I7X6jmbBgkjv2LdqMS2faSJBz7zba5AWVB5lzc9Mnh9smNL\n"
					+ "+eoIaQ4T7ejPu6wFhsoiz4hiXTwiSdhj1SSmve9c48wgOyLq/ETGqOUf4YbNDE2P\n"
					+ "k1PZf+6hCKezMJZJcG6jbD3QY+8lZmPMqrcYF07qcHb2ukKmgDcJTp9miC5rM2bI\n"
					+ "wHGkQeta4/wULkuI/a5uW2XpJ+S/5LAjwbJ9W2Il1z4Q1A==\n" + "-----END CERTIFICATE-----";

			// Convert to certificates
			X509Certificate oldPublicCert = generateCertificate(APP_RR_SERVER_PUBLIC_KEY);
			X509Certificate newPublicCert = generateCertificate(APP_PR_SERVER_PUBLIC_KEY);
			intermediateCertificates[0] = oldPublicCert;
			rootCertificates[0] = newPublicCert;

			// Add to the app keystore and add to the trust manager -- must call addTrustedCertificates because it adds 
			// the certificates to the trust store
			addTrustedCertificates(intermediateCertificates, SecurityUtils.generatePassword("SERVER_PUBLIC_KEYS_1", 8));
			// Must stay last: its password is the one initTrustManagers loads the file with.
			addTrustedCertificates(rootCertificates, SecurityUtils.generatePassword("SERVER_PUBLIC_KEYS_2", 8));
			
		} catch (CertificateException ce) {
			
			// Both certificates are parsed before either is added, so a parse failure adds
			// neither.
			AppLogger.error("MidavoPay", "There was a problem adding the server public keys to the trust chain!", ce);
		}
    }
}
