/*
 * Link maps one XML element carrying an optional text attribute, a required Title child and an
 * optional Extras summary child, and converts it in both directions. serialize writes the
 * attribute, then the title, then the summary when present, through a ByteWriter. parse reads the
 * attribute and assigns children by local name. Like the other element classes here, both methods
 * branch on the shared static Message.xmlType and follow the full layout only when it is 0. Names
 * come from static strings decoded at class load.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.types.Extras;
import pl.com.galmelix.xml.types.Title;

public class Link extends Element {
    /**
     * A plain attribute value, written under tagNames[0] only when it is non-null.
     */
    private String text = null;

	public Extras getSummary() {
		return this.summary;
	}

	public void setSummary(Extras summary) {
		this.summary = summary;
	}

	private Title title = null;
    private Extras summary = null;

    public String getText() {
		return this.text;
	}

	public void setText(String value) {
		this.text = value;
	}

	public Title getTitle() {
		return this.title;
	}

	public void setTitle(Title value) {
		this.title = value;
	}

	/**
	 * Used as the element name by serialize, and compared against child names by Site.parse when a
	 * site's links are read.
	 */
	public static String tagName = Link.decodeString(Link.toXorChars(""));
    /**
     * Index 0 is the text attribute, 1 the title child and 4 the summary child; 3 and 2 wrap
     * tagName in the parse error message.
     */
    private static final String tagNames[] = new String[] { Link.decodeString(Link.toXorChars("")), Link.decodeString(Link.toXorChars("")), Link.decodeString(Link.toXorChars("")), Link.decodeString(Link.toXorChars("")), Link.decodeString(Link.toXorChars("")) };

    /**
     * The title is dereferenced without a check, so it must be set; the summary is optional and is
     * written after the title only when non-null.
     */
    public byte[] serialize(String encoding, String xmlVersion) {
        ByteWriter writer = new ByteWriter(encoding, xmlVersion);
        {
            writer.beginStartTag(tagName);

            if (Message.xmlType == 0) {
                if (text != null)
                        writer.writeAttribute(tagNames[0], text);

                writer.endStartTag(namespaces);

                writer.write(getTitle().serialize(encoding + "", xmlVersion));
                if (Message.xmlType != 0)
                        return writer.toByteArray();
            }

            if (getSummary() != null)        
                writer.write(getSummary().serialize(encoding + "", xmlVersion));

            writer.writeEndTag(tagName);
        }

        return writer.toByteArray();
    }

    /**
     * Any exception, including a failure inside Title.parse or Extras.parse, is replaced by a
     * single XmlException built from tagNames[3], tagName and tagNames[2].
     */
    public static Link parse(Node node) throws XmlException {
		try {
			Link link = new Link();
			link.init(node);
			NamedNodeMap attributes = node.getAttributes();
			Node item = attributes.getNamedItem(tagNames[0]);
			if (Message.xmlType == 0) {
				if (item != null) {
					link.setText(item.getNodeValue());
				}
				item = node;
			}
			NodeList list = item.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				String name = list.item(i).getLocalName();

				if (Message.xmlType == 0) {
					// Non-element children have a null local name and are skipped here, so the
					// equals calls below never see null.
					if (name == null) {
						continue;
					}
					name = list.item(i).getLocalName();
				}
				boolean matches = name.equals(tagNames[1]);
				if (Message.xmlType == 0) {
					if (matches) {
						link.setTitle(Title.parse(list.item(i)));
						continue;
					}
					// A child matching neither name is ignored; a second title or summary child
					// overwrites the first.
					matches = list.item(i).getLocalName().equals(tagNames[4]);
				}
				if (matches) {
					link.setSummary(Extras.parse(list.item(i)));
				}
				if (Message.xmlType != 0) {
					break;
				}
			}

			return link;
		} catch (Exception e) {
			throw new XmlException(tagNames[3] + tagName + tagNames[2]);
		}
	}

    /**
     * Characters are returned as given, except that a one-character input has its character XORed
     * with 17.
     */
    private static char [] toXorChars(String string)
    {
    	char [] chars = string.toCharArray();
    	// only a single character is flipped here; an empty string never gets past the loop
    	if (chars.length < 2) {
    		while (chars.length == 0) {
    		}
    		chars[0] ^= 17;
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
    				key = 103;
    				break;
    			case 1:
    				key = 49;
    				break;
    			case 2:
    				key = 55;
    				break;
    			case 3:
    				key = 111;
    				break;
    			default:
    				key = 17;
    				break;
    		}
    		
    		chars[i] ^= key;
    
    		++i;
    	} while (i < chars.length);

    	// Each character is XORed with the key for i % 5; for example, index 5 wraps to case 0 and
    	// uses 103, and index 9 falls to the default 17.
    	return new String(chars).intern();
    }
}
