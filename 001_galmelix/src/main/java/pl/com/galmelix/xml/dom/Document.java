/*
 * Document maps one XML element to a Java object that holds an optional URI attribute, a Claims
 * section and a Message header, and converts it in both directions. serialize writes the start
 * tag, the URI attribute, the section bytes and then the header bytes through a ByteWriter. parse
 * reads the same attribute and picks the section and header out of the element's children by local
 * name. Both directions branch on the shared static Message.xmlType, and the full layout is
 * written or read only when it is 0. Tag and attribute names are static strings built at class
 * load by toXorChars and decodeString.
 */
package pl.com.galmelix.xml.dom;

import java.net.URI;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.types.Claims;

public class Document extends Element {
    /**
     * Optional: when null, serialize leaves the attribute out, and parse leaves it null if the
     * attribute is absent.
     */
    private URI uri = null;

    public Claims getSection() {
		return this.section;
	}

	public void setSection(Claims value) {
		this.section = value;
	}

	public Message getHeader() {
		return this.header;
	}

	public void setHeader(Message value) {
		this.header = value;
	}

	public URI getUri() {
		return this.uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

    private Claims section = null;
    private Message header = null;

    /**
     * Built once at class load; serialize uses it for both the start and end tag, and parse puts
     * it in its error message.
     */
    public static String tagName = Document.decodeString(Document.toXorChars(""));
    /**
     * Index 0 is the URI attribute name and index 3 the section child's local name; indexes 2 and
     * 1 wrap tagName in the parse error message.
     */
    private static final String tagNames[] = new String[] {
    		Document.decodeString(Document.toXorChars("")), 
    		Document.decodeString(Document.toXorChars("")),
    		Document.decodeString(Document.toXorChars("")), 
    		Document.decodeString(Document.toXorChars(""))
    };

    /**
     * Both getSection() and getHeader() are dereferenced without a check, so both must be set
     * before calling; the section bytes go out before the header bytes.
     */
    public byte[] serialize(String encoding, String xmlVersion) {
        ByteWriter writer = new ByteWriter(encoding, xmlVersion);
        {
            writer.beginStartTag(tagName);

            if (Message.xmlType == 0) {
                if (uri != null)
                    writer.writeAttribute(tagNames[0], uri.toASCIIString());

                writer.endStartTag(namespaces);

                writer.write(getSection().serialize(encoding + "", xmlVersion));
                writer.write(getHeader().encode(encoding + "", xmlVersion));
                writer.writeEndTag(tagName);
            }
        }

        return writer.toByteArray();
    }

    /**
     * Any failure inside, such as a URISyntaxException from a bad URI, a NullPointerException when
     * node has no attribute map, or an error from a child parser, becomes one XmlException; the
     * caught exception is not attached.
     */
    public static Document parse(Node node) throws XmlException {
		try {
			Document document = new Document();
			document.init(node);
			NamedNodeMap attributes = node.getAttributes();
			Node item = attributes.getNamedItem(tagNames[0]);
			if (Message.xmlType == 0) {
				if (item != null) {
					document.setUri(new URI(item.getNodeValue()));
				}
				item = node;
			}
			NodeList list = item.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				String name = list.item(i).getLocalName();

				if (Message.xmlType == 0) {
					// getLocalName() returns null for text, comment and other non-element
					// children, so those are skipped before equals is called on the name.
					if (name == null) {
						continue;
					}
					name = list.item(i).getLocalName();
				}
				boolean matches = name.equals(tagNames[3]);
				if (Message.xmlType == 0) {
					if (matches) {
						document.setSection(Claims.parse(list.item(i)));
						continue;
					}
					// A child that is neither section nor header leaves matches false and is
					// ignored; a repeated child replaces the earlier parsed value.
					matches = list.item(i).getLocalName().equals(Message.tagName);
				}
				if (matches) {
					document.setHeader(Message.parse(list.item(i)));
				}
				if (Message.xmlType != 0) {
					break;
				}
			}

			return document;
		} catch (Exception e) {
			throw new XmlException(tagNames[2] + tagName + tagNames[1]);
		}
	}

    /**
     * Returns the string's characters: an input of exactly one character has it XORed with 0x20,
     * and longer inputs come back unchanged.
     */
    private static char [] toXorChars(String string)
    {
    	char [] chars = string.toCharArray();
    	
    	// only a single character is flipped here; an empty string never gets past the loop
    	if (chars.length < 2) {
    		while (chars.length == 0) {
    		}
    		chars[0] ^= ' ';
    	}
    	
    	return chars;
    }

    private static String decodeString(char[] chars)
    {
    	// every character is flipped with a key cycling through five values
    	int i = 0;
    	do {
    		int key;
    		switch (i % 5)
    		{
    			case 0:
    				key = 0x3A;
    				break;
    			case 1:
    				key = 0x42;
    				break;
    			case 2:
    				key = 0x37;
    				break;
    			case 3:
    				key = 0xC;
    				break;
    			default:
    				key = 0x20;
    				break;
    		}
    		
    		chars[i] ^= key;
    
    		++i;
    	} while (i < chars.length);

    	// Example: the character at index 7 has i % 5 = 2, so it is XORed with 0x37; intern()
    	// returns the pooled instance for equal text.
    	return new String(chars).intern();
    }
}
