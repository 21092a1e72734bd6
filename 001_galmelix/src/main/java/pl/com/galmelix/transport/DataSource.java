/*
 * Wraps input that is either an in-memory byte array or a URI, and offers one set of operations
 * over both: streaming, Base64 encoding, hashing, XML canonicalization and size. A URI whose
 * scheme matches one of two network constants is read through DataReader with the optional proxy.
 * Any other URI, or one with no scheme, is opened as a local file from its path. A non-empty URI
 * fragment selects one XML node for hashing and canonicalization. The two forms are exclusive, and
 * many methods branch on hasUri first.
 */
package pl.com.galmelix.transport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pl.com.galmelix.crypto.common.utils.CryptoFileUtils;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SignatureTypeDetector;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.cert.CertificateUtils;
import pl.com.galmelix.xml.XmlNodeUtils;
import pl.xml.security.core.api.exceptions.XmlSecurityException;

public class DataSource {

	private URI uri = null;
	private byte[] data = null;

	private boolean remote = false;
	private HttpURLConnection connection = null;

	private Proxy proxy = null;
	private String normalizedUri = null;

	/**
	 * Index 2 is the local-file scheme checked in setUri, indices 0 and 1 are the network schemes,
	 * and index 3 is the fragment that marks a PKCS7 candidate.
	 */
	private static final String[] strings = {/*0*/ xorDecode(""), /*1*/ xorDecode(""), /*2*/ xorDecode(""), /*3*/ xorDecode("")};

	// Odkodowanie zamaskowanych stałych tekstowych (XOR z kluczem cyklicznym)
	private static String xorDecode(String encoded){
		// The key repeats every five characters, so position 7 uses 7 % 5 = 2 and key 67; applying
		// the function twice returns the input.
		char[] chars = encoded.toCharArray();
		for( int i = 0; i < chars.length; i++ ){
			int key;
			switch( i % 5 ){
				case 0:
					key = 4;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 63;
					break;
				default:
					key = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public boolean isRemote(){
		return remote;
	}


	/**
	 *
	 * @return true if the local file is larger than 5 MB
	 */
	//Sprawdza tylko pliki lokalne
	public boolean isLargeFile(){
		try {
			// A byte-array or network source yields a null stream and so counts as not large;
			// available() stands in for the file size, and any exception also gives false.
			FileInputStream fis = openFileStream();


			if(fis == null )return false;
			int size;
			try {
				size = fis.available();
			} finally {
				fis.close();
			}

			if( size > CryptoFileUtils.MAX_FILE_SIZE ){

				return true;
			}

		} catch (Exception e) {
		}


		return false;
	}

	public boolean hasUri(){
		return uri != null;
	}

	private void setUri(URI uri){
		this.uri = uri;

		// The uri must not be null, since getScheme is called on it; every scheme other than the
		// local one marks the source remote.
		if( uri.getScheme() == null || uri.getScheme().equalsIgnoreCase(strings[2])){
			remote = false;
		} else {
			remote = true;
		}

		normalizedUri = CryptoFileUtils.getFileName(uri);
	}

	public DataSource(URI uri){
		setUri(uri);
	}

	public DataSource(URI uri, Proxy proxy){
		this.proxy = proxy;
		setUri(uri);
	}

	/**
	 * Leaves uri null, so hasUri is false and every operation uses this array.
	 */
	public DataSource(byte[] data){
		this.data = data;
	}

	public InputStream openStream() throws FileNotFoundException, TransportException{
		// Byte-array sources get null, so callers check hasUri before calling this.
		if( !hasUri() )	return null;

		if( this.uri.getScheme() != null ){
			if( this.uri.getScheme().equalsIgnoreCase(strings[1]) || this.uri.getScheme().equalsIgnoreCase(strings[0]) ){
				remote = true;

				try {
					return DataReader.openConnection(uri, proxy).getInputStream();
				} catch (IOException e) {
					// Only the message survives, rethrown with code 1999.
					throw new TransportException(e.getMessage(), 1999);
				}
				
			}else{
				// Only the path is used, so a fragment or query is ignored when opening a file.
				return new BufferedInputStream(new FileInputStream(this.uri.getPath()));
			}
		}else return new BufferedInputStream(new FileInputStream(this.uri.getPath()));
	}
	

	public FileInputStream openFileStream() throws FileNotFoundException, TransportException{
		
		if( !hasUri() )	return null;

		if( this.uri.getScheme() != null ){
			if( this.uri.getScheme().equalsIgnoreCase(strings[1]) || this.uri.getScheme().equalsIgnoreCase(strings[0]) ){
				// Network URIs give null instead of a stream.
				return null;
			}else{
				return new FileInputStream(this.uri.getPath());
			}
		}else return new FileInputStream(this.uri.getPath());
	}

	public byte[] getData(){
		// Returns null whenever a URI is set, even after readAllData has cached remote content in
		// data.
		if( hasUri() )	return null;
		else return data;
	}

	public byte[] toBase64Bytes() throws ProviderException, IOException, TransportException {
		PublicProvider pp = new PublicProvider();

		if( !hasUri() ) return pp.binToB64Bytes(data);
		else{
			InputStream inputStream = openStream();
			byte[] b64Bytes =  pp.binToB64Bytes(inputStream);
			inputStream.close();

			return b64Bytes;
		}
	}

	public String saveBase64ToFile(File file) throws ProviderException, IOException, TransportException{
		PublicProvider pp = new PublicProvider();
		pl.com.galmelix.xml.XmlBase64Reference xmlBase64 =  new pl.com.galmelix.xml.XmlBase64Reference(1 ,file);

		InputStream inputStream = null;

		if( !hasUri() ) inputStream = new ByteArrayInputStream(data);
		else inputStream = openStream();

		// Opening the output truncates any existing file before the Base64 text is written into
		// it.
		FileOutputStream fos = new FileOutputStream(file);

		pp.binToB64Bytes(inputStream, fos);

		inputStream.close();
		fos.close();

		return xmlBase64.toString();
	}

	public int getSize() throws IOException, TransportException{
		if( hasUri() ){
			InputStream inStream = openStream();
			// available() counts only what can be read without blocking, so the stream is read to its end
			int size = 0;
			byte[] buffer = new byte[CryptoFileUtils.BUFFER_SIZE];
			for( int read = inStream.read(buffer); read != -1; read = inStream.read(buffer) )
				size += read;
			inStream.close();

			return size;
		}
		else return data.length;
	}

	public byte[] computeHash(SupportedDigestAlgorithm digest) throws TransportException, ProviderException, IOException,
			NoSuchFieldException, ParserConfigurationException, SAXException, NoSuchAlgorithmException, XmlSecurityException  {
		PublicProvider pp = new PublicProvider();

		if( !hasUri() ) return pp.hashMessage(data, digest);
		else{
			// A non-empty fragment is looked up in the whole XML document and only that node is
			// hashed; an empty or absent fragment hashes the streamed bytes as they are.
			if( uri.getFragment() != null && uri.getFragment().length() != 0 ){
				byte[] xml = DataReader.readData(openStream());
				Node xmlNode = XmlNodeUtils.findNode( uri.getFragment(), xml);
				return XmlNodeUtils.hashNode( xmlNode, digest);

			}else{
				InputStream inputStream = openStream();

				byte[] hashed =  pp.hashMessage(inputStream, digest);
				inputStream.close();

				return hashed;
			}
		}
	}

	public byte[] extractContent() throws TransportException, ProviderException, IOException,
				NoSuchFieldException, ParserConfigurationException, SAXException, NoSuchAlgorithmException, XmlSecurityException {

		// Unlike computeHash, the content is always canonicalized: the whole document, unless a
		// non-empty fragment selects one node.
		if( !hasUri() ) return XmlNodeUtils.canonicalize(data);
		else{

			InputStream inputStream = openStream();
			byte[] xml = DataReader.readData(inputStream);
			inputStream.close();

			String frag = uri.getFragment();

			if( frag == null){
				return XmlNodeUtils.canonicalize(xml);
			}
			
			else if( uri.getFragment().length() != 0 ){

				Node xmlNode = XmlNodeUtils.findNode( uri.getFragment(), xml);
				return XmlNodeUtils.canonicalizeNode( xmlNode);

			}else{
				return XmlNodeUtils.canonicalize(xml);
			}
		}
	}

	public String computeHashBase64(SupportedDigestAlgorithm digest) throws ProviderException, IOException, TransportException,
			NoSuchAlgorithmException, NoSuchFieldException, ParserConfigurationException, SAXException, XmlSecurityException {
		PublicProvider pp = new PublicProvider();
		// Same hash as computeHash, fragment handling included, returned as Base64 text.
		return pp.binToB64(computeHash(digest));

	}

	@Override
	protected void finalize() throws Throwable{
		super.finalize();

		// Clears the field after disconnecting, so a second call does nothing.
		if( connection == null )
			return;

		connection.disconnect();
		connection = null;
	}

	public String getNormalizedUri() {
		return normalizedUri;
	}

	public URI getUri(){
		return this.uri;
	}
	
	public Proxy getProxy(){
		return proxy;
	}

	public File getFile(){

		try{
			// For a byte-array source uri is null, so getPath throws and the catch returns null.
			if( remote )
				return null;

			return new File(uri.getPath());

		}catch( Exception e ){
			return null;
		}
	}

	public byte[] readAllData() throws IOException, TransportException, ProviderException{
		// Byte-array sources return their own array; remote reads are cached in data so later
		// calls skip the network, while local files are reread on each call.
		if( data != null )
			return data;

		InputStream is = openStream();
		byte[] allData = DataReader.readData(is);
		is.close();

		if( remote )
			data = allData;

		return allData;
	}

	public boolean isPkcs7Signature() throws Exception{

		// Only URI sources whose fragment matches the index 3 constant, ignoring case, have their
		// full content read and their signature type detected.
		if( !hasUri() )
			return false;

		if( uri.getFragment() == null )
			return false;

		if( !uri.getFragment().equalsIgnoreCase(strings[3]) )
			return false;

		SignatureType sigType = SignatureTypeDetector.detect(readAllData());

		if( sigType.equals(SignatureType.PKCS7) )
			return true;
		else if( sigType.equals(SignatureType.PKCS7) )
			return true;

		else return false;
	}

	public byte[] decode() throws Exception{
		// Goes through readAllData, so a remote source already read by isPkcs7Signature is not
		// fetched again.
		return CertificateUtils.extractContent( readAllData() );
	}

}
