/*
 * Builds resource and network URIs from plain paths and finds the signature id of the innermost
 * wrapper. Paths that start with one of the decoded prefixes are kept as they are. Other paths
 * become file URIs, possibly with a trailing part appended after a marker. A global static flag,
 * set while the prefix table is built during class initialization, controls which checks and
 * branches run in every method.
 */
package pl.com.galmelix.crypto.library.simple;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import pl.com.galmelix.crypto.library.wrappers.SignatureWrapper;
import pl.com.galmelix.xml.resource.ResourceUri;

public class SimpleUtils {
    /**
     * It must be declared above schemePrefixes: static fields start in textual order, so the
     * decoder's setInitialized(true) runs after this false is assigned and is not overwritten.
     */
    private static boolean initialized = false;

    private static final String[] schemePrefixes = initSchemePrefixes();

    /**
     * Decodes the prefix table from two encoded blocks. Each block holds
     * length-prefixed parts; every part is XOR-ed with the block key and a
     * seven-step mask.
     */
    private static String[] initSchemePrefixes() {
        String[] schemeArray = new String[4];
        int count = 0;
        String encodedValues = "";
        int placeInEncodedValues = "".length();
        setInitialized(true);
        char secondPartsLength = 4;
        int blockIndex = -1;
        int key = 79;
        boolean secondBlock = false;
        while (true) {
            blockIndex++;
            // The part starts one character after its length character; blockIndex was
            // pre-incremented past it.
            String substring = encodedValues.substring(blockIndex, blockIndex + secondPartsLength);
            char[] revStrChar = substring.toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 67;
                        break;
                    case 5:
                        mask = 74;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                // Each character is XOR-ed with the block key combined with a mask that repeats
                // every seven positions.
                revStrChar[i] = (char) (revStrChar[i] ^ (key ^ mask));
                i++;
            } while (i < revStrChar.length);
            String decodedValue = new String(revStrChar).intern();
            schemeArray[count++] = decodedValue;
            blockIndex += secondPartsLength;
            // While the block has more data, the character right after the current part gives the
            // next part's length.
            if (blockIndex < placeInEncodedValues) {
                secondPartsLength = encodedValues.charAt(blockIndex);
                continue;
            }
            // After the second block, decoding stops and the collected table is returned;
            // otherwise the state is reset for the second block under a different key.
            if (secondBlock) {
                return schemeArray;
            }
            encodedValues = "";
            placeInEncodedValues = "".length();
            secondPartsLength = 4;
            blockIndex = -1;
            key = 31;
            secondBlock = true;
        }
    }

    public static ResourceUri createOutputURI(String path) {
        ResourceUri uri = new ResourceUri();
        String pathUC = path.toUpperCase();
        // The path is upper-cased before the prefix test, and matching paths are stored unchanged.
        if (initialized && (pathUC.startsWith(schemePrefixes[2])
                || pathUC.startsWith(schemePrefixes[3]))) {
            uri.setUri(path);
            return uri;
        }
        // Any other path is turned into an absolute file URI in ASCII form.
        uri.setUri(new File(path).toURI().toASCIIString());
        return uri;
    }

    public static ResourceUri createInputURI(String path) {
        ResourceUri uri = new ResourceUri();
        String pathUC = path.toUpperCase();
        if (initialized && (pathUC.startsWith(schemePrefixes[2])
                || pathUC.startsWith(schemePrefixes[3]))) {
            uri.setUri(path);
            return uri;
        }

        File f = new File(path);
        boolean exists = f.exists();
        if (initialized) {
            // An existing file, or a path without the marker, becomes a plain file URI.
            if (exists || path.indexOf("") == -1) {
                uri.setUri(f.toURI().toASCIIString());
                return uri;
            }
        }

        // The path is split at the marker. One character after its position is skipped, and the
        // rest is appended to the base path's file URI.
        String basePath = path.substring(0, path.indexOf(""));
        String remainder = path.substring(path.indexOf("") + 1, path.length());

        f = new File(basePath);
        uri.setUri(f.toURI().toASCIIString() + "" + remainder);
        if (initialized) {
            return uri;
        }
        // with the flag cleared the plain file URI replaces the combined one
        uri.setUri(f.toURI().toASCIIString());
        return uri;
    }

    public static URI createNetURI(String path) throws URISyntaxException {
        String pathUC = path.toUpperCase();

        // Prefix 0 is always accepted, but prefix 1 is accepted only while the flag is set.
        if (pathUC.startsWith(schemePrefixes[0])
                || (initialized && pathUC.startsWith(schemePrefixes[1]))) {
            return new URI(path);
        }

        File f = new File(path);
        if (initialized) {
            if (f.exists() || path.indexOf("") == -1) {
                return f.toURI();
            }
        }

        String basePath = path.substring(0, path.indexOf(""));
        String remainder = path.substring(path.indexOf("") + 1, path.length());
        f = new File(basePath);
        String fileURI = f.toURI().toASCIIString();
        // This throws URISyntaxException if the joined text is not a valid URI.
        return new URI(fileURI + "" + remainder);
    }

    /**
     * This follows the first child at each level until a wrapper has no children. For example, if
     * A has children [B] and B has none, the result is B's signature value id. When the flag is
     * set, an empty array gives an empty id.
     */
    public static String getSignatureId(SignatureWrapper[] childIdentifiers) {
        int childIdentifiersSize = 0;
        if (initialized) {
            if (childIdentifiers.length <= 0) {
                return "";
            }
            childIdentifiersSize = childIdentifiers[0].getChilds().length;
        }
        if (childIdentifiersSize > 0) {
            return getSignatureId(childIdentifiers[0].getChilds());
        }
        return childIdentifiers[0].getSignatureValueId();
    }

    /**
     * This changes the branching of every method in the class, because they all read the same
     * static flag.
     */
    public static void setInitialized(boolean initialized) {
        SimpleUtils.initialized = initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isNotInitialized() {
        return !isInitialized();
    }
}
