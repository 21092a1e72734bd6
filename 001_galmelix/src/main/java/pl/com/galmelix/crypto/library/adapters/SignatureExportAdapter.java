/*
 * Sends queued items to a remote SOAP service in size-capped batches, signing a service-issued
 * token and submitting it alongside each batch's content. submitBatch appends to a shared queue
 * and, unless a run is already active, repeatedly asks nextBatch for the queued items still in
 * NONE status. For each batch, signAndExport fetches a token, signs it as attached PKCS7 through a
 * lazily created SigningAdapter, and sends the base64 signature with the batch bytes, turning the
 * verified reply into the batch status. The running and cancelled flags are shared across calls,
 * and cancelled is reset to false whenever it is acted on. Proxy settings become JVM-wide system
 * properties in the constructor, and class loading writes a bundled resource to disk.
 */
package pl.com.galmelix.crypto.library.adapters;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.export.ExportBatch;
import pl.com.galmelix.crypto.library.export.ExportPayload;
import pl.com.galmelix.crypto.library.export.ExportStatus;
import pl.com.galmelix.crypto.library.export.PendingItem;
import pl.com.galmelix.crypto.library.export.SignatureVerifier;
import pl.com.galmelix.crypto.library.export.VerificationResult;
import pl.com.galmelix.crypto.library.interfaces.ProgressListener;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.TimeStampSettings;
import pl.com.galmelix.crypto.library.wrappers.SigningResultWrapper;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.resources.ResourceLoader;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataSource;
import pl.com.galmelix.transport.Proxy;
import pl.com.galmelix.transport.ResultBuffer;
import pl.com.galmelix.transport.SingleProxy;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.util.AuditLogger;
import pl.com.galmelix.util.StringUtils;

@SuppressWarnings("all")
public class SignatureExportAdapter extends BaseAdapter {

    private IPasswordHandler passwordHandler;
    /**
     * Created on the first signAndExport call and reused for later batches.
     */
    private SigningAdapter signingAdapter = null;
    /**
     * Items are never removed, so this holds every item ever submitted; nextBatch picks only those
     * whose status is still NONE.
     */
    private ArrayList <PendingItem> pendingItems = null;
    private TimeStampSettings serviceProperties;
    private Proxy proxy;
    private LocalStore localStore;
    
    /**
     * While a run is active, a second submitBatch call only queues its items and returns; the
     * active loop picks them up on its next nextBatch scan.
     */
    private boolean running = false;
    /**
     * Checked between steps of a run and cleared as soon as it is seen, so one cancellation ends
     * only the current run.
     */
    private boolean cancelled = false;
    /**
     * Capacity handed to every new ExportBatch; nextBatch stops filling once the batch rejects a
     * payload.
     */
    private static int batchSize = 500000;
    
    /**
     * Computed once at class load and used only by position: index 1 is the charset for the token
     * bytes, 0, 2 and 3 are status descriptions, 5 to 9 name the SOAP operations and parameters,
     * and 10 to 19 are proxy property names.
     */
    private static final String[] encodedStrings = {
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
        SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
        SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    	SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")),
    };
    
    /**
     * Logs only the property name, never the value; an empty value clears the property, so a blank
     * port or password removes a stale setting instead of storing an empty one.
     */
    private void setSystemProperty(String name, String value) {
        AuditLogger.log(encodedStrings[4], name);
    	if (!StringUtils.isEmpty(value)) System.setProperty(name, value); 
        else System.clearProperty(name);   	
    }
    
    // writes a bundled resource into the directory named by a system property
    // and publishes its path through a system property
    static
    {        
        String nativeLibValue = SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars(""));
        String libToWrite = SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars(""));
        byte[] bytecode = ResourceLoader.getResourceBytes(SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")));
        String tmpNativePath = "";
        String dirProperty = SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars(""));
        // If the directory property is unset, dir is null and endsWith throws; the catch prints
        // the trace and the recorded path stays empty.
        try {
        	String dir = System.getProperty(dirProperty);
        	// A separator is appended only when missing, e.g. "/tmp" becomes "/tmp/" plus the
        	// name, while "/tmp/" is used as is.
        	File file = new File((dir.endsWith("" + File.separatorChar) ? dir : dir + File.separatorChar) + SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")));
        	FileOutputStream fos = new FileOutputStream(file);
        	try {
        		fos.write(bytecode);
        	} finally {
        		// Closing in finally releases the file handle even when the write fails.
        		fos.close();
        	}
        	// Recorded only after a successful write.
        	tmpNativePath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both properties are set whether or not the write succeeded, so on failure the path
        // property holds the initial empty path.
        System.setProperty(SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")), tmpNativePath);
        System.setProperty(SignatureExportAdapter.decodeString(SignatureExportAdapter.decodeChars("")), nativeLibValue);
    }
    
    public SignatureExportAdapter(IPasswordHandler passwordHandler, LocalStore localStore, Proxy proxy)
    {
        this.passwordHandler = passwordHandler;
        this.localStore = localStore;
        this.proxy = proxy;
        
        // With a null proxy no system property is touched, and any values set earlier in the JVM
        // stay in effect.
        if (proxy != null)
        {
            SingleProxy p = proxy.getHttpProxy();
            if (p != null)
            {
                // An empty host clears all five HTTP properties so earlier settings do not carry
                // over; otherwise each field is set, and any empty field is cleared by
                // setSystemProperty.
                if (StringUtils.isEmpty(p.getHost()))
                {
                	System.clearProperty(encodedStrings[19]);
                	System.clearProperty(encodedStrings[18]);
                	System.clearProperty(encodedStrings[10]);
                	System.clearProperty(encodedStrings[11]);
                	System.clearProperty(encodedStrings[16]);
                }
                else
                {
                	setSystemProperty(encodedStrings[19], p.getHost());
                	setSystemProperty(encodedStrings[18], p.getPort());
                	setSystemProperty(encodedStrings[10], p.getUser());
                	setSystemProperty(encodedStrings[11], p.getPassword());
                	setSystemProperty(encodedStrings[16], p.getExcludedHosts());
                }
            }
            
            // The same rule for HTTPS, using its own five property names.
            p = proxy.getHttpsProxy();
            if (p != null)
            {
                if (StringUtils.isEmpty(p.getHost()))
                {
                	System.clearProperty(encodedStrings[15]);
                	System.clearProperty(encodedStrings[13]);
                	System.clearProperty(encodedStrings[17]);
                	System.clearProperty(encodedStrings[14]);
                	System.clearProperty(encodedStrings[12]);
                }
                else
                {
                	setSystemProperty(encodedStrings[15], p.getHost());
                	setSystemProperty(encodedStrings[13], p.getPort());
                	setSystemProperty(encodedStrings[17], p.getUser());
                	setSystemProperty(encodedStrings[14], p.getPassword());
                	setSystemProperty(encodedStrings[12], p.getExcludedHosts());
                }
            }
        }
        
        pendingItems = new ArrayList<PendingItem>();
    }

    /**
     * Must be set before submitBatch: signAndExport reads the service host and key certificate
     * from it, and a null here surfaces as an EXPORT_ERROR batch status.
     */
    public void setServiceProperties(TimeStampSettings props) {
        this.serviceProperties = props;
    }
    
    public void setLocalStore(LocalStore localStore) {
        this.localStore = localStore;
    }
    /**
     * Counts every queued item, including ones already exported or failed.
     */
    public int pendingCount() { return pendingItems.size(); }
    
    public void submitBatch(ArrayList<PendingItem> request)
    {
        pendingItems.addAll(request);
        
        // The check happens after queuing, so items passed during an active run are not lost.
        if (running) return;
        running = true;
        ExportBatch batch = null;
        try
        {
            batch = nextBatch();
            // An empty batch means no NONE items remain, which ends the run.
            while (batch.size() > 0)
            {
                if (cancelled)
                {
                    cancelled = false;
                    return;
                }
                
                batch.setStatus(ExportStatus.PROCESSED);
                byte[] toExport = null;
                try
                {
                    // If reading the content fails, the batch is marked failed and the whole run
                    // stops; remaining NONE items wait for the next submitBatch call.
                    toExport = batch.getContent();
                } catch (Throwable ex) { 
                	batch.setStatus(ExportStatus.EXPORT_ERROR);
                	break; }
                
                ExportStatus expStatus = null;
                try
                {
                    expStatus = signAndExport(toExport);
                    batch.setStatus(expStatus);
                } catch (Throwable ex) { 
                	// signAndExport catches its own Throwables, so this catch mostly covers
                	// setStatus; a missing status becomes EXPORT_ERROR.
                	if(expStatus == null)
                	batch.setStatus(ExportStatus.EXPORT_ERROR);
                	else batch.setStatus(expStatus);
                }
                
                // Rescans the whole queue from the start, taking only items whose status is still
                // NONE.
                batch = nextBatch();
            }
        }
        finally
        {
            // Resets the flag on every exit, including the cancellation return, so later calls can
            // start a new run.
            running = false;
        }
    }

    /**
     * The listener hears step 1 around signing and step 2 around the export call.
     */
    public void setProgressListener(ProgressListener listener) {
        setDelegate(listener);
    }
    
    private ExportBatch nextBatch() {
        ExportBatch batch = new ExportBatch(batchSize);
        boolean full = false;
        // Stops at the first payload the batch refuses.
        for(Iterator iter = pendingItems.iterator(); !full && iter.hasNext();) {
            PendingItem item = (PendingItem) iter.next();
            if (item.getStatus() != ExportStatus.NONE) continue;
            try {
                ExportPayload payload = createPayload(item);
                full = !batch.add(payload);
            } catch(TransportException e) {
                // A read failure marks the item as failed with the exception message, so later
                // scans skip it rather than retry it.
                item.setStatus(ExportStatus.EXPORT_ERROR.setDescription(e.getMessage()));

            }
        }
        
        return batch;
    }
    
    private ExportPayload createPayload(PendingItem item) throws TransportException {
        // Any TransportException from the three reads propagates, and nextBatch then fails the
        // item.
        byte[] archiveDoc = DataReader.readData(item.getArchiveDocument());
        byte[] xades = DataReader.readData(item.getXades());
        byte[] signature = DataReader.readData(item.getSignature());
        return new ExportPayload(item, archiveDoc, xades, signature);
    }

    
    private ExportStatus signAndExport(byte[] contentToExport) {
        try 
        {
        	PublicProvider publicProvider = new PublicProvider();
        	// Cancellation is checked before each network or signing step, returning CANCELLED and
        	// clearing the flag.
        	if (cancelled)
        	{
        	    cancelled = false;
        	    return ExportStatus.CANCELLED;
        	}
        	
        	String tsToken;
			// Both catches rethrow unchanged; these and a RemoteException all reach the Throwable
			// catch below and become EXPORT_ERROR with the exception message.
			try 
			{
				tsToken = fetchServiceToken();
			} 
			catch (ServiceException e) 
			{
				throw e;
			} 
			catch (MalformedURLException e) 
			{
			    throw e;
			}
			
			if (cancelled)
			{
			    cancelled = false;
			    return ExportStatus.CANCELLED;
			}

            KeyCertInfo keyCertInfo = serviceProperties.getKeyCertInfo();
			if (signingAdapter == null)
	           signingAdapter = new SigningAdapter(passwordHandler , null);                  

            SigningProperties signingProperties = new SigningProperties();
            signingProperties.setPublicProvider(publicProvider);
            signingProperties.setKeyCertInfo(keyCertInfo); 
            signingProperties.setLocalStore(localStore);
            signingProperties.setProxyProperties(proxy);
            // Attached PKCS7 with no timestamp, counter-signature or parallel signature.
            signingProperties.setSignatureType(SignatureType.PKCS7);
            signingProperties.setDataAttach(true);
            signingProperties.setTimeStampingProperties(null);
            signingProperties.setCounterSignature(false);
            signingProperties.setParallelSignature(false);
                   
			
			// The bytes signed are the service token, encoded with the charset at index 1.
			DataSource src = new DataSource(tsToken.getBytes(encodedStrings[1]));
			ResultBuffer signatureBuffer = new ResultBuffer();
			
			if (cancelled) {
                cancelled = false;
                return ExportStatus.CANCELLED;
            }
			startStep(1);
			SigningResultWrapper result = signingAdapter.createSignature(src , signatureBuffer , signingProperties);
			endStep(1);
			// A result code of 2 is treated as signing failure; any other code goes on to export.
			if (result.getResult() != 2) 
			{
			    String exportRequest = publicProvider.binToB64(signatureBuffer.getData());
			    
			    if (cancelled)
			    {
			        cancelled = false;
			        return ExportStatus.CANCELLED;
			    }
			    startStep(2);
				String response = exportSignature(exportRequest, contentToExport);
				endStep(2);
				// A null or empty reply becomes EXPORT_ERROR with the fixed description at index
				// 0.
				if (StringUtils.isEmpty(response))
				    return ExportStatus.EXPORT_ERROR.setDescription(encodedStrings[0]);
				
				VerificationResult verificationResult = SignatureVerifier.verify(response);
						
				// A reply that fails verification carries the verifier's message as the error
				// description.
				return verificationResult.isSuccessful() ? ExportStatus.EXPORTED.setDescription(encodedStrings[3]) : ExportStatus.EXPORT_ERROR.setDescription(verificationResult.getMessage());
			}
			else 
			{
				return ExportStatus.EXPORT_ERROR.setDescription(encodedStrings[2] + result.getFailMessage());
			}
		} 
        catch (OutOfMemoryError omex) {
            // Requests a collection before reporting the error, so the next batch may have memory
            // to proceed.
            System.gc();
            return ExportStatus.EXPORT_ERROR.setDescription(omex.getMessage());
        }
        catch (Throwable ex) 
        {
        	return ExportStatus.EXPORT_ERROR.setDescription(ex.getMessage());
		}
    }
    
    /**
     * Calls a no-argument operation on the same host as the export call and expects a string.
     */
    private String fetchServiceToken() throws ServiceException, MalformedURLException, RemoteException {
        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new URL(serviceProperties.getTimeStampHost()));
        call.setOperationName(new QName(encodedStrings[6], encodedStrings[5]));
        call.setReturnType(XMLType.XSD_STRING);
        // Axis timeouts are in milliseconds, so this waits up to 30 seconds.
        call.setTimeout(new Integer(30000));
        return (String) call.invoke(new Object[]{});
    }
    
    private String exportSignature(String exportRequest, byte [] toExport) throws ServiceException, MalformedURLException, RemoteException 
    {
        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new URL(serviceProperties.getTimeStampHost()));
        call.setOperationName(new QName(encodedStrings[6], encodedStrings[8]));
        // Parameter order must match the invoke array: the base64 signature as a string, then the
        // raw batch bytes sent as base64Binary.
        call.addParameter(encodedStrings[7], XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter(encodedStrings[9], XMLType.SOAP_BASE64BINARY, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        call.setTimeout(new Integer(30000));
        return (String) call.invoke(new Object[]{exportRequest, toExport});
    }
    
    // string deobfuscation helpers
    private static char[] decodeChars(String e) { char[] c = e.toCharArray(); if (c.length < 2) c[0] ^= 61; return c; }
    /**
     * XORs each char in place with a key picked by index mod 5 from 123, 96, 88, 8 and 61 (index 7
     * uses 88), then interns the result.
     */
    private static String decodeString(char[] e) { for (int i = 0; i < e.length; i++) { e[i] ^= (i % 5 == 0 ? 123 : i % 5 == 1 ? 96 : i % 5 == 2 ? 88 : i % 5 == 3 ? 8 : 61); } return new String(e).intern(); }
}
