/*
 * Turns caller inputs (URIs, Base64 text, byte arrays and certificate lists) into TaskList request
 * models and hands them to the one TaskProcessor held by each instance. Signing paths build a
 * DocumentBatch or a SigningRequest, verification paths walk the signature tree from
 * SignatureHelper into SignatureBatch groups, and certificate paths build a CertificateBatch. Each
 * request goes either straight to processor.doTaskList or through executeRequest, which picks a
 * password handler and turns the reply model back into text. Static helpers cover Base64,
 * signature extraction, info XML and certificate filtering. Constant text comes from a table
 * decoded once into the static field strings when the class loads.
 */
package pl.com.galmelix.crypto.library;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.crypto.common.utils.EngineException;
import pl.com.galmelix.crypto.common.utils.FileHelper;
import pl.com.galmelix.crypto.common.utils.SignatureHelper;
import pl.com.galmelix.crypto.library.helper.InvisiblePasswordHandler;
import pl.com.galmelix.crypto.library.helper.LibraryException;
import pl.com.galmelix.crypto.library.helper.SignatureInfoHelper;
import pl.com.galmelix.crypto.library.simple.SimpleUtils;
import pl.com.galmelix.crypto.library.wrappers.SignatureWrapper;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.RequestReader;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.transport.TransportState;
import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.XMLDecoder;
import pl.com.galmelix.xml.XMLException;
import pl.com.galmelix.xml.model.Base64Content;
import pl.com.galmelix.xml.model.CertificateBatch;
import pl.com.galmelix.xml.model.CertificateList;
import pl.com.galmelix.xml.model.CertificatePart;
import pl.com.galmelix.xml.model.DocumentBatch;
import pl.com.galmelix.xml.model.DocumentType;
import pl.com.galmelix.xml.model.InputUri;
import pl.com.galmelix.xml.model.Issuer;
import pl.com.galmelix.xml.model.KeyUsageInfo;
import pl.com.galmelix.xml.model.OperationFormat;
import pl.com.galmelix.xml.model.OperationName;
import pl.com.galmelix.xml.model.OperationSettings;
import pl.com.galmelix.xml.model.SerialNumber;
import pl.com.galmelix.xml.model.SignatureBatch;
import pl.com.galmelix.xml.model.SignatureCheck;
import pl.com.galmelix.xml.model.SignatureElement;
import pl.com.galmelix.xml.model.SignatureFormat;
import pl.com.galmelix.xml.model.SignatureGroup;
import pl.com.galmelix.xml.model.SigningFlag;
import pl.com.galmelix.xml.model.Subject;
import pl.com.galmelix.xml.model.TaskList;
import pl.com.galmelix.xml.model.TimeStampCheck;
import pl.com.galmelix.xml.model.VerificationOptions;
import pl.com.galmelix.xml.model.VerificationRequest;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.CertificatePoliciesExtension;
import sun.security.x509.PolicyInformation;

public final class SignatureEngine
{                       
    /**
     * Filled once during class initialization, before any constructor runs; every strings[n] read
     * in the class depends on decodeStrings placing its entry at that exact index.
     */
    private static final String[] strings = decodeStrings();
    /**
     * Shared by every instance method. buildRequest changes its signing certificate only when it
     * is given a non-null one, and several signing methods call its cleanup in a finally block
     * after each request.
     */
    private TaskProcessor processor;


    /**
     * Sets the static SerialNumber.libraryMode before the processor is created. Being static, the
     * flag applies to the whole JVM and not only to this instance.
     */
    public SignatureEngine(String password) throws EngineException
    {
    	SerialNumber.libraryMode = true;
        processor = new TaskProcessor(password);
        processor.setLibraryMode(true);
    }

    /**
     * The load-only flag lives in static TransportState, so it affects every engine in the process
     * until reset() clears it.
     */
    public SignatureEngine(String password, boolean loadOnly) throws EngineException
    {
        this(password);
        TransportState.setLoadOnly(loadOnly);
    }

    /**
     * A URI becomes an input reference. Any other object is cast to String and treated as Base64
     * text, which is decoded to bytes at once, so an input that is neither type fails with
     * ClassCastException.
     */
    private pl.com.galmelix.xml.model.DocumentInput buildInput(Object input) throws EngineException
    {
	pl.com.galmelix.xml.model.DocumentInput docInput = new pl.com.galmelix.xml.model.DocumentInput();
	    
	if (input instanceof URI)
	{
	    URI inputUri = (URI)input;
	    docInput.setInputUri(SimpleUtils.createInputURI(inputUri.toASCIIString()));
	}
	else
	{
	    String text = (String)input;
	    byte[] data = decodeBase64(text);
	    docInput.setContent(new Base64Content(data));
	}

	return docInput;
    }

    /**
     * A null outputUri asks for the result inline: an empty Base64Content placeholder is set in
     * place of an output reference.
     */
    private pl.com.galmelix.xml.model.DocumentOutput buildOutput(URI outputUri)
    {
	pl.com.galmelix.xml.model.DocumentOutput docOutput = new pl.com.galmelix.xml.model.DocumentOutput();

	if (outputUri != null)
	    docOutput.setOutputUri(SimpleUtils.createOutputURI(outputUri.toASCIIString()));
	else
	    docOutput.setContent(new Base64Content());

	return docOutput;
    }

    private pl.com.galmelix.xml.model.DocumentPart buildDocumentPart(pl.com.galmelix.xml.model.DocumentInput docInput, pl.com.galmelix.xml.model.DocumentOutput docOutput)
    {
	pl.com.galmelix.xml.model.DocumentPart docPart = new pl.com.galmelix.xml.model.DocumentPart();
		
	// Every part gets a fresh ID from IdGenerator, so parts within one batch stay distinguishable.
	docPart.setId(pl.com.galmelix.xml.IdGenerator.nextId());
	docPart.setInput(docInput);
	docPart.setOutput(docOutput);
		
	return docPart;
    }

    private pl.com.galmelix.xml.model.DocumentPart buildPart(Object input, URI outputUri) throws EngineException
    {
	pl.com.galmelix.xml.model.DocumentInput docInput = buildInput(input);
	pl.com.galmelix.xml.model.DocumentOutput docOutput = buildOutput(outputUri);

	return buildDocumentPart(docInput, docOutput);
    }

    /**
     * Builds one DocumentBatch flagged for signing, with its format taken from table entry 4, and
     * adds one part per input, pairing inputs[i] with outputUris[i]. outputUris must be at least
     * as long as inputs, or the loop throws ArrayIndexOutOfBoundsException. A null output entry
     * means inline output, and an empty inputs array yields a batch with no parts.
     */
    private TaskList buildRequest(
        Object[] inputs, URI[] outputUris, String signCert) throws EngineException
    {
	if (signCert != null)
	{			
	    processor.setSigningCertificate(signCert);
	}

	DocumentBatch documentBatch = new DocumentBatch();
	    
        documentBatch.setSignatureFormat(new SignatureFormat(strings[4]));
        documentBatch.setSigningFlag(new SigningFlag(true));

        for (int i=0; i<inputs.length; i++)
        {
            Object input = inputs[i];
            URI out = outputUris[i];
                
	    pl.com.galmelix.xml.model.DocumentPart docPart = buildPart(input, out);

            documentBatch.addPart(docPart);
        }

        TaskList docRequest = new TaskList();
        docRequest.addDocumentBatch(documentBatch);

        return docRequest;
    }

    /**
     * Wraps a single input and output in one-element arrays so that both shapes share the
     * batch-building loop.
     */
    private TaskList buildRequest(
        Object input, URI outputUri, String signCert) throws EngineException
    {
        return buildRequest(new Object[]{input}, new URI[]{outputUri}, signCert);
    }

    public String signFile(URI input, URI output, String signCert, String passwordStr) throws EngineException, LibraryException
    {
        return signFiles(new URI[]{input}, new URI[]{output}, signCert, passwordStr);
    }

    /**
     * Runs through executeRequest, so the password chooses the handler. The finally block runs
     * processor.cleanup even when building or running the request throws.
     */
    public String signFiles(URI[] inputs, URI[] outputs, String signCert, String passwordStr) throws EngineException, LibraryException
    {
        try
        {
            TaskList docRequest = buildRequest(inputs, outputs, signCert);

            return executeRequest(docRequest, passwordStr);
        }
        finally
        {
            processor.cleanup();
        }
    }

    public String signFile(URI inputUri, URI outputUri, String signCert) throws EngineException, LibraryException
    {
	return signFiles(new URI[]{inputUri}, new URI[]{outputUri}, signCert);
    }

    /**
     * Without a password the request goes straight to processor.doTaskList, and no password
     * handler is chosen here.
     */
    public String signFiles(URI[] inputs, URI[] outputs, String signCert) throws EngineException, LibraryException
    {
	try {
	    TaskList docRequest = buildRequest(inputs, outputs, signCert);
	    return processor.doTaskList(docRequest);
	} finally {
	    processor.cleanup();
	}
    }

    public String signFile(String dataB64, String signCert) throws EngineException, LibraryException
    {
        try
        {
            // Passing null as the output selects inline Base64 output, so the signed data comes
            // back inside the returned reply.
            TaskList docRequest = buildRequest(dataB64, null, signCert);
	    return processor.doTaskList(docRequest);
        }
        finally
        {
            processor.cleanup();
        }
    }

    public String signFile(String dataB64, String signCert, String passwordStr) throws EngineException, LibraryException
    {
        try
        {
            TaskList docRequest = buildRequest(dataB64, null, signCert);

            return executeRequest(docRequest, passwordStr);
        }
        finally
        {
            processor.cleanup();
        }
    }

    public String signFile(String dataB64, URI outputUri, String signCert) throws EngineException, LibraryException
    {
	try {
	    TaskList docRequest = buildRequest(dataB64, outputUri, signCert);
	    return processor.doTaskList(docRequest);
	} finally {
	    processor.cleanup();
	}
    }

    public String signFile(String dataB64, URI outputUri, String signCert, String passwordStr) throws EngineException, LibraryException
    {
        try
        {
            TaskList docRequest = buildRequest(dataB64, outputUri, signCert);

            return executeRequest(docRequest, passwordStr);
        }
        finally
        {
            processor.cleanup();
        }
    }

    public String processFile(URI inputUri, boolean enveloped) throws EngineException, LibraryException
    {
	return processFiles(new URI[]{inputUri}, enveloped);
    }

    /**
     * Builds one verification SignatureGroup per input file under a single SignatureBatch. The
     * enveloped flag is passed to addSignatures as its saveContent argument, so it decides whether
     * every leaf signature gets an inline content output.
     */
    public String processFiles(URI[] inputs, boolean enveloped) throws EngineException, LibraryException
    {
	Exception exception = null;
	SignatureGroup signatureGroup = null;

	SignatureBatch signatureRoot = createSignatureRoot();

        try
        {
            for (int fi=0; fi<inputs.length; fi++)
            {
                pl.com.galmelix.xml.model.SignedSource docInput = new pl.com.galmelix.xml.model.SignedSource();
                InputUri input = SimpleUtils.createInputURI(inputs[fi].toASCIIString());

                docInput.setInputUri(input);

                signatureGroup = new SignatureGroup();
                // The signature tree is read from the resolved input URI. Nested signatures are
                // flattened into this file's group by addSignatures.
                SignatureWrapper[] signatureWrappers = SignatureHelper.getSignatureTree(input.getUri());
                addSignatures(signatureWrappers, signatureGroup, enveloped);

                signatureGroup.setSource(docInput);
                signatureRoot.addGroup(signatureGroup);    
            }
            
            TaskList docRequest = new TaskList();                                    
            docRequest.addSignatureBatch(signatureRoot);
            
            return processor.doTaskList(docRequest);
        }
        catch (URISyntaxException e)
        {
            exception = e;
        }

        // Reached only through the catch block, so exception is never null here. Exceptions other
        // than URISyntaxException propagate unchanged.
        throw new EngineException(exception.getMessage(), exception);
    }

    public String processFile2(URI inputUri, boolean saveContent) throws LibraryException, EngineException
    {
        return processFiles2(new URI[]{inputUri}, saveContent);
    }

    /**
     * Builds the same request as processFiles but runs it through executeRequest with no password,
     * which selects DialogPasswordHandler and encodes the reply using the request's encoding.
     */
    public String processFiles2(URI[] inputs, boolean saveContent) throws EngineException, LibraryException
    {
        Exception exception = null;
        SignatureGroup signatureGroup = null;

        SignatureBatch signatureRoot = createSignatureRoot();

        try
        {
            for (int fi=0; fi<inputs.length; fi++)
            {
                pl.com.galmelix.xml.model.SignedSource docInput = new pl.com.galmelix.xml.model.SignedSource();
                InputUri input = SimpleUtils.createInputURI(inputs[fi].toASCIIString());

                docInput.setInputUri(input);

                signatureGroup = new SignatureGroup();
                SignatureWrapper[] signatureWrappers = SignatureHelper.getSignatureTree(input.getUri());

                addSignatures(signatureWrappers, signatureGroup, saveContent);

                signatureGroup.setSource(docInput);
                signatureRoot.addGroup(signatureGroup);
            }

            TaskList docRequest = new TaskList();
            docRequest.addSignatureBatch(signatureRoot);

            return executeRequest(docRequest, null);
        }
        catch (URISyntaxException e)
        {
            exception = e;
        }

        throw new EngineException(exception.getMessage(), exception);
    }

    /**
     * Builds a verification SignatureBatch over the given bytes rather than a signing request,
     * with no content output requested.
     */
    public String signBytes(byte[] buffer) throws EngineException, LibraryException
    {
        return signBytes(buffer, false);
    }

    /**
     * Identical to processBytes except that it runs through executeRequest, and therefore through
     * a password handler, instead of processor.doTaskList.
     */
    private String signBytes(byte[] buffer, boolean saveContent) throws EngineException, LibraryException
    {
        Exception exception = null;
        SignatureGroup signatureGroup = null;

        try
        {
            SignatureBatch signatureRoot = createSignatureRoot();

            pl.com.galmelix.xml.model.SignedSource docInput = new pl.com.galmelix.xml.model.SignedSource();
            // The raw bytes are embedded as the group's source content, and the same buffer is
            // parsed again for its signature tree.
            Base64Content input = new Base64Content();

	    input.setData(buffer);

	    docInput.setContent(input);

            signatureGroup = new SignatureGroup();
            SignatureWrapper[] signatureWrappers = SignatureHelper.getSignatureTree(buffer);
            addSignatures(signatureWrappers, signatureGroup, saveContent);

            signatureGroup.setSource(docInput);
            signatureRoot.addGroup(signatureGroup);

            TaskList docRequest = new TaskList();
            docRequest.addSignatureBatch(signatureRoot);

            return executeRequest(docRequest, null);
        }
        catch (URISyntaxException e)
        {
	    e.printStackTrace();
            exception = e;
        }

        throw new EngineException(exception.getMessage(), exception);
    }

    /**
     * Decodes the Base64 text first, so malformed Base64 fails as an EngineException before any
     * request is built.
     */
    public String processFile(String fileB64, boolean saveContent) throws EngineException, LibraryException
    {
        return processBytes(decodeBase64(fileB64), saveContent);
    }

    public String processBytes(byte[] buffer) throws EngineException, LibraryException
    {
        return processBytes(buffer, false);
    }

    private String processBytes(byte[] buffer, boolean saveContent) throws EngineException, LibraryException
    {
        Exception exception = null;
        SignatureGroup signatureGroup = null;

        try
        {
            SignatureBatch signatureRoot = createSignatureRoot();

            pl.com.galmelix.xml.model.SignedSource docInput = new pl.com.galmelix.xml.model.SignedSource();
            Base64Content input = new Base64Content();

	    input.setData(buffer);
            docInput.setContent(input);

            signatureGroup = new SignatureGroup();
            SignatureWrapper[] signatureWrappers = SignatureHelper.getSignatureTree(buffer);
            addSignatures(signatureWrappers, signatureGroup, saveContent);

            signatureGroup.setSource(docInput);
            signatureRoot.addGroup(signatureGroup);

            TaskList docRequest = new TaskList();
            docRequest.addSignatureBatch(signatureRoot);

            return processor.doTaskList(docRequest);
        }
        catch (URISyntaxException e)
        {
            exception = e;
        }

        throw new EngineException(exception.getMessage(), exception);
    }

    /**
     * Decodes the text and goes through the private signBytes, which means this path uses
     * executeRequest, whereas processFile(String, boolean) uses doTaskList.
     */
    public String processFile2(String fileB64, boolean saveContent) throws EngineException, LibraryException
    {
        return signBytes(decodeBase64(fileB64), saveContent);
    }

    /**
     * Finds the first opening marker (table entry 6), then the first closing marker (entry 17)
     * after it, and decodes the text between them. For example, an opening marker of length 5
     * found at index 10 gives begin 15, and a closing marker at 19 leaves the four characters
     * 15..18 to decode. Returns null when either marker is missing.
     */
    public static byte[] extractBase64(String content) throws EngineException
    {
	String contentTag = strings[6];
	String closeTag = strings[17];

	int begin = content.indexOf(contentTag);
	int end;
    	
	if (begin >= 0)
	{
	    begin += contentTag.length();
	    end = content.indexOf(closeTag, begin);
	    	
	    // indexOf returns -1 when the closing marker is absent. Because the search starts past the
	    // opening marker, any match found is greater than zero.
	    if (end > 0)
	    {
		content = content.substring(begin, end);
	    	
		return decodeBase64(content);
	    }
	}
	    	
	return null;
    }

    /**
     * Uses the same marker search as extractBase64 with table entries 25 and 18, but returns the
     * raw text without decoding and returns an empty string, not null, when a marker is missing.
     */
    public static String extractText(String content) throws EngineException
    {
	String contentTag = strings[25];
	String closeTag = strings[18];
	String text = "";

	int begin = content.indexOf(contentTag);
	int end;
    	
	if (begin >= 0)
	{
	    begin += contentTag.length();
	    end = content.indexOf(closeTag, begin);
    	
	    if (end > 0)
		text = content.substring(begin, end);
	}

	return text;
    }

    /**
     * Writes each top-level signature found in source to its own file. A single signature goes to
     * outPath as given. With several, each is written next to outPath under the base name followed
     * by its index from 0 and then the extension returned by FileHelper: three signatures give
     * indices 0, 1 and 2.
     */
    public static void exportSignatures(URI source, String outPath) throws EngineException
    {
        try
        {
            SignatureWrapper[] signatures = SignatureHelper.getSignatureTree(source);

            for(int i=0; i<signatures.length; i++)
            {
                File outFile = new File(outPath);

		// several signatures get numbered file names
		if (signatures.length > 1)
		{
		    String parent = new File(outPath).getParent();
		    String ext = FileHelper.getExtension(outPath);
		    String file = FileHelper.getBaseName(outPath);
	    	    
		    outFile = new File(parent, file+i+ext);
		}
            		
                SignatureHelper.saveSignature(signatures[i], outFile, null);
            }
        }
        catch (Exception e)
        {
            // Any failure, including I/O, is wrapped as EngineException. The finally block still
            // runs FileHelper.cleanup.
            throw new EngineException(e.getMessage(), e);
        }
       finally
       {
            FileHelper.cleanup();
       }
    }

    /**
     * Each loop pass overwrites result, so only the data of the last top-level signature is
     * returned. The result is null when the tree is empty.
     */
    public static byte[] extractSignature(byte[] content) throws EngineException
    {
        try
        {
            SignatureWrapper[] signatures = SignatureHelper.getSignatureTree(content);
            byte[] result = null;

	    for(int i=0; i<signatures.length; i++)
	    {
		result = SignatureHelper.getSignatureData(signatures[i], null);
	    }

	    return result;
	}
        catch (Exception e)
        {
	    throw new EngineException(e.getMessage(), e);
	}
        finally
        {
            FileHelper.cleanup();
        }
    }

    public String[] listCertificates() throws EngineException
    {
        try
        {
            return processor.listCertificates();
        }
        catch (Exception e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    /**
     * Concatenates the processor's certificate entries with no separator between table entries 15
     * and 30. Failures from listCertificates arrive already wrapped as EngineException.
     */
    public String listCertificatesText() throws EngineException
    {
	StringBuilder certList = new StringBuilder(strings[15]);
	    
	for (String cert : listCertificates())
	    certList.append(cert);

	certList.append(strings[30]);
	    
	return certList.toString();
    }

    /**
     * SignatureInfoHelper produces the info XML as bytes, and these are turned into text with the
     * charset named by table entry 27. The URI variant below uses entry 19 instead.
     */
    public static String getSignatureInfo(byte[] buffer, boolean checkStatus) throws EngineException
    {
        try
        {
            SignatureInfoHelper infoHelper = new SignatureInfoHelper();
            byte[] xml = infoHelper.getSignatureInfo(buffer, checkStatus);

            return new String(xml, strings[27]);
        }
        catch (Exception e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    public static String getSignatureInfo(URI source, boolean checkStatus) throws EngineException
    {
        try
        {
            SignatureInfoHelper infoHelper = new SignatureInfoHelper();
            byte[] xml = infoHelper.getSignatureInfoFromUri(source, checkStatus);

            return new String(xml, strings[19]);
        }
        catch (Exception e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    /**
     * A new PublicProvider is created for each call; any failure is rethrown as EngineException.
     */
    public static String encodeBase64(byte[] buffer) throws EngineException
    {
        try
        {
            return new PublicProvider().binToB64(buffer);
        }
        catch (Exception e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    /**
     * The text is first turned into bytes with the charset named by table entry 27, then encoded.
     */
    public static String encodeBase64(String text) throws EngineException
    {
        try
        {
            return new PublicProvider().binToB64(text.getBytes(strings[27]));
        }
        catch (Exception e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    public static void decodeBase64File(File inputB64, File output) throws EngineException
    {
        try
        {
            new PublicProvider().b64ToBin(inputB64, output);
        }
        catch (Exception e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    public static byte[] decodeBase64(String inputB64) throws EngineException
    {
        try
        {
            return new PublicProvider().b64ToBin(inputB64);
        }
        catch (Exception e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    /**
     * Parses the certificate bytes into a KeyCertInfo, copies issuer, subject, serial number and
     * key usage into a CertificateElement, and encodes that element as XML with argument entry 24.
     * The bytes are then read back as text using the charset named by entry 23.
     */
    public static String getCertificateInfo(byte[] certificate) throws EngineException
    {
        try
        {
            KeyCertInfo kci = new KeyCertInfo();
            kci.setCert(certificate);

            pl.com.galmelix.xml.model.CertificateElement certificateObject = new pl.com.galmelix.xml.model.CertificateElement();

            certificateObject.setIssuer(new Issuer(kci.getBasicIssuer()));
            certificateObject.setSubject(new Subject(kci.getBasicSubject()));
            certificateObject.setSerialNumber(new SerialNumber(kci.getSerial()));
            certificateObject.setKeyUsage(new KeyUsageInfo(kci.getKeyUsage()));

            byte[] xml = certificateObject.encode("", strings[24]);

            return new String(xml, strings[23]);
        }
        catch (Exception e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    public static String getCertificateInfo(String certificate)  throws EngineException
    {
        // getBytes() without an argument uses the platform default charset, so the bytes given to
        // the parser depend on that default.
        return getCertificateInfo(certificate.getBytes());
    }

    /**
     * Returns the first response with a non-zero status; otherwise the last
     * document response read, or else the last signature response.
     */
    public static SignatureStatus parseSignatureInfo(String signatureInfo) throws XMLException
    {
	TaskList fileResponse = null;
	XMLDecoder decoder = new XMLDecoder();
	DocumentBatch[] documentList = null;

	pl.com.galmelix.xml.model.DocumentPart[] documentParts = null;
	pl.com.galmelix.xml.model.DocumentResponse partResponse = null;
	pl.com.galmelix.xml.model.SignatureResponse signatureResponse = null;
	SignatureBatch[] signatureResponses = null;

	int status;

	try {
	    fileResponse = decoder.decode(signatureInfo);
	} catch (IOException e) {
	    throw new XMLException(e.getMessage(), e);
	}
    	
	// Only the first document batch is inspected. A part with a non-zero status code returns
	// immediately; otherwise partResponse is left holding the last part's response.
	if ((documentList = fileResponse.getDocumentBatches()).length > 0)
	    if ((documentParts = fileResponse.getDocumentBatches()[0].getParts()) != null)
	    {
		for (int i=0; i<documentParts.length; i++)
		{
		    partResponse = fileResponse.getDocumentBatches()[0].getParts()[i].getResponse();

		    // Status codes are parsed as integers, so a non-numeric code throws
		    // NumberFormatException out of this method.
		    status = Integer.parseInt(partResponse.getStatus().getCode());
	    	    
		    if (status != 0)
			return new SignatureStatus(partResponse.getStatus(), partResponse.getResult());
		}
	    }

	// Only the first group of the first signature batch is scanned, in order, for a non-zero
	// status.
	if ((signatureResponses = fileResponse.getSignatureBatches()).length > 0)
	    if (signatureResponses[0].getGroups() != null)
	    {
		for (int i=0; i<fileResponse.getSignatureBatches()[0].getGroups()[0].getSignatures().length; i++)
		{
		    signatureResponse = fileResponse.getSignatureBatches()[0].getGroups()[0].getSignatures()[i].getResponse();

		    status = Integer.parseInt(signatureResponse.getStatus().getCode());
	        	    
		    if (status != 0)
			return new SignatureStatus(signatureResponse.getStatus(), signatureResponse.getResult());
		}
	    }

	// partResponse is set only when the document batch had at least one part, so document results
	// take precedence over signature results when everything succeeded.
	if (partResponse != null)
	    return new SignatureStatus(partResponse.getStatus(), partResponse.getResult());

	return new SignatureStatus(signatureResponse.getStatus(), signatureResponse.getResult());
    }

    /**
     * Joins status code, status message, result code and result message, in that order, with the
     * delimiter from table entry 10.
     */
    public static String getSignatureSummary(String signatureInfo) throws Exception
    {
	String delimiter = strings[10];

        SignatureStatus status = parseSignatureInfo(signatureInfo);

        return status.getStatusCode() + delimiter +
               status.getStatusMessage() + delimiter +
               status.getResultCode() + delimiter +
               status.getResultMessage();
    }

    /**
     * Reads a password from the file named in args[0], decodes it with the charset from table
     * entry 27 and prints the engine's version info. Exceptions are printed rather than rethrown.
     */
    public static void main(String[] args) throws Exception
    {
	try {
	    byte[] in = DataReader.readFromFile(args[0]);
	    String password = new String(in, strings[27]);
	    SignatureEngine service = new SignatureEngine(password);

	    System.out.println(service.getInfo());
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Fetches certificates for id from the listed authorities and keeps only those that pass three
     * checks: the keyEncipherment usage bit, a policy matching one of two OIDs from the table, and
     * current validity. The output starts with table entry 16, wraps each accepted certificate
     * between entries 26 and 28, and ends with entry 1.
     */
    public static String checkCertificates(URI id, String checkAuthority) throws TransportException
    {
	StringBuilder resultStatus = new StringBuilder(strings[16]);

	try {
	    // Splits the trimmed authority text with an empty pattern and copies the pieces into a
	    // modifiable ArrayList, so that later remove and reverse calls work on it.
	    List<String> authorityList = new ArrayList<String>
		(Arrays.asList(checkAuthority.trim().split("")));

	    // When the first entry, upper-cased, does not start with table entry 14, the order of the
	    // list is reversed before the search below.
	    if (!authorityList.get(0).toUpperCase().startsWith(strings[14]))
		Collections.reverse(authorityList);

	    String signCheckStatus = strings[32];
	    Iterator<String> iter = authorityList.iterator();

	    // The first entry starting with table entry 29 is taken out of the list and formatted into
	    // signCheckStatus with pattern entry 12. The loop breaks straight after the remove because
	    // advancing the iterator after a structural change would throw
	    // ConcurrentModificationException.
	    while (iter.hasNext())
	    {
		String authority = iter.next();
	            
		if (authority.toUpperCase().startsWith(strings[29]))
		{
		    authorityList.remove(authority);
	        	
		    signCheckStatus = String.format(strings[12], authority);
		    break;
		}
	    }

	    // The remaining entries are joined with no separator and passed to the fetch as the
	    // authority argument.
	    String authorities = StringUtil.toString(authorityList, "");

	    List<byte[]> certList = DataReader.fetchCertificates(id, authorities, signCheckStatus);

	    ObjectIdentifier oidTimeStamp = new ObjectIdentifier(strings[13]);
	    ObjectIdentifier oidTestPolicy = new ObjectIdentifier(strings[2]);
	    List<ObjectIdentifier> oids = new ArrayList<ObjectIdentifier>(Arrays.asList(oidTimeStamp, oidTestPolicy));

	    // generateCertificate runs outside the inner try. A certificate that fails to parse
	    // therefore ends the whole call through the outer catch instead of being skipped.
	    CertificateFactory certificateFactory = CertificateFactory.getInstance(strings[3]);
		    
	    for (byte[] encodedCertificate : certList)
	    {
		X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));
                
		try {
		    // Sprawdzenie KeyUsage
		    boolean[] keyUsage = certificate.getKeyUsage();
		    // In the X.509 key-usage array, index 2 is keyEncipherment. A certificate without the
		    // extension returns null and is rejected.
		    boolean keyEncipherment = (keyUsage != null && keyUsage[2]);
		    
		    if (!keyEncipherment)
			throw new CertificateException(strings[33]);

		    // Sprawdzenie polityki
		    boolean testPolicy = false;
		    
		    // getExtensionValue returns the extension wrapped in a DER OCTET STRING.
		    // DerValue.getDataBytes strips that wrapper before CertificatePoliciesExtension parses
		    // the contents.
		    byte[] certificatePolicies = certificate.getExtensionValue(strings[20]);

		    if (certificatePolicies != null)
		    {
			DerValue derValuePolicy = new DerValue(certificatePolicies);
			CertificatePoliciesExtension extensionPolicy = new CertificatePoliciesExtension(true, derValuePolicy.getDataBytes());

			List<PolicyInformation> policyInformation = (List<PolicyInformation>) extensionPolicy.get(strings[21]);

			for (PolicyInformation policy : policyInformation)
			{
			    // testPolicy becomes true as soon as any policy identifier equals either OID, and
			    // the loop stops there.
			    testPolicy = oids.contains(policy.getPolicyIdentifier().getIdentifier());
	
			    if (testPolicy) break;
			}
		    }

	            if (!testPolicy)
	        	throw new CertificateException(strings[31]+oidTimeStamp+""+oidTestPolicy);
	            
	            // checkValidity compares against the current time. Its expired and not-yet-valid
	            // exceptions are subclasses of CertificateException, so an out-of-date certificate
	            // is skipped by the inner catch like any other failed check.
	            certificate.checkValidity();
            		
		    resultStatus.append(strings[26]).
			append(pl.b.a.a.a.e.e.b(encodedCertificate)).
			append(strings[28]);
            	    
		} catch (CertificateException e) {
		    // certificates failing the checks are skipped
		}
	    }

	    resultStatus.append(strings[1]);
	} catch (CertificateException e) {
	    e.printStackTrace();
	    
	    throw new TransportException(e.getMessage(), 2999);
	} catch (IOException e) {
	    e.printStackTrace();
	    resultStatus.append(strings[30]);
	}

	return resultStatus.toString();
    }

    /**
     * Rejects a null or empty list with message entry 5. Each raw encoding is parsed into a
     * KeyCertInfo, and a BER parse failure is rethrown as EngineException before any request is
     * built.
     */
    public String signCertificates(URI inputUri, URI outputUri, List<byte[]> certificates) throws EngineException
    {
	if (certificates == null || certificates.size() < 1)
	    throw new EngineException(strings[5]);
	    
	List<KeyCertInfo> certificateList = new ArrayList<KeyCertInfo>();
	    
	try {
	    for (int i=0; i<certificates.size(); i++)
	    {
		KeyCertInfo certificate = new KeyCertInfo();
	    	    
		certificate.setCert(certificates.get(i));
		certificateList.add(certificate);
	    }
	} catch (InvalidBERException e) {
	    throw new EngineException(e.getMessage(), e);
	}
	    
	return buildCertRequest(inputUri, outputUri, certificateList);
    }

    /**
     * Each string is converted with getBytes() in the default charset before parsing. An empty
     * array is rejected with message entry 22.
     */
    public String signCertificates(URI inputUri, URI outputUri, String[] certificates) throws EngineException
    {
	if (certificates == null || certificates.length < 1)
	    throw new EngineException(strings[22]);

	List<KeyCertInfo> certificateList = new ArrayList<KeyCertInfo>();
	    
	try {
	    for (int i=0; i<certificates.length; i++)
	    {
		KeyCertInfo certificate = new KeyCertInfo();
	    	    
		certificate.setCert(certificates[i].getBytes());
		certificateList.add(certificate);
	    }
	} catch (InvalidBERException e) {
	    throw new EngineException(e.getMessage(), e);
	}

	return buildCertRequest(inputUri, outputUri, certificateList);
    }

    /**
     * Both strings are parsed with the URI constructor; a syntax error becomes EngineException.
     */
    public String signCertificates(String inputUri, String outputUri, String[] certificates) throws EngineException
    {
        try
        {
            return signCertificates(new URI(inputUri), new URI(outputUri), certificates);
        }
        catch (URISyntaxException e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    /**
     * Same certificate parsing as the other overloads, but the source is the caller's Base64 text,
     * set as is without decoding, and the target is an empty inline Base64Content, so the result
     * comes back inside the reply.
     */
    public String signCertificates(String fileB64, String[] certificates) throws EngineException
    {
	if (certificates == null || certificates.length < 1)
	    throw new EngineException(strings[22]);

	List<KeyCertInfo> certificateList = new ArrayList<KeyCertInfo>();
	    
	try {
	    for (int i=0; i<certificates.length; i++)
	    {
		KeyCertInfo certificate = new KeyCertInfo();
	    	    
		certificate.setCert(certificates[i].getBytes());
		certificateList.add(certificate);
	    }
	} catch (InvalidBERException e) {
	    throw new EngineException(e.getMessage(), e);
	}

	Base64Content input = new Base64Content();
    	    
	input.setBase64(fileB64);
    	    
	pl.com.galmelix.xml.model.CertificateSource source = new pl.com.galmelix.xml.model.CertificateSource();
	source.setContent(input);
    	    
	pl.com.galmelix.xml.model.InputData target = new pl.com.galmelix.xml.model.InputData();
	target.setContent(new Base64Content());
    	    
	CertificatePart documentPart = new CertificatePart();
	documentPart.setSource(source);
	documentPart.setTarget(target);
    	    
	CertificateBatch documentBatch = new CertificateBatch();
	documentBatch.getParts().add(documentPart);
	addCertificates(documentBatch, certificateList);
    	    
	TaskList docRequest = new TaskList();
	docRequest.getCertificateBatches().add(documentBatch);
    	    
	try {
	    return executeRequest(docRequest, null);
	} catch (Exception e) {
	    throw new EngineException(e.getMessage(), e);
	}
    }

    /**
     * Builds a single-part CertificateBatch whose source refers to inputUri and whose target
     * refers to outputUri, attaches the certificates and runs it through executeRequest with no
     * password.
     */
    private String buildCertRequest(URI inputUri, URI outputUri, List<KeyCertInfo> certificateList) throws EngineException
    {
        pl.com.galmelix.xml.model.CertificateSource source = new pl.com.galmelix.xml.model.CertificateSource();
        source.setOutputUri(SimpleUtils.createOutputURI(inputUri.toASCIIString()));
    	    
        pl.com.galmelix.xml.model.InputData target = new pl.com.galmelix.xml.model.InputData();
        target.setUri(SimpleUtils.createOutputURI(outputUri.toASCIIString()));
    	    
        CertificatePart documentPart = new CertificatePart();
        documentPart.setSource(source);
        documentPart.setTarget(target);
    	    
        CertificateBatch documentBatch = new CertificateBatch();
        documentBatch.getParts().add(documentPart);
        addCertificates(documentBatch, certificateList);
    	    
        TaskList docRequest = new TaskList();
        docRequest.getCertificateBatches().add(documentBatch);
    	    
        try {
	    return executeRequest(docRequest, null);
        } catch (Exception e) {
	    throw new EngineException(e.getMessage(), e);
        }
    }

    /**
     * Each certificate is re-encoded to Base64 from its parsed KeyCertInfo. The batch operation is
     * given format entry 8 and operation name entry 9 from the table.
     */
    private void addCertificates(CertificateBatch documentBatch, List<KeyCertInfo> certificateList) 
	throws EngineException
    {
	CertificateList certificates = new CertificateList();
	
	for (KeyCertInfo cert : certificateList)
	{
	    pl.com.galmelix.xml.model.CertificateEntry certificate = new pl.com.galmelix.xml.model.CertificateEntry();
	    	    
	    Base64Content content = new Base64Content();

	    content.setBase64(encodeBase64(cert.getCert()));
		    
	    certificate.setContent(content);
	    certificates.getCertificates().add(certificate);
	}
		
	documentBatch.setCertificates(certificates);
    	    
	OperationSettings docOperations = new OperationSettings();
	docOperations.setFormat(new OperationFormat(strings[8]));
	    
	OperationName docOperation = new OperationName();
	docOperation.setValue(strings[9]);
	docOperations.setOperation(docOperation);
    	    
	documentBatch.setOperations(docOperations);
    }

    /**
     * Mirrors buildInput for the SigningRequest model: a URI becomes an input reference, and
     * anything else is cast to String and decoded from Base64 right away.
     */
    private pl.com.galmelix.xml.model.InputData buildSource(Object obj) throws EngineException
    {
	pl.com.galmelix.xml.model.InputData source = new pl.com.galmelix.xml.model.InputData();
	    
	if (obj instanceof URI)
	{
	    URI uri = (URI) obj;
	    source.setUri(SimpleUtils.createInputURI(uri.toASCIIString()));
	}
	else
	{
	    String fileB64 = (String) obj;
	    byte[] data = decodeBase64(fileB64);
	    source.setContent(new Base64Content(data));
	}

	return source;
    }

    /**
     * A null uri selects an empty inline Base64Content instead of an output reference.
     */
    private pl.com.galmelix.xml.model.OutputData buildTarget(URI uri)
    {
	pl.com.galmelix.xml.model.OutputData target = new pl.com.galmelix.xml.model.OutputData();
	
	if (uri != null)
	    target.setOutputUri(SimpleUtils.createOutputURI(uri.toASCIIString()));
	else
	    target.setContent(new Base64Content());

	return target;
    }

    /**
     * Unlike buildRequest, the signing certificate is stored on the SigningRequest model and not
     * on the processor. One SigningOperation is built per object. A null uris array, or a null
     * entry in it, means inline output; a non-null uris array shorter than objects throws
     * ArrayIndexOutOfBoundsException.
     */
    private TaskList buildRequest2(Object[] objects, URI[] uris, String signCert) throws EngineException
    {
	TaskList docRequest = new TaskList();
	pl.com.galmelix.xml.model.SigningRequest opList = new pl.com.galmelix.xml.model.SigningRequest();
    	    
	if (signCert != null)
	{
	    opList.setSigningCertificate(signCert);
	}

	for (int i=0; i<objects.length; i++)
	{
	    pl.com.galmelix.xml.model.SigningOperation op = new pl.com.galmelix.xml.model.SigningOperation();
		
	    op.setInput(buildSource(objects[i]));
    		
	    if (uris != null && uris[i] != null)
	    {
		op.setOutput(buildTarget(uris[i]));
	    }
	    else
	    {
		op.setOutput(buildTarget((URI)null));
	    }
    		
	    opList.getOperations().add(op);
	}
    	    
	docRequest.getSigningRequests().add(opList);
    	    
	return docRequest;
    }

    
    /**
     * A null signing certificate leaves the request without one.
     */
    public String signFile2(URI inputUri, URI outputUri, String passwordStr) throws EngineException, LibraryException
    {
	return signFile2(inputUri, outputUri, null, passwordStr);	
    }
    
    public String signFile2(URI inputUri, URI outputUri, String signCert, String passwordStr) throws EngineException, LibraryException
    {
	TaskList docRequest = buildRequest2(new Object[]{inputUri}, new URI[]{outputUri}, signCert);

	return executeRequest(docRequest, passwordStr);
    }
    
    public String signFile2(String inputB64, String passwordStr) throws EngineException, LibraryException
    {
	return signFile2(inputB64, (String) null, passwordStr);
    }
    
    /**
     * The String array is passed where Object[] is expected. With no output URIs, every result is
     * returned inline in the reply.
     */
    public String signFile2(String inputB64, String signCert, String passwordStr) throws EngineException, LibraryException
    {
	TaskList docRequest = buildRequest2(new String[]{inputB64}, null, signCert);

	return executeRequest(docRequest, passwordStr);
    }
    
    public String signFile2(String inputB64, URI outputUri, String passwordStr) throws EngineException, LibraryException
    {
	return signFile2(inputB64, outputUri, null, passwordStr);
    }
    
    public String signFile2(String inputB64, URI outputUri, String signCert, String passwordStr) throws EngineException, LibraryException
    {
	TaskList docRequest = buildRequest2(new String[]{inputB64}, new URI[]{outputUri}, signCert);

	return executeRequest(docRequest, passwordStr);
    }
    
    /**
     * Both arguments are parsed as URIs, the second one as the output location, and signing runs
     * without a certificate.
     */
    public String signFile3(String inputUri, String outputB64, String passwordStr) throws EngineException, LibraryException
    {
        try
        {
            return signFile2(new URI(inputUri), new URI(outputB64), passwordStr);
        }
        catch (URISyntaxException e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }
    
    /**
     * Same as signFile3 but forwards signCert; a URI syntax error becomes EngineException.
     */
    public String signFile(String inputUri, String outputB64, String signCert, String passwordStr) throws EngineException, LibraryException
    {
        try
        {
            return signFile2(new URI(inputUri), new URI(outputB64), signCert, passwordStr);
        }
        catch (URISyntaxException e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }
    
    public String signFiles2(URI[] inputs, URI[] outputs, String signCert, String passwordStr) throws EngineException, LibraryException
    {
        TaskList docRequest = buildRequest2(inputs, outputs, signCert);

	return executeRequest(docRequest, passwordStr);
    }

    /**
     * Saves the current task to the given location.
     * @throws pl.com.galmelix.crypto.library.helper.LibraryException
     */
    public void saveTo(URI taskFileUri) throws LibraryException
    {
        try
        {
            processor.saveTask(taskFileUri);
        }
        catch (Exception e)
        {
            // Wraps e.getCause() rather than e itself, so the LibraryException carries the
            // original's cause, which can be null, and not the exception that was caught.
            throw new LibraryException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Returns information about the engine.
     */
    public String getInfo() throws Exception
    {
        return processor.getVersionInfo();
    }

    /**
     * Runs the task processor on a task file.
     */
    public static void processTaskFile(boolean expertMode, File taskFile, URI errorLogFile) throws Exception
    {
        TaskProcessor.processTaskFile(expertMode, taskFile, errorLogFile);
    }

    public String readDocument(URI uri) throws EngineException
    {
	return processor.readDocument(uri);
    }

    /**
     * The whole request arrives as Base64 text and is decoded to bytes before RequestReader reads
     * it.
     */
    public String process(String requestBase64Data) throws EngineException
    {
	final RequestReader requestReader = new RequestReader(decodeBase64(requestBase64Data));
	return processor.process(requestReader);
    }

    /**
     * Each call returns a new batch whose document type comes from table entry 11 and whose
     * sorting value comes from table entry 0.
     */
    private SignatureBatch createSignatureRoot()
    {
        DocumentType docType = new DocumentType();
        
        docType.setValue(strings[11]);

        pl.com.galmelix.xml.model.common.Sorting sorting = new pl.com.galmelix.xml.model.common.Sorting();

        sorting.setValue(strings[0]);
        
        SignatureBatch signatureRoot = new SignatureBatch();
        signatureRoot.setSorting(sorting);
        signatureRoot.setDocumentType(docType);
        
        return signatureRoot;
    }

    /**
     * Depth-first walk: a wrapper that has children is replaced by its children, and only leaf
     * wrappers become SignatureElements, added to the single group in tree order. With saveContent
     * set, each leaf gets an empty inline content output to receive the signed content.
     */
    private void addSignatures(SignatureWrapper[] signatureWrappers, SignatureGroup signatureGroup, boolean saveContent) throws URISyntaxException
    {
	for (int i=0; i<signatureWrappers.length; i++)
	{
	    if (signatureWrappers[i].getChilds().length>0)
		addSignatures(signatureWrappers[i].getChilds(), signatureGroup, saveContent);
	    else
	    {
		SignatureElement signature = buildSignatureElement(signatureWrappers[i]);

		if (saveContent)
		{
		    pl.com.galmelix.xml.model.ContentOutput contentOutput = new pl.com.galmelix.xml.model.ContentOutput();

		    contentOutput.setContent(new Base64Content());
		    signature.setContentOutput(contentOutput);
		}

		signatureGroup.addSignature(signature);
	    }
	}
    }

    /**
     * Starts with a time-stamp check carrying the wrapper's time-stamp ID when there is one. XAdES
     * and PKCS7 signatures switch to a plain SignatureCheck, with the time-stamp check cleared and
     * the format set from table entry 7 or 0. Any other type keeps the time-stamp check and a
     * format with no value. new URI may throw URISyntaxException, which the callers convert to
     * EngineException.
     */
    private SignatureElement buildSignatureElement(SignatureWrapper signatureWrapper) throws URISyntaxException
    {
        VerificationRequest verification = new VerificationRequest();
        VerificationOptions options = new VerificationOptions();

	options.setTimeStampCheck(new TimeStampCheck());

	if (signatureWrapper.getSignatureTimeStamp() != null)
	{
	    options.getTimeStampCheck().setTimeStampId(signatureWrapper.getSignatureTimeStamp().getTimeStampId());
	}

	verification.setOptions(options);

        SignatureElement signatureElement = new SignatureElement();
        signatureElement.setId(pl.com.galmelix.xml.IdGenerator.nextId());
        signatureElement.setElementUri(new URI(signatureWrapper.getSignatureElement()));

        SignatureFormat signatureFormat = new SignatureFormat();
        signatureElement.setSignatureFormat(signatureFormat);

        {
            if (signatureWrapper.getSignatureType().isXAdES())
            {
                signatureFormat.setValue(strings[7]);
		options.setSignatureCheck(new SignatureCheck());
		options.setTimeStampCheck((TimeStampCheck) null);
            }
            else if (signatureWrapper.getSignatureType().isPKCS7())
            {
                signatureFormat.setValue(strings[0]);
		options.setSignatureCheck(new SignatureCheck());
		options.setTimeStampCheck((TimeStampCheck) null);
            }
        }

        signatureElement.setVerification(verification);

        return signatureElement;
    }

    /**
     * A null or empty password selects DialogPasswordHandler; otherwise InvisiblePasswordHandler
     * gets a fresh char array. The reply model is encoded and turned into text using the request's
     * own encoding name, and an unknown encoding becomes EngineException.
     */
    private String executeRequest(TaskList docRequest, String passwordStr) throws EngineException, LibraryException
    {        
        try
        {
            IPasswordHandler handler;

            if (StringUtil.isEmpty(passwordStr))
                handler = new DialogPasswordHandler();
            else
                handler = new InvisiblePasswordHandler(passwordStr.toCharArray());

            TaskList docReply = processor.doTaskListNoWindow(docRequest, handler, false);

            return new String(docReply.encode(""), docRequest.getEncoding());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new EngineException(e.getMessage(), e);
        }
    }

    public String getStatusMessage()
    {
	return processor.getStatusMessage();
    }

    @Override
    public String toString()
    {
	// Returns the processor's current status message.
	return getStatusMessage();
    }

    public void reset()
    {
	// Clears the static load-only flag that the two-argument constructor sets, for every engine in
	// the process.
	TransportState.setLoadOnly(false);
    }

    // Decodes the class's string table: two blocks of length-prefixed chunks,
    // each chunk XOR-ed with the block key and a seven-entry table.
    private static String[] decodeStrings() {
	// Holds 34 entries, filled from both blocks in order. A chunk beyond the 34th would throw
	// ArrayIndexOutOfBoundsException.
	String[] array = new String[34];
	int arrayIndex = 0;

	String valueString = "";
	int stringLength = valueString.length();
	// The first chunk's length is seeded here; each later chunk's length is the character just
	// before it in the block.
	char charFromString = '\006';
	int stringIndex = -1;
	int key = 39;
	boolean secondBlock = false;

	for (;;) {
	    // Steps past the length character, or from -1 to 0 for the first chunk, to reach the
	    // chunk's first character.
	    stringIndex++;
	    char[] strChars = valueString.substring(stringIndex, stringIndex + charFromString).toCharArray();

	    int j = 0;
	    do {
		int valueFromTable;

		// Each character is XOR-ed with the block key combined with a table value chosen by the
		// character's position modulo seven.
		switch (j % 7) {
		case 0:
		    valueFromTable = 20;
		    break;
		case 1:
		    valueFromTable = 101;
		    break;
		case 2:
		    valueFromTable = 108;
		    break;
		case 3:
		    valueFromTable = 105;
		    break;
		case 4:
		    valueFromTable = 101;
		    break;
		case 5:
		    valueFromTable = 17;
		    break;
		default:
		    valueFromTable = 118;
		    break;
		}

		strChars[j] = (char) (strChars[j] ^ (key ^ valueFromTable));
		j++;
	    } while (j < strChars.length);

	    // Interned so that equal entries share a single String instance.
	    array[arrayIndex++] = new String(strChars).intern();

	    // Moves to the next chunk's length character; reaching the block's end either returns
	    // after the second block or switches to it.
	    if ((stringIndex += charFromString) < stringLength) {
		charFromString = valueString.charAt(stringIndex);
		continue;
	    }

	    if (secondBlock)
		return array;

	    // The second block restarts parsing with its own key, and its entries are stored after
	    // those of the first block.
	    valueString = "";
	    stringLength = valueString.length();
	    charFromString = '\006';
	    stringIndex = -1;
	    key = 4;
	    secondBlock = true;
	}
    }
}
