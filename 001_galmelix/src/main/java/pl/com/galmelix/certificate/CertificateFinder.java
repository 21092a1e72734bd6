/*
 * Resolves trust-list data for a certificate issuer. lookupCertificate fetches a top-level service
 * document once, uses findByEmail to map the issuer string to the location of a second document,
 * loads that document (cached by location) and passes it to createInfo. createInfo fills a
 * CertificateInfo in two passes: fillMetadata copies scheme and operator data, and
 * populateCertificate finds the authority whose certificate matches the issuer at the given time,
 * using fillFromCert for the chosen current or history entry. getInstance returns one shared
 * instance and replaces its proxy on every call. The text constants come from an array that the
 * static block builds through decodeChars and decodeString.
 */
package pl.com.galmelix.certificate;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.d.c.j;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.cert.CertificateUtils;
import pl.com.galmelix.cache.ExpiringCache;
import pl.com.galmelix.crypto.common.utils.Logger;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.Proxy;
import pl.com.galmelix.validation.CertificateChecker;
import pl.com.galmelix.xml.XMLDecoder;
import pl.com.galmelix.xml.model.Authority;
import pl.com.galmelix.xml.model.AuthorityHistoryEntry;
import pl.com.galmelix.xml.model.AuthorityInfo;
import pl.com.galmelix.xml.model.FieldsElement;
import pl.com.galmelix.xml.model.LocationEntry;
import pl.com.galmelix.xml.model.Metadata;
import pl.com.galmelix.xml.model.ModuleEntry;
import pl.com.galmelix.xml.model.Property;
import pl.com.galmelix.xml.model.Provider;
import pl.com.galmelix.xml.model.ServiceDocument;
import pl.com.galmelix.xml.model.ServiceLocation;
import pl.com.galmelix.xml.model.TextValue;
import pl.com.galmelix.xml.model.UriEntry;
import pl.com.galmelix.xml.types.CertificateData;

/**
 * Looks up certificate authority information in a remote service list.
 */
public class CertificateFinder {
	/**
	 * The top-level service document. It is loaded by lookupCertificate and then kept for the life
	 * of the instance; findByEmail depends on it having been set there.
	 */
	private ServiceDocument document = null;
	/**
	 * When false, lookupCertificate only logs and returns null.
	 */
	private static boolean enabled = true;
	private static String serviceUrl = decodeString(decodeChars(""));
	/**
	 * A match here makes lookupCertificate return null before any network access.
	 */
	private static ArrayList<String> blockedIssuers = new ArrayList<String>();
	private static String defaultKey = decodeString(decodeChars(""));
	static ExpiringCache certCache = new ExpiringCache(100, 2 * 60 * 1000);
	/**
	 * Parsed location documents keyed by location string, so repeated lookups skip the download
	 * while an entry is held; the second argument evaluates to 120000.
	 */
	static ExpiringCache documentCache = new ExpiringCache(100, 2 * 60 * 1000);
	private Proxy proxy = null;
	private static PublicProvider provider = new PublicProvider();
	private static CertificateFinder instance = null;
	/**
	 * Indexed constants: log messages, the module-name marker, the location element name, and the
	 * date pattern and time zone. Every user depends on the index order.
	 */
	private static final String[] encodedStrings;
	static {
		encodedStrings = new String[] {
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")),
				decodeString(decodeChars("")) };
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * The instance is created only on the first call, but every call, including the first, sets
	 * the given proxy, which later downloads then use.
	 */
	public static CertificateFinder getInstance(Proxy proxy) throws Exception {			
		if (instance == null) {						
			instance = new CertificateFinder(proxy);
		}
		instance.setProxy(proxy);
		return instance;
	}
	
	private CertificateFinder(Proxy proxy) {
		this.proxy = proxy;		
	}
	
	private void setProxy(Proxy proxy){
		this.proxy = proxy;
	}
	
	/**
	 * Within each module it keeps the last non-null property name and the last value of a property
	 * that has no name. A module matches when that name contains the marker and the value equals
	 * the argument ignoring case. Returns the first match's location, or null.
	 */
	public String findByEmail(String email) {
        // returns the location of the module whose value matches the given string
        ArrayList<ModuleEntry> modules = document.getMetadata().getModules();
        for (int i=0; i<modules.size(); i++) {
        	ModuleEntry module = modules.get(i);
        	String name = "";
        	String value = "";
        	ArrayList<Property> properties = module.getProperties();
        	for (int j=0; j<properties.size(); j++) {
        		Property property = properties.get(j);
        		if (property.getName()!=null) {
        			name = property.getName().getText();
        		}
        		else {
        			TextValue val;
        			if ((val=property.getValue())!=null) {
        				value = val.getText();
        			}
        		}
        	}
        	// indexOf must be above zero, so a name that starts with the marker does not match;
        	// the marker must appear after the first character.
        	if (name.indexOf(encodedStrings[7])>0 && value.equalsIgnoreCase(email)) {
        		return module.getLocation();
        	}
        }
        return null;
    }
	
	/**
	 * Returns null when the finder is disabled, when the issuer is blocked, when reading or
	 * parsing fails, or when anything in the second phase throws. Only first-phase failures log
	 * the exception message.
	 */
	public CertificateInfo lookupCertificate(String language,
		org.mozilla.jss.d.a.a certificate, Date timestamp) {
		
		ServiceDocument serviceDocument = null;
		if (enabled) {				
			String issuer;
		    try {
		    	issuer = certificate.d().d().j();
		    	// The issuer is lower-cased before the check, so entries in blockedIssuers must be
		    	// lower case to match.
		    	if (blockedIssuers.contains(issuer.toLowerCase())) {
		    		Logger.log(encodedStrings[1] + issuer + encodedStrings[0]);
		    		return null;
		    	}
		    	
		    	// The download runs only while document is null, so a failed fetch or parse is
		    	// retried on the next call.
		    	if (document == null) {
		    		URI serviceUri = new URI(serviceUrl);
		    		byte[] data = DataReader.readData(serviceUri, proxy);
		    		XMLDecoder decoder = new XMLDecoder();		
		    		Node node = decoder.decode(data).getFirstChild();
		    		document = ServiceDocument.parse(node);
		    	}
		    }
		    catch (InvalidBERException e) {
		    	Logger.log(encodedStrings[3]);
		    	Logger.log(e.getMessage());
		    	return null;
		    }
		    catch (Exception e) {
		    	Logger.log(encodedStrings[4]);
		    	Logger.log(e.getMessage());
		    	return null;
		    }
		
		    try {
		        // If no module matches, location is null and the lookup ends in the catch below
		        // with a null result.
		        String location = findByEmail(issuer);
			    //pobieranie danych z adresu
			    if (documentCache.get(location)==null) {
			    	URI uri = new URI(location);
			    	byte[] data = DataReader.readData(uri, proxy);
			    	XMLDecoder decoder = new XMLDecoder();			    
			    	Node node = decoder.decode(data).getFirstChild();
			    	// Skips leading non-element nodes such as whitespace text or comments, so that
			    	// parse receives the root element.
			    	while (node.getNodeType() != Node.ELEMENT_NODE) {
			    		node = node.getNextSibling();
			    	}
			    
			    	serviceDocument = ServiceDocument.parse(node);
			    	documentCache.put(location, serviceDocument);		    	
			    }
			    else {
			    	serviceDocument = (ServiceDocument)documentCache.get(location);
			    }
			    	
				return createInfo(serviceDocument, certificate, timestamp, language);
		    }
		    catch (Exception e) {
		    	return null;
		    }
		}
		Logger.log(encodedStrings[2]);
		return null;
	}
	
	/**
	 * Sets the check time first, then fills metadata and certificate data. Any exception is
	 * printed and the partly filled info is still returned, so callers may get an object with only
	 * some fields set.
	 */
	private CertificateInfo createInfo(ServiceDocument serviceDocument,
		org.mozilla.jss.d.a.a certificate, Date timestamp, String language) {
		
		CertificateInfo info = new CertificateInfo();
		info.setCheckTime(timestamp.toGMTString());
		
		try {
			fillMetadata(info, serviceDocument, language);		
			populateCertificate(info, serviceDocument, certificate, timestamp, language);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
		return info;		
	}
	
	/**
	 * Searches every service and authority for an issuer match at timestamp. An authority whose
	 * current status date is before timestamp is tested on its current certificate; otherwise its
	 * history is searched. The indices of the match are kept and used after the loops to copy
	 * provider and authority data.
	 */
	private void populateCertificate(CertificateInfo info,
			ServiceDocument serviceDocument, org.mozilla.jss.d.a.a certificate, Date timestamp,
			String language) throws Exception {
			
			j issuerName = certificate.d().d(); 
			ArrayList<Provider> services = serviceDocument.getServiceList().getServices();
			int serviceIndex = -1;
			int authorityIndex = -1;
			int historyIndex = -1;
			boolean currentService = false;
			String caName = null;
			
			for (int i=0; i<services.size(); i++) {
				Provider service = services.get(i);
				// check if UC is valid at given timestamp
				ArrayList<Authority> authorities = service.getAuthorities().getList();
				for (int j=0; j<authorities.size(); j++) {
					Authority ca = authorities.get(j);
					if (parseDate(ca.getCurrent().getStatusDate().getValue()).before(timestamp)) {
		            	org.mozilla.jss.d.a.a caCertificate = decodeCertificate(ca.getCurrent().getIdentity().getCertificate());
						if (caCertificate != null &&
							caCertificate.d().g().d().equalsIgnoreCase(issuerName.d())) {
		            		// The authority is chosen only when CertificateChecker.check returns
		            		// false; if it returns true, the message is printed and the search
		            		// continues. The break leaves only the authority loop, so later
		            		// services are still scanned and a later match overwrites the indices.
		            		if (!CertificateChecker.check(certificate, caCertificate)) {
			            		serviceIndex = i;
			            		authorityIndex = j;
			            		currentService = true;
			            		caName = caCertificate.d().g().d();
			            		break;
		            		}
		            		System.out.println(encodedStrings[5]);
		            	}
					}
					else {
		            	// check if maybe some outdated version
		            	// if so, take the newest one
		            	ArrayList<AuthorityHistoryEntry> history = ca.getHistory().getEntries();
		            	// latest tracks the newest history date before timestamp regardless of
		            	// issuer, so an entry is tried only if it is newer than every earlier
		            	// qualifying entry. For example, dates listed as 2, 5, 3 (all before
		            	// timestamp) make only the first two candidates.
		            	Date latest = null;
		            	for (int k=0; k<history.size(); k++) {
		            		AuthorityHistoryEntry historyEntry = history.get(k);
		            		Date date = parseDate(historyEntry.getStatusDate().getValue());
		            		if (date.before(timestamp)) {
			            		if (latest == null || date.after(latest)) {
			            			latest = date;
			            			org.mozilla.jss.d.a.a caCertificate = decodeCertificate(historyEntry.getIdentity().getCertificate());
			            			// Certificates match when the two name strings are equal
			            			// ignoring case; the last qualifying match in the loop wins.
			            			if (caCertificate != null &&
			            				caCertificate.d().g().d().equalsIgnoreCase(issuerName.d())) {
			            				serviceIndex = i;
					            		authorityIndex = j;
					            		currentService = false;
					            		historyIndex = k;
					            		caName = caCertificate.d().g().d();
			            			}				            			
			            		}
		            		}
		            	}	            		
					}
				}
			}
			
			// populate fields
			if (serviceIndex != -1 && authorityIndex != -1) {
			
				Provider service = services.get(serviceIndex);
				Authority ca = service.getAuthorities().getList().get(authorityIndex);
				
				// uc section
				info.setProviderName(service.getInformation().getNames().getValues().get(language));				
				FieldsElement providerFields = service.getInformation().getAddress().getPostalAddresses().get(language);
				if (providerFields != null) {
					info.setProviderFields(new CertificateFields(providerFields.getName()
							, providerFields.getType()
							, providerFields.getValue()
							, providerFields.getFormat()
							, providerFields.getDescription()));
				}
				else {
					info.setProviderFields(new CertificateFields());
				}
				// Only the first electronic address is used; an empty list throws, and createInfo
				// catches the exception with the provider section partly filled.
				info.setProviderElectronicAddress(service.getInformation().getAddress().getElectronicAddress().getValues().get(0));
				info.setProviderInformationUri(service.getInformation().getInformationUri().getValues().get(language));
				
				// ca section
				info.setCurrentService(currentService);
				// currentService selects the current entry; otherwise the history entry is used
				// only if a history index was set.
				if (currentService) {
					fillFromCert(info, ca.getCurrent(), language, caName);
				}
				else if (historyIndex != -1) {
					fillFromCert(info, ca.getHistory().getEntries().get(historyIndex), language, caName);
				}
			}
	}
	
	/**
	 * Copies type, language-specific name, base64 certificate, status and status date from the
	 * chosen entry. caName comes from the decoded certificate rather than the entry, and only the
	 * first definition URI is kept.
	 */
	private void fillFromCert(CertificateInfo info, AuthorityInfo ca, String language, String caName) throws Exception {
		info.setServiceType(ca.getType().getValue());
		info.setServiceName(ca.getNames().getValues().get(language));
		info.setCertificate(ca.getIdentity().getCertificate().getBase64());
		info.setIssuerName(caName);
		info.setServiceStatus(ca.getStatus().getValue());
		info.setStatusDate(ca.getStatusDate().getValue());
		if (ca.getDefinitionUris() != null && ca.getDefinitionUris().getValues().size() > 0) {
			info.setDefinitionUri(((UriEntry)ca.getDefinitionUris().getValues().get(0)).getUri());
		}

		ArrayList<LocationEntry> locations = null;
		// A null or empty location list ends the method; the assignment inside the condition runs
		// only when getLocations is non-null.
		if (ca.getLocations() == null || (locations = ca.getLocations().getEntries()).size() <= 0) {
			return;
		}
		
		// the location elements are parsed, the result is not stored
		for (int j=0; j<locations.size(); j++) {
			LocationEntry location = locations.get(j);
			NodeList nodes = location.getElement().getChildNodes();
			for (int k=0; k<nodes.getLength(); k++) {
				String localName = nodes.item(k).getLocalName();
				if (localName != null) {
					// Only child nodes whose local name equals the location constant are parsed;
					// nodes with a null local name, such as text, are skipped.
					if (localName.equals(encodedStrings[6])) {
						ServiceLocation.parse(nodes.item(k));
					}
				}
			}
		}		
	}

	
	/**
	 * Falls back to defaultKey when no operator name exists for the requested language, and
	 * reassigns language so that the address, scheme name, information URI and community rules
	 * below use the same key that setLanguage recorded.
	 */
	private void fillMetadata(CertificateInfo info, ServiceDocument serviceDocument, String language) {
		Metadata metadata = serviceDocument.getMetadata();
		
		info.setVersion(metadata.getVersion());
		info.setSequenceNumber(metadata.getSequenceNumber().getValue());
		
		if (metadata.getOperatorName().getValues().get(language) != null) {
			info.setOperatorName(metadata.getOperatorName().getValues().get(language));
			info.setLanguage(language);
		}
		else {
			info.setOperatorName(metadata.getOperatorName().getValues().get(defaultKey));
			info.setLanguage(defaultKey);
			language = defaultKey;
		}
		
		// The postal address is looked up only when some address exists. A missing language entry
		// gives empty fields, and no entries at all leave the operator fields unset.
		if (metadata.getOperatorAddress().getPostalAddresses().size() > 0) {
			FieldsElement operatorFields = metadata.getOperatorAddress().getPostalAddresses().get(language);
			if (operatorFields != null) {
				info.setOperatorFields(new CertificateFields(operatorFields.getName()
						, operatorFields.getType()
						, operatorFields.getValue()
						, operatorFields.getFormat()
						, operatorFields.getDescription()));
			}
			else {
				info.setOperatorFields(new CertificateFields());
			}
			
		}
		
		if (metadata.getOperatorAddress().getElectronicAddress().getValues().size() > 0) {
			info.setOperatorElectronicAddress(metadata.getOperatorAddress().getElectronicAddress().getValues().get(0));
		}		
		
		if (metadata.getSchemeName().getValues().get(language) != null) {
			info.setSchemeName(metadata.getSchemeName().getValues().get(language));
		}
		if (metadata.getInformationUri().getValues().get(language) != null) {
			info.setInformationUri(metadata.getInformationUri().getValues().get(language));
		}
		
		info.setStatusApproach(metadata.getStatusApproach().getValue());
		if (metadata.getCommunityRules() != null && metadata.getCommunityRules().get(language) != null) {
			info.setCommunityRules(metadata.getCommunityRules().get(language));
		}
		info.setTerritory(metadata.getTerritory());
		info.setIssueDate(metadata.getIssueDate());
		
		// Only the first policy is stored, while the whole list of distribution points is passed
		// on.
		if (metadata.getPolicies().size() > 0) {
			info.setPolicy(metadata.getPolicies().get(0));
		}
		
		if (metadata.getDistributionPoints().size() > 0) {
			info.setDistributionPoints(metadata.getDistributionPoints());
		}
	}
	
	private Date parseDate(String date) throws Exception {
		// A new formatter is created on each call, set to the constant zone, because
		// SimpleDateFormat instances are not thread-safe. A parse failure throws and aborts
		// populateCertificate.
		SimpleDateFormat dateFormat = new SimpleDateFormat(encodedStrings[9]);
		dateFormat.setTimeZone(TimeZone.getTimeZone(encodedStrings[8]));
		return dateFormat.parse(date);
	}
	
	private org.mozilla.jss.d.a.a decodeCertificate(
		CertificateData certificateData) {
		
		org.mozilla.jss.d.a.a certificate = null;
		
		try {
			// trim removes outer whitespace and replace removes inner spaces before base64
			// decoding.
			String data = certificateData.getBase64().trim().replace(" ", "");
			byte[] certBytes = provider.b64ToBin(data);
			certificate = (org.mozilla.jss.d.a.a)CertificateUtils.decode(
					org.mozilla.jss.d.a.a.e(), certBytes);
		}
		catch (Exception e) {
			// A decoding failure returns null, which the callers treat as no match.
			e.printStackTrace();
		}
		
		return certificate;
	}

	/* code obfuscation stuff go here */
	
	private static char[] decodeChars(String b){
		char[] a=b.toCharArray();
		// Single-character input is XORed with 0x32 before decodeString; longer input is passed on
		// unchanged.
		if (a.length<2) {
			a[0]^=0x32;
		}
		return a;
	}
	
	/**
	 * XORs each character in place with a key chosen by position modulo 5 (keys 2, 49, 75, 125,
	 * 50). For example, index 7 gives 7 % 5 = 2, so key 75. The result is interned, so equal
	 * constants share one String.
	 */
	private static String decodeString(char[] b){
		char[] a=b;
		for(int c=0;c<a.length;c++){
			switch (c%5) {
			case 0:
				a[c]^=2;
				break;
			case 1:
				a[c]^=49;
				break;
			case 2:
				a[c]^=75;
				break;
			case 3:
				a[c]^=125;
				break;
			default:
				a[c]^=50;
				break;
			}
		}
		return (new String(a)).intern();
	}
}
