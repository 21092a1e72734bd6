package pl.com.galmelix.xml.dom;

import java.net.URI;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.elements.Claims;

// Envelope element with an optional URI attribute, claims and a message
public class Envelope extends Element {
	
	public static String elementName = decodeString(toXorChars(""));
	
	private static final String[] tagNames = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),	
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))	
	};
	
	private Claims claims = null;
	private Message message = null;
	private URI uri = null;
	
	public Claims getClaims() {
		return claims;
	}

	public void setClaims(Claims claims) {
		this.claims = claims;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
	
	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public byte[] encode(String prefix, String encoding) {

		ByteWriter bos = new ByteWriter(prefix, encoding);

		bos.openTag(elementName);
		
		if(Message.state == 0) {
		
			if(uri != null) {
				bos.attribute(tagNames[2], uri.toASCIIString());
			}
			
			bos.finishTag(attributes);
			
			bos.write(claims.encode(prefix+"", encoding));
			bos.write(message.encode(prefix+"", encoding));
			
			bos.endElement(elementName);
			
		}
		
		return bos.toByteArray();
	
	}
	
	public static Envelope parse(Node node) throws XmlException {
		
		int mode = Message.state;
		
		try {
			
			Envelope result = new Envelope();
			result.readNode(node);
			
			NamedNodeMap attributes = node.getAttributes();
			
			Node childNode = attributes.getNamedItem(tagNames[2]);
			
			if(mode == 0) {
			
				if(childNode != null) {
					result.setUri(new URI(attributes.getNamedItem(tagNames[2]).getNodeValue()));
				}
				
				childNode = node;
				
			}
		
			NodeList nl = childNode.getChildNodes();
			
			int i = 0;
			
			do {
				
				if(i >= nl.getLength()) {
					return result;
				}
				
				String localName = nl.item(i).getLocalName();
				
				child: {
					
					if(mode == 0) {
						
						// nodes without a local name are skipped
						if(localName == null && mode == 0) {
							break child;
						}
						
						localName = nl.item(i).getLocalName();
					}
					
					boolean check = localName.equals(tagNames[1]);
					
					if(mode == 0) {
						
						if(check) {
							
							result.setClaims(Claims.parse(nl.item(i)));
							
							if(mode == 0) {
								break child;
							}
						}
						
						check = nl.item(i).getLocalName().equals(Message.elementName);
					}
					
					if(check) {
						result.setMessage(Message.parse(nl.item(i)));
					}
				}
				
				i++;
				
			} while(mode == 0);
			
			return result;
		
		} catch(Exception ex) {
			
			throw new XmlException(tagNames[0]+elementName+tagNames[3]);
			
		}
	
	}	
	
	// XOR every character with a repeating five-value key
	private static String decodeString(char[] ca) {
		
		int i = 0;
		
		do {
			
			int key = 0;
			
			int cycle = i % 5;
			
			if(cycle == 0) {
				
				key = 97;
			
			} else if(cycle == 1) {
				
				key = 100;
			
			} else if(cycle == 2) {
				
				key = 82;
			
			} else if(cycle == 3) {
				
				key = 31;
					
			} else {
				
				key = 50;
			}
			
			ca[i] = (char) (ca[i] ^ key);
			
			i++;
			
		} while(i < ca.length);
		
		return new String(ca).intern();
		
	}
	
	// strings shorter than two characters get their first character XORed once more
	private static char[] toXorChars(String clear) {

		char[] ca = clear.toCharArray();
		
		int length;
		
		do {
			
			length = ca.length;
			
			if(length >= 2) {
				return ca;
			}
			
		} while(length == 0);
		
		ca[0] ^= 0x32;
		
		return ca;
	
	}	
	
}
