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
	private ServiceDocument document = null;
	private static boolean enabled = true;
	private static String serviceUrl = decodeString(decodeChars(""));
	private static ArrayList<String> blockedIssuers = new ArrayList<String>();
	private static String defaultKey = decodeString(decodeChars(""));
	static ExpiringCache certCache = new ExpiringCache(100, 2 * 60 * 1000);
	static ExpiringCache documentCache = new ExpiringCache(100, 2 * 60 * 1000);
	private Proxy proxy = null;
	private static PublicProvider provider = new PublicProvider();
	private static CertificateFinder instance = null;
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
	
	public static CertificateFinder getInstance(Proxy proxyP) throws Exception {			
		if (instance == null) {						
			instance = new CertificateFinder(proxyP);
		}
		instance.setProxy(proxyP);
		return instance;
	}
	
	private CertificateFinder(Proxy proxyP) {
		this.proxy = proxyP;		
	}
	
	private void setProxy(Proxy proxyP){
		this.proxy = proxyP;
	}
	
	public String findByEmail(String email) {
        // returns the location of the module whose value matches the given string
        ArrayList<ModuleEntry> modules = document.getMetadata().getModules();
        for (int i1=0; i1<modules.size(); i1++) {
        	ModuleEntry module = (ModuleEntry)modules.get(i1);
        	String name = "";
        	String value = "";
        	ArrayList<Property> properties = module.getProperties();
        	for (int j1=0; j1<properties.size(); j1++) {
        		Property key = (Property)properties.get(j1);
        		if (key.getName()!=null) {
        			name = key.getName().getText();
        		}
        		else {
        			TextValue val;
        			if ((val=key.getValue())!=null) {
        				value = val.getText();
        			}
        		}
        	}
        	if (name.indexOf(encodedStrings[7])>0 && value.equalsIgnoreCase(email)) {
        		return module.getLocation();
        	}
        }
        return null;
    }
	
	public CertificateInfo lookupCertificate(String mail,
		org.mozilla.jss.d.a.a certificate, Date timestamp) {
		
		ServiceDocument searchResult1 = null;
		if (enabled) {				
			String issuer;
		    try {
		    	issuer = certificate.d().d().j();
		    	if (blockedIssuers.contains(issuer.toLowerCase())) {
		    		Logger.log(encodedStrings[1] + issuer + encodedStrings[0]);
		    		return null;
		    	}
		    	
		    	if (document == null) {
		    		URI serviceURI1 = new URI(serviceUrl);
		    		byte[] data1 = DataReader.readData(serviceURI1, proxy);
		    		XMLDecoder decoder1 = new XMLDecoder();		
		    		Node node1 = decoder1.decode(data1).getFirstChild();
		    		document = ServiceDocument.parse(node1);
		    	}
		    }
		    catch (InvalidBERException e1) {
		    	Logger.log(encodedStrings[3]);
		    	Logger.log(e1.getMessage());
		    	return null;
		    }
		    catch (Exception e1) {
		    	Logger.log(encodedStrings[4]);
		    	Logger.log(e1.getMessage());
		    	return null;
		    }
		
		    try {
		        String searchResult = findByEmail(issuer);
			    //pobieranie danych z adresu
			    if (documentCache.get(searchResult)==null) {
			    	URI uri1 = new URI(searchResult);
			    	byte[] data1 = DataReader.readData(uri1, proxy);
			    	XMLDecoder decoder1 = new XMLDecoder();			    
			    	Node node1 = decoder1.decode(data1).getFirstChild();
			    	while (node1.getNodeType() != Node.ELEMENT_NODE) {
			    		node1 = node1.getNextSibling();
			    	}
			    
			    	searchResult1 = ServiceDocument.parse(node1);
			    	documentCache.put(searchResult, searchResult1);		    	
			    }
			    else {
			    	searchResult1 = (ServiceDocument)documentCache.get(searchResult);
			    }
			    	
				return createInfo(searchResult1, certificate, timestamp, mail);
		    }
		    catch (Exception e2) {
		    	return null;
		    }
		}
		Logger.log(encodedStrings[2]);
		return null;
	}
	
	private CertificateInfo createInfo(ServiceDocument document1,
		org.mozilla.jss.d.a.a certificate, Date timestamp, String mail) {
		
		CertificateInfo info = new CertificateInfo();
		String timeExec = timestamp.toGMTString();
		info.setCheckTime(timeExec);
		
		try {
			fillMetadata(info, document1, mail);		
			populateCertificate(info, document1, certificate, timestamp, mail);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
		return info;		
	}
	
	private void populateCertificate(CertificateInfo info,
			ServiceDocument document1, org.mozilla.jss.d.a.a certificate, Date timestamp,
			String mail) throws Exception {
			
			j issuerName = certificate.d().d(); 
			ArrayList<Provider> services = document1.getServiceList().getServices();
			int a = -1;
			int b = -1;
			int c = -1;
			boolean cas = false;
			String found = null;
			
			for (int i=0; i<services.size(); i++) {
				Provider service = services.get(i);
				// check if UC is valid at given timestamp
				ArrayList<Authority> cas1 = service.getAuthorities().getList();
				for (int j=0; j<cas1.size(); j++) {
					Authority ca = cas1.get(j);
					if (parseDate(ca.getCurrent().getStatusDate().getValue()).before(timestamp)) {
		            	org.mozilla.jss.d.a.a found1 = decodeCertificate(ca.getCurrent().getIdentity().getCertificate());
						if (found1 != null &&
							found1.d().g().d().equalsIgnoreCase(issuerName.d())) {
		            		if (!CertificateChecker.check(certificate, found1)) {
			            		a = i;
			            		b = j;
			            		cas = true;
			            		found = found1.d().g().d();
			            		break;
		            		}
		            		System.out.println(encodedStrings[5]);
		            	}
					}
					else {
		            	// check if maybe some outdated version
		            	// if so, take the newest one
		            	ArrayList<AuthorityHistoryEntry> cas2 = ca.getHistory().getEntries();
		            	Date max = null;
		            	for (int k=0; k<cas2.size(); k++) {
		            		AuthorityHistoryEntry modca = cas2.get(k);
		            		Date date = parseDate(modca.getStatusDate().getValue());
		            		if (date.before(timestamp)) {
			            		if (max == null || date.after(max)) {
			            			max = date;
			            			org.mozilla.jss.d.a.a found1 = decodeCertificate(modca.getIdentity().getCertificate());
			            			if (found1 != null &&
			            				found1.d().g().d().equalsIgnoreCase(issuerName.d())) {
			            				a = i;
					            		b = j;
					            		cas = false;
					            		c = k;
					            		found = found1.d().g().d();
			            			}				            			
			            		}
		            		}
		            	}	            		
					}
				}
			}
			
			// populate fields
			if (a != -1 && b != -1) {
			
				Provider service = services.get(a);
				Authority ca = service.getAuthorities().getList().get(b);
				
				// uc section
				info.setProviderName(service.getInformation().getNames().getValues().get(mail));				
				FieldsElement providerFields = service.getInformation().getAddress().getPostalAddresses().get(mail);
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
				info.setProviderElectronicAddress(service.getInformation().getAddress().getElectronicAddress().getValues().get(0));
				info.setProviderInformationUri(service.getInformation().getInformationUri().getValues().get(mail));
				
				// ca section
				info.setCurrentService(cas);
				if (cas) {
					fillFromCert(info, ca.getCurrent(), mail, found);
				}
				else if (c != -1) {
					fillFromCert(info, ca.getHistory().getEntries().get(c), mail, found);
				}
			}
	}
	
	private void fillFromCert(CertificateInfo info, AuthorityInfo ca, String mail, String found) throws Exception {
		info.setServiceType(ca.getType().getValue());
		info.setServiceName(ca.getNames().getValues().get(mail));
		info.setCertificate(ca.getIdentity().getCertificate().getBase64());
		info.setIssuerName(found);
		info.setServiceStatus(ca.getStatus().getValue());
		info.setStatusDate(ca.getStatusDate().getValue());
		if (ca.getDefinitionUris() != null && ca.getDefinitionUris().getValues().size() > 0) {
			info.setDefinitionUri(((UriEntry)ca.getDefinitionUris().getValues().get(0)).getUri());
		}

		ArrayList<LocationEntry> locations = null;
		if (ca.getLocations() == null || (locations = ca.getLocations().getEntries()).size() <= 0) {
			return;
		}
		
		locations = ca.getLocations().getEntries();				
		// the location elements are parsed, the result is not stored
		for (int j=0; j<locations.size(); j++) {
			LocationEntry location1 = locations.get(j);
			NodeList nodes = location1.getElement().getChildNodes();
			for (int k=0; k<nodes.getLength(); k++) {
				String localName = nodes.item(k).getLocalName();
				if (localName != null) {
					Node node = nodes.item(k);
					localName = node.getLocalName();
					if (localName.equals(encodedStrings[6])) {
						node = nodes.item(k);
						ServiceLocation.parse(node);
					}
				}
			}
		}		
	}

	
	private void fillMetadata(CertificateInfo info, ServiceDocument document1, String langName) {
		Metadata metadata = document1.getMetadata();
		
		info.setVersion(metadata.getVersion());
		info.setSequenceNumber(metadata.getSequenceNumber().getValue());
		
		if (metadata.getOperatorName().getValues().get(langName) != null) {
			info.setOperatorName(metadata.getOperatorName().getValues().get(langName));
			info.setLanguage(langName);
		}
		else {
			info.setOperatorName(metadata.getOperatorName().getValues().get(defaultKey));
			info.setLanguage(defaultKey);
			langName = defaultKey;
		}
		
		if (metadata.getOperatorAddress().getPostalAddresses().size() > 0) {
			FieldsElement operatorFields = metadata.getOperatorAddress().getPostalAddresses().get(langName);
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
		
		if (metadata.getSchemeName().getValues().get(langName) != null) {
			info.setSchemeName(metadata.getSchemeName().getValues().get(langName));
		}
		if (metadata.getInformationUri().getValues().get(langName) != null) {
			info.setInformationUri(metadata.getInformationUri().getValues().get(langName));
		}
		
		info.setStatusApproach(metadata.getStatusApproach().getValue());
		if (metadata.getCommunityRules() != null && metadata.getCommunityRules().get(langName) != null) {
			info.setCommunityRules(metadata.getCommunityRules().get(langName));
		}
		info.setTerritory(metadata.getTerritory());
		info.setIssueDate(metadata.getIssueDate());
		
		if (metadata.getPolicies().size() > 0) {
			info.setPolicy(metadata.getPolicies().get(0));
		}
		
		if (metadata.getDistributionPoints().size() > 0) {
			info.setDistributionPoints(metadata.getDistributionPoints());
		}
	}
	
	private Date parseDate(String date) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(encodedStrings[9]);
		sdf.setTimeZone(TimeZone.getTimeZone(encodedStrings[8]));
		Date date1 = sdf.parse(date);
		return date1;
	}
	
	private org.mozilla.jss.d.a.a decodeCertificate(
		CertificateData certificate2) {
		
		org.mozilla.jss.d.a.a certificate = null;
		
		try {
			String data = certificate2.getBase64().trim().replace(" ", "");
			byte[] data1 = provider.b64ToBin(data);
			certificate = (org.mozilla.jss.d.a.a)CertificateUtils.decode(
					org.mozilla.jss.d.a.a.e(), data1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return certificate;
	}

	/* code obfuscation stuff go here */
	
	private static char[] decodeChars(String b){
		char[] a=b.toCharArray();
		if (a.length<2) {
			a[0]^=0x32;
		}
		return a;
	}
	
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
