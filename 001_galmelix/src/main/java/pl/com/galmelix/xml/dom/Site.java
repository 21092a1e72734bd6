/*
 * Site is the root element, holding a list of Link objects and a list of Page objects, and
 * converts it in both directions. serialize first writes raw output from NullSafeComparator.build,
 * then the start tag, every link, every page and the end tag. parse walks the children and appends
 * each one whose name matches Page.tagName or Link.tagName to the matching list. Both methods read
 * the shared static Message.xmlType and write or read all entries only when it is 0. The lists are
 * raw ArrayLists that the typed array getters cast on the way out.
 */
package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.util.NullSafeComparator;
import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.XmlException;

public class Site extends Element {
    /**
     * Raw list meant for Link objects; getLinkArray throws ArrayStoreException if any entry is of
     * another type.
     */
    private ArrayList links = new ArrayList();
    private ArrayList pages = new ArrayList();

    /**
     * Returns the live list, so a caller's additions show up in later serialize calls.
     */
    public ArrayList getPages() {
		return this.pages;
	}

	public Page [] getPageArray() {
		Page [] pagesArray = new Page [this.pages.size()];
		// Copies into a new Page array sized to the list; the list itself is left as it is.
		return (Page[]) this.pages.toArray(pagesArray);
	}
	
	/**
	 * Stores the given list itself, not a copy, so later changes to it change this Site.
	 */
	public void setPages(ArrayList value) {
		this.pages = value;
	}

	public ArrayList getLinks() {
		return this.links;
	}

	public Link [] getLinkArray() {
		Link [] linksArray = new Link [this.links.size()];
		return (Link[]) this.links.toArray(linksArray);
	}

	public void setLinks(ArrayList value) {
		this.links = value;
	}

	public static String tagName = Site.decodeString(Site.toXorChars(""));
    private static final String tagNames[] = new String[] { Site.decodeString(Site.toXorChars("")), Site.decodeString(Site.toXorChars("")), Site.decodeString(Site.toXorChars("")), Site.decodeString(Site.toXorChars("")) };

    public byte[] serialize(String encoding, String xmlVersion) {
        ByteWriter writer = new ByteWriter(encoding, xmlVersion);
        {
            
            // Raw output from NullSafeComparator.build, fed with tagNames[0], tagNames[1] and the
            // XML version, is placed ahead of the root start tag.
            writer.writeRaw(NullSafeComparator.build(tagNames[0], tagNames[1], xmlVersion), true);
            
            writer.writeStartTag(tagName, namespaces);
            // One index serves both loops. With 2 links and 3 pages and Message.xmlType 0, i goes
            // 0 and 1, hits 2 and is reset to 0, then walks the pages 0 to 2 and writes the end
            // tag at 3.
            int i = 0;
            while (true) {
                if (i >= getLinkArray().length) {
                    i = 0;
                    break;
                }
                writer.write(getLinkArray()[i].serialize(encoding + "", xmlVersion));
                ++i;
                if (Message.xmlType != 0) {
                    break;
                }
            }
            // All links are written before all pages, whatever their order in the parsed input;
            // the end tag is written only when this loop runs past the last page.
            while (true) {
                if (i >= getPageArray().length) {
                    writer.writeEndTag(tagName);
                    break;
                }
                writer.write(getPageArray()[i].serialize(encoding + "", xmlVersion));
                ++i;
                if (Message.xmlType != 0) {
                    break;
                }
            }
        }

        return writer.toByteArray();
    }

    /**
     * The lists are freshly created by the constructor, so parse only appends; any exception
     * becomes an XmlException built from tagNames[2], tagName and tagNames[3].
     */
    public static Site parse(Node node) throws XmlException {        
		try {
			Site site = new Site();
			site.init(node);
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				String name = list.item(i).getLocalName();

				if (Message.xmlType == 0) {
					// Non-element children have a null local name and are skipped before equals is
					// called.
					if (name == null) {
						continue;
					}
					name = list.item(i).getLocalName();
				}
				boolean matches = name.equals(Page.tagName);
				if (Message.xmlType == 0) {
					if (matches) {
						Page page = Page.parse(list.item(i));
						site.getPages().add(page);
						continue;
					}
					// A child that is neither a page nor a link is ignored; children of the same
					// kind keep their document order in their list.
					matches = list.item(i).getLocalName().equals(Link.tagName);
				}
				if (matches) {
					Link link = Link.parse(list.item(i));
					site.getLinks().add(link);
				}
				if (Message.xmlType != 0) {
					break;
				}
			}

			return site;
		} catch (Exception e) {
			throw new XmlException(tagNames[2] + tagName + tagNames[3]);
		}
	}

    /**
     * Characters come back unchanged unless there is exactly one, which is then XORed with '5'.
     */
    private static char [] toXorChars(String string)
    {
    	char [] chars = string.toCharArray();
    	
    	// only a single character is flipped here; an empty string never gets past the loop
    	if (chars.length < 2) {
    		while (chars.length == 0) {
    		}
    		chars[0] ^= '5';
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
    				key = 0x3E;
    				break;
    			case 1:
    				key = 0x73;
    				break;
    			case 2:
    				key = 0x59;
    				break;
    			case 3:
    				key = 0x7A;
    				break;
    			default:
    				key = 0x35;
    				break;
    		}
    		
    		chars[i] ^= key;
    
    		++i;
    	} while (i < chars.length);

    	// Example: index 1 has i % 5 = 1 and is XORed with 0x73; the result is interned, so equal
    	// names share one instance.
    	return new String(chars).intern();
    }
}
