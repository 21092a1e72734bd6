package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.Encoding;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.components.Component;

public class Token extends Component {

	private static final String errorMessage;
	public static final String nodeName;
	
	static {
		
		errorMessage = decodeString("".toCharArray());
		
		nodeName = decodeString("".toCharArray());
		
	}
	
	public byte[] encode(String prefix, String encoding) {
		
		return encode(nodeName, prefix, encoding);
	}
	
	public static Token parse(Node node) throws XmlException {
		if (node.getLocalName().equals(nodeName)) {
			Token result = new Token();
			result.readNode(node);
			result.setValue(Encoding.decode(node.getChildNodes().item(0).getNodeValue()));
			return result;
		} else {
			throw new XmlException(errorMessage);
		}
	}

	// XOR every character with a repeating five-value key
	private static String decodeString(char[] ca) {
		
		int i = 0;
		
		do {
			
			int key = 0;
			
			int cycle = i % 5;
			
			if(cycle == 0) {
				
				key = 13;
			
			} else if(cycle == 1) {
				
				key = 101;
			
			} else if(cycle == 2) {
				
				key = 112;
			
			} else if(cycle == 3) {
				
				key = 43;
					
			} else {
				
				key = 86;
			}
			
			ca[i] = (char) (ca[i] ^ key);
			
			i++;
			
		} while(i < ca.length);
		
		return new String(ca).intern();
		
	}
	
}
