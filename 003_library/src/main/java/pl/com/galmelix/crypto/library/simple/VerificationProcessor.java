package pl.com.galmelix.crypto.library.simple;

import java.net.URI;
import java.net.URISyntaxException;

import pl.com.galmelix.crypto.common.utils.SignatureHelper;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.TaskProcessor;
import pl.com.galmelix.crypto.library.helper.InvisiblePasswordHandler;
import pl.com.galmelix.crypto.library.NoPasswordHandler;
import pl.com.galmelix.crypto.library.wrappers.SignatureWrapper;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.xml.model.SignatureInput;
import pl.com.galmelix.xml.model.SignatureOutput;
import pl.com.galmelix.xml.model.SignedDataInput;
import pl.com.galmelix.xml.model.InlineContent;
import pl.com.galmelix.xml.model.SignatureProperties;
import pl.com.galmelix.xml.model.SignatureEntry;
import pl.com.galmelix.xml.model.TaskList;
import pl.com.galmelix.xml.model.UnsignedProperties;
import pl.com.galmelix.xml.model.QualifyingProperties;
import pl.com.galmelix.xml.model.VerifyingTask;
import pl.com.galmelix.xml.model.SignatureFile;
import pl.com.galmelix.xml.model.task.TaskOptions;
import pl.com.galmelix.xml.model.NoTimeStamp;
import pl.com.galmelix.xml.model.TimeStamp;
import pl.com.galmelix.xml.model.UriContent;
import pl.com.galmelix.xml.model.VerifyOptions;
import pl.com.galmelix.xml.model.TaskResult;
import pl.com.galmelix.xml.XmlUtils;

public class VerificationProcessor {

	TaskProcessor taskProcessor; 
	private boolean displayWindow = true;
	private char[] tssPassword = new char[0];

	public static final String typeAlias;
	public static final String formatAlias;
	public static final String policyAlias;
	public static final String modeAlias;
	private static final String[] constantStrings;

	// Decodes the string table: two encoded blocks, each split into length-prefixed segments.
	static {
		final String[] constants = new String[18];
		int sIndex = 0;
		String raw = "";
		int rLength = raw.length();
		char c = '\u0007';
		int mangledIndex = -1;
		int blockKey = 3;
		boolean secondBlock = false;

		while (true) {
			mangledIndex++;
			final char[] chars = raw.substring(mangledIndex, mangledIndex + c).toCharArray();
			int j = 0;
			do {
				int xorCode;
				switch (j % 7) {
					case 0:
						xorCode = 'H';
						break;
					case 1:
						xorCode = '>';
						break;
					case 2:
						xorCode = 'D';
						break;
					case 3:
						xorCode = 'l';
						break;
					case 4:
						xorCode = 'F';
						break;
					case 5:
						xorCode = 0x14;
						break;
					default:
						xorCode = 'G';
						break;
				}
				chars[j] = (char) (chars[j] ^ (blockKey ^ xorCode));
				j++;
			} while (j < chars.length);

			constants[sIndex++] = new String(chars).intern();
			mangledIndex += c;
			if (mangledIndex < rLength) {
				c = raw.charAt(mangledIndex);
				continue;
			}
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			raw = "";
			rLength = "".length();
			c = '\u0007';
			mangledIndex = -1;
			blockKey = 120;
		}
		constantStrings = constants;
		formatAlias = constants[3];
		policyAlias = constants[17];
		typeAlias = constants[8];
		modeAlias = constants[5];
	}
	
    /**
     * Ustala czy ma być wyświetlany monit o hasło prywatnego klucza.
     */
    protected void setDisplayWindow(boolean displayWindow) {
        this.displayWindow = displayWindow;
    }

    /**
     * Ustala hasło używane przy przetwarzaniu bez wyświetlania okna.
     */
    protected void setTssPassword(char[] password) {
    	tssPassword = new char[password.length];
    	for (int i = 0; i < password.length; i++)
    		tssPassword[i] = password[i];
    }

    private boolean isDisplayWindow() {
        return this.displayWindow;
    }
    
	public VerificationProcessor(String cryptoProvider) throws Exception  {

		taskProcessor = new TaskProcessor(cryptoProvider);
	}
	
	@SuppressWarnings("deprecation")
	private void processTaskList(TaskList taskList) throws Exception {
		
		if (isDisplayWindow())
			taskProcessor.doTaskList(taskList);
		else {
			IPasswordHandler passwordHandler = null;
			if (tssPassword.length > 0) {
				passwordHandler = new InvisiblePasswordHandler(tssPassword);
			}
			else {
				passwordHandler = new NoPasswordHandler();
			}
			taskProcessor.doTaskListNoWindow(taskList, passwordHandler, false);
		}
		for (int i=0; i<tssPassword.length; i++) // Security
			tssPassword[i] = (char)0xff;
	}
	
	private SignatureEntry createSignature (SignatureWrapper wrapper, SignedDataWrapper data, String signedDataUri, boolean noData) throws URISyntaxException {

		QualifyingProperties qualifyingProperties = new QualifyingProperties();
		UnsignedProperties unsignedProperties = new UnsignedProperties();
		unsignedProperties.setTimeStamp(new TimeStamp());
		if (wrapper.getSignatureTimeStamp() != null) {
			unsignedProperties.getTimeStamp().setId(wrapper.getSignatureTimeStamp().getTimeStampId());
		}
		qualifyingProperties.setUnsignedProperties(unsignedProperties);
		SignatureEntry signature = new SignatureEntry();
		signature.setId(XmlUtils.generateId());
		signature.setElement(new URI(wrapper.getSignatureElement()));

		SignatureProperties signatureProperties = new SignatureProperties();
		signature.setProperties(signatureProperties);
		
		if (wrapper.getSignatureType().equals(SignatureType.XAdES_BES)) {
			signatureProperties.setType(constantStrings[13]);
			unsignedProperties.setNoTimeStamp(new NoTimeStamp());
			unsignedProperties.setTimeStamp((TimeStamp)null);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.XAdES_T)) {
			signatureProperties.setType(constantStrings[1]);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.XAdES_C)) {
			signatureProperties.setType(constantStrings[16]);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.XAdES_A)) {
			signatureProperties.setType(constantStrings[7]);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.PKCS7)) {
			signatureProperties.setType(constantStrings[11]);
			unsignedProperties.setNoTimeStamp(new NoTimeStamp());
			unsignedProperties.setTimeStamp((TimeStamp)null);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.PKCS7_T)) {
			signatureProperties.setType(constantStrings[2]);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.CERBER)) {
			signatureProperties.setType(constantStrings[10]);
			unsignedProperties.setNoTimeStamp(new NoTimeStamp());
			unsignedProperties.setTimeStamp((TimeStamp)null);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.EPO_XAdES_BES)) {
			signatureProperties.setType(constantStrings[14]);
			unsignedProperties.setNoTimeStamp(new NoTimeStamp());
			unsignedProperties.setTimeStamp((TimeStamp)null);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.SMIME)) {
			signatureProperties.setType(constantStrings[12]);
			unsignedProperties.setNoTimeStamp(new NoTimeStamp());
			unsignedProperties.setTimeStamp((TimeStamp)null);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.SMIME_T)) {
			signatureProperties.setType(constantStrings[15]);
		}
		else if (wrapper.getSignatureType().equals(SignatureType.ELS)) {
			signatureProperties.setType(constantStrings[4]);
			unsignedProperties.setNoTimeStamp(new NoTimeStamp());
			unsignedProperties.setTimeStamp((TimeStamp)null);
		}
		else {
			signatureProperties.setType(constantStrings[0]);
		}
		if (data != null) {
			if (data.bytes != null) {
				InlineContent input = new InlineContent(data.bytes);
				SignedDataInput inputData = new SignedDataInput();
				inputData.setInlineContent(input);
				signature.setSignedData(inputData);
			}
			else if (data.uri != null) {
				SignedDataInput inputData = new SignedDataInput();
				inputData.setUriContent(SimpleUtils.createInputURI(data.uri));
				signature.setSignedData(inputData);
			}
		}
		signature.setQualifyingProperties(qualifyingProperties);

		if (signedDataUri != null) {
			SignatureOutput output = new SignatureOutput();
			output.setUriContent(SimpleUtils.createInputURI(signedDataUri));
			signature.setOutput(output);
		}
		if (noData) {
			SignatureOutput output = new SignatureOutput();
			output.setInlineContent(new InlineContent());
			signature.setOutput(output);
		}
		return signature;
	}
	
	private void parseWrappers(SignatureWrapper[] wrappers, SignatureFile signatures, SignedDataWrapper data, String signedDataUri, boolean noData) throws URISyntaxException {

		for (int i=0; i<wrappers.length; i++) {
			if (wrappers[i].getChilds().length > 0) {
				parseWrappers(wrappers[i].getChilds(), signatures, data, signedDataUri, noData);
			}
			else {
				signatures.addSignature(createSignature(wrappers[i], data, signedDataUri, noData));
			}
		}
	}
	
	private VerifyingTask createVerifyingTask(String docAlias) {
		
		VerifyOptions verifyOptions = new VerifyOptions();					
		verifyOptions.setValue(constantStrings[6]);
		TaskOptions taskOptions = new TaskOptions();
		taskOptions.setValue(constantStrings[9]);
		
		if (docAlias != null) {
			if (docAlias.equals(typeAlias)) {
				taskOptions.setValue(docAlias);
			}
			if (docAlias.equals(formatAlias)) {
				verifyOptions.setValue(docAlias);
			}
			else if (docAlias.equals(policyAlias)) {
				verifyOptions.setValue(docAlias);
			}
			else if (docAlias.equals(modeAlias)) {
				verifyOptions.setValue(docAlias);
			}
		}
		
		VerifyingTask taskData = new VerifyingTask();
		taskData.setOptions(taskOptions);
		taskData.setVerifyOptions(verifyOptions);
	
		return taskData;
	}
	
	public byte[] verifySignature(byte[] signature, String signatureType) throws VerificationProcessorException {
		
		return verifySignature(signature, null, signatureType);
	}
	
	public byte[] verifySignature(byte[] signature) throws VerificationProcessorException {
		
		return verifySignature(signature, null, null);
	}
	
	public byte[] verifySignature(byte[] signature, byte[] data) throws VerificationProcessorException {
		
		return verifySignature(signature, data, null);
	}
	
	/**
	 * Weryfikuje podpis/y z dokumentu. 
	 * @param signature Dokument zawierający podpis.
	 * @param data Podpisane dane - jeśli nie są zawarte w dokumencie zawierającym podpis. Może być równe <code>null</code>.
	 * @param signatureType Oczekiwany typ podpisu. Może być równy <code>null</code>.
	 * @return Treść wyniku weryfikacji albo <code>null</code>, jeśli wynik jej nie zawiera.
	 * @throws VerificationProcessorException
	 */
	public byte[] verifySignature(byte[] signature, byte[] data, String signatureType) throws VerificationProcessorException {
	
		try {
			
			SignatureInput input = new SignatureInput();
			InlineContent signatureContent = new InlineContent();
			signatureContent.setBytes(signature);
			input.setInlineContent(signatureContent);
			SignatureFile signatures = new SignatureFile();
			
			SignatureWrapper wrappers[] = SignatureHelper.getSignatureTree(signature);
			SignedDataWrapper signedData = new SignedDataWrapper(this, data);
			
			parseWrappers(wrappers, signatures, signedData, null, true); 
			signatures.setInput(input);
			
			InlineContent output = null;
			
			VerifyingTask taskData = createVerifyingTask(signatureType);
			taskData.addSignatureFile(signatures);
	
			//Tworzenie listy zadań
			TaskList signTasks = new TaskList();
			signTasks.addTask(taskData);
			
			//Przetwarzanie listy zadań
			processTaskList(signTasks);
	
			for (int i=0; i<signTasks.getGroups()[0].getTasks()[0].getItems().length; i++) {
	
				TaskResult result = signTasks.getGroups()[0].getTasks()[0].getItems()[i].getResult();
				
				String status = result.getStatus().getCode();
				
				if (Integer.parseInt(status) == 0) {
					SignatureOutput resultOutput = signTasks.getGroups()[0].getTasks()[0].getItems()[i].getOutput();
					if (resultOutput != null && resultOutput.getInlineContent() != null) {
						output = resultOutput.getInlineContent();
					}
				}
				else {
					
					String description = null;
					if (result.getDetails() != null) {
						
						description = result.getDetails().getDescription();
					}
					throw new VerificationProcessorException(result.getStatus().getMessage(), Integer.parseInt(status), description);
				}
			}
			if (output == null) {
				return null;
			}
			return  output.getBytes();
		}
		catch (VerificationProcessorException e) {
			
			throw e;
		}
		catch (Exception e){
			
			throw new VerificationProcessorException(e);
		}
	}
		
	public void verifySignature(String[] signatures) throws VerificationProcessorException {
		
		verifySignature(signatures, null, null, null);
	}
	
	public void verifySignature(String[] signatures, String[] datas) throws VerificationProcessorException {
		
		verifySignature(signatures, datas, null, null);
	}
	
	public void verifySignature(String[] signatures, String[] signedDataUris, String signatureType) throws VerificationProcessorException {
		
		verifySignature(signatures, null, signedDataUris, signatureType);
	}
	
	/**
	 * 
	 * @param signatures
	 * @param datas
	 * @param signedDataUris null or array the same length as <code>signatures</code>.
	 * @param signatureType
	 * @throws VerificationProcessorException
	 */
	public void verifySignature(String[] signatures, String[] datas, String[] signedDataUris, String signatureType) throws VerificationProcessorException {
		
		try {
			VerifyingTask taskData = createVerifyingTask(signatureType);
	
			SignedDataWrapper[] signedDatas = new SignedDataWrapper[signatures.length];
	
			if (datas != null && datas.length > 0) {
				signedDatas = new SignedDataWrapper[datas.length];
				for (int i=0; i<datas.length; i++) {
					signedDatas[i] = new SignedDataWrapper(this, datas[i]);
				}
			}
			
			for (int i=0; i<signatures.length; i++) {
				
				SignatureInput input = new SignatureInput();
				UriContent inputFile = SimpleUtils.createInputURI(signatures[i]);
				input.setUriContent(inputFile);
				
				SignatureFile signatureFile = new SignatureFile();
				
				SignatureWrapper wrappers[] = SignatureHelper.getSignatureTree(inputFile.getContent());
				
				if (signedDataUris != null && signedDataUris.length == signatures.length) {
					parseWrappers(wrappers, signatureFile, signedDatas[i], signedDataUris[i], false);
				}
				else {
					parseWrappers(wrappers, signatureFile, signedDatas[i], null, false);
				}				
				
				signatureFile.setInput(input);
				taskData.addSignatureFile(signatureFile);
			}
				
			//Tworzenie listy zadań
			TaskList signTasks = new TaskList();
			signTasks.addTask(taskData);
			
			//Przetwarzanie listy zadań
			processTaskList(signTasks);
	
			for (int i = 0; i < signTasks.getGroups()[0].getTasks()[0].getItems().length; i++) {
	
				TaskResult result = signTasks.getGroups()[0].getTasks()[0].getItems()[i].getResult();
				
				String status = result.getStatus().getCode();
				
				if (Integer.parseInt(status) == 0) {
					continue;
				}
				else {
					
					String description = null;
					if (result.getDetails() != null) {
						
						description = result.getDetails().getDescription();
					}
					throw new VerificationProcessorException(result.getStatus().getMessage(), Integer.parseInt(status), description);
				}
			}
		}
		catch (VerificationProcessorException e) {
			
			throw e;
		}
		catch (Exception e){
			
			throw new VerificationProcessorException(e);
		}
		if (TaskProcessor.getActiveProcessors() != null)
			SimpleUtils.setProcessors(new TaskProcessor[1]);
	}
		
	public void verifySignature(String signature) throws VerificationProcessorException {
		verifySignature(signature, null, null, null);
	}
	
	public void verifySignature(String signature, String signedDataUri) throws VerificationProcessorException {
		verifySignature(signature, signedDataUri, null, null);
	}
	
	public void verifySignature(String signature, String data, String signatureType) throws VerificationProcessorException {
		verifySignature(signature, null, data, signatureType);
	}
	
	public void verifySignature(String signature, String signedDataUri, String data, String signatureType) throws VerificationProcessorException {
		String[] signatures = new String[1];
		signatures[0] = signature;
		String[] datas = null;
		if (data != null) {
			datas = new String[1];
			datas[0] = data;
		}
		String[] signedDataUris = null;		
		if (signedDataUri != null) {
			signedDataUris = new String[1];
			signedDataUris[0] = signedDataUri;
		}
		verifySignature(signatures, datas, signedDataUris, signatureType);
	}
}
