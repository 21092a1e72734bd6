/*
 * Page maps one XML element built from five children, Token header, Footer, Metadata, an optional
 * Bundle and Body, and converts it in both directions. serialize writes them in that fixed order
 * through a ByteWriter. parse walks the children once and assigns each to a field according to
 * which of the five names it matches. Both methods read the shared static Message.xmlType, and
 * serialize also flips the shared static Element.parity when that value is not 0. Site.parse
 * creates Page objects through parse and Site.serialize writes them back through serialize.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.types.Body;
import pl.com.galmelix.xml.types.Footer;
import pl.com.galmelix.xml.types.Metadata;

public class Page extends Element {

	public pl.com.galmelix.xml.types.Footer getFooter() {
		return this.footer;
	}

	public void setFooter(pl.com.galmelix.xml.types.Footer value) {
		this.footer = value;
	}

	private Token header = null;
    private pl.com.galmelix.xml.types.Footer footer = null;
    private Metadata metadata = null;
    /**
     * Holds a Bundle child and has nothing to do with the node's DOM attributes, which parse never
     * reads for a Page.
     */
    private Bundle attributes = null;
    private Body body = null;

    public Token getHeader() {
		return this.header;
	}

	public void setHeader(Token value) {
		this.header = value;
	}

	public Metadata getMetadata() {
		return this.metadata;
	}

	public void setMetadata(Metadata value) {
		this.metadata = value;
	}

	public Body getBody() {
		return this.body;
	}

	public void setBody(Body value) {
		this.body = value;
	}

	/**
	 * Used as the element name by serialize, and matched by Site.parse to decide which children
	 * become pages.
	 */
	public static String tagName = Page.decodeString(Page.toXorChars(""));
    /**
     * Indexes 4, 0, 3 and 5 name the header, footer and metadata and body children; 2 and 1 wrap
     * tagName in the parse error message.
     */
    private static final String tagNames[] = new String[] { Page.decodeString(Page.toXorChars("")), Page.decodeString(Page.toXorChars("")), Page.decodeString(Page.toXorChars("")), Page.decodeString(Page.toXorChars("")), Page.decodeString(Page.toXorChars("")), Page.decodeString(Page.toXorChars(""))};

    public byte[] serialize(String encoding, String xmlVersion) {
        ByteWriter writer = new ByteWriter(encoding, xmlVersion);
        {
            // header, footer and metadata are dereferenced without a check, so all three must be
            // set; body must also be set when Message.xmlType is 0.
            writer.writeStartTag(tagName, namespaces);

            writer.write(getHeader().encode(encoding + "", xmlVersion));
            writer.write(getFooter().serialize(encoding + "", xmlVersion));
            writer.write(getMetadata().serialize(encoding + "", xmlVersion));

            if (Message.xmlType == 0) {
                // The Bundle is the only optional part; it sits between metadata and body and is
                // encoded, not serialized.
                if (getAttributes() != null) { writer.write(getAttributes().encode(encoding + "", xmlVersion)); }

                writer.write(getBody().serialize(encoding + "", xmlVersion));
                writer.writeEndTag(tagName);
            }
        }

        byte[] bytes = writer.toByteArray();
        // When Message.xmlType is not 0, each call flips the shared static Element.parity, so two
        // such calls leave it as it was.
        if (Message.xmlType != 0) {
            Element.parity = !Element.parity;
        }
        return bytes;
    }

    /**
     * Children are checked in turn against the header, footer, metadata, Bundle.listElement and
     * body names; the first match stores the parsed value and moves on to the next child.
     */
    public static Page parse(Node node) throws XmlException {
		try {
			Page page = new Page();
			page.init(node);
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				String name = list.item(i).getLocalName();

				if (Message.xmlType == 0) {
					if (name == null) {
						continue;
					}
					name = list.item(i).getLocalName();
				}
				boolean matches = name.equals(tagNames[4]);
				if (Message.xmlType == 0) {
					if (matches) {
						page.setHeader(Token.parse(list.item(i)));
						continue;
					}
					matches = list.item(i).getLocalName().equals(tagNames[0]);
				}
				if (Message.xmlType == 0) {
					if (matches) {
						page.setFooter(pl.com.galmelix.xml.types.Footer.parse(list.item(i)));
						continue;
					}
					matches = list.item(i).getLocalName().equals(tagNames[3]);
				}
				if (Message.xmlType == 0) {
					if (matches) {
						page.setMetadata(Metadata.parse(list.item(i)));
						continue;
					}
					// The Bundle element name comes from the public static Bundle.listElement
					// instead of from tagNames.
					matches = list.item(i).getLocalName().equals(Bundle.listElement);
				}
				if (Message.xmlType == 0) {
					if (matches) {
						page.setAttributes(Bundle.parse(list.item(i)));
						continue;
					}
					matches = list.item(i).getLocalName().equals(tagNames[5]);
				}
				// A child matching none of the five names leaves matches false and is dropped;
				// repeated children overwrite earlier values.
				if (matches) {
					page.setBody(Body.parse(list.item(i)));
				}
				if (Message.xmlType != 0) {
					break;
				}
			}

			return page;
		} catch (Exception e) {
			// The caught exception, whether from a child parser or a null dereference, is replaced
			// by one XmlException without a cause.
			throw new XmlException(tagNames[2] + tagName + tagNames[1]);
		}
	}

    /**
     * @return the attributes
     */
    public Bundle getAttributes() {
        return attributes;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(Bundle attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the characters unchanged unless the input is one character long, in which case that
     * character is XORed with '~'.
     */
    private static char [] toXorChars(String string)
    {
    	char [] chars = string.toCharArray();
    	
    	// only a single character is flipped here; an empty string never gets past the loop
    	if (chars.length < 2) {
    		while (chars.length == 0) {
    		}
    		chars[0] ^= '~';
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
    				key = 0x7D;
    				break;
    			case 1:
    				key = 0x3C;
    				break;
    			case 2:
    				key = 0x2C;
    				break;
    			case 3:
    				key = 0x2;
    				break;
    			default:
    				key = 0x7E;
    				break;
    		}
    		
    		chars[i] ^= key;
    
    		++i;
    	} while (i < chars.length);

    	// Example: index 3 has i % 5 = 3 and is XORed with 0x2, and index 4 uses the default 0x7E.
    	return new String(chars).intern();
    }
}
