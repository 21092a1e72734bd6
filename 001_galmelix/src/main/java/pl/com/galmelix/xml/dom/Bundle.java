package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.XmlException;

public class Bundle extends Element {
	
	public static String listElement = decodeString(toXorChars(""));
	
	private ArrayList envelopes = new ArrayList();
	private ArrayList sections = new ArrayList();
	
	private static final String[] tagNames = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),	
	};
	
	public Envelope[] getEnvelopes() {
		Envelope[] result = new Envelope[envelopes.size()];
		return (Envelope []) envelopes.toArray(result);
	}
	
	public void setEnvelopes(ArrayList envelopes) {
		this.envelopes = envelopes;
	}	

	public Document[] getSections() {
		Document[] result = new Document[sections.size()];
		return (Document []) sections.toArray(result);
	}	

	public void addSection(Document document) {
		this.sections.add(document);
	}	

	public void addEnvelope(Envelope envelope) {
		this.envelopes.add(envelope);
	}
	
	public byte[] encode(String prefix, String encoding) {
		
		int mode = Message.state;
		
		ByteWriter bos = new ByteWriter(prefix, encoding);
		
		int s = envelopes.size();
		
		if(mode==0) {
		
			if(s<=0) {
		
				s = sections.size();
				
				if(mode==0) {
				
					// nothing is written for an empty bundle
					if(s<=0) {
						
						return bos.toByteArray();
						
					}
				
					bos.startElement(listElement, attributes);
					
					s = 0;
					
				}
					
			} else {
				
				bos.startElement(listElement, attributes);
				
				s = 0;
				
			}
			
		}
		
		for(int i=s;i<getEnvelopes().length;i++) {
			
			bos.write(getEnvelopes()[i].encode(prefix+"", encoding));
			
			if(mode==0) {
				
				if(mode==0) {
					continue;
				}
			
			}
			
			return bos.toByteArray();
			
		}
	
		Document[] ds = getSections();
		
		for(int i=0;i<ds.length;i++) {
			
			Document document = ds[i];
			
			bos.write(document.encode(prefix+"", encoding));
			
			if(mode==0) {
			
				if(mode==0) {
					continue;
				}
			}
			
			return bos.toByteArray();
			
		}
		
		bos.endElement(listElement);
		
		return bos.toByteArray();
		
	}
	
	public static Bundle parse(Node node) throws XmlException {
		
		int mode = Message.state;
		
		try {
			
			Bundle result = new Bundle();
			result.readNode(node);
			
			NodeList nl = node.getChildNodes();
			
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
					
					boolean check = localName.equals(Envelope.elementName);
					
					if(mode == 0) {
						
						if(check) {
							
							Envelope envelope = Envelope.parse(nl.item(i));
							result.envelopes.add(envelope);
							
							if(mode == 0) {
								break child;
							}
						}
						
						check = nl.item(i).getLocalName().equals(Document.tagName);
					}
					
					if(check) {
						result.addSection(Document.parse(nl.item(i)));
					}
				}
				
				i++;
				
			} while(mode == 0);
			
			return result;
			
		} catch(Exception ex) {
			
			throw new XmlException(tagNames[1] + listElement + tagNames[0]);
			
		}
	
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
		
		ca[0] ^= 0x73;
		
		return ca;
	
	}
	
	// XOR every character with a repeating five-value key
	private static String decodeString(char[] ca) {
		
		int i = 0;
		
		do {
			
			int key = 0;
			
			int cycle = i % 5;
			
			if(cycle == 0) {
				
				key = 79;
			
			} else if(cycle == 1) {
				
				key = 74;
			
			} else if(cycle == 2) {
				
				key = 109;
			
			} else if(cycle == 3) {
				
				key = 120;
					
			} else {
				
				key = 115;
			}
			
			ca[i] = (char) (ca[i] ^ key);
			
			i++;
			
		} while(i < ca.length);
		
		return new String(ca).intern();
		
	}
	
}
