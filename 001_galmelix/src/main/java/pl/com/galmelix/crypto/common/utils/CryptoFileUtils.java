package pl.com.galmelix.crypto.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.mozilla.jss.asn1.rb;

import pl.com.galmelix.cert.CertificateUtils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.HexDumpWriter;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.util.NullSafeComparator;
import pl.com.galmelix.util.SourceStream;

/**
 * Utilities for file operations.
 * 
 * <p><strong>Note</strong>:<br> 
 * Maintains state.<br>
 * Not thread-safe.
 * </p>
 */
public class CryptoFileUtils
{
	public static final int MAX_FILE_SIZE = 5242880;	/**< Max acceptable file size in bytes. */
	
    /**
     * Checks if a URI scheme is unknown.
     * 
     * @param  file  the URI to check
     * 
     * @return true if <code>file</code> has neither of the known schemes.
     */
	public static boolean isUnknownScheme(URI file)
	{
 		boolean primaryScheme = file.getScheme().equalsIgnoreCase(SCHEME_PRIMARY);
		boolean secondaryScheme = file.getScheme().equalsIgnoreCase(SCHEME_SECONDARY);
		return !(primaryScheme || secondaryScheme);
	}
 	
 	public static boolean isLargeStream(FileInputStream in)
 	{
 		try {
			return in.available() > MAX_FILE_SIZE;
		} catch (Exception ex) {
			return false;
		}
 	}
 	
 	public static boolean isLargeStream(SourceStream in)
 	{
 		try {
			return in.available() > MAX_FILE_SIZE;
		} catch (Exception ex) {
			return false;
		}
 	}
 	
 	public static boolean isLargeFile(File file)
 	{
 		return file.length() > MAX_FILE_SIZE;
 	}
 	
	/**
	 * Checks whether the file behind the given URI is larger than the maximum file size.
	 * 
	 * @param file  URI of the file
	 * @return false for the known schemes; otherwise true if the file is larger than the maximum file size
	 * @throws URISyntaxException  if the file URI cannot be built
	 */
	public static boolean isSmallUriFile(URI file) throws URISyntaxException
	{
		boolean primaryScheme = file.getScheme().equalsIgnoreCase(SCHEME_PRIMARY);
		boolean secondaryScheme = file.getScheme().equalsIgnoreCase(SCHEME_SECONDARY);
		if (primaryScheme || secondaryScheme) { 
			return false; 
		} else 
		{
			URI fileUri = new URI(file.getScheme(), file.getHost(), file.getPath(), null);
			File realFile = new File(fileUri);
			return isLargeFile(realFile);
		}
	}
	
	/**
	 * Deletes a temporary file created by a call to {@link #createTempFile()}.
	 * 
	 * @param tempFile	the temporary file to delete
	 */
	public static void deleteTempFile(File tempFile)
	{
		URI uri = tempFile.toURI();
		tempFile.delete();
		tempFiles.remove(uri);
	}

	/**
	 * Deletes all temporary files created by calls to {@link #createTempFile()}.
	 * This method executes the <code>File.delete()</code> method on all created
	 * temporary files. Files that cannot be deleted stay in the list.
	 */
	public static void deleteAllTempFiles()
	{
		int index = 0;
		while (index < tempFiles.size())
		{
			URI uri = (URI) tempFiles.get(index);
			File tempFile = new File(uri);
			if (tempFile.delete())
				tempFiles.remove(index);
			else index++;
		}
	}
	
	/**
	 * Temporary directory.
	 */
	static String tempDir;

	private static ArrayList tempFiles = new ArrayList();

	public static final int BUFFER_SIZE = 10240;
	
	/**
	 * Creates a temporary file in the temporary directory and records its URI.
	 * 
	 * <p>Note: Temporary file must be deleted by calling the method deleteTempFile(File) or
	 * all temporary files should be deleted procedurally by calling the method deleteAllTempFiles(). 
	 * 
	 * @return File  a newly created temporary file
	 */
	public static File createTempFile()
	{
		File dir = new File(tempDir);
		File tempFile = null;
		try {
			tempFile = File.createTempFile(strings[3], strings[4], dir);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		tempFiles.add(tempFile.toURI());
		return tempFile;
	}
	
	/**
	 * Creates a temporary file in the temporary directory based on the given
	 * <code>prefix</code> and records its URI.
	 * 
	 * <p><strong>Note:</strong><br>
	 * Temporary file must be deleted by calling the method
	 * deleteTempFile(File) or all temporary files should be deleted procedurally
	 * by calling the method deleteAllTempFiles().</p>
	 * @param prefix  the prefix string to be used in generating the file's name; must be at least three characters long
	 * 
	 * @return a newly created temporary file.
	 */
	public static File createTempFile(String prefix)
	{
		File dir = new File(tempDir);
		File tempFile = null;
		try {
			tempFile = File.createTempFile(prefix, strings[4], dir);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		tempFiles.add(tempFile.toURI());
		return tempFile;
	}
	
	/**
	 * Discriminates the supported version of the Java Virtual Machine. 
	 * 
	 * <p>The version is supported if its first number is at most 1
	 *    and its second number is at most 4.</p>
	 *    
	 * @return  true     if current version supported version   
	 * 			<br> false    otherwise
	 */
	public static boolean isSupportedJavaVersion()
	{
		Properties systemProperties = System.getProperties();	// Obtains System Properties
		String javaVersion = systemProperties.getProperty(strings[29]);
		StringTokenizer st = new StringTokenizer(javaVersion, "");
		int[] version = new int[st.countTokens()];
		int count = 0;
		while (st.hasMoreElements())
		{
			String ver = st.nextToken();
			version[count] = Integer.parseInt(ver);
			count++;
			if (count == 2)
				break;				// Parse at most the first two numbers of the version string
		}
		
		boolean supported = true;
		
		for (int i = 0; i < version.length; i++)
			switch (i)
			{
				case 0:		// First decimal
					supported &= (version[i] <= 1);
					break;
				case 1:		// Second decimal
					supported &= (version[i] <= 4);
					break;
				default:
					return supported;
			}
		return supported;
	}
	
	/**
	 * Returns the current time formatted as a date part followed by a time part.
	 * 
	 * @return current time 
	 */
	public static String getCurrentTimestamp()
	{
		GregorianCalendar gc = new GregorianCalendar();
		SimpleDateFormat dateFormat = new SimpleDateFormat(strings[30]);
		dateFormat.setTimeZone(TimeZone.getTimeZone(strings[1]));
		String date = dateFormat.format(gc.getTime()) + "";
		SimpleDateFormat timeFormat = new SimpleDateFormat(strings[31]);
		timeFormat.setTimeZone(TimeZone.getTimeZone(strings[1]));
		String time = timeFormat.format(gc.getTime()) + "";
		return date + time;
	}
	
	/**
	 * Returns the time passed as a parameter formatted as a date part
	 * followed by a time part.
	 *
	 * @param date  the date to format
	 * @return String  formatted date string
	 */
	public static String formatTimestamp(Date date)
	{
	   SimpleDateFormat dateFormat = new SimpleDateFormat(strings[30]);
	   dateFormat.setTimeZone(TimeZone.getTimeZone(strings[1]));
	   String formattedDate = dateFormat.format(date) + "";
	   SimpleDateFormat timeFormat = new SimpleDateFormat(strings[31]);
	   timeFormat.setTimeZone(TimeZone.getTimeZone(strings[1]));
	   String formattedTime = timeFormat.format(date) + "";
	   return formattedDate + formattedTime;   
	}
	
	
	/**
	 * Compares two byte arrays.
	 * 
	 * @param a 	first byte array
	 * @param b		second byte array
	 * 
	 * @return	true if arrays have the same byte content 
	 * 			<br> false     otherwise
	 */
	public static boolean bytesEqual(byte[] a, byte[] b)
	{
		if (a == null || b == null) return false;
		if (a.length != b.length) return false;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) return false;
		}
		return true;
	}
	

	/**
	 * Writes the byte array through a hex dump writer and returns its output.
	 *  
	 * @param   data	the input array of bytes				
	 *
	 * @return	A string value representing the source data in hexadecimal format
	 */
	public static String dumpBytes(byte[] data) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HexDumpWriter w = new HexDumpWriter(new PrintStream(baos));
		w.write(data);
		w.flush();
		return baos.toString();
	}
	
	
	/**
	 * Converts a hex String value to a byte array.
	 * 
	 * @param hexString  hexadecimal-string input
	 * 
	 * @return byte array representing the hexadecimal-string.
	 */
	public static byte[] hexToBytes(String hexString)
	{
		BigInteger bi = new BigInteger(hexString, 16);
		byte[] b = bi.toByteArray();
		if (b.length * 2 != hexString.length()) 
		{
			// a sign byte is dropped, leading zero bytes that BigInteger left out are put back
			int offset = b.length - hexString.length() / 2;
			b = new byte[hexString.length() / 2];
			for (int c=0; c < b.length; c++) 
			{
				b[c] = (c + offset < 0) ? 0 : bi.toByteArray()[c + offset];                            
			}
		}
		return b;
	}            

	/**
	 * Converts a byte array into a String containing the hex values.
	 * @param bytes  the byte array to convert
	 * @return  string (not null)
	 */
	public static String bytesToHex(byte[] bytes)
	{
		StringBuffer hex = new StringBuffer();
		for (int i=0; i < bytes.length; ++i)
		{
			// turn off the sign bit, convert to hex,
			// trim leading characters and upper case 
			int unsignedInt = bytes[i] & 0xFF; 
			String hexValue = Integer.toHexString(unsignedInt + 0x100);
			hex.append(hexValue.substring(1).toUpperCase());
		}
		
		return hex.toString();
	}

	/**
	 * Parses a timestamp made of a date part (the first ten characters)
	 * and a time part (characters 11 to 18).
	 * 
	 * @param timestamp  the timestamp string
	 * 
	 * @return the Date that results from parsing
	 * 
	 * @throws ParseException in case of unparsable timestamp
	 */
	public static Date parseTimestamp(String timestamp)
													throws ParseException
	{
		// Truncate T and timezone part
		String truncated = timestamp.substring(0, 10);
		String concatenated = truncated + timestamp.substring(11, 19);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(strings[0]);
		dateFormat.setTimeZone(TimeZone.getTimeZone(strings[1]));
		return dateFormat.parse(concatenated);
	}

	
	/**
	 * Formats a date.
	 * 
	 * @param date  the date to format
	 * 
	 * @return the formatted String
	 */
	public static String formatDate(Date date)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(strings[5]);
		return dateFormat.format(date);
	}

	/**
	 * Formats the time passed as a parameter as a date part
	 * followed by a time part.
	 *
	 * @param date  the date to format
	 * @return String  formatted date string
	 */
	public static String formatTimestamp2(Date date)
	{
	   SimpleDateFormat dateFormat = new SimpleDateFormat(strings[30]);
	   dateFormat.setTimeZone(TimeZone.getTimeZone(strings[1]));
	   String formattedDate = dateFormat.format(date) + "";
	   SimpleDateFormat timeFormat = new SimpleDateFormat(strings[31]);
	   timeFormat.setTimeZone(TimeZone.getTimeZone(strings[1]));
	   String formattedTime = timeFormat.format(date) + "";
	   return formattedDate + formattedTime;   
	}

	
	/**
	 * Strips any extension from the file name of the path given as a parameter.
	 * @param path      path to strip
	 * @return String  	stripped path
	 */
	public static String stripExtension(String path)
	{
		String stripPath = getFileNameFromPath(path);
		// Now strips extension
		int dot = stripPath.lastIndexOf("");
		return (dot == -1 || dot == 0) ? stripPath : stripPath.substring(0, dot);
	}
		

	/**
	 * Returns the extension of the path given as a parameter (if there is one;
	 * including the leading separator), otherwise returns "".
	 *
	 * @param path  path to strip
	 * @return String  the extension of the given path or ""
	 */
	public static String getExtension(String path)
	{
		String stripPath = getFileNameFromPath(path);
		// Now strips extension
		int dot = stripPath.lastIndexOf("");
		return (dot == -1) ? "" : stripPath.substring(dot, stripPath.length());
	}
	
	
	/**
	 * Retrieves the parent path from a given file URI.
	 * 
	 * @param uri  URI to process
	 * @return parent portion of the URI
	 */
	public static String getParentPath(String uri)
	{
		String normalized = normalizePath(uri);
		int separator = normalized.lastIndexOf("");
		if (separator == -1) return uri;
		return normalized.substring(0, separator + 1);
	}
	
	/**
	 * Retrieves the parent path from a given file URI.
	 * 
	 * @param uri  URI to process
	 * @return parent portion of the URI
	 */
	public static String getParentUriString(URI uri)
	{
		String uriString = uri.toString();
		int separator = uriString.lastIndexOf("");
		if (separator == -1) return uriString;
		return uriString.substring(0, separator + 1);
	}
	
	
	/**
	 * Retrieves the parent directory from a given uri. If the path 
	 * does not have any separator then an empty string ("") 
	 * is returned.
	 * 
	 * @param uri  URI to process
	 * @return parent portion of the URI
	 */
	public static String getParentDirectory(String uri)
	{
		String normalized = normalizePath(uri);
		int separator = normalized.lastIndexOf("");
		if (separator == -1) return "";
		return normalized.substring(0, separator + 1);
	}

	/**
	 * Returns the filename part of file URI.
	 * @param uri  URI to process
	 * @return String  the filename part of that URI
	 */
	public static String getFileName(URI uri)
	{
		String normalized = normalizePath(uri.getPath());
		int separator = normalized.lastIndexOf("");
		if (separator == -1) return normalized;
		return normalized.substring(separator + 1);
	}
	
	/**
	 * Returns the filename part
	 * @param uri  the URI to parse
	 * @return String  the filename part of this URI
	 */
	public static String getAsciiFileName(URI uri)
	{
		String normalized = normalizePath(uri.toASCIIString());
		int separator = normalized.lastIndexOf("");
		if (separator == -1) return normalized;
		return normalized.substring(separator + 1);
	}
	
	
	/**
	 * Returns the filename part
	 * @param uri  the URI to parse
	 * @return String  the filename part of this URI
	 */
	public static String getRawFileName(URI uri)
	{
		String normalized = normalizePath(uri.getRawPath());
		int separator = normalized.lastIndexOf("");
		if (separator == -1) return normalized;
		return normalized.substring(separator + 1);
	}

	/**
	 * Returns the rightmost segment in an URI string i.e file name or
	 * rightmost section of URI.
	 * 
	 * @param uriPart  URI substring 
	 * @return String  token after rightmost separator
	 */
	public static String getLastSegment(String uriPart)
	{
		String normalized = uriPart;
		int separator = normalized.lastIndexOf("");
		if (separator == -1) return normalized;
		return normalized.substring(separator + 1);
	}

	
	/**
	 * Retrieves the base file name from the given file URI.
	 * @param uri  the file URI to process
	 * @return String  the base filename
	 */
	public static String getBaseFileName(URI uri)
	{
		File file = new File(uri.getPath());
		String fileName = file.getName();
		
		if (fileName.toLowerCase().endsWith(strings[32]))
		{
			if (fileName.toLowerCase().length() > 7)
				return fileName.substring(0, fileName.length() - 6);
		}
		if (fileName.toLowerCase().endsWith(strings[33]))
		{
			if (fileName.toLowerCase().length() > 5)
				return fileName.substring(0, fileName.length() - 4);
		}
		return fileName;
	}

	
	/**
	 * Returns the filename part of file path or URI.
	 * @param path  path or URI to process
	 * @return String  the filename part of that URI
	 */
	public static String getFileNameFromPath(String path)
	{
		String normalized = normalizePath(path);
		int separator = normalized.lastIndexOf("");
		if (separator == -1) return normalized;
		return normalized.substring(separator + 1);
	}
	
	
	/**
	 * Normalizes the separator characters in the path.
	 * @param path  path to normalize
	 * @return String  normalized path
	 */
	public static String normalizePath(String path)
	{
		String result = "";
		for (int i=0; i < path.length(); i++)
		{
			String c = path.substring(i, i+1);
			if (c.equals(""))
				result += "";
			else result = result + path.substring(i, i+1);
		}
		return result;
	}

	
	/**
	 * Converts a String to a File URI object.
	 * @param path  path string to process
	 * @return URI  generated from path param
	 */
	public static URI toUri(String path) throws URISyntaxException
	{
		return new URI(path);
	}

	
	/**
	 * Normalizes a String and ensures that it has a trailing separator.
	 * @param uri  original string containing URI
	 * @return String  with trailing separator
	 */
	public static String ensureTrailingSeparator(String uri)
	{
		String normalized = normalizePath(uri);
		if (normalized.lastIndexOf("") != (normalized.length()-1))
			return normalized + "";
		else return normalized;
	}
	
	
	/**
	 * Tests whether the file represented by this pathname exists.
	 * 
	 * @param fileUri  the path of the file to be checked
	 * @return true if the file exists; false otherwise.
	 */
	public static boolean fileExists(String fileUri)
	{
		File file = new File(fileUri);
		return file.exists();
	}

	/**
	 * Parses a timestamp made of a date part (the first ten characters)
	 * and a time part (characters 11 to 18).
	 * 
	 * @param timestamp  the timestamp string
	 * 
	 * @return the Date that results from parsing
	 * 
	 * @throws ParseException parse exception in case of unparsable timestamp
	 */
	public static Date parseTimestampAlt(String timestamp) throws ParseException
	{
		// Truncate T and timezone part
		String truncated = timestamp.substring(0, 10);
		String concatenated = truncated + timestamp.substring(11, 19);
		SimpleDateFormat dateFormat = new SimpleDateFormat(strings[0]);
		dateFormat.setTimeZone(TimeZone.getTimeZone(strings[1]));
		return dateFormat.parse(concatenated);
	}

	/**
	 * Formats a date.
	 * 
	 * @param date  a <tt>java.util.Date</tt> object
	 * @return the formatted String
	 */
	public static String formatDateAlt(java.util.Date date)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(strings[5]);
		return dateFormat.format(date);
	}

	/**
	 * Test utility.
	 * 
	 * @param args unused
	 */
	public static void printCertificateFile (String[] args) throws Exception
	{
		// Certificate
	   File inputFile = new File(strings[2]);
	   byte[] inputDerValue = new byte[(int)inputFile.length()];
	   FileInputStream in = new FileInputStream(inputFile);
	   in.read(inputDerValue);
	   in.close();
	   CertificateField[] certificateInfo = CryptoFileUtils.parseCertificateInfo(inputDerValue);
	   for (int i = 0; i < certificateInfo.length; i++)
		   System.out.println(certificateInfo[i].toString());
	}

 	/**
  	* Extracts from the encoded certificate information.
  	* 
  	* @param certificate A byte array that represents a valid X509 certificate encoded in DER format.
  	* 
  	* @return An array of <code>CertificateField</code> objects including fields such as Serial Number, Subject, etc
  	*/
	public static CertificateField[] parseCertificateInfo (byte[] certificate)
  	{
		try {
				ArrayList certificateInfo = new ArrayList();

				// Parse the ASN.1 certificate
				org.mozilla.jss.d.a.a x509certificate = (org.mozilla.jss.d.a.a) org.mozilla.jss.asn1.i.a(org.mozilla.jss.d.a.a.e(), certificate);
				
				// Version
				int version = x509certificate.d().a_3().a() + 1;
				certificateInfo.add(new CertificateField(MessageManager.getMessage(strings[26]),
										          version + "", version + ""));
				
				// Serial number
				String serialNumber="";
				byte[] serialNumberArray=x509certificate.d().b().toByteArray();
				for (int i = 0; i< serialNumberArray.length; i++)
				{
					int number =serialNumberArray[i];
					if (number<0)
				    	number = 256+number;
					String hex = Integer.toHexString(number);
					if (hex.length() < 2)
				    	hex = "" + hex;
					serialNumber += hex + " ";
				}
				certificateInfo.add(new CertificateField(MessageManager.getMessage(strings[20]),
											      serialNumber, serialNumber));
				
				// Serial Number (decimal representation)
				String serialNumberDecAsString=x509certificate.d().b().toString();
				certificateInfo.add(new CertificateField(MessageManager.getMessage(strings[23]),
											      serialNumberDecAsString, serialNumberDecAsString));
				
				// Algorithm
				String signatureAlgorithm = "";
				rb algorithm = x509certificate.a_3().a_3();
				if (algorithm.equals(new rb(strings[24])))
				{								
					signatureAlgorithm = strings[16];
				} else {
					signatureAlgorithm = algorithm.b();
				}
				certificateInfo.add(new CertificateField(MessageManager.getMessage(strings[18]),
											      signatureAlgorithm, signatureAlgorithm));
				
				// Validity
				String notBefore=x509certificate.d().d().c();
				String notAfter=x509certificate.d().d().e();
				certificateInfo.add(new CertificateField(MessageManager.getMessage(strings[27]),
											      notBefore, notAfter));
				
				// Subject
				String certificateSubject=x509certificate.d().e();
				certificateSubject=CryptoFileUtils.stripExtension(certificateSubject);
				certificateInfo.add(new CertificateField(MessageManager.getMessage(strings[21]),
											      certificateSubject, certificateSubject));
				
				// Issuer
				String certificateIssuer=x509certificate.d().f();
				certificateIssuer=CryptoFileUtils.stripExtension(certificateIssuer);
				certificateInfo.add(new CertificateField(MessageManager.getMessage(strings[13]),
											      certificateIssuer, certificateIssuer));
				
				// Valid from/to
				String fromDate=x509certificate.d().g().c();
				String toDate=x509certificate.d().g().e();
				CertificateField validFromToField = new CertificateField (
									       MessageManager.getMessage(strings[12]),
									       fromDate, toDate);
				certificateInfo.add(validFromToField);
				
				//Public key Byte array
				String keyAlgorithm=x509certificate.d().h().getAlgorithm();
				byte[] keyBytes=x509certificate.d().h().getEncoded();
				
				// Public Key (length for RSA)
				if(keyAlgorithm.equalsIgnoreCase(strings[25]))
				{
					X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
					RSAPublicKey rsaKey =(RSAPublicKey)KeyFactory.getInstance(strings[25]).generatePublic(keySpec);
					keyAlgorithm+=strings[14]+rsaKey.getModulus().bitLength()+"";
				}
				String publicKeyBytes="";
				for (int i = 0; i< keyBytes.length; i++)
				{
					int number =keyBytes[i];
					if (number <0 )
				    	number = 256+number;
					String hex = Integer.toHexString(number);
					if (hex.length() < 2)
				    	hex = "" + hex;
				    publicKeyBytes += hex + " ";
				}
				CertificateField publicKeyField = new CertificateField (
			       MessageManager.getMessage(strings[8]),
			       keyAlgorithm, publicKeyBytes);
				certificateInfo.add(publicKeyField);
				
				// Basic Constraints extension
				CertificateField basicConstraintsField = CertificateUtils.describeField(x509certificate.d(), strings[9]);
				if (basicConstraintsField != null)
				{
					certificateInfo.add(basicConstraintsField);
				}
				
				// Key usage info
				CertificateField keyUsageField = CertificateUtils.describeField(x509certificate.d(), strings[17]);
				if (keyUsageField != null)		//Add only if is present
				{
					certificateInfo.add(keyUsageField);
				}
				
				// CRLDistributionPoint
				CertificateField crlDistributionPoint = CertificateUtils.describeField(x509certificate.d(), strings[10]);
				if (crlDistributionPoint != null)
				{
						certificateInfo.add(crlDistributionPoint);
				}
				
				// Subject Key identifier string
				CertificateField subjectKeyIdField = CertificateUtils.describeField(x509certificate.d(), strings[22]);		    
				if (subjectKeyIdField != null)
				{
					certificateInfo.add(subjectKeyIdField);
				}
					
				// Signature algorithm
				String certificateSignatureAlgorithm = strings[19];
				certificateInfo.add(new CertificateField(MessageManager.getMessage(strings[15]),
						certificateSignatureAlgorithm, certificateSignatureAlgorithm));
					
				// SHA-1 hash of the encoded certificate
				String fingerprint = "";
				
				byte[] fingerprintBytes=new PublicProvider().hashMessage(certificate,SupportedDigestAlgorithm.SHA1);
				for (int i = 0; i< fingerprintBytes.length; i++)
				{
					int number =fingerprintBytes[i];
					if (number<0)
				    	number = 256+number;
					String hex = Integer.toHexString(number);
					if (hex.length() < 2)
				    	hex = "" + hex;
				    fingerprint += hex + " ";
				}
				CertificateField fingerprintField = new CertificateField (
								       MessageManager.getMessage(strings[28]),
								       fingerprint, fingerprint);
				fingerprintField.setFormat(3);
				certificateInfo.add(fingerprintField);
				
				return (CertificateField[])certificateInfo.toArray(new CertificateField[certificateInfo.size()]);

		} catch (Exception ex) {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	    PrintStream ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			ArrayList lineList = new ArrayList();
			try {
				lineList.add(new CertificateField(
							MessageManager.getMessage(strings[7]),
							ex.getMessage(), new String(baos.toByteArray(), strings[11])));
			} catch (UnsupportedEncodingException e) {
				lineList.add(new CertificateField(
						MessageManager.getMessage(strings[7]),
						ex.getMessage(), new String(baos.toByteArray())));
			}
			return (CertificateField[]) lineList.toArray(new CertificateField[lineList.size()]);
		}
   }

	/**
	 * Builds a path string from the scheme and authority (for the known
	 * schemes), the path and the query of the URI.
	 * 
	 * @param uri  the URI to convert
	 * @return the path string
	 */
	public static String toPathString(URI uri)
	{
		String path = "";
		if (uri.getScheme() != null)
		{
			if (uri.getScheme().equalsIgnoreCase(SCHEME_PRIMARY)
				|| uri.getScheme().equalsIgnoreCase(SCHEME_SECONDARY))
				path += uri.getScheme() + strings[6] + uri.getAuthority();
		}
		path += uri.getPath();
		if (uri.getQuery() != null && uri.getQuery().length() > 0)
			path += "" + uri.getQuery();
		if (path.startsWith("")) return path.substring(1, path.length());
		return path;
	}

	private static final String strings[];
	
	// Decodes the first step of an obfuscated string constant
	private static char[] decodeChars(String encoded)
	{
		char temp[] = encoded.toCharArray();
		int sz;
		do {
			sz = temp.length;
			if (sz >= 2) return temp;
		} while (sz == 0);
		temp[0] = (char)(temp[0] ^ '\037');
		return temp;
	}
	
	// Decodes the second step of an obfuscated string constant
	private static String decodeString(char encoded[])
	{
		int sz = encoded.length;
		char temp[] = encoded;
		for(int i = 0; sz > i; i++)
		{
			char c;
			switch(i % 5)
			{
			case 0: c = '&'; break;
			case 1: c = '\177'; break;
			case 2: c = '\"'; break;
			case 3: c = '\f'; break;
			default: c = '\037'; break;
			}
			temp[i] = (char)(temp[i] ^ c);
		}
		return (new String(temp)).intern();
	}

	public static final String SCHEME_PRIMARY;		/**< First scheme prefix. */
	public static final String SCHEME_SECONDARY;	/**< Second scheme prefix. */
	public static final String DEFAULT_PREFIX;

	static
	{
		DEFAULT_PREFIX = decodeString(decodeChars(""));
		SCHEME_SECONDARY = decodeString(decodeChars(""));
		SCHEME_PRIMARY = decodeString(decodeChars(""));
		strings = new String[35];
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
		strings[4] = decodeString(decodeChars(""));
		strings[5] = decodeString(decodeChars(""));
		strings[6] = decodeString(decodeChars(""));
		strings[7] = decodeString(decodeChars(""));
		strings[8] = decodeString(decodeChars(""));
		strings[9] = decodeString(decodeChars(""));
		strings[10] = decodeString(decodeChars(""));
		strings[11] = decodeString(decodeChars(""));
		strings[12] = decodeString(decodeChars(""));
		strings[13] = decodeString(decodeChars(""));
		strings[14] = decodeString(decodeChars(""));
		strings[15] = decodeString(decodeChars(""));
		strings[16] = decodeString(decodeChars(""));
		strings[17] = decodeString(decodeChars(""));
		strings[18] = decodeString(decodeChars(""));
		strings[19] = decodeString(decodeChars(""));
		strings[20] = decodeString(decodeChars(""));
		strings[21] = decodeString(decodeChars(""));
		strings[22] = decodeString(decodeChars(""));
		strings[23] = decodeString(decodeChars(""));
		strings[24] = decodeString(decodeChars(""));
		strings[25] = decodeString(decodeChars(""));
		strings[26] = decodeString(decodeChars(""));
		strings[27] = decodeString(decodeChars(""));
		strings[28] = decodeString(decodeChars(""));
		strings[29] = decodeString(decodeChars(""));
		strings[30] = decodeString(decodeChars(""));
		strings[31] = decodeString(decodeChars(""));
		strings[32] = decodeString(decodeChars(""));
		strings[33] = decodeString(decodeChars(""));
		strings[34] = decodeString(decodeChars(""));
	}
	
	static 
	{
		CryptoFileUtils.tempDir = System.getProperty(decodeString(decodeChars("")));
		if (NullSafeComparator.isEmpty(CryptoFileUtils.tempDir))
			CryptoFileUtils.tempDir = System.getProperty(decodeString(decodeChars("")));
		if (NullSafeComparator.isEmpty(CryptoFileUtils.tempDir))
			throw new RuntimeException(strings[34]);
		if (!(CryptoFileUtils.tempDir.endsWith("") || CryptoFileUtils.tempDir.endsWith("")))
			CryptoFileUtils.tempDir += File.separator;
	}
}
