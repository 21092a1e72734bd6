package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.elements.Digest;
import pl.com.galmelix.xml.elements.Extras;
import pl.com.galmelix.xml.elements.Ledger;
import pl.com.galmelix.xml.elements.Notes;
import pl.com.galmelix.xml.elements.Stamp;
import pl.com.galmelix.xml.elements.Trailer;

public class Message extends Element {

	public static String elementName = decodeString(toXorChars(""));
	
	private static final String[] tagNames = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),	
		decodeString(toXorChars("")),	
		decodeString(toXorChars("")),	
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))	
	};	


	private Stamp stamp = null;
	private Ledger ledger = null;
	private Digest digest = null;
	private Extras extras = null;
	private Trailer trailer = null;
	private Notes notes = null;
	public static int state = 0;
	
	public Extras getExtras() {
		return extras;
	}

	public void setExtras(Extras extras) {
		this.extras = extras;
	}

	public Ledger getLedger() {
		return ledger;
	}

	public void setLedger(Ledger ledger) {
		this.ledger = ledger;
	}
	
	public Digest getDigest() {
		return digest;
	}

	public void setDigest(Digest digest) {
		this.digest = digest;
	}
	
	public Stamp getStamp() {
		return stamp;
	}

	public void setStamp(Stamp stamp) {
		this.stamp = stamp;
	}

	public Trailer getTrailer() {
		return trailer;
	}

	public void setTrailer(Trailer trailer) {
		this.trailer = trailer;
	}
	
	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

	public byte[] encode(String prefix, String encoding) {
		
		int mode = state;
		
		ByteWriter bos = new ByteWriter(prefix,encoding);
		
		bos.startElement(elementName, attributes);
		
		bos.write(stamp.encode(prefix+"", encoding));
		bos.write(ledger.encode(prefix+"", encoding));
		bos.write(digest.encode(prefix+"", encoding));
		
		if(mode==0) {
		
			if(trailer != null) {
				bos.write(trailer.encode(prefix, encoding));
			}
			
		}
		
		if(mode==0) {
			
			if(notes != null) {
				bos.write(notes.encode(prefix, encoding));
			}
			
		}
		
		if(extras != null) {
			bos.write(extras.encode(prefix+"", encoding));
		}
		
		bos.endElement(elementName);
		
		byte [] clear = bos.toByteArray();
		
		if(Element.debugMode) {
			state=mode+1;
		}
		
		return clear;
		
	}
	
	public static Message parse(Node node) throws XmlException {
		
		int mode = state;
		
		try {
			
			Message result = new Message();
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
					
					boolean check = localName.equals(tagNames[1]);
					
					if(mode == 0) {
						
						if(check) {
							
							result.setStamp(Stamp.parse(nl.item(i)));
							
							if(mode == 0) {
								break child;
							}
						}
						
						check = nl.item(i).getLocalName().equals(tagNames[4]);
					}
					
					if(mode == 0) {
						
						if(check) {
							
							result.setLedger(Ledger.parse(nl.item(i)));
							
							if(mode == 0) {
								break child;
							}
						}
						
						check = nl.item(i).getLocalName().equals(tagNames[5]);
					}
					
					if(mode == 0) {
						
						if(check) {
							
							result.setDigest(Digest.parse(nl.item(i)));
							
							if(mode == 0) {
								break child;
							}
						}
						
						check = nl.item(i).getLocalName().equals(tagNames[0]);
					}
					
					if(mode == 0) {
						
						if(check) {
							
							result.setTrailer(Trailer.parse(nl.item(i)));
							
							if(mode == 0) {
								break child;
							}
						}
						
						check = nl.item(i).getLocalName().equals(tagNames[7]);
					}
					
					if(mode == 0) {
						
						if(check) {
							
							result.setNotes(Notes.parse(nl.item(i)));
							
							if(mode == 0) {
								break child;
							}
						}
						
						check = nl.item(i).getLocalName().equals(tagNames[3]);
					}
					
					if(check) {
						result.setExtras(Extras.parse(nl.item(i)));
					}
				}
				
				i++;
				
			} while(mode == 0);
			
			return result;
			
		} catch(Exception ex) {
			
			throw new XmlException(tagNames[2] + elementName + tagNames[6]);
			
		}
	
	}
	
	// XOR every character with a repeating five-value key
	private static String decodeString(char[] ca) {
		
		int i = 0;
		
		do {
			
			int key = 0;
			
			int cycle = i % 5;
			
			if(cycle == 0) {
				
				key = 29;
			
			} else if(cycle == 1) {
				
				key = 37;
			
			} else if(cycle == 2) {
				
				key = 42;
			
			} else if(cycle == 3) {
				
				key = 91;
					
			} else {
				
				key = 103;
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
		
		ca[0] ^= 0x67;
		
		return ca;
	
	}	
	
}
